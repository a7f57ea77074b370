/*
 * A screen that lists the sheets of one group in a RecyclerView and drives the toolbar menu for
 * three modes: normal browsing, multi-select and drag sorting. onCreateView reads the group id and
 * flags from the arguments. It then either creates a new sheet and opens the editor, or asks
 * SheetManager to notify and refresh the list. toggleSelection switches the toolbar to the
 * selection menu on the first pick, and exitSelection or updateSelectionTitle restore the normal
 * menu. Diffs from SheetManager arrive through applyChanges, which turns them into adapter
 * notifications. Exports check storage permission on older Android versions and pass the sheets to
 * exportSheets, which writes a file or renders through the web view.
 */
package app.ui;

import android.Manifest;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.sheet.Group;
import app.sheet.GroupManager;
import app.sheet.PendingPredicate;
import app.sheet.Sheet;
import app.sheet.SheetManager;
import app.sync.FileHolder;
import app.sync.MainHandler;
import app.sync.SessionState;
import app.sync.SheetDatabase;
import app.sync.TaskRunner;
import app.sync.AccountManager;
import app.sync.DisplayUtils;
import app.theme.ThemeManager;
import export.RenderRegistry;
import export.RenderTask;

import co.renbevio.android.activities.wm_EditorActivity;
import co.renbevio.android.activities.wm_SearchActivity;
import co.renbevio.android.activities.wm_SheetsActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;

import pro.renbevio.android.R;

/**
 * Its state is public because static toggleSelection and the listener and callback objects built
 * here (SheetMenuItemListener, ResponseCallback, DeferredAction2 and others) receive the fragment
 * and read or change it.
 */
public class SheetsFragment extends Fragment {
    /**
     * Group guid from the arguments. The strings "all", "1", "2", "fav" and "search" are compared
     * against it to hide or show menu items and to decide whether sorting is allowed.
     */
    public String groupId;
    /**
     * Toolbar menu that showNormalMenu and showSearchMenu clear and refill, and that
     * toggleSelection inflates the selection actions into.
     */
    public Menu menu;
    public String sheetContent;
    public ProgressBar loadingView = null;
    public RecyclerView sheetsView;
    public SheetListAdapter adapter;
    public AlertDialog dialog;
    public MenuItem favItem, unfavItem;
    public MenuItem pinItem, unpinItem;
    public ItemTouchHelper touchHelper;
    /**
     * Selection mode and sort mode block each other: toggleSortMode returns early while selecting,
     * and toggleSelection is the only place that turns selection on.
     */
    public boolean selectionMode;
    public boolean sortMode;
    public boolean searchSheet;
    public RecyclerView.ViewHolder viewHolder;
    public TextView noDataView;
    public WebView webView;
    public AlertDialog subscriptionDialog;
    /**
     * Which export to resume once storage permission is granted: 1 image, 2 PDF, 3 doc, 4 .renbevio,
     * 5 Markdown, 0 none. These codes differ from the format numbers given to exportSheets, where
     * .renbevio is 5 and Markdown is 4.
     */
    public int pendingExport = 0;

    /**
     * Registered as a field initializer so the launcher exists before the fragment is created,
     * which registerForActivityResult requires. The callback resumes the export that pendingExport
     * names.
     */
    public final ActivityResultLauncher<String> permissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.RequestPermission(),
                    isGranted -> {
                        // When permission is granted, the export method runs again and now finds
                        // the permission held, so it calls exportSheets instead of launching the
                        // request. Example: exportPdf on API 29 sets pendingExport to 2, the user
                        // grants, case 2 calls exportPdf, and that exports format 2.
                        if (isGranted) {
                            // Permission is granted. Now, you can export the file.
                            switch (pendingExport) {
                                case 1:
                                    exportImage();
                                    break;
                                case 2:
                                    exportPdf();
                                    break;
                                case 3:
                                    exportDoc();
                                    break;
                                case 4:
                                    exportRenbevio();
                                    break;
                                case 5:
                                    exportMarkdown();
                                    break;
                            }
                        }
                        // Reset after both grant and denial, so a denied request leaves no export
                        // waiting for the next permission result.
                        pendingExport = 0;
                    }
            );

    /**
     * Set from the "create_sheet" argument. When true, onCreateView saves a new sheet and opens it
     * instead of listing the group.
     */
    public boolean createSheet;
    public int count;

    public SheetsFragment() {}

    /**
     * Packs the group id, the create and search flags and the optional initial text into the
     * argument bundle under the keys that onCreateView reads back.
     */
    public static SheetsFragment newInstance(String title, boolean createSheet, String content,boolean searchSheet) {
        SheetsFragment fragment = new SheetsFragment();
        Bundle args = new Bundle();
        args.putString("group_id", title);
        args.putBoolean("create_sheet", createSheet);
        args.putBoolean("search_sheet", searchSheet);
        args.putString("sheet_content", content);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The selected sheets: those of the manager whose pending flag toggleSelection set. The
     * selection menu's actions, the exports among them, act on this list.
     */
    public static ArrayList<Sheet> getSheets() {
        return SheetManager.getInstance().getVisibleSheets();
    }

    /**
     * Only acts when hosted by wm_SheetsActivity, where it hides the floating button before a mode
     * change or before the editor opens.
     */
    public final void notifySheetsActivity() {
        if (getActivity() instanceof wm_SheetsActivity) {
            wm_SheetsActivity sheetsActivity = (wm_SheetsActivity) getActivity();
            ThemedActivity.hideFloatingButton(sheetsActivity.fabButton);
        }
    }
    /**
     * Same idea for wm_SearchActivity, which gets the chance to prepare before a sheet action
     * starts.
     */
    public final void notifySearchActivity() {
        if (getActivity() instanceof wm_SearchActivity) {
            ((wm_SearchActivity) getActivity()).prepareForSheetAction();
        }
    }


    /**
     * Toggles one sheet's pending flag and keeps the toolbar in step with it. It returns false
     * without changes only for sheets in the introduction set while in the "all" group; every
     * other call returns true. The first call switches into selection mode and builds the menu,
     * and later calls only flip the flag and recompute which items are visible.
     */
    public static boolean toggleSelection(SheetsFragment sheetsFragment, String sheetId, int position) {
        if (sheetsFragment.groupId.equals("all")) {
            // Sheets in this set can't be selected from the "all" group
            if (((HashSet<String>) SheetDatabase.getInstance().getIntroductionGuids()).contains(sheetId)) {
                return false;
            }
        }
        // The menu is built once per selection session; showSearchMenu clears the menu first, so
        // the inflated items below replace the normal ones.
        if (!sheetsFragment.selectionMode) {
            sheetsFragment.selectionMode = true;
            sheetsFragment.showSearchMenu();
            // Group "1" and hidden groups get only the put-back and erase actions. Every other
            // group gets move, delete, export, favorite and pin.
            if (sheetsFragment.groupId.equals("1") || GroupManager.getInstance().isHidden(sheetsFragment.groupId)) {
                sheetsFragment.requireActivity().getMenuInflater().inflate(R.menu.wm_put_back_menu, sheetsFragment.menu);
                MenuItem putBackItem = sheetsFragment.menu.findItem(R.id.put_back_item);
                putBackItem.setOnMenuItemClickListener(new SheetMenuItemListener(0, sheetsFragment));
                MenuItem eraseItem = sheetsFragment.menu.findItem(R.id.erase_item);
                eraseItem.setOnMenuItemClickListener(new SheetMenuItemListener(5, sheetsFragment));
            } else {
                // Each item gets its own SheetMenuItemListener code, which picks the action when
                // that item is clicked.
                sheetsFragment.requireActivity().getMenuInflater().inflate(R.menu.wm_edit_sheet_menu, sheetsFragment.menu);
                MenuItem moveItem = sheetsFragment.menu.findItem(R.id.move_item);
                MenuItem deleteItem = sheetsFragment.menu.findItem(R.id.delete_item);
                MenuItem exportItem = sheetsFragment.menu.findItem(R.id.export_item);
                SubMenu exportMenu;

                // Move and delete are hidden in group "2" but stay visible everywhere else.
                moveItem.setVisible(!sheetsFragment.groupId.equals("2"));
                deleteItem.setVisible(!sheetsFragment.groupId.equals("2"));
                exportItem.setVisible(true);
                moveItem.setOnMenuItemClickListener(new SheetMenuItemListener(6, sheetsFragment));
                deleteItem.setOnMenuItemClickListener(new SheetMenuItemListener(7, sheetsFragment));

                // getSubMenu can return null, so the six export entries are only wired when the
                // submenu exists.
                exportMenu = exportItem.getSubMenu();
                if (exportMenu != null) {
                    exportMenu.findItem(R.id.export_image).setOnMenuItemClickListener(new SheetMenuItemListener(8, sheetsFragment));
                    exportMenu.findItem(R.id.export_pdf).setOnMenuItemClickListener(new SheetMenuItemListener(9, sheetsFragment));
                    exportMenu.findItem(R.id.export_doc).setOnMenuItemClickListener(new SheetMenuItemListener(10, sheetsFragment));
                    exportMenu.findItem(R.id.export_md).setOnMenuItemClickListener(new SheetMenuItemListener(11, sheetsFragment));
                    exportMenu.findItem(R.id.export_txt).setOnMenuItemClickListener(new SheetMenuItemListener(12, sheetsFragment));
                    exportMenu.findItem(R.id.export_renbevio).setOnMenuItemClickListener(new SheetMenuItemListener(13, sheetsFragment));
                }

                // The favorite and pin items are kept in fields because the visibility checks
                // below run again on every later toggle.
                sheetsFragment.favItem = sheetsFragment.menu.findItem(R.id.fav_item);
                sheetsFragment.unfavItem = sheetsFragment.menu.findItem(R.id.unfav_item);
                sheetsFragment.favItem.setOnMenuItemClickListener(new SheetMenuItemListener(1, sheetsFragment));
                sheetsFragment.unfavItem.setOnMenuItemClickListener(new SheetMenuItemListener(2, sheetsFragment));


                sheetsFragment.pinItem = sheetsFragment.menu.findItem(R.id.pin_item);
                sheetsFragment.unpinItem = sheetsFragment.menu.findItem(R.id.unpin_item);

                // Pinning is not offered in the "all" or "search" views.
                if ("all".equals(sheetsFragment.groupId) || "search".equals(sheetsFragment.groupId)) {
                    sheetsFragment.pinItem.setVisible(false);
                    sheetsFragment.unpinItem.setVisible(false);
                } else {
                    sheetsFragment.pinItem.setVisible(true);
                    sheetsFragment.unpinItem.setVisible(true);
                }


                sheetsFragment.pinItem.setOnMenuItemClickListener(new SheetMenuItemListener(3, sheetsFragment));
                sheetsFragment.unpinItem.setOnMenuItemClickListener(new SheetMenuItemListener(4, sheetsFragment));

            }
        }

        // The flag is flipped before updateSelectionTitle counts pending sheets. Clearing the last
        // one makes that count zero and leaves selection mode.
        Sheet sheet = SheetManager.getInstance().findSheet(sheetId);
        sheet.pending = !sheet.pending;
        sheetsFragment.updateSelectionTitle();
        // Unfavorite shows only when every sheet from getVisibleSheets is a favorite; one
        // non-favorite shows favorite instead. Example: three sheets with one unmarked give allFav
        // false, so favItem is visible.
        if (sheetsFragment.unfavItem != null && sheetsFragment.favItem != null) {
            if (!sheetsFragment.groupId.equals("2")) {
                ArrayList<Sheet> sheets = SheetManager.getInstance().getVisibleSheets();
                boolean allFav = true;
                for (Sheet sheet1 : sheets) {
                    if (!sheet1.favorite) {
                        allFav = false;
                        break;
                    }
                }
                if (allFav) {
                    sheetsFragment.unfavItem.setVisible(true);
                    sheetsFragment.favItem.setVisible(false);
                } else {
                    sheetsFragment.unfavItem.setVisible(false);
                    sheetsFragment.favItem.setVisible(true);
                }
            } else {
                sheetsFragment.favItem.setVisible(false);
                sheetsFragment.unfavItem.setVisible(false);
            }
        }
        if (sheetsFragment.unpinItem != null && sheetsFragment.pinItem != null) {
            if (!sheetsFragment.groupId.equals("2")) {
                ArrayList<Sheet> sheets = SheetManager.getInstance().getVisibleSheets();
                boolean allPinned = true;
                for (Sheet sheet1 : sheets) {
                    if (!sheet1.pinned) {
                        allPinned = false;
                        break;
                    }
                }

                // Pin visibility follows the same all-or-nothing test as favorites. Without a
                // subscription, pin is always shown and unpin hidden, whatever the sheets' state.
                if ("all".equals(sheetsFragment.groupId)
                        || "search".equals(sheetsFragment.groupId)) {
                    sheetsFragment.pinItem.setVisible(false);
                    sheetsFragment.unpinItem.setVisible(false);
                } else {
                    if (!AccountManager.getInstance().isSubscribed()) {
                        sheetsFragment.unpinItem.setVisible(false);
                        sheetsFragment.pinItem.setVisible(true);
                    } else {
                        if (allPinned) {
                            sheetsFragment.unpinItem.setVisible(true);
                            sheetsFragment.pinItem.setVisible(false);
                        } else {
                            sheetsFragment.unpinItem.setVisible(false);
                            sheetsFragment.pinItem.setVisible(true);
                        }
                    }
                }
            } else {
                sheetsFragment.pinItem.setVisible(false);
                sheetsFragment.unpinItem.setVisible(false);
            }
        }
        // Rebinds only the toggled row so its selected look updates.
        sheetsFragment.adapter.notifyItemChanged(position);
        return true;
    }

    /**
     * Rebuilds the normal toolbar: it clears the menu, inflates wm_sheet_menu, and restores the
     * title, back arrow, bar colors and system bar icon style from the default theme.
     */
    public final void showNormalMenu() {

        if (getActivity() instanceof wm_SheetsActivity) {
            wm_SheetsActivity sheetsActivity = (wm_SheetsActivity) getActivity();
            sheetsActivity.updateLockIcon();
        }
        // Clearing first drops any selection or sort items before the normal menu is inflated.
        menu.clear();
        ((ThemedActivity) requireActivity()).toolbar.setTitleTextColor(ThemeManager.getInstance().defaultTheme.titleTextColor());
        requireActivity().getMenuInflater().inflate(R.menu.wm_sheet_menu, menu);
        MenuItem mainSearchItem = menu.findItem(R.id.search_item);
        // Search is hidden inside a search result and in groups for which GroupManager reports
        // isSyncableUnlocked. applyChanges repeats the same rule.
        mainSearchItem.setVisible(!searchSheet&& !GroupManager.getInstance().isSyncableUnlocked(groupId));
        Objects.requireNonNull(((ThemedActivity) requireActivity()).getSupportActionBar()).setDisplayShowTitleEnabled(true);
        Objects.requireNonNull(((ThemedActivity) requireActivity()).getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_baseline_arrow_back_24, null);
        if (drawable != null) {
            DrawableCompat.setTint(drawable, ThemeManager.getInstance().defaultTheme.getIconColor());
            Objects.requireNonNull(((ThemedActivity) requireActivity()).getSupportActionBar()).setHomeAsUpIndicator(drawable);
        }
        Objects.requireNonNull(((ThemedActivity) requireActivity()).getSupportActionBar()).setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().defaultTheme.getBackgroundColor()));
        requireActivity().getWindow().setNavigationBarColor(ThemeManager.getInstance().defaultTheme.getBackgroundColor());
        // A dark theme keeps light system bar icons (no LIGHT flags). A light theme sets both
        // LIGHT flags so the icons turn dark.
        if (ThemeManager.getInstance().defaultTheme.isDarkTheme()) {
            requireActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        } else {
            requireActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
        // From API 35 the decor view's background is painted with the theme color, while older
        // versions set the status bar color directly. The same split appears in showSearchMenu.
        if (Build.VERSION.SDK_INT >= 35) {
            requireActivity().getWindow().getDecorView().setBackgroundColor(ThemeManager.getInstance().defaultTheme.getBackgroundColor());
        } else {
            requireActivity().getWindow().setStatusBarColor(ThemeManager.getInstance().defaultTheme.getBackgroundColor());
        }
        // The sort item is only checked outside sort and selection mode, and canSort decides it.
        if (!sortMode && !selectionMode) {
            if (menu != null) {
                MenuItem sortItem = menu.findItem(R.id.sort_sheet);
                sortItem.setVisible(canSort());
            }
        }
        if (requireActivity() instanceof wm_SearchActivity) {
            ((wm_SearchActivity) requireActivity()).updateSearchStyle(false);
        }
        // Tints every menu icon with the theme icon color, because icons inflated from resources
        // keep their own color.
        if (menu != null) {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                Drawable icon = item.getIcon();
                if (icon != null) {
                    DrawableCompat.setTint(icon, ThemeManager.getInstance().defaultTheme.getIconColor());
                }
            }
        }
    }
    /**
     * Switches the toolbar to the look used for selection and sort mode: no title, a clear icon in
     * place of back, and the popup color on the bar and status area. It clears the menu but
     * inflates nothing; toggleSelection adds the items afterwards.
     */
    public final void showSearchMenu() {
        notifySheetsActivity();
        notifySearchActivity();
        menu.clear();
        ((ThemedActivity) requireActivity()).toolbar.setTitleTextColor(ThemeManager.getInstance().defaultTheme.getTitleColor());
        Objects.requireNonNull(((ThemedActivity) requireActivity()).getSupportActionBar()).setDisplayShowTitleEnabled(false);
        Objects.requireNonNull(((ThemedActivity) requireActivity()).getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        Objects.requireNonNull(((ThemedActivity) requireActivity()).getSupportActionBar()).setHomeAsUpIndicator(R.drawable.ic_baseline_clear_24);
        Objects.requireNonNull(((ThemedActivity) requireActivity()).getSupportActionBar()).setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().defaultTheme.menuPopupColor()));
        // The system UI flags are the reverse of showNormalMenu: a dark theme sets the light
        // status bar flag and a light theme sets the light navigation bar flag.
        if (ThemeManager.getInstance().defaultTheme.isDarkTheme()) {
            requireActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else {
            requireActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
        if (Build.VERSION.SDK_INT >= 35) {
            requireActivity().getWindow().getDecorView().setBackgroundColor(ThemeManager.getInstance().defaultTheme.menuPopupColor());
        } else {
            requireActivity().getWindow().setStatusBarColor(ThemeManager.getInstance().defaultTheme.menuPopupColor());
        }
        if (requireActivity() instanceof wm_SearchActivity) {
            ((wm_SearchActivity) requireActivity()).updateSearchStyle(true);
        }
    }


    /**
     * Applies a change map from SheetManager to the list. "del" and "ins" hold row positions, and
     * "mov" holds [from, to] pairs. During selection it only leaves selection mode and closes the
     * open dialog, and in sort mode it does nothing.
     */
    public final void applyChanges(HashMap<String, ArrayList<?>> result) {
        if (selectionMode) {
            exitSelection();
            if (dialog != null && dialog.isShowing()) dialog.dismiss();
            return;
        }

        if (!sortMode) {
            if (result != null) {
                // Clears recycled views so no row is reused with a layout bound before the change.
                sheetsView.getRecycledViewPool().clear();
                ArrayList<Integer> removed = (ArrayList<Integer>) result.get("del");
                ArrayList<Integer> inserted = (ArrayList<Integer>) result.get("ins");
                ArrayList<ArrayList<Integer>> moved = (ArrayList<ArrayList<Integer>>) result.get("mov");

                // Each change also marks every row from its position to the end as changed,
                // because the later rows' positions shift. Example: removing row 2 of 10 marks
                // rows 2 to 9 for rebinding.
                if (removed != null || inserted != null || moved != null) {
                    adapter.refreshState();
                    if (removed != null && !removed.isEmpty()) {
                        for (int i = 0; i < removed.size(); i++) {
                            int pos = removed.get(i);
                            adapter.notifyItemRemoved(pos);
                            adapter.notifyItemRangeChanged(pos, SheetManager.getInstance().sheets.size() - pos);
                        }
                    }
                    if (inserted != null && !inserted.isEmpty()) {
                        for (int i = 0; i < inserted.size(); i++) {
                            int pos = inserted.get(i);
                            adapter.notifyItemInserted(pos);
                            adapter.notifyItemRangeChanged(pos, SheetManager.getInstance().sheets.size() - pos);
                        }
                    }
                    if (moved != null && !moved.isEmpty()) {
                        for (int i = 0; i < moved.size(); i++) {
                            ArrayList<Integer> positions = moved.get(i);
                            int from = positions.get(0);
                            int to = positions.get(1);
                            adapter.notifyItemMoved(from, to);
                            adapter.notifyItemRangeChanged(from, SheetManager.getInstance().sheets.size() - from);
                        }
                    }

                    // Once a non-empty diff is applied, ExportFailedRunnable with code 0 is posted
                    // to run 300 ms later on the main handler.
                    MainHandler.postDelayed(new ExportFailedRunnable(this, 0), 300);
                } else {
                    // An empty diff (a sort with too many moves to list): the rows are redrawn.
                    adapter.refreshState();
                }
            } else {
                adapter.refreshState();
            }

            // The list size may have changed, so sort and search visibility are recomputed with
            // the same rules as showNormalMenu.
            if (!sortMode && !selectionMode) {
                if (menu != null) {
                    MenuItem sort = menu.findItem(R.id.sort_sheet);
                    sort.setVisible(canSort());


                }
            }
            if (!sortMode && !selectionMode) {
                if (menu != null) {
                    MenuItem search = menu.findItem(R.id.search_item);
                    if (search != null) {
                        search.setVisible(!searchSheet && !GroupManager.getInstance().isSyncableUnlocked(groupId));
                    }
                }
            }
        }
    }

    /**
     * Leaves selection mode, restores the normal menu, clears the manager's sync flags through
     * clearNeedSyncFlags and redraws the rows.
     */
    public final void exitSelection() {
        selectionMode = false;
        showNormalMenu();
        SheetManager.getInstance().clearNeedSyncFlags();
        adapter.refreshState();
    }

    /**
     * Builds a dialog styled with the theme dialog color. The positive button goes through
     * SubscribeDialogListener and the negative button through DialogButtonClickListener code 24.
     * The dialog is kept in subscriptionDialog so it can be reached after it is shown.
     */
    public final void showSubscribeDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.alert_dialog_theme);
        builder.setMessage(message);
        builder.setPositiveButton(
                getString(R.string.show_subscrptions),
                new SubscribeDialogListener(this, 1)
        );
        builder.setNegativeButton(getString(R.string.cancel), new DialogButtonClickListener(24));
        subscriptionDialog = builder.create();
        subscriptionDialog.setOnShowListener(new DialogShowListener2(7, this));
        Objects.requireNonNull(subscriptionDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().defaultTheme.dialogColor()));
        subscriptionDialog.show();
    }

    /**
     * Ignored while selecting, so selection and sort mode are never on together.
     */
    public final void toggleSortMode() {
        // Sort mode uses the same toolbar as selection, built by showSearchMenu, and leaving it
        // restores the normal menu. The rows are redrawn either way.
        if (selectionMode) return;
        sortMode = !sortMode;
        if (sortMode) {
            showSearchMenu();
        } else {
            showNormalMenu();
        }
        adapter.refreshState();
    }

    /**
     * Repaints the empty-state view and rebinds every row so theme colors apply to rows already on
     * screen.
     */
    public final void refreshTheme() {
        noDataView.setBackgroundColor(ThemeManager.getInstance().defaultTheme.getBackgroundColor());
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The count comes from the sheets that pass PendingPredicate(1). Reaching zero leaves
     * selection mode, and any other count becomes the toolbar title, for example "3".
     */
    public final void updateSelectionTitle() {
        int size = (int) SheetManager.getInstance().sheets.stream()
                .filter(new PendingPredicate(1)).count();
        if (size == 0) {
            exitSelection();
        } else {
            ((ThemedActivity) requireActivity()).toolbar.setTitle(String.format("%s", size));
        }
    }

    /**
     * Returns false for a null group id, for a group the manager cannot find, and for the built-in
     * groups "1", "all", "2" and "fav".
     */
    public final boolean canSort() {
        if (groupId != null) {
            int count = SheetManager.getInstance().countRows(groupId);
            Group group = GroupManager.getInstance().findById(groupId);
            if (group == null || group.getGuid().equals("1") ||
                    group.getGuid().equals("all") || group.getGuid().equals("2") || group.getGuid().equals("fav")) {
                return false;
            }
            // Otherwise sorting needs sortOrder 0, more than one row, no search view and a group
            // for which isSyncableUnlocked is false. Example: a group with 4 rows and sortOrder 0
            // can sort, but with 1 row it cannot.
            return group.sortOrder == 0 && count > 1 && !searchSheet && !GroupManager.getInstance().isSyncableUnlocked(group.getGuid());
        }
        return false;
    }

    /**
     * Does nothing when the list is empty or g is null. Otherwise the work runs on the named
     * background thread, and RestoreDoneTask is passed in as the completion step.
     */
    public final void sortSheets(Group g) {
        ArrayList<Sheet> sheets = getSheets();
        if (!sheets.isEmpty()) {
            if (g != null) {
                SheetManager manager = SheetManager.getInstance();
                TaskRunner.execute("co.renbevio.android.sheet_thread",
                        new BackgroundTask(manager, sheets, g.getGuid(), new RestoreDoneTask(1, this, g)));
            }
        }
    }
    /**
     * Checks only WRITE_EXTERNAL_STORAGE. The export methods consult it only below Android 11 (API
     * 30).
     */
    public final boolean hasStoragePermission() {
        return ((ThemedActivity) requireActivity()).hasPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wm_fragment_sheet, container, false);
        sheetsView = view.findViewById(R.id.sheets_view);
        noDataView = view.findViewById(R.id.no_data_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        sheetsView.setLayoutManager(layoutManager);
        adapter = new SheetListAdapter(this);
        sheetsView.setAdapter(adapter);
        sheetsView.addOnScrollListener(new SheetScrollListener(this));
        touchHelper = new ItemTouchHelper(new SheetDragCallback(this));
        touchHelper.attachToRecyclerView(sheetsView);
        webView = view.findViewById(R.id.web_view);
        // The hidden web view gets a fixed 800 x 100 frame, which the render tasks in exportSheets
        // use.
        webView.setLayoutParams(new FrameLayout.LayoutParams(800, 100));
        loadingView = view.findViewById(R.id.loading_view);
        // The arguments are read here, not in onCreate, and cleared at the end. If the view is
        // created again on the same instance, it reads the defaults, so createSheet is false and
        // no second sheet is made.
        if (getArguments() != null) {
            groupId = getArguments().getString("group_id", "");
            searchSheet = getArguments().getBoolean("search_sheet", false);
            createSheet = getArguments().getBoolean("create_sheet", false);
            sheetContent = getArguments().getString("sheet_content", "");
            // The group id is also stored as the session token on SessionState.
            SessionState.getInstance().token = groupId;
            // A search result keeps the manager's current sheets; every other view clears them
            // before loading its group.
            if (!searchSheet) {
                SheetManager.getInstance().clearAll();
            }
        }
        // Creating a sheet saves it first and opens the editor only in the callback that
        // notifyChanged runs. Initial text opens the editor with the keyboard requested, and an
        // empty sheet opens without it.
        if (createSheet) {
            notifySheetsActivity();
            notifySearchActivity();
            if (!TextUtils.isEmpty(sheetContent)) {
                String content = sheetContent;
                String guid = SheetManager.getInstance().saveContent( groupId,content);
                SheetManager.getInstance().notifyChanged(false, () -> openSheetEditor(guid, true));
                // Cleared so the initial text is used only once.
                sheetContent = null;
            } else {
                String guid = SheetManager.getInstance().saveContent( groupId,null);
                SheetManager.getInstance().notifyChanged(false, () -> openSheetEditor(guid, false));
            }
        } else {
            // In the listing path the empty view starts hidden, and DeferredAction2 code 4 runs
            // once notifyChanged completes.
            noDataView.setVisibility(View.GONE);
            if (adapter != null) {
                SheetManager.getInstance().notifyChanged(false, new DeferredAction2(4, this));
            }
        }
        if (getArguments() != null) {
            getArguments().clear();
        }
        refreshTheme();
        return view;
    }

    /**
     * Exports the given sheets in a format: 1 image, 2 PDF, 3 doc, 4 Markdown, 5 .renbevio. An empty
     * list does nothing and leaves the loading view hidden.
     */
    public final void exportSheets(ArrayList<Sheet> s, int format) {
        // Sheets are exported by guid. The file name comes from the title that extractTitle finds
        // in the JSON, passed through sanitizeFileName, or from DisplayUtils.defaultFileName when
        // that result is empty.
        if (s.isEmpty()) return;
        loadingView.setVisibility(View.VISIBLE);
        ArrayList<String> sheets = new ArrayList<>();
        for (Sheet sheet : s) {
            sheets.add(sheet.guid);
        }
        String content = SheetManager.getInstance().toJson(sheets);
        String title = SheetManager.extractTitle(content);
        String sanitized = FileHolder.sanitizeFileName(title);
        String name = !TextUtils.isEmpty(sanitized) ? sanitized : DisplayUtils.defaultFileName();
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();
        // .renbevio files are written straight into the public Documents folder; every other format
        // is rendered through the web view.
        if (format == 5) {
            // Export as .renbevio file
            String fileName = name + ".renbevio";
            // Creates the public Documents folder if it is missing. FileHolder.uniqueFile then
            // picks the output file from the wanted name and the two bracket strings.
            File docDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
            if (!docDir.exists()) docDir.mkdirs();
            File outFile = FileHolder.uniqueFile(new File(docDir, fileName), "(", ")");
            TaskRunner.execute(null, new BackgroundTask(this, sheets, outFile, name, 1));
        } else {
            // Formats 1 to 4 go to RenderTask with the web view and JSON content, and
            // ResponseCallback gets the format and the file name.
            RenderRegistry registry = RenderRegistry.getInstance();
            ResponseCallback callback = new ResponseCallback(format, 1, this, name);
            TaskRunner.execute(null, new RenderTask(registry, format, webView, content, name, callback));
        }
    }


    /**
     * Returns false only when there is nothing to export. It also returns true while the
     * permission request is pending, even though the export then happens later in the launcher
     * callback.
     */
    public final boolean exportPdf() {
        ArrayList<Sheet> ls = getSheets();
        if (ls.isEmpty()) {
            return false;

        }
        if (searchSheet) {
            ((wm_SearchActivity) requireActivity()).clearSearchFocus();
        }
        // Below Android 11 (API 30), writing to shared storage needs the runtime permission, so a
        // missing one is requested and the export waits.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            if (!hasStoragePermission()) {
                pendingExport = 2;
                permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            } else {
                exportSheets(ls, 2);
            }
        } else {
            exportSheets(ls, 2);
        }
        return true;
    }

    public final boolean exportRenbevio() {
        ArrayList<Sheet> ls = getSheets();
        if (ls.isEmpty()) {
            return false;

        }
        if (searchSheet) {
            ((wm_SearchActivity) requireActivity()).clearSearchFocus();
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            if (!hasStoragePermission()) {
                // The pending code here is 4, but the format passed to exportSheets is 5; the
                // launcher's case 4 maps back to this method.
                pendingExport = 4;
                permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            } else {
                exportSheets(ls, 5);
            }
        } else {
            exportSheets(ls, 5);
        }
        return true;
    }

    public final boolean exportDoc() {
        ArrayList<Sheet> ls = getSheets();
        if (ls.isEmpty()) {
            return false;

        }
        if (searchSheet) {
            ((wm_SearchActivity) requireActivity()).clearSearchFocus();
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            if (!hasStoragePermission()) {
                pendingExport = 3;
                permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            } else {
                exportSheets(ls, 3);
            }
        } else {
            exportSheets(ls, 3);
        }
        return true;
    }

    /**
     * Same flow as the other exports, written with an early return: a permission request returns
     * at once, and every other path falls through to export format 1.
     */
    public final boolean exportImage() {
        ArrayList<Sheet> ls = getSheets();
        if (ls.isEmpty()) {
            return false;

        }
        if (searchSheet) {
            ((wm_SearchActivity) requireActivity()).clearSearchFocus();
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            if (!hasStoragePermission()) {
                pendingExport = 1;
                permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                return true;
            }
        }
        exportSheets(ls, 1);
        return true;
    }

    /**
     * Uses pending code 5 and export format 4, the reverse of exportRenbevio.
     */
    public final boolean exportMarkdown() {
        ArrayList<Sheet> ls = getSheets();
        if (ls.isEmpty()) {
            return false;

        }
        if (searchSheet) {
            ((wm_SearchActivity) requireActivity()).clearSearchFocus();
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            if (!hasStoragePermission()) {
                pendingExport = 5;
                permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            } else {
                exportSheets(ls, 4);
            }
        } else {
            exportSheets(ls, 4);
        }
        return true;
    }

    /**
     * Ignored in sort or selection mode, so a tap then only selects or drags.
     */
    public final void openSheetEditor(String guid, boolean focusEditor) {
        if (!sortMode && !selectionMode) {
            Sheet sheet = SheetManager.getInstance().findSheet(guid);
            // The editor opens only for a sheet the manager knows and has marked loaded. The group
            // title falls back to an empty string when the group is missing.
            if (sheet != null && sheet.loaded) {
                Group g = GroupManager.getInstance().findById(groupId);
                String groupTitle = (g != null) ? g.getTitle() : "";
                notifySheetsActivity();
                notifySearchActivity();
                Bundle bundle = new Bundle();
                bundle.putString("sheet_id", guid);
                bundle.putString("group_title", groupTitle);
                bundle.putBoolean("auto_show_keyboard", focusEditor);
                // isAdded guards against a callback arriving after the fragment was detached.
                // Without it requireActivity would throw.
                if (isAdded()) ((ThemedActivity) requireActivity()).launchActivityWithExtras(
                        getActivity(), wm_EditorActivity.class, bundle, 0
                );
            }
        }
    }




}
