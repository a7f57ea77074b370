/*
 * Account settings screen: a list driven by AccountAdapter, plus sign-out, image picking and the
 * dialogs opened from its rows and menu. SyncEvents from EventBus are queued in pendingEvents and
 * turned into a single list refresh. That refresh happens at once, or, while the screen is
 * stopped, when it starts again. Sign-out first checks the sheet database for unsynced work, then
 * either warns in a dialog or hands a "logout" result back to the caller and closes. Results of
 * the image picker and of the permission request go to AccountResultCallback instances that hold
 * this activity.
 */
package co.renbevio.android.activities.settings;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ProgressBar;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.util.concurrent.Monitor;

import org.greenrobot.eventbus.Subscribe;

import app.events.SyncEvent;

import app.ui.DialogButtonClickListener;
import app.ui.DialogShowListener;
import app.ui.ThemedActivity;

import app.settings.AccountOptionClickListener;
import app.settings.DismissClickListener;
import app.settings.AccountResultCallback;
import app.settings.AccountAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

import app.sync.SheetDatabase;
import app.sync.SyncManager;

import pro.renbevio.android.R;

import app.theme.ThemeManager;

public class wm_AccountActivity extends ThemedActivity {

    public ProgressBar progressBar;
    public RecyclerView recyclerView;
    public final AccountAdapter adapter;
    /**
     * Holds SyncEvents received while stopped; only whether any are queued matters, and their
     * contents are never read.
     */
    public final ArrayList<SyncEvent> pendingEvents;
    public Menu menu;

    /**
     * Request code passed to launchActivity when the more screen is opened.
     */
    public static final int defaultCode;

    public final ActivityResultLauncher<Intent> pickImageLauncher;
    public final ActivityResultLauncher<String> requestPermissionLauncher;

    static {
        defaultCode = 0;
    }

    /**
     * Both launchers are registered during construction because registerForActivityResult must be
     * called before the activity reaches STARTED; registering later throws.
     */
    public wm_AccountActivity() {
        adapter = new AccountAdapter(this);
        pendingEvents = new ArrayList<>();
        pickImageLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new AccountResultCallback(this, 1));
        requestPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                new AccountResultCallback(this, 2));
    }

    @Override
    public final String getScreenTitle() {
        return getResources().getString(R.string.settings_account);
    }

    @Override
    public final int getLayoutResId() {
        return R.layout.wm_activity_account;
    }

    @Override
    public final void initViews(Bundle savedInstanceState) {
        progressBar = findViewById(R.id.loading_view);
        recyclerView = findViewById(R.id.account_view);
        recyclerView.setHasFixedSize(true);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        SyncManager.getInstance().wasOffline = true;
    }

    @Override
    public final void onStartHook() {
        //refresh account info
        Iterator<SyncEvent> iterator = pendingEvents.iterator();
        // Any number of queued events leads to exactly one notifyDataSetChanged; with none queued,
        // nothing is redrawn.
        if (iterator.hasNext()) {
            iterator.next();
            adapter.notifyDataSetChanged();
        }
        pendingEvents.clear();
    }

    @Override
    public final void refreshTheme() {
        super.refreshTheme();
        // Colours come from the current theme each time this runs, and the adapter is rebound so
        // its rows are redrawn with them.
        recyclerView.setBackgroundColor(ThemeManager.getInstance().defaultTheme.getBackgroundColor());
        progressBar.setIndeterminateTintList(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.accentColor()));
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Static helper that takes the activity explicitly; OK goes to AccountOptionClickListener kind
     * 3 with that activity.
     */
    public static void showModifyAccountDialog(wm_AccountActivity activity) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity, R.style.alert_dialog_theme);
        alertDialogBuilder.setTitle(R.string.modify_email_password);
        alertDialogBuilder.setMessage(R.string.modify_email_warn);
        alertDialogBuilder.setPositiveButton(R.string.ok, new AccountOptionClickListener(activity, 3));
        alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogButtonClickListener(28));

        AlertDialog alert = alertDialogBuilder.create();
        alert.setOnShowListener(new DialogShowListener(alert, 15));
        // The window is only available after create(), so the background is set between create()
        // and show(). requireNonNull throws NullPointerException instead of continuing without a
        // window.
        final Window window = alert.getWindow();
        Objects.requireNonNull(window);
        final int inival = ThemeManager.getInstance().defaultTheme.getBackgroundColor();
        window.setBackgroundDrawable(new ColorDrawable(inival));
        alert.show();
    }

    /**
     * Sign-out goes behind a warning when any of three checks finds work: the list from
     * getSheetsToSync, rows with need_sync_content 1 or 4, or rows with need_sync 3. For example,
     * one row with need_sync = 3 and nothing else makes have_pending_sheets true, so the dialog
     * shows. With all three empty, the screen closes with the logout result.
     */
    public final void confirmLogout() {
        //check unsynced files
        ArrayList unsyncedList = SheetDatabase.getInstance().getSheetsToSync();
        final SheetDatabase contentDatabase = SheetDatabase.getInstance();
        final Monitor contentLock = contentDatabase.lock;
        // Each query runs between enter() and leave() on the database's shared Monitor; enter()
        // blocks until no other holder is inside.
        contentLock.enter();
        final ArrayList contentList = contentDatabase.query("SELECT guid, version_content, content, update_time FROM sheets where need_sync_content = 1 or (need_sync_content = 4)",
                null);
        contentLock.leave();
        int unsyncedContentNo = contentList.size();
        final SheetDatabase pendingDatabase = SheetDatabase.getInstance();
        final Monitor pendingLock = pendingDatabase.lock;
        pendingLock.enter();
        final ArrayList pendingSheetIds = pendingDatabase.query("SELECT id FROM sheets where need_sync = 3", null);
        pendingLock.leave();
        boolean have_pending_sheets = !pendingSheetIds.isEmpty();

        // A null list from getSheetsToSync counts the same as an empty one.
        if ((unsyncedList != null && !unsyncedList.isEmpty()) || unsyncedContentNo > 0 || have_pending_sheets) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.alert_dialog_theme);
            final String msg = getResources().getString(R.string.exit_account_warn);
            alertDialogBuilder.setMessage(msg);
            // Confirming hands off to AccountOptionClickListener kind 1 with this activity.
            alertDialogBuilder.setPositiveButton(getResources().getString(R.string.signout), new AccountOptionClickListener(this, 1));
            alertDialogBuilder.setNegativeButton(getResources().getString(R.string.cancel),
                    new DismissClickListener(1));

            AlertDialog alert = alertDialogBuilder.create();
            alert.setOnShowListener(new DialogShowListener(alert, 17));
            final Window window = alert.getWindow();
            Objects.requireNonNull(window);
            final int color = ThemeManager.getInstance().defaultTheme.getBackgroundColor();
            window.setBackgroundDrawable(new ColorDrawable(color));
            alert.show();
        } else {
            // Nothing is started with this intent. It is only the result data, and the caller
            // receives the "logout" extra as true once this screen finishes.
            final Intent intent = new Intent(this, wm_SettingsActivity.class);
            intent.putExtra("logout", true);
            this.setResult(RESULT_OK, intent);
            this.finish();
        }
    }

    public final void pickImage() {
        Intent pickPhoto;
        // On API 33 and later the system photo-picker action is used; older versions pick from
        // MediaStore's external images. Either way the result reaches the AccountResultCallback
        // registered for pickImageLauncher.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pickPhoto = new Intent("android.provider.action.PICK_IMAGES");
        } else {
            pickPhoto = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        }
        pickImageLauncher.launch(pickPhoto);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // Request code 500 re-runs the sign-out check and 600 only refreshes the list. Other
            // codes, and any result other than RESULT_OK, do nothing here.
            if (requestCode == 500) {
                confirmLogout();
            } else if (requestCode == 600) {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu _menu) {
        menu = _menu;
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.wm_account_menu, menu);
        if (menu != null) {
            // Every item with an icon is tinted with the theme accent and also set as the toolbar
            // overflow icon. When several items have icons, the last one in menu order ends up as
            // the overflow icon.
            for (int i = 0; i < menu.size(); i++) {
                final MenuItem item = menu.getItem(i);
                final Drawable icon = item.getIcon();
                if (icon != null) {
                    DrawableCompat.setTint(icon, ThemeManager.getInstance().defaultTheme.accentColor());
                    if (toolbar != null) {
                        toolbar.setOverflowIcon(icon);
                    }
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Subscribe
    public void onEvent(SyncEvent event) {
        pendingEvents.add(event);
        // While the screen is running, the queue is flushed at once with one refresh; while it is
        // stopped, events stay queued for onStartHook.
        if (!isStopped) {
            //refresh account info
            Iterator<SyncEvent> iterator = pendingEvents.iterator();
            if (iterator.hasNext()) {
                iterator.next();
                adapter.notifyDataSetChanged();
            }
            pendingEvents.clear();
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // app icon in action bar clicked; go home
            this.finish();
            return true;
        }
        if (item.getItemId() == R.id.more_item) {
            // Opens the more screen through the inherited launchActivity with request code
            // defaultCode (0).
            launchActivity(this, wm_AccountMoreActivity.class, defaultCode);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
