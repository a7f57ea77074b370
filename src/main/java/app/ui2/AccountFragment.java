/*
 * Shows the account screen, themes its bar views and offers an image picker and a password-change
 * dialog. Sync events that arrive over the event bus are buffered in items. The buffer is flushed
 * with a single adapter refresh, either at once when the fragment is not paused or later in
 * refreshContent. Picker and permission results go back through ImagePickerCallback, with modes 0
 * and 2.
 */
package app.ui2;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.events.SyncEvent;
import app.sync.SyncManager;
import app.theme.ThemeManager;

import co.renbevio.android.tablet.wm_Tablet_SettingsActivity;

import java.util.ArrayList;
import java.util.Objects;

import pro.renbevio.android.R;
import org.greenrobot.eventbus.Subscribe;

public class AccountFragment extends BaseFragment {
    public final AccountAdapter adapter = new AccountAdapter(this);
    public final FragmentClient fragmentClient = new FragmentClient(this);
    public final ArrayList<SyncEvent> items = new ArrayList<>();
    public ProgressBar progressBar;
    public TextView titleView;
    public ImageView backButton;
    public ImageView moreButton;

    /**
     * Launcher for the picker intent built in pickImage. Its result goes to ImagePickerCallback
     * with mode 0.
     */
    public final ActivityResultLauncher<Intent> pickImageLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    new ImagePickerCallback(this, 0));

    /**
     * Result of the permission prompt. It goes to the same callback class as the picker, but with
     * mode 2, so one class handles both results.
     */
    public final ActivityResultLauncher<String> permissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.RequestPermission(),
                    new ImagePickerCallback(this, 2));

    @Override
    public final int getLayoutResId() {
        return R.layout.wm_tablet_fragment_account;
    }

    /**
     * The event is always buffered first. If the inherited paused flag is set, nothing is
     * refreshed and the event waits in items until refreshContent runs.
     */
    @Subscribe
    public void onEvent(SyncEvent event) {
        items.add(event);

        if (!this.paused) {
            // The loop body runs at most once, so any number of buffered events costs one
            // notifyDataSetChanged. Here items holds at least the event just added, so an unpaused
            // fragment always refreshes.
            for (SyncEvent item : items) {
                adapter.notifyDataSetChanged();
                break; // Only need to notify once
            }
            // The buffer is emptied only after a refresh, so events that arrive while paused are
            // kept until a later flush.
            items.clear();
        }
    }

    @Override
    public final void initViews(View view) {
        progressBar = view.findViewById(R.id.loading_view);
        RecyclerView recyclerView = view.findViewById(R.id.account_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setAdapter(adapter);

        titleView = view.findViewById(R.id.title_view);

        backButton = view.findViewById(R.id.back_btn);
        // Both bar buttons share one listener class. Mode 0 is for back and mode 1 is for more.
        backButton.setOnClickListener(new NavigationClickListener(this, 0));

        moreButton = view.findViewById(R.id.more_btn);
        moreButton.setOnClickListener(new NavigationClickListener(this, 1));
    }

    @Override
    public final void setupListeners() {
        // Sets a flag on the shared SyncManager singleton every time listeners are set up. No view
        // is touched here.
        SyncManager.getInstance().wasOffline = true;
    }

    @Override
    public final void refreshContent() {
        // Same single-notify flush as onEvent. It refreshes only when at least one event was
        // buffered; an empty buffer causes no adapter call.
        for (SyncEvent item : items) {
            adapter.notifyDataSetChanged();
            break; // Only need to notify once
        }
        items.clear();
    }

    @Override
    public final void updateViews() {
        // Each view is null-checked, so this can run before initViews has assigned the fields
        // without throwing.
        if (progressBar != null) {
            progressBar.setIndeterminateTintList(
                ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.getProgressColor()));
        }

        if (titleView != null) {
            titleView.setTextColor(ThemeManager.getInstance().defaultTheme.getTitleColor());
        }

        if (backButton != null) {
            androidx.savedstate.UiHelpers.tintBarIcon(ThemeManager.getInstance().defaultTheme, backButton);
        }
        if (moreButton != null) {
            androidx.savedstate.UiHelpers.tintBarIcon(ThemeManager.getInstance().defaultTheme, moreButton);
        }
    }

    public final void pickImage() {
        Intent intent;
        // API 33 adds the system photo picker action. Older versions fall back to ACTION_PICK on
        // the external images collection. Either way, the result arrives at pickImageLauncher's
        // callback.
        if (Build.VERSION.SDK_INT >= 33) {
            intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
        } else {
            intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        }
        pickImageLauncher.launch(intent);
    }

    /**
     * Static; the fragment is passed in. It returns at once for a detached fragment, because
     * requireActivity would throw there.
     */
    public static void showModifyPasswordDialog(AccountFragment fragment) {
        if (!fragment.isAdded()) {
            return;
        }

        // The cast assumes the host is wm_Tablet_SettingsActivity; any other activity throws
        // ClassCastException. That activity is passed to the OK button listener, with mode 1.
        wm_Tablet_SettingsActivity activity = (wm_Tablet_SettingsActivity) fragment.requireActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.alert_dialog_theme);
        builder.setTitle(R.string.modify_email_password);
        builder.setMessage(R.string.modify_email_warn);

        builder.setPositiveButton(R.string.ok, new SettingsDialogClickListener(activity, 1));
        builder.setNegativeButton(R.string.cancel, new DialogCloseListener(5));

        AlertDialog dialog = builder.create();
        // Attached before show() so that it is in place for the first display.
        dialog.setOnShowListener(new DialogButtonColorListener(dialog, 15));

        Window window = dialog.getWindow();
        // Throws NullPointerException if the dialog has no window, before any background is set.
        Objects.requireNonNull(window);

        ColorDrawable cd = new ColorDrawable(ThemeManager.getInstance().defaultTheme.getDialogBackgroundColor());
        window.setBackgroundDrawable(cd);
        dialog.show();
    }
}
