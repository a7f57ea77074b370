/*
 * Drives the tablet main screen, where a folder pane, a sheet list and an editor sit side by side
 * in one ConstraintLayout and layoutMode decides whether one, two or all three panes have width.
 * Most editor, keyboard, search and mind-map callbacks are forwarded to the editor fragment's
 * wm_Editor, usually after checking that editorFragment exists. EventBus events are appended to
 * per-type pending lists and drained at once unless the inherited paused flag is set, in which
 * case onVisible drains them. initViews must run before the layout, theme, inset and key handlers,
 * because it creates the fragments, views and insetsHelper they dereference.
 */
package co.renbevio.android.tablet;

import android.Manifest;
import android.animation.LayoutTransition;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentManager;

import co.renbevio.android.activities.wm_LoginActivity;
import co.renbevio.android.editor.wm_Editor;
import co.renbevio.android.editor.wm_KeyboardView;
import co.renbevio.android.mindmap.wm_MindMapView;
import co.renbevio.android.wm_Application;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.util.BoolRef;

import bus.InsetsCallback;
import org.greenrobot.eventbus.Subscribe;

import app.ui.SubmitEditorListener;
import app.ui.PasswordVisibilityWatcher;
import app.ui.MultiTaskRunnable;
import app.ui.BackgroundTask;
import app.ui.ResponseCallback;
import app.ui.FolderDialogClickListener;
import app.ui.ActionRunnable2;

import app.settings.DismissClickListener;
import app.settings.SettingsHandler;

import app.identity.IdentityProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import app.sync.SheetDatabase;
import app.sync.MainHandler;
import app.sync.FileHolder;
import app.sync.TaskRunner;
import app.sync.SessionState;
import app.sync.AccountManager;
import app.sync.SyncManager;
import app.sync.EventTask;
import app.sync.UpdateChecker;
import app.sync.DisplayUtils;

import app.editor.ui.EditorGestureListener;
import app.editor.ui.EditorEventsHost;

import events.ActionEvent;
import app.events.BusEvent;
import app.event.FlagEvent;
import app.events.RefreshEvent;
import app.events.SyncEvent;
import app.event.ViewEvent;

import export.RenderRegistry;
import export.RenderTask;

import app.diagram.edge.AiMenuPopup;
import app.diagram.edge.EditorCallback;
import app.diagram.edge.NodeActionListener;
import app.diagram.edge.MindMapMenuPopup;
import app.diagram.edge.StyleSelectListener;
import app.diagram.edge.TreeNode;

import app.sheet.Group;
import app.sheet.GroupManager;
import app.sheet.Sheet;
import app.sheet.SheetManager;

import app.ui2.BaseTabletActivity;
import app.ui2.DialogButtonColorListener;
import app.ui2.EditorActionRunnable;
import app.ui2.DelayedFocusRunnable;
import app.editor.ui.EditorHost;
import app.ui2.FormatDialogFragment;
import app.ui2.GroupFragment;
import app.ui2.GroupSelectorFragment;
import app.ui2.KeyboardInsetsHandler;
import app.ui2.ListUpdateRunnable;
import app.ui2.MainActivityPollRunnable;
import app.ui2.MainActivityActionRunnable;
import app.ui2.MainActivityCallbacks;
import app.ui2.MainDialogClickListener;
import app.ui2.SearchBarRunnable;
import app.ui2.SheetFragment;
import app.ui2.SheetListAdapter;
import app.ui2.TabletEditorFragment;

import app.theme.ThemeManager;

import pro.renbevio.android.R;

public class wm_Tablet_MainActivity extends BaseTabletActivity implements EditorEventsHost, EditorCallback, NodeActionListener, StyleSelectListener {

    public static final int zeroValue;
    public static final int launchState;
    public static final int defaultValue;
    public static final int REQUEST_CODE;
    public static final int defaultIndex;
    public static final int DEFAULT_FLAG;
    public static final int requestCode;
    public static final int DEFAULT_VALUE;
    public static final int DEFAULT_CODE;
    public ProgressBar loadingView;
    public WebView webView;
    /**
     * One queue per EventBus event type. Each onEvent appends, then drains right away unless
     * paused, and onVisible drains whatever piled up meanwhile; every drain clears its list
     * afterwards. The SyncEvent, BusEvent and ViewEvent queues are walked in full and the
     * RefreshEvent queue only up to the first event with refresh set. The FlagEvent and
     * ActionEvent queues are drained on arrival even while paused, and only their first element is
     * inspected.
     */
    public final ArrayList<SyncEvent> pendingEvents = new ArrayList<>();
    public final ArrayList<BusEvent> pendingSheetEvents = new ArrayList<>();
    public final ArrayList<ViewEvent> pendingStateEvents = new ArrayList<>();
    public final ArrayList<FlagEvent> pendingLoadEvents = new ArrayList<>();
    public final ArrayList<RefreshEvent> pendingRefreshEvents = new ArrayList<>();
    public final ArrayList<ActionEvent> pendingLoginEvents = new ArrayList<>();
    /**
     * Set by the first onStart so that UpdateChecker is constructed once per activity instance
     * rather than on every return to the foreground.
     */
    public boolean started = false;
    public wm_Tablet_EditorInfoView editorInfoView;
    public wm_KeyboardView keyboardView;
    // 1: 仅编辑器, 2: 列表+编辑器, 3: 文件夹+列表+编辑器
    public int layoutMode = 3;
    /**
     * initViews looks the three fragments up by tag and creates one only when the fragment manager
     * has none, so instances restored after recreation are reused. Most methods below test
     * editorFragment for null before touching it.
     */
    public FragmentManager fragmentManager;
    public GroupFragment groupFragment;
    public SheetFragment sheetListFragment;
    public TabletEditorFragment editorFragment;
    /**
     * Parent of the three pane containers. Its LayoutTransition gets the CHANGING type enabled
     * before each width change, so the resize animates.
     */
    public ConstraintLayout landLayout;
    public GestureDetector gestureDetector;
    public View groupLayout;
    public View sheetLayout;
    public View editorLayout;
    /**
     * Set just before a storage-permission request made for an export: requestExportAs1, As2 and
     * As3 store 1, 2 and 3, while As4 stores 5 and As5 stores 4. It stays 0 until the first such
     * request, and nothing here resets it.
     */
    public int pendingPermissionAction = 0;
    /**
     * Sheets for the next export. Each requestExportAsN empties it and refills it from its
     * argument, and exportSheets copies it before handing the copy to a background task.
     */
    public final ArrayList pendingSheets = new ArrayList<>();
    /**
     * Fractions of the screen width for the three panes, recomputed by computeLayoutWidths. After
     * each recompute in modes 1 to 3 they add up to 1, and editorWidthPx is the editor fraction
     * times the screen width, truncated to an int.
     */
    public float groupWidthPercent;
    public float sheetWidthPercent;
    public float editorWidthPercent;
    public int editorWidthPx;
    /**
     * When true, setLayoutMode returns before changing anything, so Ctrl+1 still reports the key
     * as handled while the panes stay as they are.
     */
    public boolean layoutLocked = false;
    /**
     * Import state read from the launch intent's "uri" and "type" extras. After a successful copy
     * importUri points at the temp file. Both are cleared once the group selector has been shown,
     * but they stay set when a storage permission request is launched instead.
     */
    public Uri importUri = null;
    public String importType = null;
    /**
     * Id of a folder waiting for its lock password. processPendingActions looks it up through
     * GroupManager when a lockPasswordSet event arrives, then sets it back to null.
     */
    public String pendingLockSheetId = null;
    public boolean importing = false;
    /**
     * Stub for the mind map. closeMindMap hides it, and onBackPressed only closes the map when the
     * stub exists and mindMapVisible is true.
     */
    public ViewStub mindMapStub;
    public wm_MindMapView mindMapView;
    /**
     * Mind-map tool and header views that applyTheme recolours when they exist. Their backgrounds
     * are cast to GradientDrawable there, so the layouts must give them shape drawables.
     */
    public ImageView toolButtonOne;
    public ImageView toolButtonTwo;
    public ImageView toolButtonThree;
    /**
     * Current mind-map layout index. setMindMapLayoutIndex refreshes the map only when a different
     * index arrives, and closeMindMap resets it to 0.
     */
    public int mindMapMode;
    public boolean mindMapVisible = false;
    /**
     * Each popup is dismissed and set to null as soon as one of its entries is handled, in
     * setMindMapLayoutIndex and onPositionSelected respectively.
     */
    public MindMapMenuPopup mindMapPopup;
    public AiMenuPopup menuPopup;
    public RelativeLayout headerLayout;
    public ImageView logoImage;
    public ImageView logoImageAlt;
    /**
     * Node action buttons. onNodeSelected shows them while a map node is selected and hides them
     * otherwise, and it needs both to be non-null.
     */
    public ImageView actionButtonLeft;
    public ImageView actionButtonRight;
    /**
     * Created anew by initViews and set to null in onDestroy. updateKeyboardInsets reads its
     * activity and callback fields, so that method cannot run before initViews or after onDestroy.
     */
    public KeyboardInsetsHandler insetsHelper;
    /**
     * Sent as the "delete_account" extra to the login activity; initData resets it to false.
     */
    public boolean deleteAccount;
    /**
     * Registered in a field initialiser because the activity result API only accepts registrations
     * made before the activity is started. The grant result goes to MainActivityCallbacks, and
     * both the import path and the export requests launch it for storage permissions.
     */
    public final ActivityResultLauncher<String> permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), new MainActivityCallbacks(this, 3));
    /**
     * gestureDetector feeds it every touch from dispatchTouchEvent.
     */
    public final EditorGestureListener gestureListener = new EditorGestureListener(3, this);

    static {
        zeroValue = 0;
        launchState = 0;
        defaultValue = 0;
        REQUEST_CODE = 0;
        defaultIndex = 0;
        DEFAULT_FLAG = 0;
        requestCode = 0;
        DEFAULT_VALUE = 0;
        DEFAULT_CODE = 0;
    }


    /**
     * Reports whether the editor's clipListener can undo; false before editorFragment exists.
     */
    @Override
    public final boolean canUndo() {
        if (editorFragment != null) {
            return editorFragment.editor.clipListener.canUndo();
        }

        return false;
    }

    /**
     * Drains queued SyncEvents. Each event is handled by the first flag that matches, in this
     * order: loggedOut, refreshGroups, showBindPrompt, showBindAlert, lockPasswordSet.
     * subscriptionChanged is reached only when none of those is set.
     */
    public final void processPendingActions() {

        // Every branch except the last ends with continue, so one event acts on at most one of
        // loggedOut, accountUpdated, reload, showBindAlert and lockPasswordSet, tested in that
        // order. subscriptionChanged is handled only when all five are false. Events are visited
        // in arrival order.
        for (SyncEvent event : pendingEvents) {

            // logout returns at once for an account that is already logged out, so a repeated
            // loggedOut event does nothing more.
            if (event.loggedOut) {
                logout();
                continue;
            }

            ///刷新当前文件夹
            if (event.accountUpdated) {
                // An account update reloads the folder pane and the editor. Then, for a logged-in
                // account whose subscription is "expired", it may show the locked-folder reminder.
                if (groupFragment != null) {
                    groupFragment.reload();
                }

                if (editorFragment != null) {
                    editorFragment.refresh();
                    editorFragment.refreshMuseState();
                }

                if (AccountManager.getInstance().isLoggedIn()) {
                    String lockState = AccountManager.getInstance().subscription;
                    if ("expired".equals(lockState)) {
                        float lastSubAlertTime = SessionState.getInstance().lastExpiredAlertTime;
                        // timeDiff is one day in seconds, 86,400. The elapsed time below is
                        // measured in milliseconds, hence the division by 1000.
                        long timeDiff = 60 * 60 * 24 * 1;
                        long now = System.currentTimeMillis();

                        // A stored time of 0 means no reminder has been shown yet, and the
                        // reminder also needs at least one locked group. Example: last alert at
                        // 1,000,000 ms and now 87,500,000 ms gives (87,500,000 − 1,000,000) / 1000
                        // = 86,500 s, which reaches 86,400, so the dialog shows. With now at
                        // 80,000,000 ms it gives 79,000 s and nothing appears.
                        if ((lastSubAlertTime == 0 || (now - lastSubAlertTime) / 1000 >= timeDiff) && GroupManager.getInstance().hasAnyLocked()) {
                            // The time is stored before the dialog shows, so further
                            // account-update events within the next day stay silent even if this
                            // dialog is dismissed at once.
                            SessionState.getInstance().lastExpiredAlertTime = System.currentTimeMillis();
                            showSubscriptionDialog(getString(R.string.expired_lock_folder));
                        }
                    }
                }

                continue;

            }

                    if (event.reload) {
                        TaskRunner.execute("main", new MainActivityActionRunnable(this, 5));
                        continue;
                    }

                    //显示邮箱绑定提示
                    if (event.showBindAlert) {
                        // Only the positive button has a listener; a button with a null listener
                        // just dismisses the dialog. As with every dialog in this class, the
                        // window background comes from the current theme.
                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this, R.style.material_dialog);
                        builder.setTitle(getString(R.string.bind_alert_title));
                        builder.setMessage(getString(R.string.bind_alert_message));

                        builder.setPositiveButton(getString(R.string.ok), new MainDialogClickListener(this, 3));
                        builder.setNegativeButton(getString(R.string.cancel), null);

                        AlertDialog dialog = builder.create();
                        // Set as the show listener, so it runs once the dialog's buttons exist; an
                        // AlertDialog has no buttons before show().
                        dialog.setOnShowListener(new DialogButtonColorListener(dialog, 12));

                        Window window = dialog.getWindow();
                        // Fails fast with a NullPointerException if the dialog has no window,
                        // instead of failing inside setBackgroundDrawable.
                        Objects.requireNonNull(window);
                        window.setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().defaultTheme.getDialogBackgroundColor()));
                        dialog.show();
                        continue;
                    }


                    //锁定文件夹后设置密码
                    if (event.lockPasswordSet) {
                        // Acts only when a folder id is waiting and a lock password hash is now
                        // stored. The found group goes through lockSheets, which writes is_locked
                        // for it unless it is already locked, and a confirmation dialog follows.
                        // The waiting id is cleared whenever it was set, even when the hash or the
                        // group is missing, so a later event cannot lock that folder.
                        if (!TextUtils.isEmpty(pendingLockSheetId)) {
                            String pwd = AccountManager.getInstance().getLockPasswordMd5();
                            if (!TextUtils.isEmpty(pwd)) {
                                Group group = GroupManager.getInstance().findById(pendingLockSheetId);
                                if (group != null) {
                                    ArrayList<Group> groups = new ArrayList<>();
                                    groups.add(group);
                                    lockSheets(groups);

                                    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.alert_dialog_theme);

                                    builder.setMessage(getString(R.string.set_lock_password_succ));
                                    builder.setPositiveButton(getString(R.string.ok), new DismissClickListener(22));
                                    AlertDialog dialog = builder.create();
                                    dialog.setOnShowListener(new DialogButtonColorListener(dialog, 2));
                                    Window window = dialog.getWindow();
                                    Objects.requireNonNull(window);
                                    window.setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().defaultTheme.getDialogBackgroundColor()));
                                    dialog.show();
                                }
                            }

                            pendingLockSheetId = null;
                        }

                        continue;
                    }


            if (event.subscriptionChanged) {
                // A subscription change only refreshes the editor; the folder pane is left as is.
                if (editorFragment != null) {
                    editorFragment.refresh();
                }
            }
        }
        // Cleared only after the loop, so each queued event is handled once per drain.
        pendingEvents.clear();
    }


    /**
     * Asks for the password of the folder sheetId in a top-anchored dialog. The positive button
     * and the field's editor action both pass passwordText and sheetId to listeners tied to this
     * activity. The neutral button goes to MainDialogClickListener, and the negative one goes to
     * DismissClickListener.
     */
    public final void showLockFolderDialog(String sheetId) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this, R.style.alert_dialog_theme);
        builder.setTitle(getString(R.string.lock_folder));
        final View passwordView = getLayoutInflater().inflate(R.layout.wm_layout_input_lock_password, null);
        final EditText passwordText = passwordView.findViewById(R.id.password_text);
        passwordText.setPadding(10, 0, 10, 0);
        builder.setView(passwordView);
        passwordText.setSingleLine();
        passwordText.setTextSize(14);
        builder.setPositiveButton(getString(R.string.menu_unlock_folder), new FolderDialogClickListener(this, passwordText, sheetId, 4));
        builder.setNeutralButton(getString(R.string.forget_password), new MainDialogClickListener(this, 1));
        builder.setNegativeButton(getString(R.string.cancel), new DismissClickListener(24));
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogButtonColorListener(dialog, 4));
        Window window = dialog.getWindow();
        Objects.requireNonNull(window);
        window.setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().defaultTheme.getDialogBackgroundColor()));

        passwordText.addTextChangedListener(new PasswordVisibilityWatcher(passwordText, 2));

        passwordText.setOnEditorActionListener(new SubmitEditorListener(this, dialog, passwordText, sheetId, 2));

        // With Gravity.TOP, params.y is a pixel offset from the top of the window, so the dialog
        // sits 100 pixels below the top edge rather than in the middle. The animation and the
        // attributes are set before show().
        dialog.getWindow().setWindowAnimations(R.style.dialog);
        dialog.getWindow().setGravity(Gravity.TOP);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.y = 100;
        dialog.getWindow().setAttributes(params);

        dialog.show();

        // Called after show(), once passwordText belongs to a visible window.
        show_keyboard(passwordText);
    }


    /**
     * Runs the editor's undoLastEdit, the same call that onMapClosed makes. Nothing happens before
     * editorFragment exists.
     */
    @Override
    public final void clearSelection() {
        if (editorFragment != null) {
            editorFragment.editor.undoLastEdit();
        }
    }

    /**
     * Shows (true) or hides (false) the loading view on the "main" runner, not inline: an export
     * shows it while it runs, and a failed export hides it again.
     */
    public final void reloadSheetsAsync(boolean refreshGroup) {
        TaskRunner.execute("main", new SearchBarRunnable(this, refreshGroup, 1));
    }


    /**
     * The phone's deleteSelection job: indents the list items when the unordered list continues.
     */
    public final void deleteSelection2() {
        if (editorFragment != null) {
            wm_Editor editor = editorFragment.editor;

            if (editor.isContinuingUnorderedList()) {
                editor.indentListItems();
            }
        }
    }



    /**
     * Two-button prompt with a message from the caller. The positive button goes to
     * MainDialogClickListener and the negative one to DismissClickListener. processPendingActions
     * uses it for the expired-subscription reminder, and zoomIn uses it for accounts without a
     * subscription.
     */
    public final void showSubscriptionDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.alert_dialog_theme);

        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.sub_now), new MainDialogClickListener(this, 0));

        builder.setNegativeButton(getString(R.string.sub_not_now), new DismissClickListener(23));
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogButtonColorListener(dialog, 3));
        Window window = dialog.getWindow();
        Objects.requireNonNull(window);
        window.setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().defaultTheme.getDialogBackgroundColor()));
        dialog.show();
    }


    /**
     * Maps the three widget actions to modes 1, 2 and 3; a null intent or any other action returns
     * before the mode is used. A logged-out user is sent to the login screen with request code 803
     * and the mode is dropped. Otherwise the mode goes to MainActivityPollRunnable on its own
     * named runner. initViews calls this for the launch intent and onNewIntent for later ones.
     */
    public final void handleWidgetIntent(Intent intent) {
        if (intent == null) return;

        String action = intent.getAction();
        int mode = -1;

        if ("tablet_renbevio.widget.new_sheet_text".equals(action)) {
            mode = 1;
        } else if ("tablet_renbevio.widget.new_sheet_ask_ai".equals(action)) {
            mode = 2;
        } else if ("tablet_renbevio.widget.new_sheet_brainstorm".equals(action)) {
            mode = 3;
        }

        if (mode == -1) return;

        SessionState.getInstance();
        if (!AccountManager.getInstance().isLoggedIn()) {

            // Marks the login screen as shown, so showLoginForResult will not open a second one.
            // Unlike that method, this path opens the screen even when the flag was already set.
            SessionState.getInstance().loginShown = true;
            Bundle extras = new Bundle();
            extras.putBoolean("delete_account", deleteAccount);
            startActivityWithExtras(this, wm_LoginActivity.class, extras, 803);
        } else {
            TaskRunner.execute("tablet_widget.new.sheet", new MainActivityPollRunnable(this, mode, 1));
        }
    }

    /**
     * Bound to Ctrl+K. It closes the tool panel, resets the keyboard view and hides the other
     * inputs, then opens the fragment's link dialog with three empty strings and null.
     */
    @Override
    public final void goToStart() {
        if (editorFragment != null) {
            editorFragment.toolPanelShown = false;
            if (editorFragment.isAdded()) {
                ((wm_Tablet_MainActivity) editorFragment.requireActivity()).hideKeyboard();
            }
            editorFragment.hideInputs();
            editorFragment.showLinkDialog("", "", "", null);
        }
    }

    /**
     * Indents the current list items, then lets the keyboard view update its tab buttons while the
     * fragment is attached.
     */
    @Override
    public final void deleteSelection() {
        if (editorFragment != null) {
            editorFragment.editor.indentListItems();
            if (editorFragment.isAdded()) {
                ((wm_Tablet_MainActivity) editorFragment.requireActivity()).keyboardView.updateTabButtons();
            }
        }
    }


    /**
     * The phone's insertText job without the search buttons: selects the next match of text, and
     * collapses the selection to its start when there is none.
     */
    public final void insertText2(String text) {
        if (editorFragment != null) {
            wm_Editor editor = editorFragment.editor;
            if (editor != null) {
                if (!editor.selectSearchMatch(text, false, new BoolRef(), new BoolRef())) {
                    editor.setSelection(editor.get_selection_start());
                }
            }
        }
    }



    /**
     * Trims the search text by code point rather than by char, so a surrogate pair at either end
     * is kept or dropped whole, then searches with false as the second argument. Example: "
     * abc\n" leaves start at 2 and end at 5, so "abc" is searched; an all-whitespace string ends
     * with start equal to end and searches "". When nothing matches, the selection collapses to
     * its start. The keyboard view's search arrows are then enabled from hasPrevious and hasNext.
     */
    @Override
    public final void insertText(String text) {
        if (editorFragment != null) {
            BoolRef hasPrevious = new BoolRef();
            BoolRef hasNext = new BoolRef();
            wm_Editor editor = editorFragment.editor;
            int end = text.length();
            int start;
            int codePointAt;
            // Character.isWhitespace, unlike String.trim, also skips Unicode separators such as
            // U+2003, but it keeps no-break spaces such as U+00A0.
            for (start = 0; start < end; start += Character.charCount(codePointAt)) {
                codePointAt = text.codePointAt(start);
                if (!Character.isWhitespace(codePointAt)) {
                    break;
                }
            }
            int codePointBefore;
            for (; end > start; end -= Character.charCount(codePointBefore)) {
                codePointBefore = Character.codePointBefore(text, end);
                if (!Character.isWhitespace(codePointBefore)) {
                    break;
                }
            }
            if (!editor.selectSearchMatch(text.substring(start, end), false, hasPrevious, hasNext)) {
                wm_Editor current = editorFragment.editor;
                current.setSelection(current.get_selection_start());
            }
            // requireActivity throws while the fragment is detached, hence the isAdded check
            // before the keyboard view is reached through it.
            if (editorFragment.isAdded()) {
                ((wm_Tablet_MainActivity) editorFragment.requireActivity()).keyboardView.searchLeftButton.setEnabled(hasPrevious.value);
                ((wm_Tablet_MainActivity) editorFragment.requireActivity()).keyboardView.searchRightButton.setEnabled(hasNext.value);
            }
        }
    }

    @Override
    public final boolean isTabletActivity() {
        return true;
    }

    @Override
    public final int getLayoutId() {
        return R.layout.wm_activity_tablet_main;
    }


    /**
     * Unlocks input, closes the tool panel and resets the keyboard view, then shows the keyboard
     * for the editor and recomputes the insets; validate runs the same steps. Each requireActivity
     * call is guarded by isAdded because it throws on a detached fragment.
     */
    @Override
    public final void openMenu() {
        if (editorFragment != null) {
            editorFragment.inputLocked = false;
            editorFragment.toolPanelShown = false;
            if (editorFragment.isAdded()) {
                ((wm_Tablet_MainActivity) editorFragment.requireActivity()).hideKeyboard();
            }
            editorFragment.showKeyboard(editorFragment.editor);
            if (editorFragment.isAdded()) {
                ((wm_Tablet_MainActivity) editorFragment.requireActivity()).updateKeyboardInsets();
            }
        }
    }

    /**
     * Builds the screen in this order: fragments, view lookups, file import, keyboard insets,
     * gestures, the launcher shortcut, and then the shortcut and widget launch actions. The three
     * replace transactions are committed asynchronously, so the fragments may not yet be attached
     * while the rest of this method runs.
     */
    @Override
    public final void initViews(Bundle savedInstanceState) {
        // 初始化Fragment管理器

        fragmentManager = getSupportFragmentManager();
        // Reusing a fragment found by its tag keeps the instance the fragment manager restored
        // after recreation, so a second copy is not stacked on top.
        groupFragment = (GroupFragment) fragmentManager.findFragmentByTag("group");

        if (groupFragment == null) {
            groupFragment = new GroupFragment();
        }


        sheetListFragment = (SheetFragment) fragmentManager.findFragmentByTag("sheet_list");

        if (sheetListFragment == null) {
            sheetListFragment = new SheetFragment();
        }


        editorFragment = (TabletEditorFragment) fragmentManager.findFragmentByTag("editor");

        if (editorFragment == null) {
            editorFragment = new TabletEditorFragment();
        }

        // Set on both a restored and a new editor fragment; zoomIn reaches the activity through
        // this reference.
        editorFragment.activityRef = new WeakReference<>(this);

        // 添加Fragment到对应容器
        fragmentManager.beginTransaction().replace(R.id.sheet_layout, sheetListFragment, "sheet_list").commit();
        fragmentManager.beginTransaction().replace(R.id.group_layout, groupFragment, "group").commit();
        fragmentManager.beginTransaction().replace(R.id.editor_layout, editorFragment, "editor").commit();

        loadingView = findViewById(R.id.loading_view);
        webView = findViewById(R.id.web_view);
        // Fixed-size WebView. exportSheets hands it to RenderTask for every non-.renbevio export.
        webView.setLayoutParams(new FrameLayout.LayoutParams(800, 100));
        landLayout = findViewById(R.id.land_layout);
        groupLayout = findViewById(R.id.group_layout);
        sheetLayout = findViewById(R.id.sheet_layout);
        editorLayout = findViewById(R.id.editor_layout);
        editorInfoView = findViewById(R.id.info_view);
        editorInfoView.setVisibility(View.GONE);

        keyboardView = findViewById(R.id.keyboard_view);
        keyboardView.set_delegate(this);
        keyboardView.resetState();

        // The file import and the initial EventTask run only for a logged-in account. A logged-out
        // user gets the login screen from initData instead.
        if (AccountManager.getInstance().isLoggedIn()) {
            ///检测是否有导入文件需要处理
            Bundle b = getIntent().getExtras();

            if (b != null) {
                if (b.getBoolean("import", false)) {
                    String uri = b.getString("uri");
                    if (!TextUtils.isEmpty(uri)) {
                        importUri = Uri.parse(uri);
                        importType = b.getString("type");


                        String fileExtension = getUriFileExtension(importUri);

                        // A file named *.renbevio is always treated as application/renbevio, whatever
                        // MIME type the sender gave.
                        if (".renbevio".equalsIgnoreCase(fileExtension) && !"application/renbevio".equalsIgnoreCase(importType)) {
                            importType = "application/renbevio";
                        }

                        // The shared content is copied into a FileHolder temp file in 4 KB chunks.
                        // Any exception, including a NullPointerException when openInputStream
                        // returns null, sets copyFailed. The import then stops there, with
                        // importUri still pointing at the original URI and no selector shown.
                        boolean copyFailed = false;

                        File f = FileHolder.createTempFile();
                        try (InputStream inputStream = getContentResolver().openInputStream(importUri);
                             FileOutputStream outputStream = new FileOutputStream(f)) {

                            byte[] bytes = new byte[4096];
                            int length;

                            while ((length = inputStream.read(bytes)) != -1) {
                                outputStream.write(bytes, 0, length);
                            }

                            outputStream.flush();
                            outputStream.close();
                            inputStream.close();

                        } catch (Exception e) {
                            copyFailed = true;
                        }

                        if (!copyFailed) {
                            // From here on the import works on the local copy, not on the sender's
                            // URI.
                            importUri = Uri.fromFile(f);

                            // From Android 11 (R) on, the selector opens straight away. Below it,
                            // a missing storage grant launches the READ_EXTERNAL_STORAGE request
                            // and leaves importUri and importType set.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                if (importUri != null) {
                                    GroupSelectorFragment selectorFragment = GroupSelectorFragment.newInstance(importUri.toString(), importType, null, true);
                                    selectorFragment.show(fragmentManager, "group_selector");
                                    importUri = null;
                                    importType = null;
                                }
                            } else {
                                if (needsStoragePermission()) {
                                    permissionLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE);
                                } else if (importUri != null) {
                                    GroupSelectorFragment selectorFragment = GroupSelectorFragment.newInstance(importUri.toString(), importType, null, true);
                                    selectorFragment.show(fragmentManager, "group_selector");
                                    importUri = null;
                                    importType = null;
                                }
                            }
                        }
                    }
                }
            }

            TaskRunner.execute("main", new EventTask(11));

        }


        if (insetsHelper != null) {
            insetsHelper = null;
        }

        // A fresh KeyboardInsetsHandler is made on every initViews; its InsetsCallback is what
        // updateKeyboardInsets reports heights to.
        insetsHelper = new KeyboardInsetsHandler(this);
        insetsHelper.callback = new InsetsCallback(this);

        gestureDetector = new GestureDetector(this, gestureListener);

        // setDynamicShortcuts replaces the whole dynamic list, so running this again still leaves
        // the single "tablet_new_sheet" entry. Its intent uses NEW_TASK and CLEAR_TASK, so
        // launching it starts this activity in a fresh task with the two extras that are checked
        // below.
        ShortcutManager shcortManager = getSystemService(ShortcutManager.class);
        List<ShortcutInfo> shortcutInfos = new ArrayList<>();
        ShortcutInfo shortcutInfo = new ShortcutInfo.Builder(this, "tablet_new_sheet").setShortLabel(getString(R.string.new_sheet)).
                setLongLabel(getString(R.string.new_sheet)).setIcon(Icon.createWithResource(this, R.drawable.ic_baseline_add_24)).
                setIntents(new Intent[]{new Intent(this, wm_Tablet_MainActivity.class).
                        setAction(Intent.ACTION_VIEW).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK).putExtra("tablet_shortcut_action", true).putExtra("tablet_new_sheet", true)}).
                build();

        shortcutInfos.add(shortcutInfo);

        shcortManager.setDynamicShortcuts(shortcutInfos);

        // A launch from that shortcut by a logged-in account posts MainActivityActionRunnable on
        // the main handler after one second instead of running it during setup.
        if (AccountManager.getInstance().isLoggedIn()) {
            Intent intent1 = getIntent();
            if (intent1.getBooleanExtra("tablet_shortcut_action", false)) {
                if (intent1.getBooleanExtra("tablet_new_sheet", false)) {
                    MainHandler.postDelayed(new MainActivityActionRunnable(this, 0), 1000L);
                }
            }
        }


        mindMapStub = findViewById(R.id.mindmap_stub_view);

        //widget处理
        handleWidgetIntent(getIntent());

    }


    /**
     * Clears deleteAccount and, for a logged-out account, asks for the login screen;
     * showLoginForResult does nothing when SessionState already records it as shown.
     */
    @Override
    public final void initData() {
        deleteAccount = false;

        boolean isLoggedIn = AccountManager.getInstance().isLoggedIn();

        if (!isLoggedIn) {
            showLoginForResult();
        }
    }


    /**
     * Hides the fragment's inputs before the editor runs the AI action of the given type.
     */
    @Override
    public final void runAi(String type) {
        if (editorFragment != null) {
            editorFragment.hideInputs();
            editorFragment.editor.runAi(type);
        }
    }

    /**
     * Drains the queues that filled while paused, in a fixed order: sync, sheet, state, refresh,
     * then load events. Only the first queued ActionEvent is checked; closeMindMap runs if it
     * reports a login, and the queue is cleared either way.
     */
    @Override
    public final void onVisible() {
        processPendingActions();
        processPendingSheetEvents();
        processPendingStateEvents();
        processPendingRefreshEvents();
        processPendingLoadEvents();

        Iterator<ActionEvent> iterator = pendingLoginEvents.iterator();
        if (iterator.hasNext() && iterator.next().loggedIn) {
            //登陆了, 关闭mindmap
            closeMindMap();
        }

        pendingLoginEvents.clear();
    }

    @Override
    public final void showMessage(int id) {
        Toast.makeText(this, id, Toast.LENGTH_LONG).show();
    }


    /**
     * Trims and searches like insertText but passes true as the second argument, and it leaves the
     * selection alone when nothing matches. The search arrows are updated from hasPrevious and
     * hasNext in the same way.
     */
    @Override
    public final void setStyle(String text) {
        if (editorFragment != null) {
            BoolRef hasPrevious = new BoolRef();
            BoolRef hasNext = new BoolRef();
            wm_Editor editor = editorFragment.editor;
            int end = text.length();
            int start;
            int codePointAt;
            for (start = 0; start < end; start += Character.charCount(codePointAt)) {
                codePointAt = text.codePointAt(start);
                if (!Character.isWhitespace(codePointAt)) {
                    break;
                }
            }
            int codePointBefore;
            for (; end > start; end -= Character.charCount(codePointBefore)) {
                codePointBefore = Character.codePointBefore(text, end);
                if (!Character.isWhitespace(codePointBefore)) {
                    break;
                }
            }
            editor.selectSearchMatch(text.substring(start, end), true, hasPrevious, hasNext);
            if (editorFragment.isAdded()) {
                ((wm_Tablet_MainActivity) editorFragment.requireActivity()).keyboardView.searchLeftButton.setEnabled(hasPrevious.value);
                ((wm_Tablet_MainActivity) editorFragment.requireActivity()).keyboardView.searchRightButton.setEnabled(hasNext.value);
            }
        }
    }


    /**
     * Recolours after the base class. The loading spinner takes the accent colour, the folder and
     * list panes the panel colour and the editor pane the background colour. The keyboard view and
     * the info view are then refreshed, and applyTheme handles the mind-map views. Every view used
     * here comes from initViews.
     */
    @Override
    public final void applyWindowStyle() {
        super.applyWindowStyle();

        loadingView.setIndeterminateTintList(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.accentColor()));
        groupLayout.setBackgroundColor(ThemeManager.getInstance().defaultTheme.getPanelBackgroundColor());
        sheetLayout.setBackgroundColor(ThemeManager.getInstance().defaultTheme.getPanelBackgroundColor());
        editorLayout.setBackgroundColor(ThemeManager.getInstance().defaultTheme.backgroundColor());
        keyboardView.applyTheme();
        editorInfoView.refreshView();
        applyTheme();
    }

    /**
     * Moves the editor's selection left without first asking canMoveLeft, unlike clearMark.
     */
    @Override
    public final void save() {
        if (editorFragment != null) {
            editorFragment.editor.moveSelectionLeft();
        }
    }


    /**
     * The phone's openMenu job: moves the cursor one step left when it can.
     */
    public final void clearMark() {
        if (editorFragment != null) {
            wm_Editor editor = editorFragment.editor;
            if (editor.canMoveLeft()) {
                editor.moveSelectionLeft();
            }
        }
    }


    /**
     * Reapplies the pane widths for the current layoutMode, since computeLayoutWidths divides by
     * the screen width read at that moment. Any value other than 1 or 2 gets the three-pane
     * layout. The editor then receives editorWidthPx through EditorActionRunnable on the "main"
     * runner, and a loaded mind map is refreshed.
     */
    @Override
    public final void onLandscape() {
        if (layoutMode == 1) {
            applyEditorOnlyLayout();
        } else if (layoutMode == 2) {
            applyTwoPaneLayout();
        } else {
            applyThreePaneLayout();
        }

        if (editorFragment != null) {
            int widthMode = editorWidthPx;
            TaskRunner.execute("main", new EditorActionRunnable(editorFragment, widthMode, 3));
        }

        if (mindMapView != null && mindMapView.mindMap != null) {
            mindMapView.refresh(true);
        }


    }


    /**
     * Forwards the node id and text to the editor's toggleBlockStyle; position is not passed on.
     */
    @Override
    public final void onDeleteNode(final int id, int position, final String text) {
        if (editorFragment != null) {
            wm_Editor editor = editorFragment.editor;
            if (editor != null) {
                editor.toggleBlockStyle(id, text);
            }
        }
    }


    /**
     * Same steps as onLandscape.
     */
    @Override
    public final void onPortrait() {
        if (layoutMode == 1) {
            applyEditorOnlyLayout();
        } else if (layoutMode == 2) {
            applyTwoPaneLayout();
        } else {
            applyThreePaneLayout();
        }

        if (editorFragment != null) {
            int widthMode = editorWidthPx;
            TaskRunner.execute("main", new EditorActionRunnable(editorFragment, widthMode, 3));
        }

        if (mindMapView != null && mindMapView.mindMap != null) {
            mindMapView.refresh(true);
        }


    }


    /**
     * The layout popup is dismissed and dropped even when the index is unchanged. A new index is
     * stored both here and in mindMapView.layoutIndex before the map refreshes, so mindMapView
     * must exist whenever the index changes.
     */
    @Override
    public final void setMindMapLayoutIndex(int mode) {

        if (mindMapPopup != null) {
            mindMapPopup.dismiss();
            mindMapPopup = null;
        }

        if (mindMapMode == mode) return;

        mindMapMode = mode;
        mindMapView.layoutIndex = mode;
        mindMapView.refresh(true);
    }


    /**
     * Ignored when the mode is unchanged or layoutLocked is set. Modes 1, 2 and 3 apply their pane
     * widths; any other value is still stored and passed to the sheet list but changes no widths.
     * The sheet list's viewType always mirrors layoutMode, and the editor's full-screen buttons
     * show the collapse icon only in mode 1.
     */
    public final void setLayoutMode(int mode) {
        if (layoutMode == mode) return;
        if (layoutLocked) return;

        layoutMode = mode;

        if (layoutMode == 1) {
            applyEditorOnlyLayout();
        } else if (layoutMode == 2) {
            applyTwoPaneLayout();
        } else if (layoutMode == 3) {
            applyThreePaneLayout();
        }

        if (sheetListFragment != null) {
            sheetListFragment.viewType = layoutMode;
            sheetListFragment.updateLayout();
        }

        if (editorFragment != null) {
            int resId = layoutMode == 1 ?
                    R.mipmap.wm_tablet_collapse : R.mipmap.wm_tablet_expand;

            editorFragment.fullButton.setImageResource(resId);
            if (editorFragment.museView != null) {
                editorFragment.museView.fullButton.setImageResource(resId);
            }

            // For modes 1 to 3, the apply method just called computeLayoutWidths, so the editor
            // receives its new pixel width here.
            TaskRunner.execute("main", new EditorActionRunnable(editorFragment, editorWidthPx, 3));
        }
    }


    /**
     * Returns false while the account has not agreed to the AI terms, and posts the consent screen
     * for featureID instead. Callers then skip the feature.
     */
    public final boolean checkFeatureAccess(String featureID, boolean showAffiliate) {
        if (!AccountManager.getInstance().aiPrivacyShown) {

            TaskRunner.execute("main", new MultiTaskRunnable(5, this, featureID, showAffiliate));

            return false;
        }

        return true;
    }


    /**
     * Closes the tool panel and the inputs, then opens FormatDialogFragment through the activity
     * held in activityRef. Accounts without a subscription get the subscription prompt instead.
     * When the reference is empty, nothing is shown.
     */
    @Override
    public final void zoomIn() {
        if (editorFragment != null) {
            editorFragment.toolPanelShown = false;
            if (editorFragment.isAdded()) {
                ((wm_Tablet_MainActivity) editorFragment.requireActivity()).hideKeyboard();
            }
            editorFragment.hideInputs();
            Reference reference = editorFragment.activityRef;
            if (reference != null && reference.get() != null) {
                wm_Tablet_MainActivity activity = (wm_Tablet_MainActivity) editorFragment.activityRef.get();
                if (!AccountManager.getInstance().isSubscribed()) {
                    activity.showSubscriptionDialog(activity.getString(R.string.format_sub_alert));
                    return;
                }
                FormatDialogFragment formatDialog = new FormatDialogFragment();
                formatDialog.formatSettings = new FileHolder(activity);
                formatDialog.show(activity.getSupportFragmentManager(), "tablet_format_fragment");
            }
        }
    }


    /**
     * Compares DisplayUtils.md5 of the typed password with the stored lock hash. On a match, the
     * folder id joins GroupManager.pendingIds only if isSyncableUnlocked allows it, and listeners
     * are notified either way; lockSheets removes ids from that same set. A mismatch only shows a
     * short toast.
     */
    public final void unlockFolderWithPassword(String sheetId, String inputPassword) {

        String encryptPwd = DisplayUtils.md5(inputPassword);

        if (encryptPwd.equals(AccountManager.getInstance().getLockPasswordMd5())) {
            if (GroupManager.getInstance().isSyncableUnlocked(sheetId)) {
                GroupManager.getInstance().pendingIds.add(sheetId);
            }

            GroupManager.getInstance().notifyChanged(new SettingsHandler(23));

        } else {
            Toast.makeText(this, getString(R.string.password_error4), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * The phone's copyText job without the search buttons: selects the next match of text.
     */
    public final void copyText2(String text) {
        if (editorFragment != null) {
            wm_Editor editor = editorFragment.editor;
            if (editor != null) {
                editor.selectSearchMatch(text, false, new BoolRef(), new BoolRef());
            }
        }
    }



    /**
     * True only below Android 11 (R) when WRITE_EXTERNAL_STORAGE is not granted. From R on it is
     * always false, so no storage request is made there.
     */
    public final boolean needsStoragePermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.R &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
    }


    /**
     * Handles a pick in the AI menu popup after dismissing it. Position 0 converts the selected
     * topic's title through editor.convertToNode. Position 1 generates an article from the map and
     * reports the outcome in a dialog. Other positions only close the popup. Both actions first
     * end the map's action mode and stop there if checkFeatureAccess posted the consent screen
     * instead.
     */
    @Override
    public final void onPositionSelected(final int position) {

        if (menuPopup != null) {
            menuPopup.dismiss();
            menuPopup = null;
        }

        boolean saved = false;

        if (position == 0) {
            //展开图
            if (mindMapView != null) {
                mindMapView.finishActionMode();
                boolean userLogin = checkFeatureAccess("extend_node", false);

                if (userLogin) {
                    TreeNode node = mindMapView.selectedTopic;
                    String mapId = mindMapView.getMapName();
                    int id = mindMapView.getMapId();

                    // Needs an editor fragment, a selected topic, a map name and a non-negative
                    // map id; otherwise nothing happens.
                    if (editorFragment != null && node != null && mapId != null && id >= 0) {
                        String mapText = node.title;
                        wm_Editor editor = editorFragment.editor;
                        if (editor != null) {
                            editor.convertToNode(id, mapText);
                        }
                    }
                }
            }

        } else if (position == 1) {
            if (mindMapView != null) {
                mindMapView.finishActionMode();
                boolean userLogin = checkFeatureAccess("gen_article", false);

                if (userLogin) {
                    String mapId = mindMapView.getMapName();
                    int id = mindMapView.getMapId();

                    if (editorFragment != null && mapId != null && id >= 0) {
                        wm_Editor editor = editorFragment.editor;

                        if (editor != null) {
                            saved = editor.generateArticle(id);
                        }

                        // saved stays false when the editor is null, so the failure message still
                        // appears.
                        String msg = saved ? getString(R.string.ai_mindmap_gen_article_succ) : getString(R.string.ai_mindmap_gen_article_fail);
                        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.alert_dialog_theme);
                        builder.setMessage(msg);
                        builder.setPositiveButton(R.string.ok, new DismissClickListener(26));
                        AlertDialog dialog = builder.create();

                        dialog.setOnShowListener(new DialogButtonColorListener(dialog, 6));
                        Window window = dialog.getWindow();
                        Objects.requireNonNull(window);
                        window.setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().defaultTheme.getDialogBackgroundColor()));
                        dialog.show();
                    }
                }


            }

        }

    }


    /**
     * Forwards id, colour and text to updateSpanValue; position is not passed on.
     */
    @Override
    public final void onNodeAdded(final int id, final String color, final String text, int position) {
        if (editorFragment != null) {
            wm_Editor editor = editorFragment.editor;
            if (editor != null) {
                editor.updateSpanValue(id, color, text);
            }
        }
    }


    /**
     * Returns every pane to a no-sheet state. The folder list redraws, and the sheet list drops
     * its current id and refreshes. The editor detaches its sheet, hides its scroll view and muse
     * view, shows the empty placeholder and stops accepting input. The fragments' adapters and
     * views must already exist.
     */
    public final void clearSelectedSheet() {
        if (groupFragment != null) {
            groupFragment.adapter.notifyDataSetChanged();
        }

        if (sheetListFragment != null) {
            sheetListFragment.currentSheetId = null;
            sheetListFragment.sheetAdapter.refresh();
        }

        if (editorFragment != null) {
            editorFragment.currentGuid = null;
            editorFragment.editor.set_sheet(null);
            editorFragment.scrollView.setVisibility(View.GONE);
            editorFragment.noDataView.setVisibility(View.VISIBLE);
            editorFragment.editor.setEnabled(false);
            editorFragment.museView.setVisibility(View.GONE);
        }
    }


    /**
     * Same trimming and search as insertText, but the selection is left as it is when there is no
     * match; only the search arrows are updated.
     */
    @Override
    public final void copyText(String text) {
        if (editorFragment != null) {
            BoolRef hasPrevious = new BoolRef();
            BoolRef hasNext = new BoolRef();
            wm_Editor editor = editorFragment.editor;
            int end = text.length();
            int start;
            int codePointAt;
            for (start = 0; start < end; start += Character.charCount(codePointAt)) {
                codePointAt = text.codePointAt(start);
                if (!Character.isWhitespace(codePointAt)) {
                    break;
                }
            }
            int codePointBefore;
            for (; end > start; end -= Character.charCount(codePointBefore)) {
                codePointBefore = Character.codePointBefore(text, end);
                if (!Character.isWhitespace(codePointBefore)) {
                    break;
                }
            }
            editor.selectSearchMatch(text.substring(start, end), false, hasPrevious, hasNext);
            if (editorFragment.isAdded()) {
                ((wm_Tablet_MainActivity) editorFragment.requireActivity()).keyboardView.searchLeftButton.setEnabled(hasPrevious.value);
                ((wm_Tablet_MainActivity) editorFragment.requireActivity()).keyboardView.searchRightButton.setEnabled(hasNext.value);
            }
        }
    }


    /**
     * Releases mindMapView when it exists; it is called whenever a login event arrives. The editor is
     * re-enabled and re-measured because the map covered it.
     */
    public final void closeMindMap() {
        if (mindMapView != null) {
            mindMapView.release();
        }
        // The stub is hidden rather than removed. The mode goes back to 0, so the next
        // setMindMapLayoutIndex call with a non-zero index refreshes the map.
        mindMapStub.setVisibility(View.GONE);
        mindMapVisible = false;
        mindMapMode = 0;

        if (editorFragment != null) {
            View editorView = editorFragment.editor;

            if (editorView != null) {
                editorView.setEnabled(true);
            }

            int widthMode = editorWidthPx;
            TaskRunner.execute("main", new EditorActionRunnable(editorFragment, widthMode, 3));
        }
    }


    /**
     * Answers with the editor's isContinuingUnorderedList, the same test deleteSelection2 makes
     * before indenting; false without an editor fragment.
     */
    @Override
    public final boolean isEmpty() {
        if (editorFragment != null) {
            return editorFragment.editor.isContinuingUnorderedList();
        }

        return false;
    }


    @Override
    public final void onNodeUpdated(final int id, final String color, final String text, final int position) {
        if (editorFragment != null) {
            wm_Editor editor = editorFragment.editor;
            if (editor != null) {
                editor.insertListItem(id, color, text, position);
            }
        }
    }


    /**
     * Splits the groups by their locked flag. Already-locked groups are removed from
     * GroupManager.pendingIds, with one change notification for all of them. Each unlocked group
     * gets an update map with local_id, the database's current maximum usn and is_locked "1", and
     * the maps are handed to ListUpdateRunnable through TaskRunner with no runner name. Example:
     * with A unlocked and B locked, B leaves pendingIds, one notification goes out, and one map
     * for A is queued. An empty list does nothing.
     */
    public final void lockSheets(ArrayList<Group> sheetList) {
        ArrayList<String> sheetIds = new ArrayList<>();
        ArrayList<String> unlockIds = new ArrayList<>();

        for (Group group : sheetList) {
            if (!group.locked) {
                sheetIds.add(group.getGuid());
            } else {
                unlockIds.add(group.getGuid());
            }
        }

        if (!unlockIds.isEmpty()) {
            for (String guid : unlockIds) {
                GroupManager.getInstance().pendingIds.remove(guid);
            }

            GroupManager.getInstance().notifyChanged(new SettingsHandler(23));
        }
        if (sheetIds.isEmpty()) return;
        ArrayList<Map<String, String>> mapArrayList = new ArrayList<>();
        // Read once, so every map in this batch carries the same usn value.
        int usn = SheetDatabase.getInstance().getMaxUsn();

        for (String id : sheetIds) {

            Map<String, String> attrs = new HashMap<>();
            attrs.put("local_id", id);
            attrs.put("usn", String.valueOf(usn));
            attrs.put("is_locked", "1");
            mapArrayList.add(attrs);
        }

        TaskRunner.execute(null, new ListUpdateRunnable(this, mapArrayList, 0));
    }


    /**
     * The gesture detector sees every touch first and its result is ignored, so child views still
     * receive the event through super.
     */
    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }


    /**
     * Answers with the editor's clipListener canRedo; false without an editor fragment.
     */
    @Override
    public final boolean hasSelection() {
        if (editorFragment != null) {
            return editorFragment.editor.clipListener.canRedo();
        }

        return false;
    }


    /**
     * Empty input is ignored. With no stored lock hash, or when the "forget_folder_password" info
     * flag reads true, sheetId and the typed text go to the callback of the identity provider's
     * fetchUserInfo instead of being compared locally. Otherwise unlockFolderWithPassword compares
     * them at once.
     */
    public final void verifyFolderPassword(String sheetId, String inputPassword) {
        if (TextUtils.isEmpty(inputPassword)) return;

        String savedPassword = AccountManager.getInstance().getLockPasswordMd5();
        boolean needVerifyServer = false;

        if (TextUtils.isEmpty(savedPassword)) {
            needVerifyServer = true;
        } else {
            String flag = SheetDatabase.getInstance().getInfo("forget_folder_password");
            boolean showPassword = SheetDatabase.toBoolean(flag);

            if (showPassword) {
                needVerifyServer = true;
            }
        }

        if (needVerifyServer) {
            IdentityProvider.getMainProvider().fetchUserInfo(new androidx.transition.ThreeValueCallback(this, sheetId, inputPassword, 9));
        } else {
            unlockFolderWithPassword(sheetId, inputPassword);
        }
    }


    /**
     * Exports pendingSheets in the given format. Format 5 writes an .renbevio file to the public
     * Documents folder; every other format is rendered through the WebView by RenderTask. An empty
     * or null list does nothing.
     */
    public final void exportSheets(int format) {

        if (pendingSheets != null && !pendingSheets.isEmpty()) {
            reloadSheetsAsync(true);
            // The background work gets a copy, so a later requestExportAsN can clear and refill
            // pendingSheets without touching an export that is still running.
            ArrayList exportList = new ArrayList<>(pendingSheets);
            SheetManager.getInstance();
            String exportData = SheetManager.toJson(exportList);
            String title = FileHolder.sanitizeFileName(SheetManager.extractTitle(exportData));
            // The base name is the title extracted from the exported JSON and sanitised by
            // FileHolder. An empty result falls back to DisplayUtils.defaultFileName().
            String filePath = TextUtils.isEmpty(title) ? DisplayUtils.defaultFileName() : title;

            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            builder.detectFileUriExposure();

            if (format == 5) {
                String fileName = androidx.activity.result.StringConcatUtils.C(filePath, ".renbevio");
                // The public Documents directory is created when it is missing.
                // FileHolder.uniqueFile receives the target file together with "(" and ")", and
                // BackgroundTask writes to the file it returns.
                File rootPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
                if (!rootPath.exists()) {
                    rootPath.mkdirs();
                }

                File file = FileHolder.uniqueFile(new File(rootPath, fileName), "(", ")");
                TaskRunner.execute(null, new BackgroundTask(this, exportList, file, filePath, 7));
                return;
            }

            RenderRegistry registry = RenderRegistry.getInstance();
            WebView view = webView;
            ResponseCallback callback = new ResponseCallback(format, 3, this, filePath);
            TaskRunner.execute(null, new RenderTask(registry, format, view, exportData, filePath, callback));
        }
    }


    /**
     * Toggles the tool panel. Opening it resets the keyboard view, hides the inputs and keeps
     * focus on the editor. Closing it resets the keyboard view and shows the keyboard for the
     * editor. Insets are recomputed before and after the switch.
     */
    @Override
    public final void refresh2() {
        if (editorFragment != null) {
            editorFragment.toolPanelShown ^= true;
            if (editorFragment.isAdded()) {
                ((wm_Tablet_MainActivity) editorFragment.requireActivity()).updateKeyboardInsets();
            }
            if (editorFragment.toolPanelShown) {
                if (editorFragment.isAdded()) {
                    ((wm_Tablet_MainActivity) editorFragment.requireActivity()).hideKeyboard();
                }
                editorFragment.hideInputs();
                editorFragment.editor.requestFocus();
            } else {
                if (editorFragment.isAdded()) {
                    ((wm_Tablet_MainActivity) editorFragment.requireActivity()).hideKeyboard();
                }
                editorFragment.showKeyboard(editorFragment.editor);
            }
            if (editorFragment.isAdded()) {
                ((wm_Tablet_MainActivity) editorFragment.requireActivity()).updateKeyboardInsets();
            }
        }
    }


    /**
     * An empty list returns before pendingSheets is touched, so the previous list stays. Otherwise
     * the list is replaced. Without storage permission, which can only happen below Android 11,
     * code 2 is recorded and WRITE_EXTERNAL_STORAGE is requested; with it, format 2 is exported at
     * once. The other requestExportAs methods follow the same steps with their own codes.
     */
    public final void requestExportAs2(ArrayList sheetList) {
        if (sheetList.isEmpty()) return;

        if (!pendingSheets.isEmpty()) {
            pendingSheets.clear();
        }

        pendingSheets.addAll(sheetList);

        if (needsStoragePermission()) {
            pendingPermissionAction = 2;
            permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            exportSheets(2);
        }
    }


    /**
     * Bound to Ctrl+T. It closes the tool panel and the inputs, then calls editTableAt with -1 and
     * an empty string.
     */
    @Override
    public final void hideKeyboard2() {
        if (editorFragment != null) {
            editorFragment.toolPanelShown = false;
            if (editorFragment.isAdded()) {
                ((wm_Tablet_MainActivity) editorFragment.requireActivity()).hideKeyboard();
            }
            editorFragment.hideInputs();
            editorFragment.editTableAt(-1, "");
        }
    }


    /**
     * Records 4 as the pending permission code, while the direct path exports format 5, the
     * file-writing branch of exportSheets.
     */
    public final void requestExportAs5(ArrayList sheetList) {
        if (sheetList.isEmpty()) return;

        if (!pendingSheets.isEmpty()) {
            pendingSheets.clear();
        }

        pendingSheets.addAll(sheetList);

        if (needsStoragePermission()) {
            pendingPermissionAction = 4;
            permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            exportSheets(5);
        }
    }


    /**
     * Forwards id and text to toggleSpanStyle; position is not passed on.
     */
    @Override
    public final void onNodeTextChanged(int id, int position, String text) {
        if (editorFragment != null) {
            wm_Editor editor = editorFragment.editor;
            if (editor != null) {
                editor.toggleSpanStyle(id, text);
            }
        }
    }


    /**
     * Ctrl+Z in the mind map: the map's undo is the editor's.
     */
    @Override
    public final void onMapClosed() {
        if (editorFragment != null) {
            wm_Editor editor = editorFragment.editor;
            if (editor != null) {
                editor.undoLastEdit();
            }
        }
    }


    /**
     * Ctrl+Shift+Z in the mind map: the map's redo is the editor's.
     */
    @Override
    public final void onMapLoaded() {
        if (editorFragment != null) {
            wm_Editor editor = editorFragment.editor;
            if (editor != null) {
                editor.handleTouchSequence();
            }
        }
    }


    /**
     * Passes the link string to the editor's selectRangeOfType.
     */
    @Override
    public final void onShareLink(String link) {
        if (editorFragment != null) {
            wm_Editor editor = editorFragment.editor;
            if (editor != null) {
                editor.selectRangeOfType(link);
            }
        }
    }


    /**
     * Passes the submitted text to the editor's removeArticle.
     */
    @Override
    public final void onTextSubmitted(String text) {
        if (editorFragment != null) {
            wm_Editor editor = editorFragment.editor;
            if (editor != null) {
                editor.removeArticle(text);
            }
        }
    }


    /**
     * Answers with the editor's canOutdentListItem; false without an editor fragment.
     */
    @Override
    public final boolean isDirty() {
        if (editorFragment != null) {
            return editorFragment.editor.canOutdentListItem();
        }

        return false;
    }


    /**
     * Stores code 3 when asking for permission and otherwise exports format 3.
     */
    public final void requestExportAs3(ArrayList sheetList) {
        if (sheetList.isEmpty()) return;

        if (!pendingSheets.isEmpty()) {
            pendingSheets.clear();
        }

        pendingSheets.addAll(sheetList);

        if (needsStoragePermission()) {
            pendingPermissionAction = 3;
            permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            exportSheets(3);
        }
    }


    /**
     * Bound to Ctrl+M. It closes the tool panel and the inputs, then picks an image once the read
     * permission is held: READ_MEDIA_IMAGES from API 33, READ_EXTERNAL_STORAGE below that. Without
     * the permission, the fragment's libraryPermissionLauncher requests it and the picker does not
     * open in this call. requireActivity is called without an isAdded check, so the fragment must
     * be attached.
     */
    @Override
    public final void joinParagraphs() {
        if (editorFragment != null) {
            editorFragment.toolPanelShown = false;
            if (editorFragment.isAdded()) {
                ((wm_Tablet_MainActivity) editorFragment.requireActivity()).hideKeyboard();
            }
            editorFragment.hideInputs();
            int sdk = Build.VERSION.SDK_INT;
            if (sdk >= 33 ? !editorFragment.hasPermission(editorFragment.requireActivity(), "android.permission.READ_MEDIA_IMAGES")
                    : !editorFragment.hasPermission(editorFragment.requireActivity(), "android.permission.READ_EXTERNAL_STORAGE")) {
                ActivityResultLauncher launcher = editorFragment.libraryPermissionLauncher;
                if (sdk >= 33) {
                    launcher.launch("android.permission.READ_MEDIA_IMAGES");
                    return;
                }
                launcher.launch("android.permission.READ_EXTERNAL_STORAGE");
                return;
            }
            editorFragment.pickImage();
        }
    }


    /**
     * Stores code 1 when asking for permission and otherwise exports format 1.
     */
    public final void requestExportAs1(ArrayList sheetList) {
        if (sheetList.isEmpty()) return;

        if (!pendingSheets.isEmpty()) {
            pendingSheets.clear();
        }

        pendingSheets.addAll(sheetList);

        if (needsStoragePermission()) {
            pendingPermissionAction = 1;
            permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            exportSheets(1);
        }
    }


    /**
     * Stores code 5 when asking for permission and otherwise exports format 4; requestExportAs5
     * uses the opposite pairing.
     */
    public final void requestExportAs4(ArrayList sheetList) {
        if (sheetList.isEmpty()) return;

        if (!pendingSheets.isEmpty()) {
            pendingSheets.clear();
        }

        pendingSheets.addAll(sheetList);

        if (needsStoragePermission()) {
            pendingPermissionAction = 5;
            permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            exportSheets(4);
        }
    }


    /**
     * Shows both node buttons for a selected node and hides them for null, changing visibility
     * only when it differs from the target state.
     */
    @Override
    public final void onNodeSelected(final TreeNode node) {

        if (node != null) {
            if (actionButtonLeft.getVisibility() == View.GONE) {
                actionButtonLeft.setVisibility(View.VISIBLE);
            }

            if (actionButtonRight.getVisibility() == View.GONE) {
                actionButtonRight.setVisibility(View.VISIBLE);
            }
        } else {
            if (actionButtonLeft.getVisibility() == View.VISIBLE) {
                actionButtonLeft.setVisibility(View.GONE);
            }

            if (actionButtonRight.getVisibility() == View.VISIBLE) {
                actionButtonRight.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Sets inputLocked and gives focus to the editor; openMenu, selectAll and validate clear the
     * flag again.
     */
    @Override
    public final void lockLayout() {
        if (editorFragment != null) {
            editorFragment.inputLocked = true;
            editorFragment.editor.requestFocus();
        }
    }


    /**
     * Finds the extension with its leading dot, lowercased. It tries, in order, the content
     * provider's display name, the last path segment, and then the MIME type; otherwise, or on any
     * exception, it returns ".renbevio". A trailing dot ("name.") does not count as an extension.
     */
    public final String getUriFileExtension(Uri uri) {
        String defaultExt = TextUtils.isEmpty(".renbevio") ? ".bin" : ".renbevio";

        try {
            String scheme = uri.getScheme();

            if ("content".equalsIgnoreCase(scheme)) {
                try (Cursor cursor = getContentResolver().query(uri,
                        new String[]{"_display_name"}, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        String displayName = cursor.getString(0);

                        if (!TextUtils.isEmpty(displayName)) {
                            int lastDot = displayName.lastIndexOf('.');
                            // Example: the display name "Notes.MD" gives ".md". "archive." and
                            // "README" have no usable dot, so the path segment is tried next.
                            if (lastDot >= 0 && lastDot < displayName.length() - 1) {
                                return displayName.substring(lastDot).toLowerCase(Locale.US);
                            }
                        }
                    }
                }
            }

            String path = uri.getLastPathSegment();

            if (!TextUtils.isEmpty(path)) {
                int slash = path.lastIndexOf('/');

                // getLastPathSegment returns the decoded segment, which can still contain slashes.
                // For example, ".../document/primary%3ADocs%2Fa.md" yields "primary:Docs/a.md",
                // which is cut here to "a.md" and then gives ".md".
                if (slash >= 0 && slash < path.length() - 1) {
                    path = path.substring(slash + 1);
                }

                int dot = path.lastIndexOf('.');

                if (dot >= 0 && dot < path.length() - 1) {
                    return path.substring(dot).toLowerCase(Locale.US);
                }
            }

            String mime = getContentResolver().getType(uri);

            if (!TextUtils.isEmpty(mime)) {
                // Markdown, plain text and the app's own type are mapped directly. Other types go
                // through MimeTypeMap, so "application/pdf" gives ".pdf".
                if ("text/markdown".equalsIgnoreCase(mime) ||
                        "text/x-markdown".equalsIgnoreCase(mime)) return ".md";
                if ("text/plain".equalsIgnoreCase(mime)) return ".txt";
                if ("application/renbevio".equalsIgnoreCase(mime)) return ".renbevio";

                String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);

                if (!TextUtils.isEmpty(ext)) {
                    return "." + ext.toLowerCase(Locale.US);
                }
            }

            return defaultExt;
        } catch (Exception ignored) {
            return defaultExt;
        }
    }


    /**
     * Runs the editor's handleTouchSequence, the same call that onMapLoaded makes.
     */
    @Override
    public final void undo() {
        if (editorFragment != null) {
            wm_Editor editor = editorFragment.editor;
            if (editor != null) {
                editor.handleTouchSequence();
            }
        }
    }


    /**
     * Does nothing for a logged-out account. The token is read before the local logout and then
     * passed, with a SettingsHandler callback, to the identity provider's logout. Afterwards
     * MainActivityActionRunnable runs on "main".
     */
    public final void logout() {
        if (!AccountManager.getInstance().isLoggedIn()) return;

        String token = AccountManager.getInstance().getToken();

        AccountManager.getInstance().logout();

        IdentityProvider.getMainProvider().logout(token, new SettingsHandler(22));

        TaskRunner.execute("main", new MainActivityActionRunnable(this, 1));
    }


    /**
     * Answers with the editor's canMoveLeft; false without an editor fragment.
     */
    @Override
    public final boolean isEditing() {
        if (editorFragment != null) {
            return editorFragment.editor.canMoveLeft();
        }

        return false;
    }


    /**
     * Sends the InsetsCallback the IME height and whether a hardware QWERTY keyboard is present.
     * Root insets are null while the decor view is not attached, and then nothing is reported. A
     * negative height is clamped to 0. Example: a visible IME with a bottom inset of 0 reports 5,
     * a hidden one reports 0, and a 600-pixel inset reports 600.
     */
    public final void updateKeyboardInsets() {

        KeyboardInsetsHandler manager = insetsHelper;
        wm_Tablet_MainActivity activity = manager.activity;
        boolean hardKeyboard = activity.getResources().getConfiguration().keyboard
                == Configuration.KEYBOARD_QWERTY;

        WindowInsetsCompat rootInsets = ViewCompat.getRootWindowInsets(activity.getWindow().getDecorView());

        if (rootInsets != null) {
            int rawHeight = rootInsets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
            // 键盘可见但 device inset 为 0，强制用 fallback 值
            if (rootInsets.isVisible(WindowInsetsCompat.Type.ime()) && rawHeight == 0) {
                rawHeight = 5;
            }

            InsetsCallback callback = manager.callback;
            if (callback != null) {
                callback.onInsetsChanged(Math.max(0, rawHeight), hardKeyboard);
            }
        }


    }


    /**
     * Passes id, mapId, text and isDelete to insertListItemAt; position is not passed on.
     */
    @Override
    public final void onMapSaved(final String mapId, final String text, final int id, final int position, final boolean isDelete) {
        if (editorFragment != null) {
            wm_Editor editor = editorFragment.editor;
            if (editor != null) {
                editor.insertListItemAt(id, mapId, text, isDelete);
            }
        }
    }


    /**
     * Only resets keyboardView; the handlers above call it before switching keyboards or panels.
     */
    public final void hideKeyboard() {
        keyboardView.resetState();
    }


    /**
     * Acts only on RESULT_OK with a data intent. 802 is the settings screen opened with
     * Ctrl+comma, which may ask for a logout. 803 is the login screen, 7001 and 7002 carry AI
     * results, and 7004 carries table text.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (data != null) {
                if (requestCode == 802) {
                    boolean logout = data.getBooleanExtra("logout", false);

                    if (logout) {
                        logout();
                    }
                } else if (requestCode == 803) {
                    boolean loginSuccess = data.getBooleanExtra("login_succ", false);

                    if (loginSuccess) {

                        if (editorFragment != null) {
                            editorFragment.refresh();
                        }

                        // After a login, sync state is reset: the attachment check time is moved
                        // forward and stored, the offline, reloaded and exported flags are set,
                        // and lastSyncTime goes back to 0.
                        GroupManager.getInstance().notifyChanged(new MainActivityCallbacks(this, 2));

                        SyncManager syncManager = SyncManager.getInstance();
                        syncManager.attachmentCheckTime = SyncManager.nowSeconds() + 604800L;
                        SheetDatabase.getInstance().setInfo(String.valueOf(syncManager.attachmentCheckTime), "check_attachment_deletion");

                        SyncManager.getInstance().wasOffline = true;
                        SyncManager.getInstance().reloaded = true;
                        SyncManager.getInstance().exported = true;
                        SyncManager.getInstance().lastSyncTime = 0L;
                    }
                } else if (requestCode == 7002 || requestCode == 7001) {
                    Bundle bundle = data.getExtras();

                    if (bundle != null) {
                        String type = bundle.getString("ai_running_type");

                        // Results flagged "muse" are left alone here. For chat and brainstorm, the
                        // keyboard view's saved AI input goes to applyLink with the type as the
                        // second argument. Any other type reruns editor.runAi with it.
                        if (!bundle.getBoolean("muse")) {

                            if (editorFragment != null) {
                                if ("chat".equals(type) || "brainstorm".equals(type)) {
                                    if (editorFragment.isAdded()) {
                                        String text = ((wm_Tablet_MainActivity) editorFragment.requireActivity()).keyboardView.get_ai_saving_input_text();
                                        editorFragment.applyLink(text, type, null);
                                    }

                                } else {
                                    editorFragment.editor.runAi(type);
                                }
                            }
                        }

                    }
                } else if (requestCode == 7004) {
                    Bundle bundle = data.getExtras();

                    if (bundle != null) {
                        String tableId = bundle.getString("table_id");
                        // getInt returns 0 when "para_location" is absent, so in that case the
                        // table text goes in at location 0.
                        int location = bundle.getInt("para_location");
                        String text = bundle.getString("table_text");

                        if (editorFragment != null) {
                            wm_Editor editor = editorFragment.editor;

                            if (editor != null) {
                                editor.insertTable(location, text);
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * An open mind map consumes the back press; only without one does the base class handle it.
     */
    @Override
    public final void onBackPressed() {
        if (mindMapStub != null && mindMapVisible) {
            closeMindMap();
            return;
        }

        super.onBackPressed();
    }


    /**
     * Reached when the activity handles a configuration change without being recreated. The info
     * view width is re-animated with -1, and a style popup that is showing is dismissed.
     */
    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (editorInfoView != null) {
            editorInfoView.animateWidth(-1);
        }

        if (keyboardView != null) {
            PopupWindow popupWindow = keyboardView.stylePopup;
            if (popupWindow != null && popupWindow.isShowing()) {
                keyboardView.dismissStylePopup();
            }
        }
    }

    @Override
    public final void onDestroy() {
        insetsHelper = null;
        super.onDestroy();
    }

    /**
     * Queues the sync event and drains at once unless the inherited paused flag is set; otherwise
     * onVisible drains it later. The BusEvent, ViewEvent and RefreshEvent handlers below follow
     * the same pattern.
     */
    @Subscribe
    public void onEvent(SyncEvent event) {
        pendingEvents.add(event);
        if (!paused) {
            processPendingActions();
        }
    }

    /**
     * Keyboard shortcuts. Ctrl+1 cycles the panes 3 → 2 → 1 → 3, hiding the editor inputs on the
     * step to 3, and any other mode also goes to 3. Ctrl+comma opens settings for request 802.
     * Alt+Shift+F opens the search group and Alt+F opens editor search. Ctrl+N calls
     * restoreSelection on the folder pane, and Ctrl+Shift+N calls showGroupDialog(null, false).
     * Ctrl+M, Ctrl+K and Ctrl+T run joinParagraphs, goToStart and hideKeyboard2. Unmatched keys go
     * to super.
     */
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_1) {
            if (event.isCtrlPressed()) {

                int mode = layoutMode;
                if (mode == 3) {
                    setLayoutMode(2);
                    return true;
                }

                if (mode == 2) {
                    setLayoutMode(1);

                    return true;
                } else {
                    if (editorFragment != null) {
                        editorFragment.hideInputs();
                    }
                    setLayoutMode(3);
                    return true;
                }
            }
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_COMMA) {
            if (event.isCtrlPressed()) {
                startActivityWithClass(this, wm_Tablet_SettingsActivity.class, 802);
                return true;

            }
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_F) {
            if (event.isAltPressed() && event.isShiftPressed()) {

                // Acts only when the folder pane is idle and a group with id "search" exists. All
                // groups collapse, that group is marked selected, and it is opened by its guid.
                if (groupFragment != null && !groupFragment.busy) {
                    Group group = GroupManager.getInstance().findById("search");
                    if (group != null) {
                        GroupManager.getInstance().collapseAll();
                        group.setSelected(true);
                        groupFragment.adapter.notifyDataSetChanged();
                        groupFragment.openGroup(group.getGuid());
                        return true;
                    }
                }

                // Alt+Shift+F is consumed even when the search group could not be opened.
                return true;

            }

            if (event.isAltPressed()) {
                // Search opens only outside the three-pane layout and while the editor has focus,
                // yet Alt+F is always consumed. editorFragment must exist here.
                if (layoutMode != 3) {
                    if (editorFragment.editor.isFocused()) {
                        keyboardView.showSearch();
                        return true;
                    }
                }
                return true;
            }
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_N) {

            if (event.isCtrlPressed() && !event.isShiftPressed()) {
                if (groupFragment != null) {
                    groupFragment.restoreSelection();
                    return true;
                }

                return true;
            }

            if (event.isCtrlPressed() && event.isShiftPressed()) {
                if (groupFragment != null) {
                    groupFragment.showGroupDialog(null, false);
                }
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_M) {
            if (event.isCtrlPressed()) {
                joinParagraphs();
                return true;
            }

        } else if (keyCode == KeyEvent.KEYCODE_K) {

            if (event.isCtrlPressed()) {
                goToStart();
                return true;
            }

        } else if (keyCode == KeyEvent.KEYCODE_T) {
            if (event.isCtrlPressed()) {
                hideKeyboard2();
                return true;
            }
        }


        return super.onKeyDown(keyCode, event);
    }


    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        //widget处理
        handleWidgetIntent(intent);
    }


    @Override
    public final void onStart() {
        super.onStart();

        if (!started) {
            started = true;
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
     * Passes text, sheet_guid and currentAiType through to the editor fragment's applyLink.
     */
    @Override
    public final void insertLink(final String text, final String sheet_guid, final String currentAiType) {
        if (editorFragment != null) {
            editorFragment.applyLink(text, sheet_guid, currentAiType);
        }
    }


    /**
     * The folder pane gets 500 and the list 600 in the units of wm_Application.getScreenWidth(),
     * each as a fraction of that width, and the editor takes the rest. Example with a width of
     * 2560: mode 3 gives 0.1953125, 0.234375 and 0.5703125, so editorWidthPx is 1460; mode 2 gives
     * 0, 0.234375 and 0.765625, so 1960; mode 1 gives 0, 0 and 1, so 2560. Any other mode keeps
     * the previous pane fractions and recomputes only the editor share.
     */
    public final void computeLayoutWidths() {

        float colWidth = 600;
        float treeWidth = 500;

        if (layoutMode == 1) {
            groupWidthPercent = 0;
            sheetWidthPercent = 0;
        } else if (layoutMode == 2) {
            groupWidthPercent = 0;
            sheetWidthPercent = colWidth / wm_Application.getScreenWidth();
        } else if (layoutMode == 3) {
            groupWidthPercent = treeWidth / wm_Application.getScreenWidth();
            sheetWidthPercent = colWidth / wm_Application.getScreenWidth();
        }

        editorWidthPercent = 1 - sheetWidthPercent - groupWidthPercent;
        editorWidthPx = (int) (editorWidthPercent * wm_Application.getScreenWidth());
    }


    /**
     * Answers with the editor's isSelectionBlank; false without an editor fragment.
     */
    @Override
    public final boolean isReadOnly() {
        if (editorFragment != null) {
            return editorFragment.editor.isSelectionBlank();
        }

        return false;
    }


    /**
     * Opens the login screen for request 803 only while SessionState.loginShown is false, then
     * sets that flag, and passes deleteAccount along.
     */
    public final void showLoginForResult() {
        if (SessionState.getInstance().loginShown) return;

        SessionState.getInstance().loginShown = true;

        Bundle extras = new Bundle();
        extras.putBoolean("delete_account", deleteAccount);
        startActivityWithExtras(this, wm_LoginActivity.class, extras, 803);
    }


    /**
     * Closes the tool panel and the inputs, then takes a photo if the camera permission is held.
     * Otherwise the fragment's cameraPermissionLauncher requests it and no photo is taken in this
     * call. requireActivity is called unguarded, so the fragment must be attached.
     */
    @Override
    public final void redo() {
        if (editorFragment != null) {
            editorFragment.toolPanelShown = false;
            if (editorFragment.isAdded()) {
                ((wm_Tablet_MainActivity) editorFragment.requireActivity()).hideKeyboard();
            }
            editorFragment.hideInputs();
            if (!editorFragment.hasPermission(editorFragment.requireActivity(), "android.permission.CAMERA")) {
                editorFragment.cameraPermissionLauncher.launch("android.permission.CAMERA");
                return;
            }
            editorFragment.takePhoto();
        }
    }


    /**
     * Moves the editor's selection right.
     */
    @Override
    public final void justifyText() {
        if (editorFragment != null) {
            wm_Editor editor = editorFragment.editor;
            if (editor != null) {
                editor.moveSelectionRight();
            }
        }
    }


    ///展开图配置
    public final void applyTheme() {
        // Touches only the mind-map views that exist, so it can run before the map is inflated.
        // The chip and action buttons have their GradientDrawable backgrounds recoloured in place,
        // and the action buttons also take their icons from ThemeManager.
        if (mindMapView != null) {
            mindMapView.setBackgroundColor(ThemeManager.getInstance().defaultTheme.backgroundColor());
            mindMapView.clearPaints();
            mindMapView.invalidate();
        }

        if (toolButtonOne != null) {
            GradientDrawable backgroundDrawable = (GradientDrawable) toolButtonOne.getBackground();
            backgroundDrawable.setColor(ThemeManager.getInstance().defaultTheme.backgroundChipColor());
        }

        if (toolButtonTwo != null) {
            GradientDrawable backgroundDrawable = (GradientDrawable) toolButtonTwo.getBackground();
            backgroundDrawable.setColor(ThemeManager.getInstance().defaultTheme.backgroundChipColor());
        }

        if (toolButtonThree != null) {
            GradientDrawable backgroundDrawable = (GradientDrawable) toolButtonThree.getBackground();
            backgroundDrawable.setColor(ThemeManager.getInstance().defaultTheme.backgroundChipColor());
        }

        if (headerLayout != null) {
            headerLayout.setBackgroundColor(ThemeManager.getInstance().defaultTheme.backgroundColor());
        }

        if (logoImage != null) {

            androidx.savedstate.UiHelpers.tintBarIcon(ThemeManager.getInstance().defaultTheme, logoImage);
        }

        if (logoImageAlt != null) {

            androidx.savedstate.UiHelpers.tintBarIcon(ThemeManager.getInstance().defaultTheme, logoImageAlt);
        }

        if (actionButtonLeft != null) {
            GradientDrawable backgroundDrawable = (GradientDrawable) actionButtonLeft.getBackground();
            backgroundDrawable.setColor(ThemeManager.getInstance().defaultTheme.segmentColor());
            actionButtonLeft.setImageResource(ThemeManager.getInstance().mindmapInsertTopicRes);
        }

        if (actionButtonRight != null) {
            GradientDrawable backgroundDrawable = (GradientDrawable) actionButtonRight.getBackground();
            backgroundDrawable.setColor(ThemeManager.getInstance().defaultTheme.segmentColor());
            actionButtonRight.setImageResource(ThemeManager.getInstance().mindmapInsertSubtopicRes);
        }
    }


    /**
     * Calls unindentLists(false) on the editor, then lets the keyboard view update its tab buttons
     * while the fragment is attached.
     */
    @Override
    public final void paste() {
        if (editorFragment != null) {
            editorFragment.editor.unindentLists(false);
            if (editorFragment.isAdded()) {
                ((wm_Tablet_MainActivity) editorFragment.requireActivity()).keyboardView.updateTabButtons();
            }
        }
    }


    /**
     * Clears inputLocked, focuses the editor and shows the keyboard for it, without touching the
     * tool panel or the insets.
     */
    @Override
    public final void selectAll() {
        if (editorFragment != null) {
            editorFragment.inputLocked = false;
            editorFragment.editor.requestFocus();
            editorFragment.showKeyboard(editorFragment.editor);
        }
    }


    /**
     * Recomputes the fractions and writes them into each pane's ConstraintLayout percent width.
     * getLayoutTransition is dereferenced, so landLayout must have a LayoutTransition, and
     * enabling CHANGING animates the width changes. Each pane calls requestLayout because its
     * LayoutParams were changed in place.
     */
    public final void applyThreePaneLayout() {
        computeLayoutWidths();

        landLayout.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);

        ConstraintLayout.LayoutParams params0 = (ConstraintLayout.LayoutParams) groupLayout.getLayoutParams();
        params0.matchConstraintPercentWidth = groupWidthPercent;
        groupLayout.requestLayout();

        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) sheetLayout.getLayoutParams();
        params.matchConstraintPercentWidth = sheetWidthPercent;
        sheetLayout.requestLayout();

        ConstraintLayout.LayoutParams params1 = (ConstraintLayout.LayoutParams) editorLayout.getLayoutParams();
        params1.matchConstraintPercentWidth = editorWidthPercent;
        editorLayout.requestLayout();
    }


    /**
     * Forces widths 0, 0 and 1 whatever the computed fractions are. computeLayoutWidths still runs
     * first, so editorWidthPx keeps following layoutMode.
     */
    public final void applyEditorOnlyLayout() {

        computeLayoutWidths();

        landLayout.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);

        ConstraintLayout.LayoutParams params0 = (ConstraintLayout.LayoutParams) groupLayout.getLayoutParams();
        params0.matchConstraintPercentWidth = 0;
        groupLayout.requestLayout();

        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) sheetLayout.getLayoutParams();
        params.matchConstraintPercentWidth = 0;
        sheetLayout.requestLayout();

        ConstraintLayout.LayoutParams params1 = (ConstraintLayout.LayoutParams) editorLayout.getLayoutParams();
        params1.matchConstraintPercentWidth = 1.0F;
        editorLayout.requestLayout();
    }


    /**
     * Answers whether the current selection overlaps a span, by passing the selection bounds to
     * overlapsSpan.
     */
    @Override
    public final boolean canRedo() {
        if (editorFragment != null) {
            wm_Editor editor = editorFragment.editor;
            return editor.overlapsSpan(editor.get_selection_start(), editor.get_selection_end());
        }

        return false;
    }


    /**
     * Only sets the editor fragment's awaitingFocus flag.
     */
    @Override
    public final void unlockLayout() {
        if (editorFragment != null) {
            editorFragment.awaitingFocus = true;
        }
    }


    /**
     * Hides the folder pane and uses the computed list and editor fractions.
     */
    public final void applyTwoPaneLayout() {
        computeLayoutWidths();

        landLayout.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);

        ConstraintLayout.LayoutParams params0 = (ConstraintLayout.LayoutParams) groupLayout.getLayoutParams();
        params0.matchConstraintPercentWidth = 0;  // 树隐藏
        groupLayout.requestLayout();

        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) sheetLayout.getLayoutParams();
        params.matchConstraintPercentWidth = sheetWidthPercent;
        sheetLayout.requestLayout();

        ConstraintLayout.LayoutParams params1 = (ConstraintLayout.LayoutParams) editorLayout.getLayoutParams();
        params1.matchConstraintPercentWidth = editorWidthPercent;
        editorLayout.requestLayout();
    }


    /**
     * Same steps as openMenu.
     */
    @Override
    public final void validate() {
        if (editorFragment != null) {
            editorFragment.inputLocked = false;
            editorFragment.toolPanelShown = false;
            if (editorFragment.isAdded()) {
                ((wm_Tablet_MainActivity) editorFragment.requireActivity()).hideKeyboard();
            }
            editorFragment.showKeyboard(editorFragment.editor);
            if (editorFragment.isAdded()) {
                ((wm_Tablet_MainActivity) editorFragment.requireActivity()).updateKeyboardInsets();
            }
        }
    }


    /**
     * Shows the sheet sheetGuid in the editor, or the empty state for null. A sheet that is
     * missing or not yet loaded changes only currentGuid and leaves the editor's content and
     * visibility as they were. The session's current sheet is updated through ActionRunnable2 on
     * its own named runner, while the editor is set directly. When opening, after 500 ms the
     * editor gets focus, or, for types 2 and 3, an EditorActionRunnable with that type.
     */
    public final void selectSheet(int type, String sheetGuid, boolean isOpening) {

        if (editorFragment != null) {
            View overlayView = editorFragment.sliderBar;
            if (overlayView != null) {
                overlayView.setVisibility(View.GONE);
            }
            editorFragment.hideInputs();
            editorFragment.currentGuid = sheetGuid;
            if (sheetGuid != null) {
                Sheet sheet = SheetManager.getInstance().findSheet(editorFragment.currentGuid);
                if (sheet != null && sheet.loaded) {
                    editorFragment.editor.setEnabled(true);
                    SessionState sessionState = SessionState.getInstance();
                    String guid = editorFragment.currentGuid;
                    String content = sheet.text;
                    TaskRunner.execute("co.renbevio.android.navimgr_set_sheet_thread",
                            new ActionRunnable2((Object) sessionState, (Object) guid, (Object) content, 9));
                    editorFragment.editor.set_sheet(sheet);
                    editorFragment.scrollView.setVisibility(View.VISIBLE);
                    editorFragment.noDataView.setVisibility(View.GONE);
                    editorFragment.scrollView.set_scrolling_enabled(true);
                }
            } else {
                editorFragment.editor.setEnabled(false);
                editorFragment.editor.set_sheet(null);
                SessionState sessionState = SessionState.getInstance();
                TaskRunner.execute("co.renbevio.android.navimgr_set_sheet_thread",
                        new ActionRunnable2((Object) sessionState, (Object) null, (Object) null, 9));
                editorFragment.scrollView.setVisibility(View.GONE);
                editorFragment.noDataView.setVisibility(View.VISIBLE);
                editorFragment.scrollView.set_scrolling_enabled(false);
            }
            if (isOpening) {
                // Opening a sheet from the three-pane layout drops to two panes through
                // setLayoutMode, which also updates the sheet list and the editor width.
                if (editorFragment.isAdded() && ((wm_Tablet_MainActivity) editorFragment.requireActivity()).layoutMode == 3) {
                    ((wm_Tablet_MainActivity) editorFragment.requireActivity()).setLayoutMode(2);
                }
                if (type != 2 && type != 3) {
                    editorFragment.editor.postDelayed(new DelayedFocusRunnable(editorFragment, 1), 500L);
                } else {
                    editorFragment.editor.postDelayed(new EditorActionRunnable(editorFragment, type, 0), 500L);
                }
            }
            editorFragment.updateEditorState();
            // The muse view is shown only while the current group is "muse" and hidden otherwise,
            // after the title update.
            if ("muse".equals(SessionState.getInstance().token)) {
                editorFragment.museView.setVisibility(View.VISIBLE);
                return;
            }
            editorFragment.museView.setVisibility(View.GONE);
        }
    }


    /**
     * A started event sets SessionState.badgeShown and a finished event clears it, and item 1 of
     * the folder list is redrawn only when the flag actually flips. Example, starting from false:
     * started, started, finished redraws twice, not three times.
     */
    public final void processPendingStateEvents() {

        for (ViewEvent event : pendingStateEvents) {

            if (event.started) {
                if (!SessionState.getInstance().badgeShown) {
                    SessionState.getInstance().badgeShown = true;

                    if (groupFragment != null) {
                        groupFragment.adapter.notifyItemChanged(1);
                    }

                }
            } else if (event.finished) {
                if (SessionState.getInstance().badgeShown) {
                    SessionState.getInstance().badgeShown = false;

                    if (groupFragment != null) {
                        groupFragment.adapter.notifyItemChanged(1);
                    }
                }
            }
        }

        pendingStateEvents.clear();
    }


    @Override
    public final boolean isOpen() {
        if (editorFragment != null) {
            return editorFragment.editor.canMoveRight();
        }

        return false;
    }


    /**
     * Each event's change map goes to the folder pane, and the sheet list adapter is refreshed
     * once per event unless the list is being edited or has no adapter.
     */
    public final void processPendingSheetEvents() {
        for (BusEvent event : pendingSheetEvents) {
            HashMap groupMap = event.changes;


            if (groupFragment != null) {
                groupFragment.applyChanges(groupMap);
            }

            if (sheetListFragment != null && !sheetListFragment.isEditing) {
                SheetListAdapter adapter = sheetListFragment.sheetAdapter;

                if (adapter == null) continue;

                adapter.refresh();
            }

        }

        pendingSheetEvents.clear();
    }


    /**
     * Only the first queued event is examined. A refreshLayout flag on it reloads the sheet list,
     * and the queue is then cleared.
     */
    public final void processPendingLoadEvents() {
        Iterator<FlagEvent> iterator = pendingLoadEvents.iterator();
        if (iterator.hasNext() && iterator.next().refreshLayout) {
            if (sheetListFragment != null) {
                sheetListFragment.reloadSheets();
            }
        }

        pendingLoadEvents.clear();
    }


    /**
     * Dispatches a formatting action after closing the tool panel, showing the keyboard and
     * recomputing the insets. 0 and 1 toggle headings 1 and 2, and 201 to 204 headings 3 to 6. 4
     * and 5 toggle a list prefix and an ordered list. 6 to 9, 11 and 12 apply a marker. 10, 13 and
     * 14 toggle quote, code and comment. Any other code, 2 included, only shows the keyboard.
     */
    @Override
    public final void setFontSize2(int action) {
        if (editorFragment != null) {
            editorFragment.toolPanelShown = false;
            editorFragment.showKeyboard(editorFragment.editor);
            if (editorFragment.isAdded()) {
                ((wm_Tablet_MainActivity) editorFragment.requireActivity()).updateKeyboardInsets();
            }
            wm_Editor editor = editorFragment.editor;
            if (action == 0) {
                editor.toggleHeading(1);
                return;
            }
            if (action == 1) {
                editor.toggleHeading(2);
                return;
            }
            if (action == 3) {
                // Inserts "---" and a newline at the offset that wm_Editor.lineStartOf finds for
                // the selection start in editor.content, so the text from there moves down one
                // line.
                int position = wm_Editor.lineStartOf(editor.get_selection_start(), editor.content);
                editor.getEditableText().insert(position, "---\n");
                return;
            }
            if (action == 4) {
                editor.toggleListPrefix();
                return;
            }
            if (action == 5) {
                editor.toggleOrderedList();
                return;
            }
            if (action == 6) {
                editor.applyMarker("**");
                return;
            }
            if (action == 7) {
                editor.applyMarker("*");
                return;
            }
            if (action == 8) {
                editor.applyMarker("::");
                return;
            }
            if (action == 9) {
                editor.applyMarker("~~");
                return;
            }
            if (action == 10) {
                editor.toggleQuote();
                return;
            }
            if (action == 11) {
                editor.applyMarker("++");
                return;
            }
            if (action == 12) {
                editor.applyMarker("`");
                return;
            }
            if (action == 13) {
                editor.toggleCode();
                return;
            }
            if (action == 14) {
                editor.toggleComment();
                return;
            }
            if (action == 15) {
                // A negative selection start skips the insert; otherwise the selection range is
                // replaced by a single backslash.
                int selectionStart = editor.get_selection_start();
                if (selectionStart >= 0) {
                    editor.replaceRange(selectionStart, editor.get_selection_end(), "\\", true);
                }
                return;
            }
            if (action == 201) {
                editor.toggleHeading(3);
                return;
            }
            if (action == 202) {
                editor.toggleHeading(4);
                return;
            }
            if (action == 203) {
                editor.toggleHeading(5);
                return;
            }
            if (action == 204) {
                editor.toggleHeading(6);
            }
        }
    }


    /**
     * Stops at the first event with refresh set, so one drain redraws folder item 1 at most once,
     * and not at all while the folder pane is busy.
     */
    public final void processPendingRefreshEvents() {
        for (RefreshEvent event : pendingRefreshEvents) {
            if (event.refresh) {
                if (groupFragment != null && !groupFragment.busy) {
                    groupFragment.adapter.notifyItemChanged(1);
                }

                break;
            }
        }

        pendingRefreshEvents.clear();
    }


    @Subscribe
    public void onEvent(BusEvent event) {
        pendingSheetEvents.add(event);
        if (!paused) {
            processPendingSheetEvents();
        }
    }


    @Subscribe
    public void onEvent(ViewEvent event) {
        pendingStateEvents.add(event);
        if (!paused) {
            processPendingStateEvents();
        }
    }


    @Subscribe
    public void onEvent(RefreshEvent event) {
        pendingRefreshEvents.add(event);
        if (!paused) {
            processPendingRefreshEvents();
        }
    }


    /**
     * Unlike the handlers above, this one drains even while paused, so a load request takes effect
     * right away.
     */
    @Subscribe
    public void onEvent(FlagEvent event) {
        pendingLoadEvents.add(event);
        processPendingLoadEvents();
    }


    /**
     * Added and drained in the same call, so when the queue is checked it holds only this event,
     * and it is empty again afterwards.
     */
    @Subscribe
    public void onEvent(ActionEvent event) {
        pendingLoginEvents.add(event);

        Iterator<ActionEvent> iterator = pendingLoginEvents.iterator();
        if (iterator.hasNext() && iterator.next().loggedIn) {
            //登陆了, 关闭mindmap
            closeMindMap();
        }

        pendingLoginEvents.clear();
    }

}
