/*
 * Runs the sheet editing screen, binding a text editor, a scroll view with scroll bar and slider,
 * a custom keyboard panel and a mind map overlay inflated from a stub, and serving as the delegate
 * these views call back into. Panel buttons arrive through the implemented callbacks and become
 * editor calls, dialogs, permission requests and launches of other screens whose results return
 * through onActivityResult or the registered launchers. onKeyboardStateChanged combines the shared
 * flags mindMapShown, skipKeyboardShow and pendingKeyboardHide with keyboardHeight to set scroll
 * padding and panel position. Queued bus events switch the screen between locked and editable
 * states or close it.
 */
package co.renbevio.android.activities;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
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
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentManager;

import co.renbevio.android.activities.settings.wm_SubscribeActivity;
import co.renbevio.android.editor.wm_Editor;
import co.renbevio.android.editor.wm_KeyboardView;
import co.renbevio.android.editor.wm_ScrollBar;
import co.renbevio.android.editor.wm_ScrollView;
import co.renbevio.android.editor.wm_SliderBar;
import co.renbevio.android.mindmap.wm_MindMapView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputLayout;

import app.webview.DeferredAction;

import app.util.BoolRef;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.ui.ActionRunnable2;
import app.ui.DialogButtonClickListener;
import app.ui.DialogShowListener;
import app.ui.DialogShowListener3;
import app.ui.EditorClickListener;
import app.ui.EditorDialogClickListener;
import app.ui.EditorDialogClickListener2;
import app.ui.EditorRunnable;
import app.ui.EditorResultHandler;
import app.ui.EditorTouchListener;
import app.ui.EditorToolbarClickListener;
import app.ui.EditorTaskRunnable;
import app.ui.SaveClickListener;
import app.ui.ScrollListener;
import app.ui.ThemedActivity;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;

import app.sync.AttachmentCache;
import app.sync.SyncManager;
import app.sync.DisplayUtils;
import app.sync.SheetDatabase;
import app.sync.MainHandler;
import app.sync.SessionState;
import app.sync.TaskRunner;
import app.sync.AccountManager;

import app.editor.ui.EditableText;
import app.editor.ui.EditorActions;
import app.editor.ui.EditorListener;
import app.editor.ui.FormatDialogFragment;
import app.editor.ui.ItemsCallback;
import app.editor.ui.KeyboardHeightPopup;
import app.editor.ui.ScrollEventListener;
import app.editor.ui.TextRange;

import app.events.BusEvent;
import app.events.MindMapCloseEvent;

import app.io.FileCopier;

import app.diagram.edge.AiMenuPopup;
import app.diagram.edge.EditorCallback;
import app.diagram.edge.MessageLayout;
import app.diagram.edge.MindMapMenuPopup;
import app.diagram.edge.NodeActionListener;
import app.diagram.edge.NodeSpec;
import app.diagram.edge.StyleSelectListener;
import app.diagram.edge.TreeNode;

import app.sheet.Group;
import app.sheet.GroupManager;
import app.sheet.Sheet;
import app.sheet.SheetManager;

import app.theme.ThemeManager;

import pro.renbevio.android.R;

/**
 * The editor, keyboard panel, scroll bar and slider receive this activity through set_delegate,
 * and the mind map view receives it through a WeakReference, so the interface methods below are
 * how those views reach the screen.
 */
public class wm_EditorActivity extends ThemedActivity
        implements EditorActions, EditorListener, ScrollEventListener,
        ItemsCallback, EditorCallback, NodeActionListener, StyleSelectListener {

    /**
     * Default for the widget_type extra in onPostSetup, so a missing extra matches neither the 2
     * nor the 3 branch there.
     */
    public static final int defaultValue = 0;
    public static final int DEFAULT_CODE = 0;
    public static final int DEFAULT_FLAG = 0;

    /**
     * Set on every call to onKeyboardStateChanged and passed back into it by toggleMode.
     */
    public boolean keyboardShown = false;
    /**
     * Last offset handed to applyEditorKeyboard; applyMindMapKeyboard zeroes it when mindMapShown
     * is false. getLevel and toggleMode read it.
     */
    public int keyboardHeight;

    /**
     * Filled from the sheet_id extra; used to find the sheet for lock checks and to accept history
     * restores only for this sheet.
     */
    public String sheetId;

    public FrameLayout editorRoot;
    public AppBarLayout appBar;
    /**
     * Shown by reset and hidden by dismiss, which also toggle the editor and scrolling together
     * with it.
     */
    public ProgressBar loadingView = null;
    public ImageView lockView;
    public wm_Editor editor;
    public wm_ScrollView scrollView;
    public wm_KeyboardView keyboardView;
    public wm_ScrollBar scrollBar;
    public wm_SliderBar sliderBar;
    /**
     * When true the soft keyboard is hidden and the keyboard panel is sized with
     * adjustKeyboardHeight instead of the reported height; refresh2 flips it and most panel
     * actions set it back to false before acting.
     */
    public boolean mindMapShown;
    /**
     * Set by lockLayout; while true applyEditorKeyboard neither shows the panel's default view nor
     * scrolls to the selection. selectAll, validate and onResumeSetup clear it.
     */
    public boolean skipKeyboardShow;
    /**
     * Set by unlockLayout; blocks the default view in applyEditorKeyboard until toggleMode finds
     * the editor focused, clears it and shows that view itself.
     */
    public boolean pendingKeyboardHide;
    /**
     * Assigned in onCreateOptionsMenu, so it can still be null when handleSheetEvents or
     * refreshTheme run; both check before use.
     */
    public MenuItem timerMenuItem;

    /**
     * After the first inflate the stub has no parent, which is how insertSpan knows not to inflate
     * again; later setVisibility calls on the stub are forwarded by ViewStub to the inflated
     * layout.
     */
    public ViewStub mindMapStub;
    /**
     * This view and the mind map buttons below stay null until insertSpan first inflates the stub.
     */
    public wm_MindMapView mindMapView;
    public ImageView mindMapStyleButton;
    public ImageView mindMapAiButton;
    public RelativeLayout mindMapToolBar;
    public ImageView insertTopicButton, insertSubtopicButton;
    public ImageView mindMapShareButton, mindMapCloseButton;
    public ImageView mindMapResetButton;
    /**
     * Replaced in initViews and on each window focus gain, with the old popup dismissed first;
     * onDestroy dismisses the current one.
     */
    public KeyboardHeightPopup keyboardPopup;
    /**
     * Dismissed and cleared by setMindMapLayoutIndex once a layout is picked.
     */
    public MindMapMenuPopup stylePopup;
    /**
     * Dismissed and cleared by onPositionSelected before the chosen AI action runs.
     */
    public AiMenuPopup menuPopup;

    /**
     * Layout index last applied to the mind map; closeMindMap resets it to 0, so picking index 0
     * after reopening counts as no change.
     */
    public int styleIndex;
    /**
     * Kept on the activity so saveImageToGallery can read it on whichever path reaches it,
     * including after a permission request.
     */
    public String imageFileName;
    /**
     * Filled from the group_title extra and returned by getScreenTitle.
     */
    public String groupTitle;

    /**
     * True between insertSpan and closeMindMap; onBackPressed uses it to close the map instead of
     * leaving the screen.
     */
    public boolean mindMapOpen = false;

    /**
     * Cleared by joinParagraphs just before it asks for read-images permission.
     */
    public boolean imagePickPending = false;

    /**
     * Filled by onEvent(BusEvent) and emptied by handleSheetEvents, which only checks that the
     * list is non-empty.
     */
    public final ArrayList pendingSheetEvents = new ArrayList<>();
    /**
     * Filled by onEvent(MindMapCloseEvent); emptied by that handler when not stopped, otherwise by
     * onStartHook.
     */
    public final ArrayList pendingMindMapEvents = new ArrayList<>();
    public final DeferredAction deferredAction = new DeferredAction(2, this);

    /**
     * Launchers are registered as field initializers, that is during construction, which the
     * Activity Result API requires to happen before the activity is started. Each result goes to
     * an EditorResultHandler with its own index.
     */
    public final ActivityResultLauncher cameraLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new EditorResultHandler(this, 1));

    public final ActivityResultLauncher imagePickerLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new EditorResultHandler(this, 4));

    public final ActivityResultLauncher cameraPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), new EditorResultHandler(this, 5));

    public final ActivityResultLauncher readImagesPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), new EditorResultHandler(this, 6));

    public final ActivityResultLauncher writeStoragePermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), new EditorResultHandler(this, 7));

    /**
     * Absolute path of the temp file whose content URI launchCamera passes to the camera as its
     * output target.
     */
    public String cameraImagePath;

    @Override
    public final boolean canUndo()
    {
        // Reports the clip listener's undo state.
        return editor.clipListener.canUndo();
    }

    @Override
    public final boolean canRedo()
    {
        // Answers with whether a span overlaps the range between the current selection start and
        // end.
        wm_Editor local_edit = editor;
        return local_edit.overlapsSpan(local_edit.get_selection_start(), local_edit.get_selection_end());
    }

    @Override
    public final boolean isEmpty()
    {
        // Same editor check that deleteSelection uses before indenting list items.
        return editor.isContinuingUnorderedList();
    }

    @Override
    public final boolean hasSelection() {
        // Reports the clip listener's redo state.
        return editor.clipListener.canRedo();
    }

    @Override
    public final boolean isReadOnly()
    {
        return editor.isSelectionBlank();
    }

    @Override
    public final boolean isDirty()
    {
        // Same editor check that paste uses before outdenting list items.
        return editor.canOutdentListItem();
    }

    @Override
    public final boolean isEditing()
    {
        return editor.canMoveLeft();
    }

    @Override
    public final boolean isOpen()
    {
        return editor.canMoveRight();
    }

    @Override
    public final void undo()
    {
        // Same editor call that onMapLoaded makes.
        wm_EditorActivity.this.editor.handleTouchSequence();
    }

    @Override
    public final void
    redo()
    {
        // Clears mind map mode and hides both the panel and the soft keyboard before the camera
        // opens. With CAMERA already granted the camera starts at once; otherwise the permission
        // launcher asks and its result goes to that launcher's EditorResultHandler.
        wm_EditorActivity.this.mindMapShown = false;
        keyboardView.hideAll();
        hideSoftKeyboard();
        if (hasPermission(wm_EditorActivity.this, "android.permission.CAMERA")) {
            launchCamera();
        } else
            cameraPermissionLauncher.launch("android.permission.CAMERA");
    }

    @Override
    public final void
    editTableAt(int para_location, String content)
    {
        // Non-subscribers get the subscribe prompt from setHeader and nothing else happens.
        boolean val = AccountManager.getInstance().isSubscribed();
        if (!val) {
            Resources resource = wm_EditorActivity.this.getResources();
            String alert = resource.getString(R.string.table_sub_alert);
            setHeader(alert);
            return;
        }

        // para_location and table_text travel to the table screen and come back under the same
        // keys; onActivityResult hands them to editor.insertTable for request code 7004.
        // hideKeyboard2 passes -1 and an empty string here.
        Bundle bundle = new Bundle();
        bundle.putInt("para_location", para_location);
        bundle.putString("table_text", content);
        wm_EditorActivity.this.launchActivityWithExtras(wm_EditorActivity.this, wm_TableActivity.class, bundle, 7004);
    }

    @Override
    public final void zoomIn()
    {
        // Leaves mind map mode and hides both keyboards first, so the subscription prompt or the
        // format dialog opens without a keyboard over it.
        mindMapShown = false;
        keyboardView.hideAll();
        hideSoftKeyboard();

        boolean is_sub = AccountManager.getInstance().isSubscribed();
        if (!is_sub){
            String zoom_in = getResources().getString(R.string.format_sub_alert);
            setHeader(zoom_in);
            return;
        }

        // Format choices come back through the EditorResultHandler set as the fragment callback.
        FormatDialogFragment format = new FormatDialogFragment();
        format.callback = new EditorResultHandler(wm_EditorActivity.this, 2);
        FragmentManager fm = getSupportFragmentManager();
        format.show(fm, "format_fragment");
    }

    @Override
    public final void setFontSize(int direction) {
        // Scrolls vertically by the given number of pixels; a positive value scrolls down, a
        // negative one up.
        wm_ScrollView local_view = wm_EditorActivity.this.scrollView;
        local_view.smoothScrollBy(0, direction);
    }

    @Override
    public final void setFontSize2(int action) {
        // Leaves mind map mode and shows the soft keyboard on the editor, then applies one
        // formatting action by code. Codes 0, 1 and 201 to 204 toggle heading levels 1 to 6, while
        // 6, 7, 8, 9, 11 and 12 apply a marker string. Codes not listed here, such as 2, reach no
        // branch and change nothing.
        this.mindMapShown = false;
        this.keyboardPopup.onGlobalLayout();
        show_keyboard(this.editor);
        if (action == 0) {
            this.editor.toggleHeading(1);
            return;
        }
        if (action == 1) {
            this.editor.toggleHeading(2);
            return;
        }
        if (action == 3) {
            // horizontal rule goes at the start of the current line
            wm_Editor local_edit = this.editor;
            int lineStart = wm_Editor.lineStartOf(local_edit.get_selection_start(), local_edit.content);
            // The inserted text ends with a newline, so the rest of the current line moves below
            // the rule.
            local_edit.getEditableText().insert(lineStart, "---\n");
            return;
        }
        if (action == 4) {
            this.editor.toggleListPrefix();
            return;
        }
        if (action == 5) {
            this.editor.toggleOrderedList();
            return;
        }
        if (action == 6) {
            this.editor.applyMarker("**");
            return;
        }
        if (action == 7) {
            this.editor.applyMarker("*");
            return;
        }
        if (action == 8) {
            this.editor.applyMarker("::");
            return;
        }
        if (action == 9) {
            this.editor.applyMarker("~~");
            return;
        }
        if (action == 10) {
            this.editor.toggleQuote();
            return;
        }
        if (action == 11) {
            this.editor.applyMarker("++");
            return;
        }
        if (action == 12) {
            this.editor.applyMarker("`");
            return;
        }
        if (action == 13) {
            this.editor.toggleCode();
            return;
        }
        if (action == 14) {
            this.editor.toggleComment();
            return;
        }
        if (action == 15) {
            wm_Editor local_edit = this.editor;
            int selStart = local_edit.get_selection_start();
            // A negative selection start means there is no cursor, and then the backslash is not
            // inserted.
            if (selStart >= 0) {
                local_edit.replaceRange(selStart, local_edit.get_selection_end(), "\\", true);
                return;
            }
        } else {
            if (action == 201) {
                this.editor.toggleHeading(3);
                return;
            }
            if (action == 202) {
                this.editor.toggleHeading(4);
                return;
            }
            if (action == 203) {
                this.editor.toggleHeading(5);
                return;
            }
            if (action == 204) {
                this.editor.toggleHeading(6);
            }
        }
    }

    public final void extendNode()
    {
        // Nothing happens while the mind map has never been inflated.
        if (this.mindMapView == null)
            return;

        // Needs the ensureSubscribed gate, a selected topic, a map name and a map id of 0 or more;
        // the selected topic's title and the map id go to editor.convertToNode.
        if (this.ensureSubscribed("extend_node")) {
            wm_MindMapView local1 = this.mindMapView;
            TreeNode local3 = local1.selectedTopic;
            String local4 = local1.getMapName();
            int local5 = this.mindMapView.getMapId();
            if (local3 == null)
                return;

            // Both operands of the non-short-circuit | are evaluated; when the name is null or the
            // id negative the empty branch leaves the editor untouched.
            if (local4 == null | local5 < 0) {}
            else {
                wm_Editor local6 = this.editor;
                String local8 = local3.title;
                local6.convertToNode(local5, local8);
            }
        }
    }

    public final void generateArticle()
    {
        if (this.mindMapView == null)
            return;

        // When the gate fails it has already scheduled its own follow-up, so this method just
        // stops.
        if (!this.ensureSubscribed("gen_article"))
            return;

        wm_MindMapView local1 = this.mindMapView;
        wm_Editor local2 = this.editor;
        String s = local1.getMapName();
        int i = local1.getMapId();
        if (!(s == null | i < 0)) {
            // The editor's boolean result picks the success or failure text for a themed dialog
            // with one OK button.
            boolean isSuccess = local2.generateArticle(i);
            Resources resources = wm_EditorActivity.this.getResources();
            String str = isSuccess ?
                    resources.getString(R.string.ai_mindmap_gen_article_succ) :
                    resources.getString(R.string.ai_mindmap_gen_article_fail);
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(wm_EditorActivity.this, R.style.alert_dialog_theme);
            alertBuilder.setMessage(str);
            alertBuilder.setPositiveButton(R.string.ok, new DialogButtonClickListener(3));
            AlertDialog alertDialog = alertBuilder.create();
            alertDialog.setOnShowListener(new DialogShowListener(alertDialog, 0));
            // requireNonNull throws NullPointerException if the dialog has no window; otherwise
            // the window gets the theme's dialog background.
            Objects.requireNonNull(alertDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().defaultTheme.getDialogBackgroundColor()));
            alertDialog.show();
        }
    }

    @Override
    public final void selectAll() {
        // Clearing the flag lets the next applyEditorKeyboard show the panel's default view and
        // scroll to the selection.
        this.skipKeyboardShow = false;
        wm_Editor local_edit = this.editor;
        local_edit.requestFocus();
        show_keyboard(local_edit);
    }

    @Override
    public final void setFlag(int resId, boolean longToast) {
        Toast toast;
        // Toast duration 0 is LENGTH_SHORT and 1 is LENGTH_LONG.
        if (longToast == false) {
            toast = Toast.makeText(this, resId, 0);
        } else {
            toast = Toast.makeText(this, resId, 1);
        }

        toast.show();
    }

    @Override
    public final void setCaption(String message) {
        Toast.makeText(this, message, 1).show();
    }

    @Override
    public final void setHeader(String message) {
        // Subscribe prompt used when a feature needs a subscription; the positive button goes to
        // EditorDialogClickListener2 and the negative one to a plain dismiss listener.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.alert_dialog_theme);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton(this.getString(R.string.sub_now), new EditorDialogClickListener2(this,1));
        alertDialogBuilder.setNegativeButton(this.getString(R.string.sub_not_now), new DialogButtonClickListener(6));
        alertDialogBuilder.show();
    }

    @Override
    public final void updateGroup(String newUrl, String url, String title, TextRange font_size) {
        // The first argument fills the dialog's text field, the second its URL field and the third
        // its title field; the range is handed to the save listener.
        showLinkDialog(newUrl, url, title, font_size);
    }

    @Override
    public final void saveImage(String imageFileName) {
        // Below API 30 writing to shared Pictures needs WRITE_EXTERNAL_STORAGE, so without it the
        // permission is requested and the copy does not happen here; from API 30 the copy runs at
        // once.
        this.imageFileName = imageFileName;
        if(Build.VERSION.SDK_INT < 30){
            if( ! hasPermission(wm_EditorActivity.this, "android.permission.WRITE_EXTERNAL_STORAGE") )
                writeStoragePermissionLauncher.launch("android.permission.WRITE_EXTERNAL_STORAGE");
            else{
                saveImageToGallery();
            }
        }
        else{
            saveImageToGallery();
        }
    }

    @Override
    public final void openImage(String defaultKey)
    {
        // Sends the tapped key together with every marker id from the editor so the preview screen
        // can page through the images; request code 0 is not matched in onActivityResult.
        ArrayList keys = this.editor.getMarkerIds();
        Bundle bundle = new Bundle();
        bundle.putString("default_key", defaultKey);
        bundle.putStringArrayList("all_keys", (ArrayList)keys);
        wm_EditorActivity local = wm_EditorActivity.this;
        local.launchActivityWithExtras(wm_EditorActivity.this, wm_ImagePreviewActivity.class, bundle, 0);
        // The editor loses focus and the keyboard is hidden so neither stays up behind the
        // preview.
        this.editor.clearFocus();
        hideSoftKeyboard();
    }

    @Override
    public final void openLink(String url)
    {
        hideSoftKeyboard();
        // Wraps an ACTION_VIEW intent for the URL in a chooser with no title, letting the user
        // pick the app that opens it.
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        intent.setData(Uri.parse(url));
        startActivity(Intent.createChooser(intent, null));
    }

    @Override
    public final boolean isSupported(String feature)
    {
        // Feature availability is decided by the same gate the AI actions use.
        boolean action = this.ensureSubscribed(feature);
        return action;
    }

    @Override
    public final void insertLink(String url, String title, String link)
    {
        // The title argument doubles as the gate key; from onActivityResult it is the AI running
        // type.
        boolean action = this.ensureSubscribed(title);
        if (!action)
            return;

        this.mindMapShown = false;
        this.keyboardView.hideAll();
        this.hideSoftKeyboard();
        // Both keyboards are hidden before the text goes in through insertWithQuote.
        this.editor.insertWithQuote(url, title, link);
    }

    @Override
    public final void insertText(String search_val)
    {
        // Surrounding whitespace is stripped from the query first. selectSearchMatch fills the two
        // BoolRefs, which then enable or disable the panel's left and right search buttons. With
        // no match the selection collapses to its start, so no stale highlight remains.
        String stripped_search_val = search_val.strip();
        BoolRef local_navigator_left = new BoolRef();
        BoolRef local_navigator_right = new BoolRef();
        wm_Editor local_editor = this.editor;
        boolean val = local_editor.selectSearchMatch(stripped_search_val, false, local_navigator_left, local_navigator_right);
        if (val == false) {
            wm_Editor local_editor_2 = this.editor;
            int selStart = local_editor_2.get_selection_start();
            local_editor_2.setSelection(selStart);
        }

        wm_KeyboardView local_keyboard = this.keyboardView;
        local_keyboard.searchLeftButton.setEnabled(local_navigator_left.value);
        local_keyboard.searchRightButton.setEnabled(local_navigator_right.value);
    }

    @Override
    public final void setStyle(String search_val)
    {
        // Same search as insertText but with true as the second argument to selectSearchMatch, and
        // the selection is left as it is when nothing matches.
        String stripped_search_val = search_val.strip();
        BoolRef local_navigator_left = new BoolRef();
        BoolRef local_navigator_right = new BoolRef();
        wm_Editor local_editor = this.editor;
        local_editor.selectSearchMatch(stripped_search_val, true, local_navigator_left, local_navigator_right);
        wm_KeyboardView local_keyboard = this.keyboardView;
        local_keyboard.searchLeftButton.setEnabled(local_navigator_left.value);
        local_keyboard.searchRightButton.setEnabled(local_navigator_right.value);
    }

    @Override
    public final void copyText(String search_val)
    {
        // Same search as insertText with false as the second argument, but without collapsing the
        // selection when nothing matches.
        String stripped_search_val = search_val.strip();
        BoolRef local_navigator_left = new BoolRef();
        BoolRef local_navigator_right = new BoolRef();
        wm_Editor local_editor = this.editor;
        local_editor.selectSearchMatch(stripped_search_val, false, local_navigator_left, local_navigator_right);
        wm_KeyboardView local_keyboard = this.keyboardView;
        local_keyboard.searchLeftButton.setEnabled(local_navigator_left.value);
        local_keyboard.searchRightButton.setEnabled(local_navigator_right.value);
    }

    @Override
    public final void runAi(String command)
    {
        this.editor.runAi(command);
    }

    @Override
    public final void showMessage(int value)
    {
        // The argument is ignored; the read-only notice is shown as a long toast.
        Toast.makeText(this, R.string.mindmap_readonly, 1).show();
    }

    @Override
    public final void setReadOnly(boolean flag)
    {
        // Confirms before all text is deleted; the flag travels to EditorDialogClickListener,
        // which runs on the positive button, and cancel just dismisses.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.alert_dialog_theme);
        builder.setMessage(R.string.delete_all_text_warn);
        builder.setPositiveButton(getString(R.string.delete_all_text_confirm), new EditorDialogClickListener(this, flag, 0));
        builder.setNegativeButton(getString(R.string.cancel), new DialogButtonClickListener(6));
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogShowListener(dialog, 1));
        if (dialog.getWindow() != null) {
            dialog.getWindow().setWindowAnimations(R.style.dialog);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().defaultTheme.getDialogBackgroundColor()));
        }
        dialog.show();
    }

    @Override
    public final void openMenu()
    {
        // Moves the selection left only when the editor says it can; save makes the same move
        // without this check and also refreshes the arrow buttons.
        wm_Editor local_edit = this.editor;
        if (local_edit.canMoveLeft()) {
            local_edit.moveSelectionLeft();
        }
    }

    @Override
    public final void setMindMapLayoutIndex(int index)
    {
        // The style popup is dismissed first, so even picking the current layout closes it.
        // Example: with styleIndex 0, picking 2 stores 2 in both the field and the view and
        // refreshes the map; picking 2 again only closes the popup.
        PopupWindow local_popup = this.stylePopup;
        if (local_popup != null) {
            local_popup.dismiss();
            this.stylePopup = null;
        }

        int currentIndex = this.styleIndex;
        if (currentIndex == index)
            return;

        this.styleIndex = index;
        wm_MindMapView local_view = this.mindMapView;
        local_view.layoutIndex = index;
        local_view.refresh(true);
    }

    @Override
    public final void bindItem(EditableText text, String topicId) {
        // Ignored while the mind map has never been inflated.
        wm_MindMapView local_mindmap = this.mindMapView;
        if (local_mindmap != null) {
            local_mindmap.focusTopic(text, topicId);
        }
    }

    @Override
    public final void onStartHook() {
        // Handles events queued while the activity was stopped. Only the first queued close event
        // is inspected, and the list is cleared either way; for example a queue of close=false
        // then close=true leaves the map open.
        this.handleSheetEvents();
        ArrayList list = pendingMindMapEvents;
        Iterator iterator = list.iterator();
        if (iterator.hasNext() && ((MindMapCloseEvent) iterator.next()).close) {
            closeMindMap();
        }
        list.clear();
    }

    @Override
    public final void insertSpan(int kind, String label, String name, EditableText textStyle) {
        this.hideSoftKeyboard();
        // The node spec is stored on the shared SessionState and read back further down to build
        // the map data, so the value set here is what the map loads.
        NodeSpec profile = new NodeSpec(kind, label, name, textStyle);
        SessionState.getInstance().profile = profile;
        // A stub that still has a parent has not been inflated yet; on that first call the overlay
        // is inflated and its buttons are found once.
        if (this.mindMapStub != null && this.mindMapStub.getParent() != null) {
            View parentView = this.mindMapStub.inflate();
            this.mindMapView = parentView.findViewById(R.id.mindmap_view);
            this.mindMapStyleButton = parentView.findViewById(R.id.mindmap_style_btn);
            this.mindMapResetButton = parentView.findViewById(R.id.mindmap_reset_btn);
            this.mindMapAiButton = parentView.findViewById(R.id.mindmap_ai_btn);
            this.mindMapToolBar = parentView.findViewById(R.id.mindmap_tool_bar);
            this.mindMapCloseButton = parentView.findViewById(R.id.mindmap_close_btn);
            this.mindMapShareButton = parentView.findViewById(R.id.mindmap_share_btn);
            this.insertTopicButton = parentView.findViewById(R.id.mindmap_inserttopic_btn);
            this.insertSubtopicButton = parentView.findViewById(R.id.mindmap_insertsubtopic_btn);
            View mindmapView = parentView.findViewById(R.id.mindmap_layout);
            mindmapView.setOnClickListener(new EditorClickListener(0));
        }
        // On later calls this makes the already inflated overlay visible again.
        if (this.mindMapStub != null) {
            this.mindMapStub.setVisibility(View.VISIBLE);
        }
        // The map view holds the activity only through a WeakReference.
        this.mindMapView.listener = new WeakReference<>(this);
        this.mindMapView.setBackgroundColor(ThemeManager.getInstance().defaultTheme.backgroundColor());
        this.mindMapView.reset();
        // Each toolbar button gets its own EditorToolbarClickListener index, and all are rewired
        // on every open.
        this.mindMapResetButton.setOnClickListener(new EditorToolbarClickListener(this,0));
        this.mindMapStyleButton.setOnClickListener(new EditorToolbarClickListener(this, 1));
        this.mindMapAiButton.setOnClickListener(new EditorToolbarClickListener(this, 2));
        this.insertTopicButton.setOnClickListener(new EditorToolbarClickListener(this, 3));
        this.insertSubtopicButton.setOnClickListener(new EditorToolbarClickListener(this, 4));
        this.mindMapCloseButton.setOnClickListener(new EditorToolbarClickListener(this, 5));
        this.mindMapShareButton.setOnClickListener(new EditorToolbarClickListener(this, 6));
        this.mindMapOpen = true;
        // The insert buttons stay hidden until onNodeSelected reports a selected topic.
        this.insertTopicButton.setVisibility(View.GONE);
        this.insertSubtopicButton.setVisibility(View.GONE);
        // The editor is disabled while the map is open; closeMindMap re-enables it.
        this.editor.setEnabled(false);
        this.mindMapView.requestFocus();
        this.applyMindMapTheme();
        if (SessionState.getInstance().profile != null) {
            NodeSpec newProfile = SessionState.getInstance().profile;
            String newLabel = newProfile.label;
            EditableText newTextStyle = newProfile.textStyle;
            String newName = newProfile.name;
            int newKind = newProfile.kind;
            MessageLayout mindmapData = new MessageLayout(newKind, newLabel, newName, newTextStyle);
            this.mindMapView.set_mindmap(mindmapData);
        }
    }

    /**
     * Uses mindMapView and mindMapStub without null checks, so it expects insertSpan to have
     * inflated the overlay. After re-enabling the editor it relayouts and restyles the visible
     * text.
     */
    public final void closeMindMap() {
        this.mindMapView.release();
        this.mindMapStub.setVisibility(View.GONE);
        this.mindMapOpen = false;
        this.styleIndex = 0;
        if (this.editor != null) {
            this.editor.setEnabled(true);
            this.editor.requestLayout();
            this.editor.restyleVisibleText();
        }
    }

    @Override
    public final int getLayoutResId() {
        return R.layout.wm_activity_editor;
    }

    @Override
    public final boolean isAccountScreen() {
        return true;
    }

    @Override
    public final String getScreenTitle() {
        return groupTitle;
    }

    @Override
    public final void initViews(Bundle savedInstanceState) {
        // The lock overlay starts hidden; handleSheetEvents shows it when the sheet's group is
        // locked.
        editorRoot = findViewById(R.id.editor_root);
        appBar = findViewById(R.id.appbar);
        loadingView = findViewById(R.id.loading_view);
        lockView = findViewById(R.id.lock_view);
        lockView.setVisibility(View.GONE);

        editor = findViewById(R.id.edit_view);

        // With the session's flagG set the editor is made read-only before anything is bound to
        // it.
        if (SessionState.getInstance().flagG) {
            editor.readOnly = true;
        }

        editor.set_delegate(this);
        scrollView = findViewById(R.id.scroll_view);
        keyboardView = findViewById(R.id.keyboard_view);

        keyboardView.set_delegate(this);
        keyboardView.resetState();

        // Any earlier popup is dismissed before a new one is created, so only one measures the
        // keyboard; height changes go to the EditorResultHandler with index 0.
        if (keyboardPopup != null) {
            keyboardPopup.dismiss();
            keyboardPopup = null;
        }

        keyboardPopup = new KeyboardHeightPopup(this);
        keyboardPopup.showPopup();
        keyboardPopup.heightListener = new EditorResultHandler(this,0);

        scrollView.setOnTouchListener(new EditorTouchListener(this,1));
        scrollView.setOnScrollChangeListener(new ScrollListener(0,this));
        editor.setOnTouchListener(new EditorTouchListener(this,0));

        scrollBar = findViewById(R.id.scroll_bar);
        scrollBar.set_delegate(this);
        // The scroll bar is attached to the scroll view only if it has none yet.
        if (scrollBar.scrollView == null) {
            scrollBar.scrollView = this.scrollView;
            scrollBar.updateVisibility();
        }

        sliderBar = findViewById(R.id.silder_bar);
        sliderBar.set_delegate(this);

        // Only the stub is found here; insertSpan inflates it on demand.
        mindMapStub = findViewById(R.id.mindmap_stub_view);
    }


    @Override
    public final void onPostSetup() {
        // Without extras nothing is loaded and the editor stays empty.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }
        sheetId = extras.getString("sheet_id");
        groupTitle = extras.getString("group_title");
        boolean flag = extras.getBoolean("auto_show_keyboard",false);
        int widgetType = extras.getInt("widget_type", defaultValue);

        SheetManager sheetManager = SheetManager.getInstance();
        Sheet sheet = sheetManager.findSheet(sheetId);
        // Only a sheet that is found and already loaded is shown. Its id and text go to an
        // ActionRunnable2 on the named task thread; leaving the screen runs the same runnable with
        // nulls.
        if(sheet != null && sheet.loaded) {

            SessionState userSession = SessionState.getInstance();
            String sheetGuid = sheetId;
            String content = sheet.text;
            ActionRunnable2 setSheetRunnable = new ActionRunnable2(
                    userSession, sheetGuid, content,9);
            String name = "co.renbevio.android.navimgr_set_sheet_thread";
            TaskRunner.execute(name, setSheetRunnable);
            editor.set_sheet(sheet);

            // With auto_show_keyboard the editor is focused and the cursor set after the last
            // character, for example 120 for a 120-character text; 500 ms later EditorTaskRunnable
            // runs.
            if (flag) {
                Editable content2 = editor.getText();
                if (content2 != null) {
                    int length = content2.length();
                    editor.requestFocus();
                    editor.setSelection(length);

                    editor.postDelayed(new EditorTaskRunnable(this, 0), 500L);
                }
            }

            // Widget types 2 and 3 each post an EditorRunnable carrying the type 500 ms later.
            if(widgetType == 2 || widgetType == 3){
                keyboardView.postDelayed(new EditorRunnable(this, widgetType, 0), 500L);
            }
        }

    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK with data and extras is handled. Codes 7001 and 7002 carry an
        // ai_running_type, 7003 comes from the history screen opened by the timer item, and 7004
        // from the table screen opened by editTableAt.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null) {
            Bundle extras = data.getExtras();
            if (extras != null) {
                if (requestCode != 7002 && requestCode != 7001) {
                    if (requestCode == 7003) {
                        String guid = extras.getString("guid");
                        String sheetGuid = extras.getString("sheet_guid");
                        // A restore is applied only when the returned sheet_guid is the open
                        // sheet, the history content is non-empty and the sheet is loaded;
                        // otherwise the result is dropped silently.
                        if (!TextUtils.isEmpty(sheetGuid) && sheetGuid.equals(sheetId)) {
                            String content = SheetDatabase.getInstance().getSheetHistoryContent(guid, sheetGuid);
                            if (!TextUtils.isEmpty(content)) {
                                Sheet sheet = SheetManager.getInstance().findSheet(sheetGuid);
                                if (sheet != null && sheet.loaded) {
                                    // The sheet's content is replaced, the editor reloads it, the
                                    // tag set is rebuilt from the restored text and a long toast
                                    // confirms.
                                    sheet.updateContent(0, content);
                                    editor.set_sheet_with_content_updated(sheet);
                                    SyncManager.getInstance().applyTagSet(content);
                                    Toast.makeText(this, R.string.restore_to_sheet_done, 1).show();
                                    return;
                                }
                            }
                        }
                    } else if (requestCode == 7004) {
                        extras.getString("table_id");
                        // The table text is inserted at the paragraph location that was sent to
                        // the table screen.
                        int paraLocation = extras.getInt("para_location");
                        String tableText = extras.getString("table_text");
                        editor.insertTable(paraLocation, tableText);
                        return;
                    }
                } else {
                    String runningType = extras.getString("ai_running_type");
                    // Chat and brainstorm results go through insertLink with the text the keyboard
                    // kept. extend_node and gen_article rerun their map actions. Any other type is
                    // passed to runAi.
                    if (!"chat".equals(runningType) && !"brainstorm".equals(runningType)) {
                        if ("extend_node".equals(runningType)) {
                            extendNode();
                            return;
                        }
                        if ("gen_article".equals(runningType)) {
                            generateArticle();
                            return;
                        }
                        editor.runAi(runningType);
                        return;
                    }
                    wm_KeyboardView local_keyboard = keyboardView;
                    if (local_keyboard != null) {
                        // The running type is passed as the title argument, which insertLink uses
                        // as its ensureSubscribed key before inserting the kept input text.
                        insertLink(local_keyboard.get_ai_saving_input_text(), runningType, null);
                    }
                }
            }
        }
    }


    @Override
    public final void onBackPressed()
    {
        // With the map open, back closes the map and the screen stays.
        if ((mindMapStub != null) && (mindMapOpen == true)) {
           closeMindMap();
        }
        else {
            // Saves editor state, runs the sheet runnable with null id and text, then finishes.
            this.editor.saveSheetState();
            ActionRunnable2 setSheetRunnable =
                    new ActionRunnable2(SessionState.getInstance(), null, null,9);
            String name = "co.renbevio.android.navimgr_set_sheet_thread";
            TaskRunner.execute(name, setSheetRunnable);
            finish();
            super.onBackPressed();
        }
    }


    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // The timer icon is tinted with the theme accent color; refreshTheme repeats this when the
        // theme changes.
        getMenuInflater().inflate(R.menu.wm_editor_menu, menu);
        timerMenuItem = menu.findItem(R.id.timer_item);
        if(timerMenuItem != null) {
            Drawable icon = timerMenuItem.getIcon();
            if (icon != null) {
                DrawableCompat.setTintList(icon, ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.accentColor()));
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation saves and leaves the same way as back, but returns true instead of calling
        // the superclass.
        if(item.getItemId() == android.R.id.home) {
            editor.saveSheetState();
            SessionState session = SessionState.getInstance();
            ActionRunnable2 setSheetRunnable =
                    new ActionRunnable2(session, null, null, 9);
            String name = "co.renbevio.android.navimgr_set_sheet_thread";
            TaskRunner.execute(name, setSheetRunnable);
            finish();
            return true;
        }
        // Opens the info screen for this sheet with request code 7003; a chosen history entry
        // comes back to onActivityResult.
        if (item.getItemId() == R.id.timer_item) {
            hideSoftKeyboard();
            Bundle values = new Bundle();
            values.putString("sheet_guid", sheetId);
            final Class<?> clazz = wm_EditorInfoActivity.class;
            launchActivityWithExtras(wm_EditorActivity.this, clazz,values, 7003);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus)
    {
        // Each focus gain swaps in a fresh keyboard height popup; losing focus keeps the existing
        // one.
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus == true) {
            if (keyboardPopup != null) {
                keyboardPopup.dismiss();
                keyboardPopup = null;
            }

            KeyboardHeightPopup local_keyboard_popup = new KeyboardHeightPopup(this);

            local_keyboard_popup.showPopup();
            keyboardPopup = local_keyboard_popup;
            keyboardPopup.heightListener = new EditorResultHandler(wm_EditorActivity.this,0);
        }
    }

    @Override
    public final void onDestroy() {
        // Dismisses the popup before the superclass tears the activity down.
        keyboardPopup.dismiss();
        keyboardPopup = null;
        super.onDestroy();
    }

    @Subscribe
    public void onEvent(BusEvent event) {
        // The event object itself is not inspected; handleSheetEvents only needs a non-empty queue
        // and re-reads lock state, so several queued events lead to one update.
        pendingSheetEvents.add(event);
        // events are queued while paused and handled when the screen is back
        if (!isStopped) {
            handleSheetEvents();
        }
    }

    @Subscribe
    public void onEvent(MindMapCloseEvent event) {
        // Same handling as onStartHook when not stopped; while stopped the event waits in the
        // list.
        ArrayList list = pendingMindMapEvents;
        list.add(event);
        if (!isStopped) {
            Iterator iterator = list.iterator();
            if (iterator.hasNext() && ((MindMapCloseEvent) iterator.next()).close) {
                closeMindMap();
            }
            list.clear();
        }
    }

    @Override
    public final void onStart() {
        // The editor is subscribed to the default EventBus while the activity is started, and the
        // isRegistered check avoids the exception EventBus throws on a second registration.
        super.onStart();
        wm_Editor local_edit = this.editor;
        if (local_edit != null) {
            if (!EventBus.getDefault().isRegistered(local_edit)) {
                EventBus.getDefault().register(local_edit);
            }
        }
    }

    @Override
    public final void onStop() {
        // Unregisters the editor so it gets no bus events while the activity is stopped.
        super.onStop();
        wm_Editor local_edit = this.editor;
        if (local_edit != null) {
            if (EventBus.getDefault().isRegistered(local_edit)) {
                EventBus.getDefault().unregister(local_edit);
            }
        }
    }


    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // The bundle is cleared after the superclass fills it, so a recreated activity gets no
        // saved view or fragment state and reloads from its intent extras.
        super.onSaveInstanceState(outState);
        outState.clear();}


    @Override
    public final void onItemsLoaded(HashMap map)
    {
        // The map must hold an Integer under start; a missing key makes the unboxing throw
        // NullPointerException.
        int start = (Integer) map.get("start");
        wm_Editor local_edit = this.editor;
        // The cursor moves to that offset and the editor scrolls to it, then the scroll bar is
        // hidden with zero alpha.
        local_edit.setSelectionSafe(start, start);
        local_edit.scrollToSelection();
        View local_view = this.scrollBar;
        if (local_view != null) {
            local_view.setAlpha(0.0f);
            local_view.setVisibility(View.GONE);
        }
    }

    @Override
    public final void onClose() {
        this.show_keyboard(this.editor);
    }

    @Override
    public final void onTextSubmitted(String submittedText)
    {
        if (this.editor == null)
            return;

        // Passes the submitted text to editor.removeArticle; nothing happens without an editor.
        this.editor.removeArticle(submittedText);
    }

    @Override
    public final void setVisible(boolean flag) {
    }

    @Override
    public final void joinParagraphs() {
        // Hides both keyboards, then checks the read-images permission that matches the API level:
        // READ_EXTERNAL_STORAGE below 33, READ_MEDIA_IMAGES from 33. When granted the picker opens
        // at once; otherwise the permission launcher asks.
        this.mindMapShown = false;
        this.keyboardView.hideAll();
        this.hideSoftKeyboard();

        if (Build.VERSION.SDK_INT < 33) {
            boolean exist = hasPermission(wm_EditorActivity.this, "android.permission.READ_EXTERNAL_STORAGE");
            if (!exist) {
                this.imagePickPending = false;
                this.readImagesPermissionLauncher.launch("android.permission.READ_EXTERNAL_STORAGE");
            } else {
                this.launchImagePicker();
            }
        }
        else {
            boolean exist = hasPermission(wm_EditorActivity.this, "android.permission.READ_MEDIA_IMAGES");
            if (!exist) {
                this.imagePickPending = false;
                this.readImagesPermissionLauncher.launch("android.permission.READ_MEDIA_IMAGES");
            } else {
                this.launchImagePicker();
            }
        }
    }

    @Override
    public final void lockLayout() {
        this.skipKeyboardShow = true;
    }

    @Override
    public final void unlockLayout() {
        this.pendingKeyboardHide = true;
    }

    @Override
    public final void reset() {
        // Shows the loading spinner and blocks editing and scrolling; dismiss undoes all three.
        this.loadingView.setVisibility(View.VISIBLE);
        this.editor.setEnabled(false);
        this.scrollView.set_scrolling_enabled(false);
    }

    @Override
    public final void dismiss() {
        this.editor.setEnabled(true);
        this.loadingView.setVisibility(View.GONE);
        this.scrollView.set_scrolling_enabled(true);
    }

    @Override
    public final void goToStart() {
        this.mindMapShown = false;
        this.keyboardView.hideAll();
        this.hideSoftKeyboard();
        // Opens the link dialog with all fields empty and no range, so the save listener receives
        // null link data.
        this.showLinkDialog("", "", "", null);
    }

    @Override
    public final int getLevel() {
        // Returns the height left for content: visible frame minus action bar minus keyboard
        // offset minus the panel's actions bar. In mind map mode the offset is adjusted; with a
        // zero height it is the negated actions bar height, so both terms cancel, for example 2000
        // - 147 + 120 - 120 = 1853.
        int offset;
        // hardware keyboard attached
        if (getResources().getConfiguration().keyboard == 2 && (this.editor.isFocused() || this.keyboardView.hasFocus())) {
            if (this.mindMapShown) {
                offset = adjustKeyboardHeight(this.keyboardHeight);
            } else {
                offset = this.keyboardHeight;
            }
        } else if (this.mindMapShown) {
            offset = adjustKeyboardHeight(this.keyboardHeight);
        } else {
            offset = this.keyboardHeight;
            if (offset == 0) {
                offset = -this.keyboardView.get_keyboard_actions_bar_height();
            }
        }

        Rect local_r = new Rect();
        this.getWindow().getDecorView().getWindowVisibleDisplayFrame(local_r);

        TypedValue local_value = new TypedValue();
        // The action bar height is resolved from the theme's actionBarSize; a theme without it
        // counts as 0.
        int actionBarHeight = getTheme().resolveAttribute(android.R.attr.actionBarSize, local_value, true)
                ? TypedValue.complexToDimensionPixelSize(local_value.data, getResources().getDisplayMetrics()) : 0;

        // Example: frame 2000, action bar 147, offset 800 and actions bar 120 give 2000 - 147 -
        // 800 - 120 = 933.
        return local_r.height() - actionBarHeight - offset - this.keyboardView.get_keyboard_actions_bar_height();
    }

    @Override
    public final void refresh() {
        this.keyboardView.updateUndoButtons();
    }

    @Override
    public final void refresh2() {
        // XOR with true flips the flag. Turning it on hides the soft keyboard, turning it off
        // shows it on the editor; the popup's layout callback runs before and after the change.
        this.mindMapShown = this.mindMapShown ^ true;
        this.keyboardPopup.onGlobalLayout();
        if (this.mindMapShown) {
            this.keyboardView.hideAll();
            this.hideSoftKeyboard();
        } else {
            this.keyboardView.hideAll();
            this.show_keyboard(this.editor);
        }

        this.keyboardPopup.onGlobalLayout();
    }

    @Override
    public final void validate()
    {
        // Same steps as onResumeSetup: clear both flags, reset the panel, show the keyboard on the
        // editor and rerun the popup's layout callback.
        this.skipKeyboardShow = false;
        this.mindMapShown = false;
        this.keyboardView.hideAll();
        this.show_keyboard(this.editor);
        this.keyboardPopup.onGlobalLayout();
    }

    @Override
    public final void onResumeSetup()
    {
        this.skipKeyboardShow = false;
        this.mindMapShown = false;
        this.keyboardView.hideAll();
        this.show_keyboard(this.editor);
        this.keyboardPopup.onGlobalLayout();
    }

    @Override
    public final void justifyText()
    {
        // Moves the selection right and refreshes the panel's arrow buttons to match the new
        // position.
        this.editor.moveSelectionRight();
        this.keyboardView.updateArrowButtons();
    }

    @Override
    public final void save()
    {
        this.editor.moveSelectionLeft();
        this.keyboardView.updateArrowButtons();
    }

    @Override
    public final void clearSelection()
    {
        // Same editor call that onMapClosed makes.
        this.editor.undoLastEdit();
    }

    @Override
    public final void deleteSelection()
    {
        wm_Editor edit = this.editor;
        // Indents only when the editor reports a continuing unordered list, the same check isEmpty
        // returns.
        boolean continuing = edit.isContinuingUnorderedList();
        if (continuing) {
            edit.indentListItems();
        }
    }

    /**
     * The keyboard's outdent button, the counterpart of deleteSelection's indent.
     */
    @Override
    public final void paste()
    {
        // Guarded by the same editor check isDirty returns.
        wm_Editor edit = this.editor;
        if (edit.canOutdentListItem()) {
            edit.unindentLists(false);
        }
    }

    @Override
    public final void onNodeUpdated(int start, String value, String markerId, int currentTiming)
    {
        // Forwards the start, value, marker id and timing unchanged; the call is skipped when the
        // editor is null.
        if (this.editor != null) {
            this.editor.insertListItem(start, value, markerId, currentTiming);
        }
    }

    @Override
    public final void onDeleteNode(int start, int end, String value) {
        if (this.editor != null) {
            // Only the start and value reach toggleBlockStyle; the end offset is not passed.
            this.editor.toggleBlockStyle(start, value);
        }
    }

    @Override
    public final void onNodeTextChanged(int start, int end, String value) {
        if (this.editor != null) {
            // Only the start and value reach toggleSpanStyle; the end offset is not passed.
            this.editor.toggleSpanStyle(start, value);
        }
    }

    @Override
    public final void onNodeAdded(int start, String value, String markerId, int currentTiming)
    {
        if (this.editor != null) {
            // The timing value is not passed to updateSpanValue.
            this.editor.updateSpanValue(start, value, markerId);
        }
    }

    @Override
    public final void onMapSaved(String comment, String newGuid, int issueNumber, int imageHeight, boolean append)
    {
        if (editor != null) {
            // The issue number is used as the insertion index, and the append flag passes through
            // unchanged.
            editor.insertListItemAt(issueNumber, comment, newGuid, append);
        }
    }

    @Override
    public final void onMapLoaded() {
        wm_Editor local_edit = this.editor;
        if (local_edit != null) {
            local_edit.handleTouchSequence();
        }
    }

    @Override
    public final void onMapClosed()
    {
        wm_Editor local_edit = this.editor;

        if (local_edit != null) {
            local_edit.undoLastEdit();
        }
    }

    @Override
    public final void onShareLink(String link)
    {
        wm_Editor local = this.editor;
        if (local != null) {
            local.selectRangeOfType(link);
        }
    }

    @Override
    public final void setLabelAt(int position, String text)
    {
        // Opens the panel's AI view with the text, then 300 ms later runs an EditorRunnable
        // carrying the position with index 1.
        this.keyboardView.showAiWithText(text);
        MainHandler.postDelayed(new EditorRunnable(this, position, 1), 300L);
    }

    @Override
    public final void init()
    {
        // Scrolls the editor to its bottom.
        this.scrollView.fullScroll(View.FOCUS_DOWN);
    }

    @Override
    public final void toggleMode()
    {
        // Consumes a pending request from unlockLayout only once the editor is focused, then
        // reruns the keyboard decision with the stored height and shown state.
        if (this.pendingKeyboardHide && this.editor.isFocused()) {
            this.pendingKeyboardHide = false;
            this.keyboardView.showDefaultView();
        }

        this.onKeyboardStateChanged(this.keyboardHeight, this.keyboardShown);
    }

    /**
     * Applies a visible soft keyboard of the given height to the editor: stores it, pads the
     * scroll view, sizes the panel and lifts the panel above the keyboard with a bottom margin of
     * the same height.
     */
    public final void
    applyEditorKeyboard(int kb_offset) {
        this.mindMapShown = false;
        this.keyboardHeight = kb_offset;
        this.setEditorPadding(kb_offset);
        this.keyboardView.showKeyboard(kb_offset);
        // skipKeyboardShow or pendingKeyboardHide stops the default view from coming back; only
        // skipKeyboardShow stops the scroll to the selection.
        if (!this.skipKeyboardShow && !this.pendingKeyboardHide) {
            this.keyboardView.showDefaultView();
        }

        if (!this.skipKeyboardShow) {
            this.editor.scrollToSelection();
        }

        wm_Editor local_edit = this.editor;
        local_edit.setCursorVisible(true);
        ((FrameLayout.LayoutParams) this.keyboardView.getLayoutParams()).setMargins(0, 0, 0, kb_offset);
        this.keyboardView.requestLayout();
        // The slider is hidden while a keyboard takes screen space.
        if (kb_offset > 0) {
            View slider = this.sliderBar;
            if (slider != null) {
                slider.setVisibility(View.GONE);
            }
        }
        this.editor.restyleVisibleText();
    }

    /**
     * In mind map mode the panel takes the given height itself and the editor is padded for it;
     * otherwise padding, stored height and panel state are reset and the cursor hidden. The bottom
     * margin is 0 in both cases.
     */
    public final void applyMindMapKeyboard(int offset) {
        if (this.mindMapShown == true) {
            wm_KeyboardView keyboard = this.keyboardView;
            keyboard.keyboardOffset = offset;
            keyboard.updateLayout();
            this.setEditorPadding(offset);
            this.editor.scrollToSelection();
        }
        else {
            this.setEditorPadding(0);
            this.keyboardHeight = 0;
            this.keyboardView.resetState();
            this.editor.setCursorVisible(false);
        }
        ((FrameLayout.LayoutParams) this.keyboardView.getLayoutParams()).setMargins(0, 0, 0, 0);
        this.keyboardView.requestLayout();
        this.editor.restyleVisibleText();
    }

    public final void
    onKeyboardStateChanged(int kb_offset, boolean active)
    {
        // The branches choose the layout: focused with a keyboard uses the editor or adjusted map
        // layout; unfocused follows mindMapShown; a zero offset resets. Example: (0, false) with
        // mindMapShown false reaches applyMindMapKeyboard(0), which zeroes padding and
        // keyboardHeight.
        this.keyboardShown = active;
        if (active && (this.editor.isFocused() || this.keyboardView.hasFocus())) {
            if (this.mindMapShown) {
                this.applyMindMapKeyboard(this.adjustKeyboardHeight(kb_offset));
            } else {
                this.applyEditorKeyboard(kb_offset);
            }
        } else if (this.mindMapShown) {
            this.applyMindMapKeyboard(this.adjustKeyboardHeight(kb_offset));
        } else if (kb_offset == 0) {
            this.applyMindMapKeyboard(0);
        } else {
            this.applyEditorKeyboard(kb_offset);
        }

        // The visible mind map gets the raw offset as its toolbar height, and its visible rect is
        // cleared before the redraw.
        if (this.mindMapView != null && this.mindMapView.getVisibility() == View.VISIBLE) {
            wm_MindMapView local_view = this.mindMapView;
            local_view.toolbarHeight = kb_offset;
            local_view.visibleRect = null;
            local_view.invalidate();
        }
    }

    /**
     * Closes the soft keyboard over the editor.
     */
    public final void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Uses the editor's window token to close the keyboard even when another view in the
            // window has focus.
            imm.hideSoftInputFromWindow(this.editor.getWindowToken(), 0);
        }
    }

    @Override
    public final void hideKeyboard() {
        // Refreshes the tab and image buttons on the keyboard panel.
        this.keyboardView.updateTabButtons();
        this.keyboardView.updateImageButton();
    }

    @Override
    public final void hideKeyboard2() {
        this.mindMapShown = false;
        this.keyboardView.hideAll();
        this.hideSoftKeyboard();
        // Hides both keyboards and starts a new table through editTableAt with location -1 and
        // empty text.
        this.editTableAt(-1, "");
    }

    @Override
    public final void dismissPopup()
    {
        Class<wm_SubscribeActivity> local_subscribe_activity = wm_SubscribeActivity.class;

        int num = 0;
        // Opens the subscription screen with request code 0, which onActivityResult does not
        // match.
        launchActivity(wm_EditorActivity.this, local_subscribe_activity, num);
    }

    public final void
    setEditorPadding(int keyboardHeight) {
        // Bottom padding is the actions bar height plus the keyboard height plus
        // DisplayUtils.dpToPx for 56. Example: a 120 bar, a 900 keyboard and a converted value of
        // 168 give 1188.
        int local_height = this.keyboardView.get_keyboard_actions_bar_height();
        int padding_height = local_height + keyboardHeight;
        float density = 56.0F;
        boolean check = true;
        // The variable is reused here to hold the converted 56 value; the bar height is already in
        // padding_height.
        local_height = DisplayUtils.dpToPx(density, check);
        int new_height = padding_height + local_height;

        this.scrollView.setPadding(0, 0, 0, new_height);
    }

    @Override
    public final void onPositionSelected(int menu_id_value) {

        // The AI menu closes first. Position 0 extends the selected node, 1 generates an article,
        // and any other value only closes the menu.
        if (this.menuPopup != null) {
            this.menuPopup.dismiss();
            this.menuPopup = null;
        }

        if (menu_id_value == 0) {
            this.extendNode();
            return;
        }

        if (menu_id_value == 1) {
            this.generateArticle();
        }
    }

    // the keyboard panel needs a minimum height when the system keyboard height is unknown
    public final int adjustKeyboardHeight(int kb_height)
    {
        // Examples: on a tablet 200 becomes 800 and 600 stays 600; on a phone in portrait
        // (orientation 1) 200 becomes 910; in landscape 200 becomes 450 and 600 stays 600.
        if(DisplayUtils.isTablet() == true){
            int A0Y = 300;
            if (kb_height < A0Y) {
                int pixel = 800;
                return  pixel;
            } else {
                return kb_height;
            }

        }
        else{
            if (wm_EditorActivity.this.getResources().getConfiguration().orientation == 1) {
                int thresholdValue = 300;
                if (kb_height < thresholdValue){
                    int pixel=910;
                    return  pixel;
                }
                else
                    return kb_height;
            }
            else {
                final int min_phone_level_height = 450;
                int new_kb_height = Math.max(kb_height, min_phone_level_height);
                return new_kb_height;
            }
        }
    }

    public final boolean ensureSubscribed(String value)
    {
        // Returns true as soon as aiPrivacyShown is set. Otherwise it schedules a DispatchRunnable
        // carrying the feature name on the main task runner and returns false, so callers stop and
        // the action is not run now.
        boolean isAllowed = AccountManager.getInstance().aiPrivacyShown;
        if (isAllowed != false) {
            return true;
        }

        TaskRunner.execute("main", new androidx.browser.trusted.DispatchRunnable(6, this, value));
        return false;
    }

    @Override
    public final void onNodeSelected(TreeNode selection)
    {
        // A selected topic shows both insert buttons and no selection hides them; the visibility
        // checks skip redundant setVisibility calls. The buttons must already be inflated.
        if (selection != null) {
            int F1 = this.insertTopicButton.getVisibility();
            if (F1 == View.GONE) {
                this.insertTopicButton.setVisibility(View.VISIBLE);
            }

            int F2 = this.insertSubtopicButton.getVisibility();
            if(F2 == View.GONE) {
                this.insertSubtopicButton.setVisibility(View.VISIBLE);
            }
        }

        else {
            int F0 = this.insertTopicButton.getVisibility();
            if (F0 == View.VISIBLE) {
                this.insertTopicButton.setVisibility(View.GONE);
            }

            int F3 = this.insertSubtopicButton.getVisibility();
            if (F3 == View.VISIBLE) {
                this.insertSubtopicButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public final void onTapConfirmed()
    {
        // Headings are collected and the keyboard hidden; the slider opens only when there is at
        // least one heading.
        ArrayList local = this.editor.collectHeadings();
        this.hideSoftKeyboard();
        wm_SliderBar local_slider = this.sliderBar;
        if (local_slider != null && !local.isEmpty()) {
            local_slider.showItems(local);
        }
    }

    public final void showPermissionRationale(boolean isCameraRequest) {
        // The title and message depend on whether the camera or the photo library is being
        // requested; OK goes to EditorDialogClickListener2 with index 0 and cancel only closes.
        AlertDialog.Builder alertDialogBuilder= new AlertDialog.Builder(this, R.style.alert_dialog_theme);
        if (isCameraRequest == true) {
            alertDialogBuilder.setTitle(this.getString(R.string.request_camera_title));
            alertDialogBuilder.setMessage(this.getString(R.string.request_camera_msg));
        } else {
            alertDialogBuilder.setTitle(this.getString(R.string.request_photo_library_title));
            alertDialogBuilder.setMessage(this.getString(R.string.request_photo_library_msg));
        }

        alertDialogBuilder.setPositiveButton(R.string.ok, new EditorDialogClickListener2(this,0));

        alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogButtonClickListener(4));

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setOnShowListener(new DialogShowListener(alertDialog, 2));

        // requireNonNull throws NullPointerException if the dialog has no window.
        Objects.requireNonNull(alertDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().defaultTheme.getDialogBackgroundColor()));

        alertDialog.show();
    }

    public final void launchCamera() {
        this.hideSoftKeyboard();
        Intent cameraIntent = new Intent("android.media.action.IMAGE_CAPTURE");
        // Builds a name prefix from the local time stamp; createTempFile adds its own unique part
        // and the .jpeg suffix, creating the file in the app-specific external Pictures directory.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String filePrefix = "IMG_" + timeStamp + "_";
        File storageDir = this.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        Uri photoURI = null;
        File imageFile = null;
        try
        {
            imageFile = File.createTempFile(filePrefix, ".jpeg", storageDir);
        }
        catch (IOException ignored) {
        }
        // When the temp file cannot be created no URI is made and the camera does not open, with
        // no message.
        if (imageFile != null) {
            this.cameraImagePath = imageFile.getAbsolutePath();
            // The authority is the package name plus .fileprovider and must match the FileProvider
            // declared for the app, or getUriForFile throws IllegalArgumentException.
            String authority = this.getPackageName() + ".fileprovider";
            photoURI = FileProvider.getUriForFile(wm_EditorActivity.this, authority, imageFile);
        }
        if (photoURI != null) {
            // output is the MediaStore.EXTRA_OUTPUT key, so the camera writes the full image to
            // this URI; flag value 2 is FLAG_GRANT_WRITE_URI_PERMISSION, letting the camera app
            // write to it.
            cameraIntent.putExtra("output", photoURI);
            cameraIntent.addFlags(2);
            this.cameraLauncher.launch(cameraIntent);
        }
    }

    public final void launchImagePicker() {
        this.hideSoftKeyboard();

        Intent pickIntent;
        // Below API 33 the picker is ACTION_PICK on external images; from 33 it is the system
        // photo picker action. The result goes to the image picker launcher's EditorResultHandler.
        if(Build.VERSION.SDK_INT < 33) {
            pickIntent = new Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        } else {
            pickIntent = new Intent("android.provider.action.PICK_IMAGES");
        }

        this.imagePickerLauncher.launch(pickIntent);
    }

    public final void handleSheetEvents()
    {
        // A non-empty queue triggers one recomputation of lock state from the managers; an empty
        // queue is just cleared.
        ArrayList list = this.pendingSheetEvents;
        Iterator iterator = list.iterator();
        if (iterator.hasNext()) {
            iterator.next();
            boolean locked = false;
            boolean parentLocked = false;
            if (!TextUtils.isEmpty(this.sheetId)) {
                Sheet sheet = SheetManager.getInstance().findSheet(this.sheetId);
                if (sheet != null) {
                    // The group is looked up with the sheet's title value as its id.
                    Group group = GroupManager.getInstance().findById(sheet.title);
                    if (group != null) {
                        if (GroupManager.getInstance().isSyncableUnlocked(group.getGuid())) {
                            // When isSyncableUnlocked is true for the group itself the editor is
                            // locked in place; the parent walk runs only when it is false.
                            locked = true;
                        } else {
                            // a match on any parent folder closes the editor
                            for (Group parent = GroupManager.getInstance().findById(group.getParentFolder()); parent != null;
                                 parent = GroupManager.getInstance().findById(parent.getParentFolder())) {
                                if (GroupManager.getInstance().isSyncableUnlocked(parent.getGuid())) {
                                    parentLocked = true;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            // A parent match closes the screen; a match on the group shows the lock overlay, hides
            // the timer item, disables the editor and scrolling and removes the app bar's scroll
            // behavior.
            if (parentLocked) {
                this.finish();
            } else if (locked) {
                this.lockView.setVisibility(View.VISIBLE);
                if (this.timerMenuItem != null) {
                    this.timerMenuItem.setVisible(false);
                }
                this.editor.setEnabled(false);
                ((CoordinatorLayout.LayoutParams) this.appBar.getLayoutParams()).setBehavior(null);
                this.scrollView.set_scrolling_enabled(false);
            } else {
                this.lockView.setVisibility(View.GONE);
                if (this.timerMenuItem != null) {
                    this.timerMenuItem.setVisible(true);
                }
                this.editor.setEnabled(true);
                CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) this.appBar.getLayoutParams();
                if (layoutParams.getBehavior() == null) {
                    layoutParams.setBehavior(new AppBarLayout.Behavior(this, null));
                }
                this.scrollView.set_scrolling_enabled(true);
            }
        }

        list.clear();
    }

    /**
     * An empty name or a missing original does nothing. A copy that fails with IOException shows
     * the error in a toast.
     */
    public final void saveImageToGallery() {
        if (!TextUtils.isEmpty(this.imageFileName)) {
            File attachmementDir = AttachmentCache.getInstance().getOriginal(this.imageFileName);
            if (attachmementDir != null) {
                // The public Pictures directory is created if missing, and the copy's name is a
                // fixed prefix followed by the attachment name.
                File galleryFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                if (!galleryFolder.exists())
                {
                    galleryFolder.mkdirs();
                }
                galleryFolder = new File(galleryFolder, "IMG_example_" + this.imageFileName);

                try {
                    FileCopier.copy(attachmementDir, galleryFolder);
                    // After the copy the file gets the current time as its modified time, and a
                    // media scanner broadcast for its file URI makes it visible to gallery apps
                    // before the short saved toast.
                    Date date = new Date();
                    final long timeMillis = date.getTime();
                    galleryFolder.setLastModified(timeMillis);
                    Intent mediaIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                    Uri mediaUri = Uri.fromFile(galleryFolder);
                    mediaIntent.setData(mediaUri);
                    this.sendBroadcast(mediaIntent);

                    final int saved = R.string.saved;
                    Toast.makeText(wm_EditorActivity.this, saved, Toast.LENGTH_SHORT).show();
                }
                catch (IOException e) {
                    Toast.makeText(wm_EditorActivity.this, e.toString(), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public final void showLinkDialog(String url, String selection, String default_name, TextRange linkData) {
        // Builds a Material dialog with text, URL and title fields, pre-filled from the non-empty
        // arguments; OK passes the three fields and the range to SaveClickListener.
        AlertDialog.Builder alertDialogBuilder = new MaterialAlertDialogBuilder(this);

        alertDialogBuilder.setTitle(getResources().getString(R.string.link));

        View layoutView = getLayoutInflater().inflate(R.layout.wm_layout_link, null);
        TextInputLayout textField = layoutView.findViewById(R.id.link_text_field);
        TextInputLayout urlField = layoutView.findViewById(R.id.link_url_field);
        TextInputLayout titleField = layoutView.findViewById(R.id.link_title_field);

        EditText text = textField.getEditText();
        EditText edit = urlField.getEditText();
        EditText title = titleField.getEditText();

        // In a ColorStateList a negative attribute means that state is absent, and the first
        // matching row wins, so unfocused boxes use the strong border color and focused ones the
        // focus color.
        int[][] colorStates = new int[][] { new int[]{ -android.R.attr.state_focused },
                new int[]{ android.R.attr.state_focused}
        };

        int[] colors = new int[] { ThemeManager.getInstance().defaultTheme.borderStrongColor(),
                ThemeManager.getInstance().defaultTheme.focusColor(),
        };

        ColorStateList stateList = new ColorStateList(colorStates, colors);
        textField.setBoxStrokeColorStateList(stateList);
        urlField.setBoxStrokeColorStateList(stateList);
        titleField.setBoxStrokeColorStateList(stateList);
        textField.setHintTextColor(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.getHintTextColor()));
        urlField.setHintTextColor(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.getHintTextColor()));
        titleField.setHintTextColor(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.getHintTextColor()));

        // If any field has no EditText the method returns without showing a dialog.
        if (text == null || edit == null || title == null) {
            return;
        }

        // The 30 values are raw pixels for left and right padding.
        text.setPadding(30, 0, 30, 0);
        edit.setPadding(30, 0, 30, 0);
        title.setPadding(30, 0, 30, 0);

        alertDialogBuilder.setView(layoutView);

        if (!TextUtils.isEmpty(url)) {
            text.setText(url);
        }
        if (!TextUtils.isEmpty(selection)) {
            edit.setText(selection);
        }
        if (!TextUtils.isEmpty(default_name)) {
            title.setText(default_name);
        }

        alertDialogBuilder.setPositiveButton(getResources().getString(R.string.ok), new SaveClickListener(this, text, edit, title, linkData, 0));

        alertDialogBuilder.setNegativeButton(getResources().getString(R.string.cancel), new DialogButtonClickListener(5));

        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.setOnShowListener(new DialogShowListener3(this, alertDialog, 0));

        // The keyboard is requested for the text field before the dialog is shown.
        this.show_keyboard(text);

        Window window = alertDialog.getWindow();

        if (window != null) {
            alertDialog.getWindow().setWindowAnimations(R.style.dialog);
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().defaultTheme.getDialogBackgroundColor()));
            // On phones the dialog is placed at the top of the screen with a y offset of 100
            // pixels; tablets keep the default position.
            if (!DisplayUtils.isTablet()) {
                alertDialog.getWindow().setGravity(Gravity.TOP);
                WindowManager.LayoutParams wlp = alertDialog.getWindow().getAttributes();

                wlp.y = 100;
                alertDialog.getWindow().setAttributes(wlp);
            }
        }

        alertDialog.show();
    }

    public final void applyMindMapTheme() {
        // Every view is null-checked because refreshTheme calls this before the overlay is ever
        // inflated.
        if (mindMapView != null) {
            mindMapView.setBackgroundColor(ThemeManager.getInstance().defaultTheme.backgroundColor());
            // Cached paints are cleared before invalidate so the redraw uses the current theme.
            mindMapView.clearPaints();
            mindMapView.invalidate();
        }
        if (mindMapStyleButton != null) {
            // The chip buttons' backgrounds are cast to GradientDrawable, so their layouts must
            // use shape drawables or the cast throws ClassCastException.
            GradientDrawable styleBg = (GradientDrawable) mindMapStyleButton.getBackground();
            styleBg.setColor(ThemeManager.getInstance().defaultTheme.backgroundChipColor());
        }
        if (mindMapResetButton != null) {
            GradientDrawable resetBg = (GradientDrawable) mindMapResetButton.getBackground();
            resetBg.setColor(ThemeManager.getInstance().defaultTheme.backgroundChipColor());
        }
        if (mindMapAiButton != null) {
            GradientDrawable aiBg = (GradientDrawable) mindMapAiButton.getBackground();
            aiBg.setColor(ThemeManager.getInstance().defaultTheme.backgroundChipColor());
        }
        if (mindMapToolBar != null) {
            mindMapToolBar.setBackgroundColor(ThemeManager.getInstance().defaultTheme.toolbarBackgroundColor());
        }
        if (mindMapCloseButton != null) {
            androidx.savedstate.UiHelpers.tintBarIcon(ThemeManager.getInstance().defaultTheme, mindMapCloseButton);
        }
        if (mindMapShareButton != null) {
            androidx.savedstate.UiHelpers.tintBarIcon(ThemeManager.getInstance().defaultTheme, mindMapShareButton);
        }
        if (insertTopicButton != null) {
            GradientDrawable topicBg = (GradientDrawable) insertTopicButton.getBackground();
            topicBg.setColor(ThemeManager.getInstance().defaultTheme.backgroundChipColor());
            insertTopicButton.setImageResource(ThemeManager.getInstance().mindmapInsertTopicRes);
        }
        if (insertSubtopicButton != null) {
            GradientDrawable subtopicBg = (GradientDrawable) insertSubtopicButton.getBackground();
            subtopicBg.setColor(ThemeManager.getInstance().defaultTheme.backgroundChipColor());
            insertSubtopicButton.setImageResource(ThemeManager.getInstance().mindmapInsertSubtopicRes);
        }
    }

    @Override
    public final void refreshTheme() {
        super.refreshTheme();
        // Applies the current theme to the root, scroll view, spinner, timer icon, slider,
        // keyboard panel and mind map overlay.
        editorRoot.setBackgroundColor(ThemeManager.getInstance().defaultTheme.backgroundColor());
        scrollView.setBackgroundColor(ThemeManager.getInstance().defaultTheme.backgroundColor());
        loadingView.setIndeterminateTintList(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.accentColor()));

        if (timerMenuItem != null) {
            Drawable timerIcon = timerMenuItem.getIcon();
            if (timerIcon != null) {
                DrawableCompat.setTintList(timerIcon, ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.accentColor()));
            }
        }

        if (sliderBar != null) {
            sliderBar.applyTheme();
        }
        if (keyboardView != null) {
            keyboardView.applyTheme();
        }

        applyMindMapTheme();
    }

    @Override
    public final void
    applyStyle(EditableText selectedText) {
        if (this.mindMapView == null)
            return;

        // Focuses the topic for the selected text without a topic id, unlike bindItem; ignored
        // before the map is inflated.
        this.mindMapView.focusTopic(selectedText, null);
    }

}
