/*
 * Main screen that lists the account's folders (Group objects from GroupManager) in a
 * RecyclerView, with a floating button, an options menu and a subscription banner.
 * initViews(Bundle) builds the list and then routes the launch intent: a shared file is copied to
 * a temp file and handed to a group selector, the dynamic new-sheet shortcut is published, and
 * foldable and widget extras open other screens. Event-bus events of five types are queued and
 * replayed straight away while the screen is not stopped, or later in onStartHook. The flags
 * selectionMode and sortMode switch the toolbar between its normal look and a selection look, and
 * while they are set most list updates are held back or dropped. Results from child screens come
 * back through onActivityResult under request codes 800 to 803.
 */
package co.renbevio.android.activities;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import co.renbevio.android.activities.settings.wm_SettingsActivity;
import co.renbevio.android.classes.wm_LinearLayoutManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;


import app.ui.SubmitEditorListener;
import app.ui.SheetMenuItemListener;
import app.ui.MainMenuItemClickListener;
import app.ui.DialogButtonClickListener;
import app.ui.FabScrollListener;
import app.ui.FieldTextWatcher;
import app.ui.ThemedActivity;
import app.ui.DialogClickListener;
import app.ui.PasswordVisibilityWatcher;
import app.ui.MainCallbackHandler;
import org.greenrobot.eventbus.Subscribe;
import app.ui.DialogShowListener;
import app.ui.MainStartupRunnable;
import app.ui.MainResetRunnable;
import app.ui.ItemListAdapter;
import app.ui.MainDialogClickListener;
import app.ui.ItemDragCallback;
import app.ui.DialogShowListener2;
import app.ui.MainClickListener;
import app.ui.EventPostTask;
import app.ui.BackgroundTask;
import app.ui.SheetOpenCallback;
import app.ui.GroupSelectorDialog;
import app.ui.ListUpdateRunnable;
import app.ui.HistoryMenuListener;
import app.ui.FolderDialogClickListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

import app.sync.UpdateChecker;
import app.sync.SheetDatabase;
import app.sync.MainHandler;
import app.sync.FileHolder;
import app.sync.TaskRunner;
import app.sync.SessionState;
import app.sync.DisplayUtils;
import app.sync.AccountManager;
import app.sync.SyncManager;

import app.event.ViewEvent;
import app.events.BusEvent;
import app.event.EventMessage;
import app.events.SyncEvent;
import app.events.RefreshEvent;

import pro.renbevio.android.R;

import app.sheet.Group;
import app.sheet.GroupManager;
import app.sheet.SheetManager;

import app.theme.ThemeManager;

import app.identity.IdentityProvider;

/**
 * ThemedActivity decides when the overridden hooks run (getLayoutResId, initViews, onPostSetup,
 * onStartHook, refreshTheme); this class only fills them in. Several helpers are static and take
 * the activity as a parameter, so row listeners can call them with a reference to the screen.
 */
public class wm_MainActivity extends ThemedActivity {

    // Recycler view
    public RecyclerView groupView;

    // View holders
    public RecyclerView.ViewHolder viewHolder;

    /**
     * Hidden before any child screen is launched and shown again by showGroupToolbar; onResume
     * posts a MainResetRunnable when it finds the button not shown.
     */
    public ExtendedFloatingActionButton floatingButton;

    /**
     * Set in onCreateOptionsMenu and null until then. tintMenuIcons checks for null, but
     * showGroupToolbar, showSelectionToolbar and prepareGroupMenu clear and inflate it directly,
     * so they must not run before the menu exists.
     */
    public Menu menu;

    public ProgressBar loadingView = null;
    /**
     * Banner above the list: hidden for subscribers, otherwise colored and labelled by
     * updateTrialBanner and recolored by refreshTheme.
     */
    public TextView tintText;

    /**
     * While true, applySheetDiff and applyListChanges skip their updates when screenMode is 2,
     * taps on rows are ignored, and back or home leaves the mode before doing anything else.
     */
    public boolean sortMode;
    /**
     * While true, an incoming sheet diff ends the mode instead of being applied, and row taps plus
     * the row-0 refreshes for sync status are skipped.
     */
    public boolean selectionMode;

    public static final int DEFAULT_INDEX = 0;
    public static final int DEFAULT_FLAG = 0;
    public static final int DEFAULT_VALUE = 0;
    public static final int defaultIndex = 0;
    public static final int defaultValue = 0;

    public ItemListAdapter adapter;

    /**
     * Event queues, one per bus event type, each filled by the matching onEvent: SyncEvent goes to
     * flushStateEvents, BusEvent goes to applySheetDiff, EventMessage goes to flushGroupUpdates,
     * ViewEvent goes to processSyncStatus and RefreshEvent goes to flushLockUpdates. The field
     * names do not match the types, so follow the generic parameter. Every flush clears its list
     * when it finishes.
     */
    public final ArrayList<SyncEvent> pendingStateEvents = new ArrayList<>();
    public final ArrayList<BusEvent> pendingSheetUpdates = new ArrayList<>();
    public final ArrayList<EventMessage> pendingGroupUpdates = new ArrayList<>();
    public final ArrayList<ViewEvent> pendingSyncEvents = new ArrayList<>();
    public final ArrayList<RefreshEvent> pendingLockEvents = new ArrayList<>();

    // State variables
    public Uri importUri = null;
    /**
     * Filled in initViews from the import extras and pointed at the temp copy once the copy
     * succeeds; showImportSelector resets both fields to null after handing them over, so a
     * repeated call opens nothing.
     */
    public String importType = null;
    /**
     * Set on the first onStart so UpdateChecker is created once for each activity instance, not on
     * every return to the foreground.
     */
    public boolean sessionStarted = false;
    /**
     * Reset to false in onPostSetup and passed as "delete_account" to every login screen launched
     * from here.
     */
    public boolean deleteAccount;

    // Dialog variables
    public AlertDialog favoriteDialog;
    /**
     * Dialog references are kept so dismissDialogs and onDestroy can close whichever ones are
     * still showing.
     */
    public AlertDialog secondaryDialog;
    public AlertDialog tertiaryDialog;
    public AlertDialog quaternaryDialog;
    public AlertDialog groupDialog;
    /**
     * Closing this dialog through dismissDialogs or updateTrialBanner resets
     * SessionState.lastUpdateTime to 0, which reopens the once-a-day gate that decides when it may
     * show again.
     */
    public AlertDialog expiredDialog;
    /**
     * Views of the group dialog currently built by showGroupDialog; the icon-picker result
     * (request 800) writes into groupIcon and groupIconName, so those results assume a dialog has
     * been built.
     */
    public ImageView groupIcon;
    public EditText groupNameInput;
    /**
     * Icon name for the group being created or edited; "group_icon_01" is the default when there
     * is no group to read it from.
     */
    public String groupIconName;
    /**
     * Id of a group waiting for a lock password; the lockPasswordSet branch of flushStateEvents
     * reads it and resets it to null whenever it was non-empty.
     */
    public String pendingLockGroup = null;
    public int pendingMode;
    /**
     * Together with sortMode, a value of 2 makes both diff appliers drop incoming list changes.
     */
    public int screenMode;

    // Storage permission request for a pending import
    public final ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), new MainCallbackHandler(this, 6));

    public wm_MainActivity() {
    }

    @Override
    public final String getScreenTitle() {
        return getString(R.string.app_name);
    }

    @Override
    public final boolean isAccountScreen() {
        return true;
    }

    @Override
    public final int getLayoutResId() {
        return R.layout.wm_activity_main;
    }

    /**
     * One-time setup after the layout is set. The list and its helpers are wired first, then the
     * launch intent is read in a fixed order: import, shortcut, foldable, widget. Import, shortcut
     * and foldable handling, and the initial EventPostTask, run only for a logged-in account.
     */
    @Override
    public final void initViews(Bundle savedInstanceState) {
        loadingView = findViewById(R.id.loading_view);
        tintText = findViewById(R.id.tint_text);

        groupView = findViewById(R.id.group_view);
        floatingButton = findViewById(R.id.floating_action_button);

        // Fixed size lets RecyclerView skip a relayout of itself when adapter contents change; the
        // list's own size comes from the layout.
        groupView.setHasFixedSize(true);
        wm_LinearLayoutManager layoutManager = new wm_LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        groupView.setLayoutManager(layoutManager);

        adapter = new ItemListAdapter(this);
        groupView.setAdapter(adapter);
        // The touch helper gives rows drag behavior through ItemDragCallback, and the scroll
        // listener reacts to scrolling on behalf of the floating button.
        ItemDragCallback callback = new ItemDragCallback(this);
        ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(groupView);
        groupView.addOnScrollListener(new FabScrollListener(this));
        floatingButton.setOnClickListener(new MainClickListener(this, 0));

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
        }

        // Logged in: handle a pending file import
        if (AccountManager.getInstance().isLoggedIn()) {
            // The list is made visible only for a logged-in account; otherwise it keeps whatever
            // visibility the layout gives it.
            groupView.setVisibility(View.VISIBLE);

            Intent intent = getIntent();
            Bundle extras = intent.getExtras();
            // Import extras: the boolean "import", the string "uri" and an optional MIME "type".
            // An empty uri string skips the whole import.
            if (extras != null && extras.getBoolean("import", false)) {
                String uriString = extras.getString("uri");
                if (!TextUtils.isEmpty(uriString)) {
                    importUri = Uri.parse(uriString);
                    importType = extras.getString("type");
                    // A file whose extension matches the app's own, compared without case, is
                    // retyped to the app's MIME type whatever type came in, for example
                    // "application/octet-stream".
                    String ext = getFileExtension(importUri);
                    if (".renbevio".equalsIgnoreCase(ext) && !"application/renbevio".equalsIgnoreCase(importType)) {
                        importType = "application/renbevio";
                    }
                    // Copy to temp file
                    File tempFile = FileHolder.createTempFile();
                    // Any exception in the copy, including a null stream from openInputStream
                    // failing on read, leaves copied false. In that case no selector is shown and
                    // importUri keeps the original URI.
                    boolean copied;
                    try (InputStream is = getContentResolver().openInputStream(importUri);
                         FileOutputStream fos = new FileOutputStream(tempFile)) {
                        // Copies in 4096-byte chunks until read returns -1; try-with-resources
                        // closes both streams even if a write throws.
                        byte[] buffer = new byte[4096];
                        int bytesRead;
                        while ((bytesRead = is.read(buffer)) != -1) {
                            fos.write(buffer, 0, bytesRead);
                        }
                        fos.flush();
                        fos.close();
                        is.close();
                        copied = true;
                    } catch (Exception ignored) {
                        copied = false;
                    }
                    if (copied) {
                        // From here on importUri is a file: URI for the temp copy, so the selector
                        // and the later 801 result work from the copy rather than the shared
                        // source.
                        importUri = Uri.fromFile(tempFile);
                        // Check storage permission
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            // From API 30 the selector opens at once. Below that,
                            // READ_EXTERNAL_STORAGE is requested first through permissionLauncher,
                            // whose result goes to MainCallbackHandler with code 6, and the
                            // selector opens directly only if the permission is already granted.
                            showImportSelector();
                        } else if (!hasPermission(this, "android.permission.READ_EXTERNAL_STORAGE")) {
                            permissionLauncher.launch("android.permission.READ_EXTERNAL_STORAGE");
                        } else {
                            showImportSelector();
                        }
                    }
                }
            }

            // The same EventPostTask is queued by initData after a later login.
            TaskRunner.execute("main", new EventPostTask(0));
        }

        // Disable change animation
        RecyclerView.ItemAnimator animator = groupView.getItemAnimator();
        // Change animations are turned off so notifyItemChanged rebinds a row in place without a
        // crossfade. requireNonNull throws if the list has no animator, and the cast requires a
        // SimpleItemAnimator.
        Objects.requireNonNull(animator);
        ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);

        // Initialize shortcuts
        ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
        // setDynamicShortcuts replaces the whole dynamic set on every start, so the app keeps
        // exactly one dynamic shortcut, with id "new_sheet".
        ArrayList<ShortcutInfo> newShortcuts = new ArrayList<>();

        Intent shortcutIntent = new Intent(this, wm_MainActivity.class);
        shortcutIntent.setAction(Intent.ACTION_VIEW);
        // NEW_TASK with CLEAR_TASK makes the shortcut start a fresh task with a new instance of
        // this activity. Its extras then reach this same initViews, where the block below reads
        // them.
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        shortcutIntent.putExtra("shortcut_action", true);
        shortcutIntent.putExtra("new_sheet", true);

        ShortcutInfo newSheetShortcut = new ShortcutInfo.Builder(this, "new_sheet")
                .setShortLabel(getString(R.string.new_sheet))
                .setLongLabel(getString(R.string.new_sheet))
                .setIcon(Icon.createWithResource(this, R.drawable.ic_baseline_add_24))
                .setIntents(new Intent[]{shortcutIntent}).build();

        newShortcuts.add(newSheetShortcut);
        shortcutManager.setDynamicShortcuts(newShortcuts);

        // Shortcut extras are ignored when no one is logged in; nothing stores them for after the
        // login.
        if (AccountManager.getInstance().isLoggedIn()) {
            Intent startIntent = getIntent();
            if (startIntent.getBooleanExtra("shortcut_action", false)) {
                if (startIntent.getBooleanExtra("new_sheet", false)) {
                    createNewSheet();
                }
            }
        }

        // Handle foldable group opening
        if (AccountManager.getInstance().isLoggedIn()) {
            // Foldable launches carry "group_guid" and "sheet_guid", both defaulting to "". A
            // group id that findById cannot resolve does nothing. The "muse" id opens
            // wm_MuseActivity; any other id becomes SessionState.token and opens wm_SheetsActivity
            // with both ids and create_sheet false.
            Intent groupIntent = getIntent();
            Bundle groupExtras = groupIntent.getExtras();
            if (groupExtras != null && groupExtras.getBoolean("foldable", false)) {
                String foldGroupId = groupExtras.getString("group_guid", "");
                String foldSheetId = groupExtras.getString("sheet_guid", "");

                Group foldGroup = GroupManager.getInstance().findById(foldGroupId);
                if (foldGroup != null) {
                    if (foldGroup.getGuid().equals("muse")) {
                        launchActivity(this, wm_MuseActivity.class, 0);
                    } else {
                        SessionState.getInstance().token = foldGroupId;
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("foldable", true);
                        bundle.putString("group_guid", foldGroupId);
                        bundle.putBoolean("create_sheet", false);
                        bundle.putString("sheet_guid", foldSheetId);
                        launchActivityWithExtras(this, wm_SheetsActivity.class, bundle, 0);
                    }
                }
            }
        }

        // Widget actions are checked last and again from onNewIntent, because a widget can target
        // an activity that is already running.
        handleWidgetIntent(getIntent());
    }

    // Extension (with leading dot) of the shared file, from its display name, path or MIME type
    public final String getFileExtension(Uri uri) {
        // Returned when no step finds an extension or any step throws; the extension always
        // carries its leading dot.
        String fallback = TextUtils.isEmpty(".renbevio") ? ".bin" : ".renbevio";
        try {
            if ("content".equalsIgnoreCase(uri.getScheme())) {
                // Only the "_display_name" column is queried. A null or empty cursor falls through
                // to the path check, and try-with-resources closes the cursor.
                try (Cursor cursor = getContentResolver().query(uri, new String[]{"_display_name"}, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        String displayName = cursor.getString(0);
                        if (!TextUtils.isEmpty(displayName)) {
                            int dotIndex = displayName.lastIndexOf('.');
                            // A dot must be followed by at least one character: "Report.MD" gives
                            // ".md", while "draft." is skipped and the next source is tried.
                            if (dotIndex >= 0 && dotIndex < displayName.length() - 1) {
                                return displayName.substring(dotIndex).toLowerCase(Locale.US);
                            }
                        }
                    }
                }
            }
            String lastPathSegment = uri.getLastPathSegment();
            if (!TextUtils.isEmpty(lastPathSegment)) {
                // The last segment is already decoded, so it can still contain a slash. For
                // example, "primary:Docs/a.txt" is cut to "a.txt" before the dot search.
                int slashIndex = lastPathSegment.lastIndexOf('/');
                if (slashIndex >= 0 && slashIndex < lastPathSegment.length() - 1) {
                    lastPathSegment = lastPathSegment.substring(slashIndex + 1);
                }
                int dotIndex = lastPathSegment.lastIndexOf('.');
                if (dotIndex >= 0 && dotIndex < lastPathSegment.length() - 1) {
                    return lastPathSegment.substring(dotIndex).toLowerCase(Locale.US);
                }
            }
            // MIME fallback: markdown, plain text and the app's type are mapped by hand, and
            // anything else goes to MimeTypeMap, for example "application/pdf" gives ".pdf".
            // Unknown types fall through to the fallback.
            String type = getContentResolver().getType(uri);
            if (!TextUtils.isEmpty(type)) {
                if ("text/markdown".equalsIgnoreCase(type) || "text/x-markdown".equalsIgnoreCase(type)) {
                    return ".md";
                }
                if ("text/plain".equalsIgnoreCase(type)) {
                    return ".txt";
                }
                if ("application/renbevio".equalsIgnoreCase(type)) {
                    return ".renbevio";
                }
                String extensionFromMimeType = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
                if (!TextUtils.isEmpty(extensionFromMimeType)) {
                    return "." + extensionFromMimeType.toLowerCase(Locale.US);
                }
            }
        } catch (Exception ignored) {
        }
        return fallback;
    }

    /**
     * Hands the pending import to GroupSelectorDialog under the arguments "file_uri" and
     * "import_type". The 801 branch of onActivityResult reads those same keys plus "group_guid".
     * Does nothing when importUri is null.
     */
    public final void showImportSelector() {
        Uri uri = importUri;
        if (uri != null) {
            String fileUri = uri.toString();
            String type = importType;
            GroupSelectorDialog selectorDialog = new GroupSelectorDialog();
            Bundle bundle = new Bundle();
            bundle.putString("file_uri", fileUri);
            bundle.putString("import_type", type);
            selectorDialog.setArguments(bundle);
            selectorDialog.show(getSupportFragmentManager(), "import_group_selector");
            importUri = null;
            importType = null;
        }
    }

    /**
     * After a login the screen still shows what was built for no account: the action bar, with its
     * menu icon, and the options menu are redone for the new one.
     */
    public final void initViews() {
        styleActionBar();
        invalidateOptionsMenu();
    }

    /**
     * After a login: the folder rows and the trial banner follow the new account, and its latest
     * message is asked for, as initViews(Bundle) does for an account already logged in.
     */
    public final void initData() {
        updateTrialBanner();
        TaskRunner.execute("main", new EventPostTask(0));
    }

    /**
     * Runs after setup: without an account it asks for a login; with one it asks GroupManager to
     * notify through MainCallbackHandler code 5. deleteAccount is reset first, so the login screen
     * always gets false from here.
     */
    @Override
    public final void onPostSetup() {
        deleteAccount = false;
        if (!AccountManager.getInstance().isLoggedIn()) {
            promptLogin();
            return;
        }
        GroupManager.getInstance().notifyChanged(new MainCallbackHandler(this, 5));
    }

    /**
     * SessionState.loginShown makes this open at most one login screen until something clears the
     * flag; the result comes back as request 803. handleWidgetIntent sets the flag and launches
     * the login without this check.
     */
    public final void promptLogin() {
        if (SessionState.getInstance().loginShown) {
            return;
        }
        SessionState.getInstance().loginShown = true;
        Bundle extras = new Bundle();
        extras.putBoolean("delete_account", deleteAccount);
        launchActivityWithExtras(this, wm_LoginActivity.class, extras, 803);
    }

    /**
     * Replays everything queued while the screen was stopped, in a fixed order: state events first
     * (which may log out), then sheet diffs, group reloads, sync status and lock refreshes.
     */
    @Override
    public final void onStartHook() {
        // Process pending events
        flushStateEvents();

        for (int idx = 0, sz = pendingSheetUpdates.size(); idx < sz; idx++) {
            BusEvent event = pendingSheetUpdates.get(idx);
            applySheetDiff(event.changes);
        }
        pendingSheetUpdates.clear();

        flushGroupUpdates();
        processSyncStatus();
        flushLockUpdates();
    }

    /**
     * Re-applies theme colors after the base class: the banner and list backgrounds, every row
     * through a full rebind, the menu icons and the floating button colors.
     */
    @Override
    public final void refreshTheme() {
        super.refreshTheme();
        tintText.setBackgroundColor(ThemeManager.getInstance().defaultTheme.getBackgroundColor());
        groupView.setBackgroundColor(ThemeManager.getInstance().defaultTheme.getBackgroundColor());

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        tintMenuIcons();

        if (floatingButton != null) {
            floatingButton.setBackgroundColor(ThemeManager.getInstance().defaultTheme.getButtonColor());
            floatingButton.setTextColor(ThemeManager.getInstance().defaultTheme.getButtonTextColor());
            floatingButton.setIconTint(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.getButtonTextColor()));
        }
    }

    /**
     * Tints only the top-level items of the menu; submenu icons keep their own color. Does nothing
     * before onCreateOptionsMenu has stored the menu.
     */
    public final void tintMenuIcons() {
        if (menu != null) {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem menuItem = menu.getItem(i);
                Drawable icon = menuItem.getIcon();
                if (icon != null) {
                    DrawableCompat.setTint(icon, ThemeManager.getInstance().defaultTheme.barIconColor());
                }
            }
        }
    }

    /**
     * The entered password goes through DisplayUtils.md5 and is compared with the stored lock
     * hash. On a match, the id is added to pendingIds only while isSyncableUnlocked holds, then
     * the sheets screen opens under the "group" key and GroupManager is notified with
     * ModeOnlyCallback(14). A mismatch only shows a toast.
     */
    public final void unlockAndOpenGroup(String groupId, String password) {
        String hashedPassword = DisplayUtils.md5(password);
        if (hashedPassword.equals(AccountManager.getInstance().getLockPasswordMd5())) {
            if (GroupManager.getInstance().isSyncableUnlocked(groupId)) {
                GroupManager.getInstance().pendingIds.add(groupId);
            }
            hideFloatingButton(floatingButton);
            SessionState.getInstance().token = groupId;
            Bundle extras = new Bundle();
            extras.putString("group", groupId);
            extras.putBoolean("create_sheet", false);
            launchActivityWithExtras(this, wm_SheetsActivity.class, extras, 0);
            GroupManager.getInstance().notifyChanged(new androidx.constraintlayout.core.state.ModeOnlyCallback(14));
        } else {
            Toast.makeText(this, getString(R.string.password_error4), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Applies a change map with the keys "del" and "ins" (lists of positions) and "mov" (a list of
     * two-element [from, to] lists). Selection mode is ended instead of applying the map, sort
     * mode with screenMode 2 drops it, and a null map means a full refresh. The casts are
     * unchecked, so values of another type throw ClassCastException when read.
     */
    public final void applySheetDiff(HashMap sheetChanges) {
        if (selectionMode) {
            setSelectionMode(false);
            dismissDialogs();
            return;
        }

        if (sortMode && screenMode == 2) {
            return;
        }

        if (sheetChanges != null) {
            // Pooled view holders are dropped so none bound to old rows gets reused for the new
            // positions.
            groupView.getRecycledViewPool().clear();

            ArrayList<Integer> deletedIndices = (ArrayList<Integer>) sheetChanges.get("del");
            ArrayList<Integer> insertedIndices = (ArrayList<Integer>) sheetChanges.get("ins");
            ArrayList<ArrayList<Integer>> movedIndices = (ArrayList<ArrayList<Integer>>) sheetChanges.get("mov");

            adapter.notifyDataSetChanged();

            // Handle deletions
            if (deletedIndices != null && !deletedIndices.isEmpty()) {
                // Each position also refreshes every row from it to the end. With 10 items and a
                // deletion at 3, that is notifyItemRemoved(3) followed by
                // notifyItemRangeChanged(3, 7).
                for (int i = 0; i < deletedIndices.size(); i++) {
                    int pos = deletedIndices.get(i);
                    adapter.notifyItemRemoved(pos);
                    adapter.notifyItemRangeChanged(pos, GroupManager.getInstance().items.size() - pos);
                }
            }

            // Handle insertions
            if (insertedIndices != null && !insertedIndices.isEmpty()) {
                for (int i = 0; i < insertedIndices.size(); i++) {
                    int pos = insertedIndices.get(i);
                    adapter.notifyItemInserted(pos);
                    adapter.notifyItemRangeChanged(pos, GroupManager.getInstance().items.size() - pos);
                }
            }

            // Handle moves
            if (movedIndices != null && !movedIndices.isEmpty()) {
                // Each pair must hold two elements; the range refresh starts at the source
                // position and runs to the end of the list.
                for (int i = 0; i < movedIndices.size(); i++) {
                    ArrayList<Integer> pair = movedIndices.get(i);
                    int fromPos = pair.get(0);
                    int toPos = pair.get(1);
                    adapter.notifyItemMoved(fromPos, toPos);
                    adapter.notifyItemRangeChanged(fromPos, GroupManager.getInstance().items.size() - fromPos);
                }
            }

            // A final refresh of every row, so all bindings match GroupManager.items whatever the
            // individual notifications covered.
            adapter.notifyItemRangeChanged(0, GroupManager.getInstance().items.size());
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Closes only the stored dialogs that are still showing. Dialogs created into local variables,
     * such as the unlock and bind dialogs, are not reached from here.
     */
    public final void dismissDialogs() {
        if (favoriteDialog != null && favoriteDialog.isShowing()) {
            favoriteDialog.dismiss();
        }
        if (secondaryDialog != null && secondaryDialog.isShowing()) {
            secondaryDialog.dismiss();
        }
        if (tertiaryDialog != null && tertiaryDialog.isShowing()) {
            tertiaryDialog.dismiss();
        }
        if (quaternaryDialog != null && quaternaryDialog.isShowing()) {
            quaternaryDialog.dismiss();
        }
        if (groupDialog != null && groupDialog.isShowing()) {
            groupDialog.dismiss();
        }
        if (expiredDialog != null && expiredDialog.isShowing()) {
            SessionState.getInstance().lastUpdateTime = 0;
            expiredDialog.dismiss();
        }
    }

    /**
     * Only RESULT_OK with a non-null Intent is handled. 800 is the icon choice for the open group
     * dialog, 801 an import target, 802 the settings screen and 803 the login screen. Any other
     * code, or a cancelled result, is ignored.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK && data != null) {
            if (requestCode == 800) {
                Bundle bundle = data.getExtras();
                // Falls back to "group_icon_01" when the result carries no "icon"; the keyboard is
                // reopened on the name field after the icon changes.
                groupIconName = bundle.getString("icon", "group_icon_01");
                Drawable icon = loadDrawableByName(groupIconName);
                groupIcon.setImageDrawable(icon);
                show_keyboard(groupNameInput);

            } else if (requestCode == 801) {
                // Import from selector
                Bundle importBundle = data.getExtras();
                // The import runs only when both the file URI and the target group are non-empty.
                // The loading indicator is turned on before BackgroundTask is queued.
                String filePath = importBundle.getString("file_uri");
                String fileType = importBundle.getString("import_type");
                String targetGroup = importBundle.getString("group_guid");

                if (!TextUtils.isEmpty(filePath) && !TextUtils.isEmpty(targetGroup)) {
                    showLoading(true);
                    TaskRunner.execute(null, new BackgroundTask(this, filePath, fileType, targetGroup, 0));
                }
            } else if (requestCode == 802) {
                boolean shouldLogout = data.getBooleanExtra("logout", false);
                if (shouldLogout) {
                    logout();
                }
            } else if (requestCode == 803) {
                // After a successful login, GroupManager is notified with MainCallbackHandler code
                // 0 and the next attachment-deletion check is scheduled.
                boolean loginSuccess = data.getBooleanExtra("login_succ", false);
                if (loginSuccess) {
                    GroupManager.getInstance().notifyChanged(new MainCallbackHandler(this, 0));
                    SyncManager syncManager = SyncManager.getInstance();
                    // Next attachment deletion check in one week
                    syncManager.attachmentCheckTime = SyncManager.nowSeconds() + 604800L;
                    // 604800 seconds is 7 × 24 × 3600, one week. The time is stored as a string
                    // under "check_attachment_deletion", and lastSyncTime is reset to 0 along with
                    // three SyncManager flags.
                    SheetDatabase.getInstance().setInfo(String.valueOf(syncManager.attachmentCheckTime), "check_attachment_deletion");
                    SyncManager.getInstance().wasOffline = true;
                    SyncManager.getInstance().reloaded = true;
                    SyncManager.getInstance().exported = true;
                    SyncManager.getInstance().lastSyncTime = 0;
                }
            }
        }
    }

    /**
     * Keeps the menu reference that the toolbar methods and prepareGroupMenu later clear and
     * re-inflate.
     */
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        this.menu = menu;
        getMenuInflater().inflate(R.menu.wm_group_menu, this.menu);
        tintMenuIcons();
        return true;
    }

    /**
     * Dialogs still showing are closed before the activity is torn down, so none stays attached to
     * a destroyed window.
     */
    @Override
    public final void onDestroy() {
        dismissDialogs();
        super.onDestroy();
    }

    /**
     * Bus subscriber: while isStopped is set, the event only waits in its queue for onStartHook;
     * otherwise the whole queue is replayed at once.
     */
    @Subscribe
    public void onEvent(SyncEvent event) {
        pendingStateEvents.add(event);
        if (!isStopped) {
            flushStateEvents();
        }
    }

    /**
     * Each event triggers only its first set flag, checked in this order: loggedOut,
     * accountUpdated or subscriptionChanged, reload, showBindAlert, syncChanged, lockPasswordSet.
     * An event with both loggedOut and reload set therefore only logs out.
     */
    public final void flushStateEvents() {
        for (int idx = 0, sz = pendingStateEvents.size(); idx < sz; idx++) {
            SyncEvent event = pendingStateEvents.get(idx);
            if (event.loggedOut) {
                logout();
            } else if (event.accountUpdated || event.subscriptionChanged) {
                updateTrialBanner();
            } else if (event.reload) {
                TaskRunner.execute("main", new MainResetRunnable(this, 0));
            } else if (event.showBindAlert) {
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this, R.style.material_dialog);
                builder.setTitle(getString(R.string.bind_alert_title));
                builder.setMessage(getString(R.string.bind_alert_message));
                builder.setPositiveButton(getString(R.string.ok), new MainDialogClickListener(this, 0));
                builder.setNegativeButton(getString(R.string.cancel), null);
                final AlertDialog alertDialog = builder.create();
                alertDialog.setOnShowListener(new DialogShowListener(alertDialog, 5));
                Window window = alertDialog.getWindow();
                Objects.requireNonNull(window);
                window.setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().defaultTheme.getBackgroundColor()));
                alertDialog.show();
            } else if (event.syncChanged) {
                refreshTheme();
                applySystemBarColors();
            } else if (event.lockPasswordSet) {
                // Locks the waiting group only when a lock hash is now stored and the group still
                // exists, then confirms with a dialog. pendingLockGroup is cleared in every case
                // where it was set.
                if (!TextUtils.isEmpty(pendingLockGroup)) {
                    String pwd = AccountManager.getInstance().getLockPasswordMd5();
                    if (!TextUtils.isEmpty(pwd)) {
                        Group currentGroup = GroupManager.getInstance().findById(pendingLockGroup);
                        if (currentGroup != null) {
                            ArrayList<Group> lockList = new ArrayList<>();
                            lockList.add(currentGroup);
                            lockGroups(lockList);
                            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.alert_dialog_theme);
                            String title = getString(R.string.set_lock_password_succ);
                            builder.setMessage(title);
                            builder.setPositiveButton(getString(R.string.ok), new DialogButtonClickListener(20));
                            final AlertDialog alertDialog = builder.create();
                            alertDialog.setOnShowListener(new DialogShowListener(alertDialog, 12));
                            Window window = alertDialog.getWindow();
                            Objects.requireNonNull(window);
                            window.setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().defaultTheme.getBackgroundColor()));
                            alertDialog.show();
                        }
                    }
                    pendingLockGroup = null;
                }
            }
        }
        pendingStateEvents.clear();
    }

    /**
     * Back first leaves selection mode, then sort mode. In those cases super is not called, so the
     * press is spent on leaving the mode. Any other key, or back with no mode active, goes to the
     * default handling.
     */
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (selectionMode) {
                setSelectionMode(false);
                return false;
            }
            if (sortMode) {
                setSortMode(false);
                return false;
            }
            return super.onKeyDown(keyCode, event);
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Home has three roles: it ends selection mode, else ends sort mode, else opens settings with
     * request 802, whose result may log out. new_group opens an empty create dialog (null id, not
     * an edit).
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (selectionMode) {
                setSelectionMode(false);
            } else if (sortMode) {
                setSortMode(false);
            } else {
                hideFloatingButton(floatingButton);
                launchActivity(this, wm_SettingsActivity.class, 802);
            }
        } else if (item.getItemId() == R.id.new_group) {
            showGroupDialog(null, false);
        } else if (item.getItemId() == R.id.sort_group) {
            setSortMode(true);
        } else if (item.getItemId() == R.id.search_group) {
            launchActivity(this, wm_SearchActivity.class, 0);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A lighter form of applySheetDiff for group changes: only "del" and "ins" are read, selection
     * mode is left as it is, there is no final full refresh, and MainResetRunnable code 4 is
     * posted after 500 ms. groupChanges must not be null.
     */
    public static void applyListChanges(wm_MainActivity activity, HashMap groupChanges) {
        if (activity.selectionMode || activity.sortMode && activity.screenMode == 2) {
            return;
        }
        activity.groupView.getRecycledViewPool().clear();
        ArrayList<Integer> deletedIndices = (ArrayList<Integer>) groupChanges.get("del");
        ArrayList<Integer> insertedIndices = (ArrayList<Integer>) groupChanges.get("ins");
        if (deletedIndices != null && deletedIndices.size() > 0) {
            for (int i = 0; i < deletedIndices.size(); i++) {
                int pos = deletedIndices.get(i);
                activity.adapter.notifyItemRemoved(pos);
                activity.adapter.notifyItemRangeChanged(pos, GroupManager.getInstance().items.size() - pos);
            }
        }
        if (insertedIndices != null && insertedIndices.size() > 0) {
            for (int i = 0; i < insertedIndices.size(); i++) {
                int pos = insertedIndices.get(i);
                activity.adapter.notifyItemInserted(pos);
                activity.adapter.notifyItemRangeChanged(pos, GroupManager.getInstance().items.size() - pos);
            }
        }
        MainHandler.postDelayed(new MainResetRunnable(activity, 4), 500L);
    }

    /**
     * Resolves selectableItemBackground through the activity theme; resourceId is 0 when the
     * attribute does not resolve to a resource.
     */
    public static int getSelectableBackgroundId(wm_MainActivity activity) {
        TypedValue outValue = new TypedValue();
        activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        return outValue.resourceId;
    }

    /**
     * Ignored during selection or sort mode, and when the position has no group. "fav" without a
     * subscription shows the subscribe alert, "muse" opens its own screen, and any other group
     * becomes the session token and opens wm_SheetsActivity.
     */
    public static void onGroupClicked(wm_MainActivity activity, int position) {
        if (!activity.selectionMode && !activity.sortMode) {
            Group item = GroupManager.getInstance().getItemAt(position);
            if (item != null) {
                if (item.getGuid().equals("fav") && !AccountManager.getInstance().isSubscribed()) {
                    activity.showFavoriteSubscribeAlert();
                    return;
                }

                if (item.getGuid().equals("muse")) {
                    hideFloatingButton(activity.floatingButton);
                    activity.launchActivity(activity, wm_MuseActivity.class, 0);
                    return;
                }

                hideFloatingButton(activity.floatingButton);
                String id = item.getGuid();

                // The group id is stored in SessionState as well as passed under "group", the same
                // pair unlockAndOpenGroup sets.
                SessionState.getInstance().token = id;
                Bundle extras = new Bundle();
                extras.putString("group", id);
                extras.putBoolean("create_sheet", false);
                activity.launchActivityWithExtras(activity, wm_SheetsActivity.class, extras, 0);
            }
        }
    }

    /**
     * Stored in favoriteDialog so dismissDialogs can close it; the positive button goes to
     * MainDialogClickListener code 3.
     */
    public final void showFavoriteSubscribeAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.alert_dialog_theme);
        String message = getString(R.string.fav_sub_alert);
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.show_subscrptions), new MainDialogClickListener(this, 3));
        builder.setNegativeButton(getString(R.string.cancel), new DialogButtonClickListener(15));
        favoriteDialog = builder.create();
        favoriteDialog.setOnShowListener(new DialogShowListener2(2, this));
        Window window = favoriteDialog.getWindow();
        Objects.requireNonNull(window);
        window.setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().defaultTheme.getBackgroundColor()));
        favoriteDialog.show();
    }

    /**
     * Opens the password dialog only when isSyncableUnlocked holds for the group; showUnlockDialog
     * checks the same condition again itself.
     */
    public static void onGroupUnlockClicked(wm_MainActivity activity, int position) {
        Group item = GroupManager.getInstance().getItemAt(position);
        if (item != null) {
            if (GroupManager.getInstance().isSyncableUnlocked(item.getGuid())) {
                activity.showUnlockDialog(item.getGuid());
            }
        }
    }

    /**
     * The indicator change is queued on the "main" runner rather than applied here, so callers on
     * any thread go through the same path.
     */
    public final void showLoading(boolean show) {
        TaskRunner.execute("main", new com.google.android.material.internal.FlagActionRunnable(this, show, 2));
    }

    /**
     * Builds the create or edit dialog and keeps its views in fields so the icon result (800) can
     * update them. An edit with an id reads the title and icon tag from the group, which must
     * exist. A new group, or an edit without an id, starts with "group_icon_01" and an empty name.
     */
    public final void showGroupDialog(String groupId, boolean isEdit) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.alert_dialog_theme);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.wm_layout_new_group, null);

        groupNameInput = dialogView.findViewById(R.id.new_group_value);
        View iconButton = dialogView.findViewById(R.id.new_group_icon_btn);

        groupIcon = dialogView.findViewById(R.id.new_group_icon);
        groupIcon.setColorFilter(ThemeManager.getInstance().defaultTheme.getIconColor());

        ImageView arrowIcon = dialogView.findViewById(R.id.new_group_arrow);
        arrowIcon.setColorFilter(ThemeManager.getInstance().defaultTheme.getIconColor());

        builder.setView(dialogView);
        groupNameInput.setSingleLine();

        String groupName = null;

        if (isEdit) {
            builder.setTitle(getString(R.string.modify_group));
            if (!TextUtils.isEmpty(groupId)) {
                Group group = GroupManager.getInstance().findById(groupId);
                groupName = group.getTitle();
                groupIconName = group.getGroupTag();
            } else {
                groupIconName = "group_icon_01";
            }
        } else {
            builder.setTitle(getString(R.string.new_group));
            groupIconName = "group_icon_01";
        }

        groupNameInput.setText(groupName);
        Drawable iconDrawable = loadDrawableByName(groupIconName);
        groupIcon.setImageDrawable(iconDrawable);
        groupNameInput.setTextSize(14);

        // The positive listener gets the group id and the edit flag, so the same dialog serves
        // both creating and renaming.
        builder.setPositiveButton(getString(R.string.ok), new DialogClickListener(this, groupId, 0, isEdit));
        builder.setNegativeButton(getString(R.string.cancel), new MainDialogClickListener(this, 2));

        groupDialog = builder.create();
        groupDialog.setOnShowListener(new DialogShowListener2(1, this));
        groupNameInput.addTextChangedListener(new FieldTextWatcher(0, this));

        iconButton.setOnClickListener(new MainClickListener(this, 1));

        Window window2 = groupDialog.getWindow();
        Objects.requireNonNull(window2);
        window2.setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().defaultTheme.getBackgroundColor()));
        groupDialog.getWindow().setWindowAnimations(R.style.dialog);
        groupDialog.getWindow().setGravity(Gravity.TOP);

        // With TOP gravity, y = 300 places the dialog 300 pixels below the top of the screen; the
        // unlock dialog uses the same placement.
        WindowManager.LayoutParams params = groupDialog.getWindow().getAttributes();
        params.y = 300;
        groupDialog.getWindow().setAttributes(params);

        groupDialog.show();
        show_keyboard(groupNameInput);
    }

    public final void createGroupOnServer(Group group, String groupId, String groupName) {
        // Derives the tag from the name, for example "group_icon_01" becomes "icon_01" and then
        // "icon-01"; every "group_" and every "_" is replaced.
        String groupTag = groupName.replace("group_", "").replace("_", "-");
        String parentId = null;

        // The given group becomes the parent only when it is not "0", "2" or "all" and is not
        // hidden. That parent is also set to expanded; otherwise the group is created with a null
        // parent.
        if (group != null && !group.getGuid().equals("0") && !group.getGuid().equals("2") && !group.getGuid().equals("all") && !GroupManager.getInstance().isHidden(group.getGuid())) {
            parentId = group.getGuid();
            group.setExpanded(true);
        }

        GroupManager.getInstance().createGroup(groupId, groupTag, parentId, new MainCallbackHandler(this, 4));
    }

    /**
     * Only widget actions are handled for a new intent; import, shortcut and foldable extras are
     * read only in initViews. getIntent() is not replaced here.
     */
    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleWidgetIntent(intent);
    }

    /**
     * Maps the three widget actions to start modes 1 to 3 and ignores every other action. Without
     * an account the login screen opens straight away (request 803) and the mode is not kept.
     */
    public final void handleWidgetIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        int startMode = -1;

        if ("renbevio.widget.new_sheet_text".equals(action)) {
            startMode = 1;
        } else if ("renbevio.widget.new_sheet_ask_ai".equals(action)) {
            startMode = 2;
        } else if ("renbevio.widget.new_sheet_brainstorm".equals(action)) {
            startMode = 3;
        }

        if (startMode == -1) {
            return;
        }

        if (!AccountManager.getInstance().isLoggedIn()) {
            SessionState.getInstance().loginShown = true;
            Bundle extras = new Bundle();
            extras.putBoolean("delete_account", deleteAccount);
            launchActivityWithExtras(this, wm_LoginActivity.class, extras, 803);
            return;
        }
        // The chosen mode goes to MainStartupRunnable on the "widget.new.sheet" runner.
        TaskRunner.execute("widget.new.sheet", new MainStartupRunnable(this, startMode, 0));
    }

    public final void createNewSheet() {
        // Creates a sheet in the "0" group through SheetManager.saveContent with null content,
        // then opens it through SheetOpenCallback once SheetManager has been notified.
        Group group = GroupManager.getInstance().findById("0");
        // The inbox is built in: before the folders are read (the new-sheet shortcut starting the
        // app) the sheet still goes to "0".
        String sheetId = SheetManager.getInstance().saveContent(group != null ? group.getGuid() : "0", null);
        SheetManager.getInstance().notifyChanged(false, new SheetOpenCallback(1, this, sheetId));
    }

    /**
     * ViewEvent.started marks the session dirty through showSyncHint, and finished clears it; each
     * change refreshes only row 0. During selection or sort mode a finish leaves dirty set, so a
     * later finish can still clear it.
     */
    public final void processSyncStatus() {
        for (int idx = 0, sz = pendingSyncEvents.size(); idx < sz; idx++) {
            ViewEvent event = pendingSyncEvents.get(idx);
            if (event.started) {
                showSyncHint();
            } else if (event.finished) {
                if (SessionState.getInstance().dirty && !selectionMode && !sortMode) {
                    SessionState.getInstance().dirty = false;
                    adapter.notifyItemChanged(0);
                }
            }
        }
        pendingSyncEvents.clear();
    }

    /**
     * Only the first event with refresh set counts; the loop stops there and the clear drops the
     * rest. Row 0 is refreshed unless a mode is active.
     */
    public final void flushLockUpdates() {
        for (int idx = 0, sz = pendingLockEvents.size(); idx < sz; idx++) {
            RefreshEvent event = pendingLockEvents.get(idx);
            if (event.refresh) {
                if (!selectionMode && !sortMode) {
                    adapter.notifyItemChanged(0);
                }
                break;
            }
        }
        pendingLockEvents.clear();
    }

    /**
     * The first reload event recounts the rows of every group into sortKey and then calls
     * applySheetDiff(null). Because applySheetDiff runs, selection mode is ended and sort mode
     * with screenMode 2 skips the refresh.
     */
    public final void flushGroupUpdates() {
        for (int idx = 0, sz = pendingGroupUpdates.size(); idx < sz; idx++) {
            EventMessage event = pendingGroupUpdates.get(idx);
            if (event.sheetsReloaded || event.reload) {
                // The loop walks a copy, so the recount does not iterate GroupManager.items
                // directly.
                ArrayList<Group> groups = new ArrayList<>(GroupManager.getInstance().items);

                for (int j = 0, groupSz = groups.size(); j < groupSz; j++) {
                    Group group = groups.get(j);
                    if (group != null) {
                        group.sortKey = SheetManager.getInstance().countRows(group.getGuid());
                    }
                }
                applySheetDiff(null);
                break;
            }
        }
        pendingGroupUpdates.clear();
    }

    /**
     * Replays every queued diff, including ones left from a stopped period, in arrival order, the
     * same way onStartHook does.
     */
    @Subscribe
    public void onEvent(BusEvent event) {
        pendingSheetUpdates.add(event);
        if (!isStopped) {
            for (int idx = 0, sz = pendingSheetUpdates.size(); idx < sz; idx++) {
                BusEvent evt = pendingSheetUpdates.get(idx);
                applySheetDiff(evt.changes);
            }
            pendingSheetUpdates.clear();
        }
    }

    @Subscribe
    public void onEvent(EventMessage event) {
        pendingGroupUpdates.add(event);
        if (!isStopped) {
            flushGroupUpdates();
        }
    }

    @Subscribe
    public void onEvent(ViewEvent event) {
        pendingSyncEvents.add(event);
        if (!isStopped) {
            processSyncStatus();
        }
    }

    @Subscribe
    public void onEvent(RefreshEvent event) {
        pendingLockEvents.add(event);
        if (!isStopped) {
            flushLockUpdates();
        }
    }

    /**
     * Does nothing while the session is already dirty or a mode is active; otherwise it sets dirty
     * and redraws row 0.
     */
    public final void showSyncHint() {
        if (!SessionState.getInstance().dirty) {
            if (!selectionMode && !sortMode) {
                SessionState.getInstance().dirty = true;
                adapter.notifyItemChanged(0);
            }
        }
    }

    /**
     * isShown is false also when an ancestor view is hidden. The restore is posted 100 ms later
     * through MainResetRunnable code 6.
     */
    @Override
    public final void onResume() {
        super.onResume();
        if (floatingButton != null) {
            if (!floatingButton.isShown()) {
                floatingButton.postDelayed(new MainResetRunnable(this, 6), 100);
            }
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        if (!sessionStarted) {
            sessionStarted = true;
            new UpdateChecker(false);
        }
        IdentityProvider.getMainProvider();
    }

    @Override
    public final void onStop() {
        super.onStop();
        IdentityProvider.getMainProvider();
    }

    /**
     * No-op without an account. The token is read before AccountManager.logout() so the provider
     * call still receives the value held before the local logout, and the screen is reset
     * afterwards through MainResetRunnable code 1.
     */
    public final void logout() {
        if (!AccountManager.getInstance().isLoggedIn()) {
            return;
        }
        String token = AccountManager.getInstance().getToken();
        AccountManager.getInstance().logout();
        IdentityProvider.getMainProvider().logout(token, new androidx.constraintlayout.core.state.ModeOnlyCallback(13));
        TaskRunner.execute("main", new MainResetRunnable(this, 1));
    }

    /**
     * Rebinds all rows, then sets the banner from AccountManager.subscription: "trial", "expired"
     * or any other value. For a logged-in account it also manages the expiry dialog.
     */
    public final void updateTrialBanner() {
        adapter.notifyDataSetChanged();
        if (AccountManager.getInstance().isSubscribed()) {
            tintText.setVisibility(View.GONE);
        } else {
            tintText.setVisibility(View.VISIBLE);
            String subscriptionInfo = AccountManager.getInstance().getSubscriptionInfo();
            int textColor;
            String message;

            // For "trial", the subscription info is parsed as an integer: "120" colors the text
            // red (100 or more), while "5", "" or "abc" give gray.
            if ("trial".equals(AccountManager.getInstance().subscription)) {
                int days = 0;
                try {
                    if (!TextUtils.isEmpty(subscriptionInfo)) {
                        days = Integer.parseInt(subscriptionInfo);
                    }
                } catch (Exception e) {
                    days = 0;
                }
                if (days >= 100) {
                    textColor = ThemeManager.getInstance().getRedColor();
                } else {
                    textColor = ThemeManager.getInstance().getGrayColor();
                }
                message = getString(R.string.trial_hint);
            } else if ("expired".equals(AccountManager.getInstance().subscription)) {
                int days = 0;
                if (!TextUtils.isEmpty(subscriptionInfo)) {
                    // For "expired", the info is parsed as a yyyy-MM-dd date in the default
                    // locale, and an unparsable string leaves the count at 0 (gray).
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                    try {
                        Date expiredDate = format.parse(subscriptionInfo);
                        Date now = new Date();
                        if (expiredDate != null) {
                            long diffSeconds = (now.getTime() - expiredDate.getTime()) / 3600L / 24L;
                            days = (int) diffSeconds;
                        }
                    } catch (ParseException e) {
                        days = 0;
                    }
                }
                if (days >= 100) {
                    textColor = ThemeManager.getInstance().getRedColor();
                } else {
                    textColor = ThemeManager.getInstance().getGrayColor();
                }
                message = getString(R.string.expired);
            } else {
                message = getString(R.string.trial_hint);
                textColor = ThemeManager.getInstance().getGrayColor();
            }
            tintText.setTextColor(textColor);
            tintText.setText(message);
            tintText.setOnClickListener(new MainClickListener(this, 2));
        }

        if (AccountManager.getInstance().isLoggedIn()) {
            // A subscriber closes an open expiry dialog and returns early; the 0 written to
            // lastUpdateTime lets the next expiry prompt appear without waiting a day.
            if (AccountManager.getInstance().isSubscribed()) {
                if (expiredDialog != null && expiredDialog.isShowing()) {
                    SessionState.getInstance().lastUpdateTime = 0;
                    expiredDialog.dismiss();
                    return;
                }
            }

            if ("expired".equals(AccountManager.getInstance().subscription)) {
                long now = System.currentTimeMillis();
                // lastUpdateTime is in milliseconds and 0 means never shown. If it was set 10
                // hours ago, diff is 36000 seconds, which is below 86400, so no dialog.
                if (SessionState.getInstance().lastUpdateTime != 0) {
                    long diff = (now - SessionState.getInstance().lastUpdateTime) / 1000;
                    if (diff < 3600 * 24) {
                        return;
                    }
                }
                // The dialog shows only when at least one group is locked; the time is stamped
                // before it is built.
                if (GroupManager.getInstance().hasAnyLocked()) {
                    SessionState.getInstance().lastUpdateTime = now;
                    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.alert_dialog_theme);
                    String message = getString(R.string.expired_lock_folder);
                    builder.setMessage(message);
                    builder.setPositiveButton(getString(R.string.sub_now), new MainDialogClickListener(this, 1));
                    builder.setNegativeButton(getString(R.string.sub_not_now), new DialogButtonClickListener(14));
                    expiredDialog = builder.create();
                    expiredDialog.setOnShowListener(new DialogShowListener2(0, this));
                    Window window = expiredDialog.getWindow();
                    Objects.requireNonNull(window);
                    window.setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().defaultTheme.getBackgroundColor()));
                    expiredDialog.show();
                }
            }
        }
    }

    /**
     * Checks the submenu entry matching group.sortOrder: 0 is manual, 1 is title, 2 is
     * modification date and 3 is creation date. Any other value leaves none checked. The group
     * must exist and the item must carry a submenu with all four entries, and each entry gets
     * HistoryMenuListener codes 9 to 12 with the group id.
     */
    public final void setupSortMenu(String groupId, MenuItem sortMenuItem) {
        Group group = GroupManager.getInstance().findById(groupId);
        MenuItem byHandItem = sortMenuItem.getSubMenu().findItem(R.id.sort_manually);
        MenuItem byTitleItem = sortMenuItem.getSubMenu().findItem(R.id.sort_title);
        MenuItem byModDateItem = sortMenuItem.getSubMenu().findItem(R.id.sort_modification);
        MenuItem byCreateDateItem = sortMenuItem.getSubMenu().findItem(R.id.sort_creation);

        switch (group.sortOrder) {
            case 0:
                byHandItem.setChecked(true);
                break;
            case 1:
                byTitleItem.setChecked(true);
                break;
            case 2:
                byModDateItem.setChecked(true);
                break;
            case 3:
                byCreateDateItem.setChecked(true);
                break;
        }

        byHandItem.setOnMenuItemClickListener(new HistoryMenuListener(9, this, groupId));
        byTitleItem.setOnMenuItemClickListener(new HistoryMenuListener(10, this, groupId));
        byModDateItem.setOnMenuItemClickListener(new HistoryMenuListener(11, this, groupId));
        byCreateDateItem.setOnMenuItemClickListener(new HistoryMenuListener(12, this, groupId));
    }

    /**
     * Does nothing unless isSyncableUnlocked holds. The same field and group id go to both the
     * positive button and the keyboard editor action; neutral is forget-password (code 4).
     */
    public final void showUnlockDialog(String groupId) {
        if (!GroupManager.getInstance().isSyncableUnlocked(groupId)) {
            return;
        }

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this, R.style.alert_dialog_theme);
        builder.setTitle(getString(R.string.lock_folder));
        View dialogView = getLayoutInflater().inflate(R.layout.wm_layout_input_lock_password, null);
        EditText pwdText = dialogView.findViewById(R.id.password_text);
        // Padding values are in pixels, not dp.
        pwdText.setPadding(10, 0, 10, 0);
        builder.setView(dialogView);
        pwdText.setSingleLine();
        pwdText.setTextSize(14);
        builder.setPositiveButton(getString(R.string.menu_unlock_folder), new FolderDialogClickListener(this, pwdText, groupId, 0));
        builder.setNeutralButton(getString(R.string.forget_password), new MainDialogClickListener(this, 4));
        builder.setNegativeButton(getString(R.string.cancel), new DialogButtonClickListener(16));
        final AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogShowListener(alertDialog, 6));
        pwdText.addTextChangedListener(new PasswordVisibilityWatcher(pwdText, 0));
        pwdText.setOnEditorActionListener(new SubmitEditorListener(this, alertDialog, pwdText, groupId, 0));
        Window window = alertDialog.getWindow();
        Objects.requireNonNull(window);
        window.setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().defaultTheme.getBackgroundColor()));
        alertDialog.getWindow().setWindowAnimations(R.style.dialog);
        alertDialog.getWindow().setGravity(Gravity.TOP);

        WindowManager.LayoutParams params = alertDialog.getWindow().getAttributes();
        params.y = 300;
        alertDialog.getWindow().setAttributes(params);
        alertDialog.show();
        show_keyboard(pwdText);
    }

    /**
     * Returns false without changes for a missing group, in sort mode, for "all" or "muse", and
     * for "1" when no sheets are unsynced. Otherwise it marks the group as the only loaded one,
     * enters selection mode and inflates a group-specific menu; optionsMenuId is used as the
     * adapter position of the row.
     */
    public static boolean prepareGroupMenu(int optionsMenuId, wm_MainActivity activity, String groupId) {
        Group group = GroupManager.getInstance().findById(groupId);
        boolean hasUnsyncedSheets = GroupManager.getInstance().hasUnsyncedSheets();

        if (group != null && !activity.sortMode && !group.getGuid().equals("all") && !group.getGuid().equals("muse") && (!group.getGuid().equals("1") || hasUnsyncedSheets)) {
            ArrayList<Group> groupItems = GroupManager.getInstance().items;
            // Every other group's loaded flag is cleared so that only the pressed group stays
            // marked during selection mode.
            for (int idx = 0, sz = groupItems.size(); idx < sz; idx++) {
                Group g = groupItems.get(idx);
                if (g.loaded) {
                    g.loaded = false;
                }
            }
            activity.adapter.notifyDataSetChanged();

            group.loaded = true;
            activity.adapter.notifyItemChanged(optionsMenuId);
            // Must come before the inflation below: entering selection mode runs
            // showSelectionToolbar, which clears the menu.
            activity.setSelectionMode(true);

            Group currentGroup = GroupManager.getInstance().findById(groupId);
            if (currentGroup == null) {
                return true;
            } else {
                // Menu by id: "2" and "fav" get the hidden menu, "0" sort only, "1" clean only,
                // hidden groups put-back and erase, unlocked groups unlock only, and all others
                // the full edit menu.
                if (!currentGroup.getGuid().equals("2") && !currentGroup.getGuid().equals("fav")) {
                    if (currentGroup.getGuid().equals("0")) {
                        activity.getMenuInflater().inflate(R.menu.wm_edit_group_sort_menu, activity.menu);

                        MenuItem sortMenuItem = activity.menu.findItem(R.id.sort_item);
                        activity.setupSortMenu(groupId, sortMenuItem);
                    } else if (currentGroup.getGuid().equals("1")) {
                        activity.getMenuInflater().inflate(R.menu.wm_edit_group_clean_menu, activity.menu);

                        MenuItem cleanItem = activity.menu.findItem(R.id.clean_item);
                        cleanItem.setOnMenuItemClickListener(new SheetMenuItemListener(14, activity));
                    } else if (GroupManager.getInstance().isHidden(currentGroup.getGuid())) {
                        activity.getMenuInflater().inflate(R.menu.wm_put_back_menu, activity.menu);
                        MenuItem putBackItem = activity.menu.findItem(R.id.put_back_item);
                        MenuItem eraseItem = activity.menu.findItem(R.id.erase_item);
                        putBackItem.setOnMenuItemClickListener(new HistoryMenuListener(0, activity, groupId));
                        eraseItem.setOnMenuItemClickListener(new HistoryMenuListener(1, activity, groupId));
                    } else {
                        if (GroupManager.getInstance().isSyncableUnlocked(currentGroup.getGuid())) {
                            activity.getMenuInflater().inflate(R.menu.wm_edit_group_unlock_menu, activity.menu);
                            MenuItem unlockGroupItem = activity.menu.findItem(R.id.unlock_group_item);
                            unlockGroupItem.setOnMenuItemClickListener(new HistoryMenuListener(2, activity, groupId));
                        } else {
                            activity.getMenuInflater().inflate(R.menu.wm_edit_group_menu, activity.menu);
                            MenuItem newFolderItem = activity.menu.findItem(R.id.new_folder_item);
                            MenuItem modifyItem = activity.menu.findItem(R.id.modify_item);
                            MenuItem sortMenuItem = activity.menu.findItem(R.id.sort_item);
                            MenuItem deleteItem = activity.menu.findItem(R.id.delete_item);
                            MenuItem lockItem = activity.menu.findItem(R.id.lock_item);
                            MenuItem unlockItem = activity.menu.findItem(R.id.unlock_item);
                            MenuItem removeLockItem = activity.menu.findItem(R.id.remove_lock_item);

                            activity.setupSortMenu(groupId, sortMenuItem);

                            // In this branch isSyncableUnlocked was just false, so lock is shown,
                            // unlock is hidden and remove-lock appears only when isPendingLocked
                            // is true.
                            boolean isUnlocked = GroupManager.getInstance().isSyncableUnlocked(groupId);
                            boolean hasPendingLock = GroupManager.getInstance().isPendingLocked(groupId);

                            lockItem.setVisible(!isUnlocked);
                            unlockItem.setVisible(isUnlocked);
                            removeLockItem.setVisible(!isUnlocked && hasPendingLock);

                            newFolderItem.setOnMenuItemClickListener(new HistoryMenuListener(3, activity, groupId));
                            modifyItem.setOnMenuItemClickListener(new HistoryMenuListener(4, activity, groupId));
                            deleteItem.setOnMenuItemClickListener(new HistoryMenuListener(5, activity, groupId));
                            lockItem.setOnMenuItemClickListener(new HistoryMenuListener(6, activity, groupId));
                            unlockItem.setOnMenuItemClickListener(new HistoryMenuListener(7, activity, groupId));
                            removeLockItem.setOnMenuItemClickListener(new HistoryMenuListener(8, activity, groupId));
                        }
                    }
                } else {
                    activity.getMenuInflater().inflate(R.menu.wm_edit_group_hidden_menu, activity.menu);

                    MenuItem hideItem = activity.menu.findItem(R.id.hidden_item);
                    hideItem.setOnMenuItemClickListener(new MainMenuItemClickListener(activity, optionsMenuId));
                }
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Restores the normal toolbar: menu, title, tinted menu icon as the home indicator, system bar
     * colors and the floating button. The menu must already exist; from API 35 the decor
     * background is also set to the theme background.
     */
    public final void showGroupToolbar() {
        menu.clear();
        getMenuInflater().inflate(R.menu.wm_group_menu, menu);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().defaultTheme.toolbarBgColor()));
            Drawable iconDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_baseline_menu_24, null);
            if (iconDrawable != null) {
                DrawableCompat.setTint(iconDrawable, ThemeManager.getInstance().defaultTheme.barIconColor());
            }
            getSupportActionBar().setHomeAsUpIndicator(iconDrawable);
        }

        applySystemBarColors();
        tintMenuIcons();

        showFloatingButton(floatingButton);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            getWindow().getDecorView().setBackgroundColor(ThemeManager.getInstance().defaultTheme.getBackgroundColor());
        }
    }

    /**
     * Switches the toolbar to its selection look with a close icon and no title.
     * setSystemUiVisibility replaces every earlier flag with the single value chosen below. The
     * menu must already exist.
     */
    public final void showSelectionToolbar() {
        hideFloatingButton(floatingButton);
        menu.clear();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().defaultTheme.toolbarBgColor()));
            Drawable closeDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_baseline_clear_24, null);
            getSupportActionBar().setHomeAsUpIndicator(closeDrawable);
        }

        if (!ThemeManager.getInstance().defaultTheme.isDarkTheme()) {
            // Light status bar
            getWindow().getDecorView().setSystemUiVisibility(8192);
        } else {
            // Light navigation bar only
            getWindow().getDecorView().setSystemUiVisibility(16);
        }

        // Below API 35 the status bar color is set directly; from API 35 the decor view background
        // is painted with the toolbar color instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            getWindow().setStatusBarColor(ThemeManager.getInstance().defaultTheme.toolbarBgColor());
        } else {
            getWindow().getDecorView().setBackgroundColor(ThemeManager.getInstance().defaultTheme.toolbarBgColor());
        }
    }

    /**
     * Entering only swaps the toolbar, because prepareGroupMenu does the row refresh. Leaving
     * restores the toolbar, clears every loaded flag and rebinds all rows.
     */
    public final void setSelectionMode(boolean select) {
        this.selectionMode = select;

        if (selectionMode) {
            showSelectionToolbar();
        } else {
            showGroupToolbar();

            ArrayList<Group> groupItems = GroupManager.getInstance().items;
            for (int idx = 0, sz = groupItems.size(); idx < sz; idx++) {
                Group g = groupItems.get(idx);
                if (g.loaded) {
                    g.loaded = false;
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Both directions swap the toolbar and rebind all rows, so every row is redrawn for the new
     * mode.
     */
    public final void setSortMode(boolean sort) {
        this.sortMode = sort;

        if (sortMode) {
            showSelectionToolbar();
        } else {
            showGroupToolbar();
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Selection mode always ends, even when the group is gone. A found group gets the new order,
     * and lastSyncTime is reset to 0, the same reset a login performs.
     */
    public final void applySortOrder(int sortOrder, String groupId) {
        Group group = GroupManager.getInstance().findById(groupId);
        if (group == null) {
            setSelectionMode(false);
        } else {
            setSelectionMode(false);
            group.setSortOrder(sortOrder);
            SyncManager.getInstance().lastSyncTime = 0;
        }
    }

    /**
     * An empty password is ignored. With a stored lock hash and no "forget_folder_password" flag,
     * the check runs locally; otherwise user info is fetched first and ThreeValueCallback code 2
     * receives the id and password.
     */
    public final void checkGroupPassword(String groupId, String password) {
        if (TextUtils.isEmpty(password)) {
            return;
        }
        if (!TextUtils.isEmpty(AccountManager.getInstance().getLockPasswordMd5()) && !SheetDatabase.toBoolean(SheetDatabase.getInstance().getInfo("forget_folder_password"))) {
            unlockAndOpenGroup(groupId, password);
        } else {
            IdentityProvider.getMainProvider().fetchUserInfo(new androidx.transition.ThreeValueCallback(this, groupId, password, 2));
        }
    }

    /**
     * Splits the groups by their locked flag: locked ones leave pendingIds with a single notify,
     * and unlocked ones are queued for locking. For example, A (locked) and B (not locked) remove
     * A from pendingIds and produce one update row for B. An empty list does nothing.
     */
    public final void lockGroups(ArrayList<Group> groups) {
        ArrayList<String> unlockGroupIds = new ArrayList<>();
        ArrayList<String> groupIds = new ArrayList<>();

        for (int idx = 0, sz = groups.size(); idx < sz; idx++) {
            Group group = groups.get(idx);
            if (!group.locked) {
                unlockGroupIds.add(group.getGuid());
            } else {
                groupIds.add(group.getGuid());
            }
        }

        if (!groupIds.isEmpty()) {
            for (int idx = 0, sz = groupIds.size(); idx < sz; idx++) {
                String groupId = groupIds.get(idx);
                GroupManager.getInstance().pendingIds.remove(groupId);
            }
            GroupManager.getInstance().notifyChanged(new androidx.constraintlayout.core.state.ModeOnlyCallback(14));
        }

        if (unlockGroupIds.isEmpty()) {
            return;
        }

        ArrayList<HashMap<String, String>> updates = new ArrayList<>();
        // Each row carries local_id, usn (the current maximum usn as text) and is_locked "1";
        // ListUpdateRunnable receives the whole list on the unnamed runner.
        int maxUsn = SheetDatabase.getInstance().getMaxUsn();

        for (int idx = 0, sz = unlockGroupIds.size(); idx < sz; idx++) {
            String guid = unlockGroupIds.get(idx);
            HashMap<String, String> updateData = new HashMap<>();
            updateData.put("local_id", guid);
            updateData.put("usn", String.valueOf(maxUsn));
            updateData.put("is_locked", "1");
            updates.add(updateData);
        }
        TaskRunner.execute(null, new ListUpdateRunnable(this, updates, 0));
    }
}
