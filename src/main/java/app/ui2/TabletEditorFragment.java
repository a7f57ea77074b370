/*
 * Runs the tablet note editor screen. It wires the editor, its scroll view, scroll bar, heading
 * slider and muse view, then answers their callbacks by showing dialogs, launching the image
 * picker, camera and table screens, or forwarding to the hosting main activity. Event-bus messages
 * go into two queues and are applied at once unless the fragment is paused; refreshContent drains
 * them later. Keyboard layout runs through one chain: updateKeyboardState picks showKeyboard or
 * applyKeyboardOffset, and both feed updateScrollPadding and updateBottomMargin, sharing
 * toolPanelShown and lastCursorPosition. Image capture, picking, permissions and gallery saving go
 * through activity-result launchers whose callbacks come back as integer codes.
 */
package app.ui2;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;

import co.renbevio.android.activities.wm_ImagePreviewActivity;
import co.renbevio.android.editor.wm_Editor;
import co.renbevio.android.editor.wm_ScrollBar;
import co.renbevio.android.editor.wm_ScrollView;
import co.renbevio.android.editor.wm_SliderBar;
import co.renbevio.android.mindmap.wm_MindMapView;
import co.renbevio.android.tablet.wm_Tablet_EditorMuseView;
import co.renbevio.android.tablet.wm_Tablet_MainActivity;
import co.renbevio.android.tablet.wm_Tablet_SettingsSubscribeActivity;
import co.renbevio.android.tablet.wm_Tablet_TableActivity;
import co.renbevio.android.wm_Application;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;

import pro.renbevio.android.R;

import app.sync.DisplayUtils;
import app.sync.AccountManager;
import app.sync.SessionState;
import app.sync.AttachmentCache;
import app.sync.MainHandler;
import app.sync.TaskRunner;
import app.theme.ThemeManager;
import app.sheet.Group;
import app.sheet.GroupManager;
import app.sheet.Sheet;
import app.sheet.SheetManager;
import app.sheet.UiActionTask;
import app.diagram.edge.MessageLayout;
import app.diagram.edge.NodeSpec;
import app.editor.ui.EditorListener;
import app.editor.ui.ItemsCallback;
import app.editor.ui.ScrollEventListener;
import app.editor.ui.EditableText;
import app.editor.ui.TextRange;
import app.webview.DeferredAction;
import app.settings.DismissClickListener;
import app.ui.SaveClickListener;
import app.ui.DialogShowListener3;
import app.ui.DialogShowListener;
import app.ui.EditorDialogClickListener;
import app.ui.DialogButtonClickListener;
import app.ui.ScrollListener;
import app.events.BusEvent;
import app.event.EventMessage;
import org.greenrobot.eventbus.Subscribe;
import app.io.FileCopier;

/**
 * Implements the editor, item, scroll and mind-map listener interfaces so the views bound in
 * initViews can call back into it. Most callbacks cast the host activity to
 * wm_Tablet_MainActivity, so any other host would throw ClassCastException at the first such call.
 */
public class TabletEditorFragment extends BaseFragment implements EditorListener, ItemsCallback, ScrollEventListener, MindMapListener, FragmentRef {

    /**
     * Read by editTableAt, applyStyle and bindItem, which do nothing while it is null or its
     * referent has been collected.
     */
    public WeakReference activityRef;

    public ImageView fullButton, moreButton;
    public View maskView;
    public ProgressBar loadingView;
    public TextView noDataView;
    public ImageView lockView;
    public FrameLayout editorRoot;
    public AppBarLayout appBar;

    public wm_Editor editor;
    public wm_ScrollView scrollView;
    public wm_ScrollBar scrollBar;
    public wm_SliderBar sliderBar;
    public wm_Tablet_EditorMuseView museView;

    /**
     * Sheet id checked by updateEditorState: when it is null or SheetManager cannot find it, the
     * editor is disabled and the no-data view is shown.
     */
    public String currentGuid;
    /**
     * True while a tool panel takes the keyboard's place. Heights then pass through
     * fitKeyboardHeight, and applyKeyboardOffset keeps the offset instead of collapsing the
     * keyboard area.
     */
    public boolean toolPanelShown;
    public boolean softKeyboardFocused = false;
    /**
     * Holds the last keyboard height in pixels given to showKeyboard. applyKeyboardOffset resets
     * it to 0 when the keyboard is dropped; getLevel and toggleMode read it back.
     */
    public int lastCursorPosition;
    /**
     * When true, showKeyboard neither switches the keyboard view to its default view nor scrolls
     * the editor to the selection.
     */
    public boolean inputLocked;
    /**
     * While true, showKeyboard leaves the keyboard view as it is; toggleMode clears it the first
     * time it sees the editor focused.
     */
    public boolean awaitingFocus;
    public float downY = 0, downX = 0;

    /**
     * Attachment key set by saveImage and read by saveImageToGallery; it is set before the
     * permission check so the save step sees it on either path.
     */
    public String pendingImageName;

    /**
     * Absolute path of the temp file made by takePhoto, read by handleCapturedImage after capture.
     */
    public String cameraImagePath;

    /**
     * Both queues collect bus events while paused. They are emptied by refreshContent or right
     * away by the onEvent handlers.
     */
    public final ArrayList<BusEvent> pendingEditorEvents = new ArrayList<>();
    public final ArrayList<EventMessage> pendingSheetEvents = new ArrayList<>();
    public final DeferredAction refreshTask = new DeferredAction(6, this);

    /**
     * Result launchers are created in field initializers because the AndroidX result API requires
     * registration before the fragment is started. All of them share ResultCallback, told apart by
     * the integer code; 5 is the camera capture result.
     */
    public final ActivityResultLauncher imageCaptureLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ResultCallback(this, 5)
    );

    /**
     * Code 0 receives the picker result started by pickImage.
     */
    public final ActivityResultLauncher pickImageLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ResultCallback(this, 0)
    );

    /**
     * Codes 1, 2 and 3 receive the camera, photo library and write-storage permission answers from
     * the three permission launchers.
     */
    public final ActivityResultLauncher cameraPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            new ResultCallback(this, 1)
    );

    public final ActivityResultLauncher libraryPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            new ResultCallback(this, 2)
    );

    public final ActivityResultLauncher storagePermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            new ResultCallback(this, 3)
    );

    @Override
    public int getLayoutResId() {
        return R.layout.wm_tablet_fragment_editor;
    }

    /**
     * Returns early when the session token is empty or equals "search"; any other token is looked
     * up as a group id.
     */
    public void updateEditorState() {
        if (TextUtils.isEmpty(SessionState.getInstance().token)) return;
        if ("search".equals(SessionState.getInstance().token)) return;

        boolean editable = true;
        boolean showEmpty = false;
        boolean locked = false;

        String guid = SessionState.getInstance().token;
        boolean guidEmpty = TextUtils.isEmpty(guid);

        // The group counts as locked when it or one of its ancestors is flagged
        boolean groupLocked = false;
        if (!guidEmpty) {
            Group group = GroupManager.getInstance().findById(guid);

            if (group != null) {
                if (GroupManager.getInstance().isSyncableUnlocked(group.getGuid())) {
                    groupLocked = true;
                } else {
                    Group parent = GroupManager.getInstance().findById(group.getParentFolder());
                    // The visited set stops the parent walk when the chain loops back, because add
                    // returns false for a group already seen, e.g. A to B to A ends at the second
                    // A. The walk also ends at a parent that cannot be found.
                    HashSet visitedAncestors = new HashSet();

                    while (parent != null && visitedAncestors.add(parent)) {
                        if (GroupManager.getInstance().isSyncableUnlocked(parent.getGuid())) {
                            groupLocked = true;
                            break;
                        }
                        parent = GroupManager.getInstance().findById(parent.getParentFolder());
                    }
                }
            }
        }

        // Locked takes precedence over empty: a locked group keeps the no-data view hidden even
        // when there is no current sheet.
        if (groupLocked) {
            editable = false;
            locked = true;
        } else {
            if (currentGuid == null || SheetManager.getInstance().findSheet(currentGuid) == null) {
                editable = false;
                showEmpty = true;
            }
        }

        editor.setEnabled(editable);
        moreButton.setVisibility(editable ? View.VISIBLE : View.GONE);
        scrollView.set_scrolling_enabled(editable);
        noDataView.setVisibility(showEmpty ? View.VISIBLE : View.GONE);
        lockView.setVisibility(locked ? View.VISIBLE : View.GONE);
        lockView.setBackgroundColor(ThemeManager.getInstance().defaultTheme.getBackgroundColor());

        // With the behavior removed, the app bar no longer reacts to the scroll view. A new
        // Behavior is created only when none is set, so an existing one is reused.
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) appBar.getLayoutParams();
        if (locked || showEmpty) {
            layoutParams.setBehavior(null);
        } else {
            if (layoutParams.getBehavior() == null) {
                layoutParams.setBehavior(new AppBarLayout.Behavior(requireContext(), null));
            }
        }
    }

    @Override
    public void refreshContent() {
        for (BusEvent event : pendingEditorEvents) {
            updateEditorState();
            break;
        }
        pendingEditorEvents.clear();
        flushPendingSheets();
    }

    public void flushPendingSheets() {
        // Only reload messages (a sheet's content was replaced, as by Sheet.updateContent or a
        // restored version) that carry a non-empty "guid" reload the editor content; all queued
        // messages are dropped afterwards either way.
        for (EventMessage message : pendingSheetEvents) {
            if (message.reload) {
                String guid = (String) message.data.get("guid");
                if (!TextUtils.isEmpty(guid)) {
                    Sheet sheet = SheetManager.getInstance().findSheet(guid);
                    editor.set_sheet_with_content_updated(sheet);
                }
            }
        }
        // Cleared after the loop, not inside it, so the list is not changed while it is being
        // iterated.
        pendingSheetEvents.clear();
    }

    @Override
    public void setVisible(boolean visible) {
        if (isAdded() && visible) {
            wm_Tablet_MainActivity tabletMainActivity = (wm_Tablet_MainActivity) requireActivity();
            if (tabletMainActivity.layoutMode == 3) {
                tabletMainActivity.setLayoutMode(2);
            }
            MainHandler.postDelayed(new SearchBarRunnable(tabletMainActivity, true, 0), 200);
        }
    }


    @Override
    public void initViews(View view) {
        View toolBar = view.findViewById(R.id.editor_tool_bar);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) toolBar.getLayoutParams();
        // A top margin equal to the status bar height keeps the tool bar below the status bar.
        layoutParams.setMargins(0, getStatusBarHeight(), 0, 0);
        toolBar.setLayoutParams(layoutParams);

        editorRoot = view.findViewById(R.id.tablet_editor_root);
        appBar = view.findViewById(R.id.appbar);
        lockView = view.findViewById(R.id.lock_view);
        loadingView = view.findViewById(R.id.loading_view);
        noDataView = view.findViewById(R.id.no_data_view);
        editor = view.findViewById(R.id.edit_view);
        fullButton = view.findViewById(R.id.full_btn);
        moreButton = view.findViewById(R.id.more_btn);
        maskView = view.findViewById(R.id.mask_view);

        fullButton.setOnClickListener(new EditorClickListener(this, 0));
        moreButton.setOnClickListener(new EditorClickListener(this, 1));
        // When the session's flagG is set, the editor starts read-only.
        if (SessionState.getInstance().flagG) {
            editor.readOnly = true;
        }
        editor.set_delegate(this);

        scrollView = view.findViewById(R.id.scroll_view);
        scrollView.setOnTouchListener(new EditorTouchListener(this, 0));
        scrollView.setOnScrollChangeListener(new ScrollListener(2, this));
        editor.setOnTouchListener(new EditorTouchListener(this, 1));

        scrollBar = view.findViewById(R.id.scroll_bar);
        scrollBar.set_delegate(this);
        // The scroll bar is bound to this scroll view only if it has none yet, and its visibility
        // is updated once at binding.
        if (scrollBar.scrollView == null) {
            scrollBar.scrollView = scrollView;
            scrollBar.updateVisibility();
        }

        sliderBar = view.findViewById(R.id.silder_bar);
        sliderBar.set_delegate(this);

        museView = view.findViewById(R.id.muse_view);
        museView.set_delegate(this);
        // The muse view starts hidden.
        museView.setVisibility(View.GONE);
    }

    @Override
    public void updateViews() {
        if (noDataView != null) {
            noDataView.setBackgroundColor(ThemeManager.getInstance().defaultTheme.getBackgroundColor());
        }

        if (lockView != null) {
            lockView.setBackgroundColor(ThemeManager.getInstance().defaultTheme.getBackgroundColor());
            lockView.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().getGrayColor()));
        }

        if (editorRoot != null) {
            editorRoot.setBackgroundColor(ThemeManager.getInstance().defaultTheme.getBackgroundColor());
        }

        if (appBar != null) {
            appBar.setBackgroundColor(ThemeManager.getInstance().defaultTheme.getBackgroundColor());
        }

        if (scrollView != null) {
            scrollView.setBackgroundColor(ThemeManager.getInstance().defaultTheme.getBackgroundColor());
        }

        if (sliderBar != null) {
            sliderBar.applyTheme();
        }

        if (scrollBar != null) {
            // The theme's drag bar icon is cast to BitmapDrawable to get its bitmap; the thumb
            // size follows that bitmap's width and height.
            BitmapDrawable drawable = (BitmapDrawable) ResourcesCompat.getDrawable(scrollBar.getResources(), ThemeManager.getInstance().dragBarIconRes, null);
            if (drawable != null) {
                scrollBar.thumbBitmap = drawable.getBitmap();
                scrollBar.thumbWidth = scrollBar.thumbBitmap.getWidth();
                scrollBar.thumbHeight = scrollBar.thumbBitmap.getHeight();
            }
            scrollBar.invalidate();
        }

        if (fullButton != null) {
            androidx.savedstate.UiHelpers.tintBarIcon(ThemeManager.getInstance().defaultTheme, fullButton);
        }

        if (moreButton != null) {
            androidx.savedstate.UiHelpers.tintBarIcon(ThemeManager.getInstance().defaultTheme, moreButton);
        }

        if (museView != null) {
            museView.setBackgroundColor(ThemeManager.getInstance().defaultTheme.getBackgroundColor());
            museView.rootView.setBackgroundColor(ThemeManager.getInstance().defaultTheme.getBackgroundColor());
            museView.progressBar.setIndeterminateTintList(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.accentColor()));
            museView.fullButton.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.accentColor()));
            String themeName = ThemeManager.getInstance().getThemeName();
            // The muse view refreshes only when the theme name differs from the one it last
            // stored, then stores the new name, so repeated calls with the same theme do no
            // reload.
            if (!themeName.equals(museView.themeName)) {
                museView.refresh();
                museView.themeName = themeName;
            }
        }
    }

    /**
     * Compares the account name, an AI-active flag and a subscribed flag, both "1" or "0", with
     * what the muse view holds. It calls refresh only when at least one differs, e.g. the same
     * account becoming subscribed flips subscribedFlag from "0" to "1" and triggers exactly one
     * refresh.
     */
    public void refreshMuseState() {
        wm_Tablet_EditorMuseView museView = this.museView;
        String accountId = AccountManager.getInstance().getUsername();
        boolean subscribed = AccountManager.getInstance().isSubscribed();
        String museFlag = "0";
        String subscribedFlag = subscribed ? "1" : "0";
        if (AccountManager.getInstance().isAiActive()) {
            museFlag = "1";
        }
        if (museView.accountId.equals(accountId) && museView.museFlag.equals(museFlag) && subscribedFlag.equals(museView.subscribedFlag)) {
            return;
        }
        if (!museView.accountId.equals(accountId)) {
            museView.accountId = accountId;
        }
        if (!museView.museFlag.equals(museFlag)) {
            museView.museFlag = museFlag;
        }
        if (!museView.subscribedFlag.equals(subscribedFlag)) {
            museView.subscribedFlag = subscribedFlag;
        }
        museView.refresh();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (sliderBar != null) {
            sliderBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void init() {
        // Scrolls the editor's scroll view to its end.
        scrollView.fullScroll(View.FOCUS_DOWN);
    }

    @Subscribe
    public void onEvent(BusEvent event) {
        pendingEditorEvents.add(event);
        if (!paused) {
            for (BusEvent pending : pendingEditorEvents) {
                updateEditorState();
                break;
            }
            pendingEditorEvents.clear();
        }
    }

    @Subscribe
    public void onEvent(EventMessage event) {
        pendingSheetEvents.add(event);
        if (!paused) {
            flushPendingSheets();
        }
    }

    @Override
    public void reset() {
        loadingView.setVisibility(View.VISIBLE);
        editor.setEnabled(false);
        scrollView.set_scrolling_enabled(false);
    }

    @Override
    public void dismiss() {
        editor.setEnabled(true);
        loadingView.setVisibility(View.GONE);
        scrollView.set_scrolling_enabled(true);
    }

    /**
     * The mask disables both tool bar buttons and the editor; hiding it enables all three again.
     */
    public void setMaskVisible(boolean visible) {
        if (visible) {
            maskView.setVisibility(View.VISIBLE);
            fullButton.setEnabled(false);
            moreButton.setEnabled(false);
            editor.setEnabled(false);
            return;
        }
        maskView.setVisibility(View.GONE);
        fullButton.setEnabled(true);
        moreButton.setEnabled(true);
        editor.setEnabled(true);
    }

    @Override
    public void setHeader(String label) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.alert_dialog_theme);
        builder.setMessage(label);
        builder.setPositiveButton(getString(R.string.sub_now), new AccountActionFactory(this, 1));
        builder.setNegativeButton(getString(R.string.sub_not_now), new DialogButtonClickListener(9));
        builder.show();
    }


    @Override
    public void updateGroup(String anchorId, String name, String url, TextRange range) {
        showLinkDialog(anchorId, name, url, range);
    }

    @Override
    public void onClose() {
        focusView(editor);
    }

    @Override
    public void dismissPopup() {
        if (isAdded()) {
            BaseTabletActivity baseTabletActivity = (wm_Tablet_MainActivity) requireActivity();
            baseTabletActivity.startActivityWithClass(baseTabletActivity, wm_Tablet_SettingsSubscribeActivity.class, 0);
        }
    }

    @Override
    public boolean isSupported(String feature) {
        return ((wm_Tablet_MainActivity) requireActivity()).checkFeatureAccess(feature, false);
    }

    @Override
    public void postLoad() {
        InputMethodManager inputMethodManager = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(editor.getWindowToken(), 0);
        editor.clearFocus();
        applyKeyboardOffset(0);
    }

    /**
     * Drops the soft keyboard and the editor's focus before the main screen runs an action from
     * the keyboard tool bar; the same as postLoad.
     */
    public void hideInputs() {
        postLoad();
    }

    @Override
    public void setFlag(int flag, boolean isFlag) {
        // The flag is used as a string resource id for the toast text; isFlag picks the long
        // duration.
        Toast.makeText(requireContext(), flag, isFlag ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    @Override
    public void openLink(String url) {
        // The keyboard is dropped first, then the URL opens through a chooser with no title.
        postLoad();
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(Intent.createChooser(intent, null));
    }

    @Override
    public void hideKeyboard() {
        if (isAdded()) {
            ((wm_Tablet_MainActivity) requireActivity()).keyboardView.updateTabButtons();
            ((wm_Tablet_MainActivity) requireActivity()).keyboardView.updateImageButton();
        }
    }

    @Override
    public void openImage(String imageKey) {
        if (!isAdded()) return;

        ArrayList markerIds = editor.getMarkerIds();

        Bundle bundle = new Bundle();
        bundle.putString("default_key", imageKey);
        bundle.putStringArrayList("all_keys", markerIds);

        ((wm_Tablet_MainActivity) requireActivity()).startActivityWithExtras((wm_Tablet_MainActivity) requireActivity(), wm_ImagePreviewActivity.class, bundle, 0);

        editor.clearFocus();
        postLoad();
    }

    public void showLinkDialog(String name, String anchorName, String url, TextRange range) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext());
        builder.setTitle(R.string.link);

        View dialogView = getLayoutInflater().inflate(R.layout.wm_layout_link, null);

        TextInputLayout nameLayout = dialogView.findViewById(R.id.link_text_field);
        TextInputLayout anchorNameLayout = dialogView.findViewById(R.id.link_url_field);
        TextInputLayout urlLayout = dialogView.findViewById(R.id.link_title_field);

        EditText nameView = nameLayout.getEditText();
        EditText anchorNameView = anchorNameLayout.getEditText();
        EditText urlView = urlLayout.getEditText();

        // The box border uses the theme's strong border color when unfocused and its focus color
        // when focused.
        ColorStateList colorStateList = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_focused},
                        new int[]{android.R.attr.state_focused}
                },
                new int[]{
                        ThemeManager.getInstance().defaultTheme.borderStrongColor(),
                        ThemeManager.getInstance().defaultTheme.focusColor(),
                }
        );

        nameLayout.setBoxStrokeColorStateList(colorStateList);
        anchorNameLayout.setBoxStrokeColorStateList(colorStateList);
        urlLayout.setBoxStrokeColorStateList(colorStateList);

        nameLayout.setHintTextColor(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.getHintTextColor()));
        anchorNameLayout.setHintTextColor(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.getHintTextColor()));
        urlLayout.setHintTextColor(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.getHintTextColor()));

        // If any field has no EditText, it returns before the view is attached and no dialog is
        // shown.
        if (nameView == null || anchorNameView == null || urlView == null) return;

        nameView.setPadding(30, 0, 30, 0);
        anchorNameView.setPadding(30, 0, 30, 0);
        urlView.setPadding(30, 0, 30, 0);

        builder.setView(dialogView);

        // Null or empty values leave the matching field blank for the user to fill in.
        if (!TextUtils.isEmpty(name)) {
            nameView.setText(name);
        }

        if (!TextUtils.isEmpty(anchorName)) {
            anchorNameView.setText(anchorName);
        }

        if (!TextUtils.isEmpty(url)) {
            urlView.setText(url);
        }

        // SaveClickListener gets the three field views and the text range, with code 1, so OK
        // reads whatever the user typed.
        builder.setPositiveButton(R.string.ok, new SaveClickListener(this, nameView, anchorNameView, urlView, range, 1));

        builder.setNegativeButton(R.string.cancel, new DismissClickListener(14));

        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogShowListener3(this, dialog, 1));

        focusView(nameView);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().defaultTheme.getDialogBackgroundColor()));
        dialog.getWindow().setWindowAnimations(R.style.dialog);
        // Pins the dialog to the top of the window, and params.y moves it 100 pixels down from
        // there.
        dialog.getWindow().setGravity(Gravity.TOP);

        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.y = 100;
        dialog.getWindow().setAttributes(params);

        dialog.show();
    }

    @Override
    public void setFontSize(int size) {
        scrollView.smoothScrollBy(0, size);
    }

    public void pickImage() {
        postLoad();
        Intent pickIntent;
        // From API 33 the system photo picker action is used; older versions pick from the
        // external images collection.
        if (Build.VERSION.SDK_INT >= 33) {
            pickIntent = new Intent(MediaStore.ACTION_PICK_IMAGES);
        } else {
            pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        }
        pickImageLauncher.launch(pickIntent);
    }

    public void takePhoto() {
        postLoad();
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The file name prefix is "IMG_" plus a yyyyMMdd_HHmmss stamp; createTempFile adds a
        // unique suffix before ".jpeg" in the app's external pictures folder.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "IMG_" + timeStamp + "_";
        File storageDir = requireActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File photoFile = null;
        try {
            // If the file cannot be created, photoFile stays null and no capture is launched.
            photoFile = File.createTempFile(imageFileName, ".jpeg", storageDir);
        } catch (IOException e) {
            // Ignore
        }
        Uri photoURI = null;
        if (photoFile != null) {
            cameraImagePath = photoFile.getAbsolutePath();
            // The authority is the package name plus ".fileprovider", which must match the
            // FileProvider declared for the app, or getUriForFile throws.
            photoURI = FileProvider.getUriForFile(requireContext(), requireActivity().getPackageName() + ".fileprovider", photoFile);
        }
        if (photoURI != null) {
            // The camera app writes the full image to the given URI, so write permission on it is
            // granted with the intent.
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            captureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            imageCaptureLauncher.launch(captureIntent);
        }
    }

    @Override
    public void saveImage(String url) {
        pendingImageName = url;
        // Below API 30 the public Pictures folder needs WRITE_EXTERNAL_STORAGE; without it, the
        // request is sent to storagePermissionLauncher and nothing is saved here.
        if (Build.VERSION.SDK_INT < 30) {
            if (!hasPermission(requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                storagePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            } else {
                saveImageToGallery();
            }
        } else {
            saveImageToGallery();
        }
    }

    @Override
    public void setCaption(String caption) {
        Toast.makeText(requireContext(), caption, Toast.LENGTH_LONG).show();
    }

    @Override
    public void editTableAt(int at, String item) {
        if (activityRef != null && activityRef.get() != null) {
            wm_Tablet_MainActivity mainActivity = ((wm_Tablet_MainActivity) activityRef.get());
            if (!AccountManager.getInstance().isSubscribed()) {
                mainActivity.showSubscriptionDialog(mainActivity.getString(R.string.table_sub_alert));
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putInt("para_location", at);
            bundle.putString("table_text", item);
            mainActivity.startActivityWithExtras(mainActivity, wm_Tablet_TableActivity.class, bundle, 7004);
        }
    }

    @Override
    public void onTapConfirmed() {
        ArrayList items = editor.collectHeadings();
        postLoad();
        if (sliderBar != null && !items.isEmpty()) {
            sliderBar.showItems(items);
        }
    }

    @Override
    public void onItemsLoaded(HashMap items) {
        int cursor = (Integer) items.get("start");
        editor.setSelectionSafe(cursor, cursor);
        editor.scrollToSelection();
        if (scrollBar != null) {
            scrollBar.setAlpha(0);
            scrollBar.setVisibility(View.GONE);
        }
    }


    /**
     * Takes the keyboard height in pixels. It records it and pads the scroll view by it, then
     * tells the keyboard view the height. The keyboard view's default view appears only when
     * neither inputLocked nor awaitingFocus is set, and the editor scrolls to the selection unless
     * inputLocked.
     */
    public void showKeyboard(int cursorHeight) {
        toolPanelShown = false;
        lastCursorPosition = cursorHeight;
        updateScrollPadding(cursorHeight);
        ((wm_Tablet_MainActivity) requireActivity()).keyboardView.showKeyboard(cursorHeight);

        if (!inputLocked && !awaitingFocus) {
            ((wm_Tablet_MainActivity) requireActivity()).keyboardView.showDefaultView();
        }

        if (!inputLocked) {
            editor.scrollToSelection();
        }

        editor.setCursorVisible(true);
        updateBottomMargin(cursorHeight);
        editor.restyleVisibleText();
    }

    @Override
    public int getLevel() {
        boolean hardwareHidden = wm_Application.instance.getResources().getConfiguration().keyboard == Configuration.KEYBOARD_QWERTY;
        boolean keyboardFaceVisible = isAdded() && ((wm_Tablet_MainActivity) requireActivity()).keyboardView.hasFocus();

        int availableHeight;
        if (hardwareHidden && (editor.isFocused() || keyboardFaceVisible)) {
            if (toolPanelShown) {
                availableHeight = fitKeyboardHeight(lastCursorPosition);
            } else {
                availableHeight = lastCursorPosition;
            }
        } else if (toolPanelShown) {
            availableHeight = fitKeyboardHeight(lastCursorPosition);
        } else {
            availableHeight = lastCursorPosition;
            if (availableHeight == 0) {
                availableHeight = -(isAdded() ? ((wm_Tablet_MainActivity) requireActivity()).keyboardView.get_keyboard_actions_bar_height() : DisplayUtils.dpToPx(50, true));
            }
        }

        int abHeight = 0;
        if (isAdded()) {
            TypedValue tv = new TypedValue();
            // If the theme does not resolve actionBarSize, the action bar height stays 0.
            if (requireActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                abHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            }
        }

        int kbActionsHeight = isAdded() ? ((wm_Tablet_MainActivity) requireActivity()).keyboardView.get_keyboard_actions_bar_height() : DisplayUtils.dpToPx(50, true);
        return wm_Application.getScreenHeight() - abHeight - availableHeight - kbActionsHeight;
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(requireContext(), R.style.alert_dialog_theme);
        alertDialog.setMessage(R.string.delete_all_text_warn);

        alertDialog.setPositiveButton(getString(R.string.delete_all_text_confirm), new EditorDialogClickListener(this, readOnly, 1));

        alertDialog.setNegativeButton(getString(R.string.cancel), new DialogButtonClickListener(9));

        AlertDialog dialog = alertDialog.create();
        dialog.setOnShowListener(new DialogShowListener(dialog, 24));
        if (dialog.getWindow() != null) {
            dialog.getWindow().setWindowAnimations(R.style.dialog);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().defaultTheme.getDialogBackgroundColor()));
        }
        dialog.show();
    }

    @Override
    public void applyStyle(EditableText style) {
        if (activityRef != null && activityRef.get() != null) {
            wm_MindMapView mindMapView = ((wm_Tablet_MainActivity) activityRef.get()).mindMapView;
            if (mindMapView != null) {
                mindMapView.focusTopic(style, null);
            }
        }
    }

    @Override
    public void setLabelAt(int index, String label) {
        if (isAdded()) {
            ((wm_Tablet_MainActivity) requireActivity()).keyboardView.showAiWithText(label);
        }
        MainHandler.postDelayed(new EditorActionRunnable(this, index, 2), 300);
    }

    @Override
    public void bindItem(EditableText item, String style) {
        if (activityRef != null && activityRef.get() != null) {
            wm_MindMapView mindMapView = ((wm_Tablet_MainActivity) activityRef.get()).mindMapView;
            if (mindMapView != null) {
                mindMapView.focusTopic(item, style);
            }
        }
    }

    @Override
    public void insertSpan(int location, String name, String style, EditableText text) {
        postLoad();
        if (isAdded()) {
            wm_Tablet_MainActivity mainActivity = (wm_Tablet_MainActivity) requireActivity();
            SessionState.getInstance().profile = new NodeSpec(location, name, style, text);
            TaskRunner.execute("main", new UiActionTask(1, mainActivity));

            // Inflate the mind map layout on first use
            ViewStub mindMapStub = mainActivity.mindMapStub;
            // A ViewStub leaves its parent once inflated, so this branch runs only on first use;
            // later calls reuse the views stored on the activity.
            if (mindMapStub != null && mindMapStub.getParent() != null) {
                View mindMapLayout = mainActivity.mindMapStub.inflate();
                mainActivity.mindMapView = mindMapLayout.findViewById(R.id.mindmap_view);
                mainActivity.toolButtonTwo = mindMapLayout.findViewById(R.id.mindmap_style_btn);
                mainActivity.toolButtonOne = mindMapLayout.findViewById(R.id.mindmap_reset_btn);
                mainActivity.toolButtonThree = mindMapLayout.findViewById(R.id.mindmap_ai_btn);
                mainActivity.headerLayout = mindMapLayout.findViewById(R.id.mindmap_tool_bar);
                mainActivity.logoImage = mindMapLayout.findViewById(R.id.mindmap_close_btn);
                mainActivity.logoImageAlt = mindMapLayout.findViewById(R.id.mindmap_share_btn);
                mainActivity.actionButtonLeft = mindMapLayout.findViewById(R.id.mindmap_inserttopic_btn);
                mainActivity.actionButtonRight = mindMapLayout.findViewById(R.id.mindmap_insertsubtopic_btn);
                mindMapLayout.findViewById(R.id.mindmap_layout).setOnClickListener(new app.ui.EditorClickListener(1));

                FrameLayout.LayoutParams toolBarParams = (FrameLayout.LayoutParams) mainActivity.headerLayout.getLayoutParams();
                int defaultStatusBarHeight = DisplayUtils.dpToPx(24.0F, true);
                int identifier = mainActivity.getResources().getIdentifier("status_bar_height", "dimen", "android");
                // The tool bar grows by the system status bar height, or by 24 dp when the
                // platform dimension is missing, e.g. a 56-pixel bar with a 63-pixel status bar
                // becomes 119.
                toolBarParams.height = (identifier > 0 ? mainActivity.getResources().getDimensionPixelSize(identifier) : defaultStatusBarHeight)
                        + toolBarParams.height;
                mainActivity.headerLayout.setLayoutParams(toolBarParams);
            }
            if (mainActivity.mindMapStub != null) {
                mainActivity.mindMapStub.setVisibility(View.VISIBLE);
            }

            // Listeners and the reset run on every call, not only after inflation, so each opening
            // starts from a fresh map state.
            mainActivity.mindMapView.listener = new WeakReference<>(mainActivity);
            mainActivity.mindMapView.setBackgroundColor(ThemeManager.getInstance().defaultTheme.getBackgroundColor());
            mainActivity.mindMapView.reset();
            mainActivity.toolButtonOne.setOnClickListener(new MindMapClickListener(mainActivity, 0));
            mainActivity.toolButtonTwo.setOnClickListener(new MindMapClickListener(mainActivity, 1));
            mainActivity.toolButtonThree.setOnClickListener(new MindMapClickListener(mainActivity, 2));
            mainActivity.actionButtonLeft.setOnClickListener(new MindMapClickListener(mainActivity, 3));
            mainActivity.actionButtonRight.setOnClickListener(new MindMapClickListener(mainActivity, 4));
            mainActivity.logoImage.setOnClickListener(new MindMapClickListener(mainActivity, 5));
            mainActivity.logoImageAlt.setOnClickListener(new MindMapClickListener(mainActivity, 6));
            mainActivity.mindMapVisible = true;
            mainActivity.actionButtonLeft.setVisibility(View.GONE);
            mainActivity.actionButtonRight.setVisibility(View.GONE);

            // The editor is disabled while the mind map covers it.
            View editorView = mainActivity.editorFragment.editor;
            if (editorView != null) {
                editorView.setEnabled(false);
            }
            mainActivity.mindMapView.requestFocus();
            mainActivity.applyTheme();

            // MessageLayout is built from the NodeSpec fields just stored, so the map shows the
            // location, name, style and text passed to this call.
            if (SessionState.getInstance().profile != null) {
                NodeSpec request = SessionState.getInstance().profile;
                MessageLayout data = new MessageLayout(request.kind, request.label, request.name, request.textStyle);
                mainActivity.mindMapView.set_mindmap(data);
            }
        }
    }

    @Override
    public void refresh() {
        if (isAdded()) {
            ((wm_Tablet_MainActivity) requireActivity()).keyboardView.updateUndoButtons();
        }
    }

    /**
     * While attached, the feature check can cancel the insert; when detached, the check is
     * skipped. The keyboard and panel are dropped before insertWithQuote, so the insert happens
     * with the keyboard area collapsed.
     */
    public void applyLink(String anchorId, String name, String uri) {
        if (isAdded()) {
            if (!((wm_Tablet_MainActivity) requireActivity()).checkFeatureAccess(name, false))
                return;
        }
        toolPanelShown = false;
        if (isAdded()) {
            ((wm_Tablet_MainActivity) requireActivity()).hideKeyboard();
        }
        postLoad();
        editor.insertWithQuote(anchorId, name, uri);
    }

    @Override
    public void toggleMode() {
        if (awaitingFocus && editor.isFocused()) {
            awaitingFocus = false;
            if (isAdded()) {
                ((wm_Tablet_MainActivity) requireActivity()).keyboardView.showDefaultView();
            }
        }

        updateKeyboardState(lastCursorPosition, softKeyboardFocused, ((wm_Tablet_MainActivity) requireActivity()).keyboardView.hasFocus());
    }

    /**
     * Picks the layout path. With a tool panel, the height is fitted and kept as an offset either
     * way. Without one, showKeyboard runs when the soft keyboard is focused on the editor or
     * keyboard view, or when the height is non-zero. Otherwise a height of 0 collapses the area,
     * e.g. height 0 and no focus leads to applyKeyboardOffset(0).
     */
    public void updateKeyboardState(int at, boolean softKeyboardFocused, boolean delKeyboardHasFocus) {
        this.softKeyboardFocused = softKeyboardFocused;

        if (softKeyboardFocused && (editor.isFocused() || delKeyboardHasFocus)) {
            if (toolPanelShown) {
                int faceHeight = fitKeyboardHeight(at);
                applyKeyboardOffset(faceHeight);
            } else {
                showKeyboard(at);
            }
        } else {
            if (toolPanelShown) {
                int faceHeight = fitKeyboardHeight(at);
                applyKeyboardOffset(faceHeight);
            } else {
                if (at == 0) {
                    applyKeyboardOffset(0);
                } else {
                    showKeyboard(at);
                }
            }
        }
    }

    /**
     * With a tool panel, the keyboard view is offset by the face height and the scroll view padded
     * to match. Without one, padding, stored height and keyboard view state are reset and the
     * caret is hidden. Either way the keyboard view's bottom margin becomes 0.
     */
    public void applyKeyboardOffset(int faceHeight) {
        if (toolPanelShown) {
            ((wm_Tablet_MainActivity) requireActivity()).keyboardView.keyboardOffset = faceHeight;
            ((wm_Tablet_MainActivity) requireActivity()).keyboardView.updateLayout();
            updateScrollPadding(faceHeight);
            editor.scrollToSelection();
        } else {
            updateScrollPadding(0);
            lastCursorPosition = 0;
            ((wm_Tablet_MainActivity) requireActivity()).keyboardView.resetState();
            editor.setCursorVisible(false);
        }
        updateBottomMargin(0);
        editor.restyleVisibleText();
    }

    // Falls back to a default height when the reported keyboard height is too small
    public static int fitKeyboardHeight(int at) {
        // E.g. a reported 120 becomes 910 in portrait or 800 in landscape; 300 and above, such as
        // 450, are kept as given.
        if (DisplayUtils.isLandscape()) {
            if (at < 300) {
                at = 800;
            }
        } else {
            if (at < 300) {
                at = 910;
            }
        }
        return at;
    }

    /**
     * Sets the keyboard view's bottom margin to the height. When the height is 0 or less and the
     * editor fragment has no panel, no editor focus and no import running, the keyboard view is
     * reset too.
     */
    public void updateBottomMargin(int keyboardHeight) {
        wm_Tablet_MainActivity mainActivity = (wm_Tablet_MainActivity) requireActivity();

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mainActivity.keyboardView.getLayoutParams();
        params.setMargins(0, 0, 0, keyboardHeight);
        mainActivity.keyboardView.requestLayout();

        if ((keyboardHeight <= 0) && mainActivity.editorFragment != null && !mainActivity.editorFragment.toolPanelShown && !mainActivity.editorFragment.editor.isFocused() && !mainActivity.importing) {
            mainActivity.keyboardView.resetState();
        }

        boolean isEnable = false;
        if (keyboardHeight > 0) {
            isEnable = true;
        }

        // A positive height switches layout mode 3 to 2, and 200 ms later SearchBarRunnable gets
        // whether a keyboard is showing; the heading slider is hidden while it is.
        if (isEnable && mainActivity.layoutMode == 3) {
            mainActivity.setLayoutMode(2);
        }

        MainHandler.postDelayed(new SearchBarRunnable(mainActivity, isEnable, 0), 200);

        if (keyboardHeight > 0) {
            if (sliderBar != null) {
                sliderBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Bottom padding is the keyboard actions bar plus the given height plus 56 dp, e.g. actions
     * bar 120, height 700 and 56 dp at density 2 give 932 pixels.
     */
    public void updateScrollPadding(int i) {
        i = (((wm_Tablet_MainActivity) requireActivity()).keyboardView.get_keyboard_actions_bar_height() + i);
        scrollView.setPadding(0, 0, 0, i + DisplayUtils.dpToPx(56, true));
    }

    /**
     * Nothing happens when no image key is pending or the cache has no original for it. Otherwise
     * the original is copied into the public Pictures folder as "IMG_quillo_" plus the key,
     * stamped with the current time, and announced to the media scanner. A copy failure shows the
     * exception text in a long toast.
     */
    public void saveImageToGallery() {
        if (!TextUtils.isEmpty(pendingImageName)) {
            File sourceFile = AttachmentCache.getInstance().getOriginal(pendingImageName);
            if (sourceFile != null) {
                File galleryDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                if (!galleryDir.exists()) {
                    galleryDir.mkdirs();
                }

                File destFile = new File(galleryDir, "IMG_quillo_" + pendingImageName);
                try {
                    FileCopier.copy(sourceFile, destFile);
                    destFile.setLastModified(new Date().getTime());
                    Intent mediaIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    mediaIntent.setData(Uri.fromFile(destFile));
                    requireActivity().sendBroadcast(mediaIntent);
                    Toast.makeText(requireActivity(), R.string.saved, Toast.LENGTH_SHORT).show();
                } catch (IOException e) {
                    Toast.makeText(requireActivity(), e.toString(), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public void handleCapturedImage() {
        // Uses the path stored by takePhoto before the capture was launched.
        File imgFile = new File(cameraImagePath);
        // Only an existing file is handed to the attachment cache; the result comes back through
        // ResultCallback.
        if (imgFile.exists()) {
            AttachmentCache.getInstance().prepareUpload(imgFile, requireContext(), new ResultCallback(this, 4));
        }
    }

    /**
     * Layout mode 1 drops the editor keyboard and switches to mode 3; every other mode switches to
     * mode 1.
     */
    public void handleBack() {
        if (isAdded()) {
            wm_Tablet_MainActivity mainActivity = (wm_Tablet_MainActivity) requireActivity();
            if (mainActivity.layoutMode == 1) {
                if (mainActivity.editorFragment != null) {
                    mainActivity.editorFragment.postLoad();
                }
                mainActivity.setLayoutMode(3);
            } else {
                mainActivity.setLayoutMode(1);
            }
        }
    }

    /**
     * True shows the camera title and message, false the photo library ones. OK goes to
     * AccountActionFactory code 0; cancel goes to DismissClickListener code 15.
     */
    public void showPermissionRationale(boolean isReadWritePermission) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.alert_dialog_theme);

        if (isReadWritePermission) {
            builder.setTitle(getString(R.string.request_camera_title));
            builder.setMessage(getString(R.string.request_camera_msg));
        } else {
            builder.setTitle(getString(R.string.request_photo_library_title));
            builder.setMessage(getString(R.string.request_photo_library_msg));
        }

        builder.setPositiveButton(R.string.ok, new AccountActionFactory(this, 0));

        builder.setNegativeButton(R.string.cancel, new DismissClickListener(15));

        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogShowListener(dialog, 25));

        // requireNonNull throws if the dialog has no window, instead of silently skipping the
        // background color.
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().defaultTheme.getDialogBackgroundColor()));

        dialog.show();
    }

}
