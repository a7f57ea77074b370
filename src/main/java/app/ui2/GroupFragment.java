/*
 * Runs the tablet folder column: it shows the GroupManager singleton's Group list in a
 * RecyclerView with drag sorting, and drives the SheetFragment held by wm_Tablet_MainActivity when
 * a folder is chosen. A selection goes through selectItem, which collapses all rows, marks the
 * item selected and calls openGroup; openGroup writes the id into SessionState.token and resets or
 * refreshes the sheet list. GroupManager reports its changes as maps of deleted, inserted and
 * moved positions, which applyChanges replays onto the adapter. initViews must run first, because
 * it creates the adapter and layout manager that nearly every other method uses. The fragment also
 * builds the per-folder menus, the create/edit and sort dialogs, and the subscription hint line.
 */
package app.ui2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import app.settings.DismissClickListener;
import app.sheet.Group;
import app.sheet.GroupManager;
import app.sync.DisplayUtils;
import app.sync.MainHandler;
import app.sync.SessionState;
import app.sync.SheetDatabase;
import app.sync.AccountManager;
import app.theme.ThemeManager;
import app.ui.DialogShowListener3;
import app.ui.FolderDialogClickListener;

import co.renbevio.android.classes.wm_LinearLayoutManager;
import co.renbevio.android.tablet.wm_Tablet_MainActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

import pro.renbevio.android.R;

/**
 * The public fields are shared state: the dialog and menu listeners are constructed with this
 * fragment, so the views and values stored here are what they see when they act.
 */
public class GroupFragment extends BaseFragment {
    public RecyclerView recyclerView;
    public app.ui2.GroupListAdapter adapter;
    /**
     * Icon tag chosen in the folder dialog; showGroupDialog resets it to the group's tag or to
     * "group_icon_01" each time it opens.
     */
    public String iconName;
    /**
     * Set by showGroupDialog and replaced on every call, so it always refers to the most recently
     * inflated dialog.
     */
    public ImageView iconPreview;
    public EditText nameInput;
    public RecyclerView.ViewHolder viewHolder;
    public TextView trialHint;
    public int topOffset;
    /**
     * While this equals 2, applyChanges ignores every change notification, including the fallback
     * full redraw.
     */
    public int mode;
    /**
     * While true, selectItem and scrollToSelected return at once without scrolling or selecting.
     */
    public boolean busy;
    public TextView newSheetView;
    public ImageView editButton;
    public View toolDivider;
    public wm_LinearLayoutManager layoutManager;

    /**
     * Returns true only when the id names an existing group whose guid is not "all", "search" or
     * "muse"; guid "1" qualifies only while GroupManager reports unsynced sheets. Example:
     * findById("1") exists and hasUnsyncedSheets() is false, so this gives false and showItemMenu
     * shows nothing.
     */
    public static boolean canActOn(String id) {
        Group g = GroupManager.getInstance().findById(id);
        boolean hasAddFromWeb = GroupManager.getInstance().hasUnsyncedSheets();

        return g != null
                && !g.getGuid().equals("all")
                && !g.getGuid().equals("search")
                && !g.getGuid().equals("muse")
                && (!g.getGuid().equals("1") || hasAddFromWeb);
    }

    /**
     * Chooses one menu by checking the fixed guids "fav", "2", "0" and "1" first, then hidden
     * status, then isSyncableUnlocked, so a fixed guid always gets its single-entry menu whatever
     * its other status. Every branch follows the same pattern: build with ColoredArrayAdapter,
     * show, widen to 300dp, then tint the background. Afterwards the row at pos is marked through
     * Group.loaded.
     */
    public static void showItemMenu(app.ui2.GroupFragment fragment, String id, int pos) {
        Group item = GroupManager.getInstance().findById(id);
        // Unusable rows return before any dialog is built or any row is highlighted.
        if (item == null || !canActOn(id)) return;

        Dialog dialog = null;
        if (item.getGuid().equals("fav")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(fragment.requireContext());
            String[] array = new String[]{fragment.getString(R.string.close_fav),};
            ArrayAdapter<String> adapter = new ColoredArrayAdapter(fragment.requireContext());
            adapter.addAll(array);
            // The confirm listener gets the row position and variant 0; the guid "2" branch uses
            // variant 1 with the same listener class.
            DialogInterface.OnClickListener click_listener = new ConfirmDialogClickListener(fragment, pos, 0);
            builder.setAdapter(adapter, click_listener);
            dialog = builder.create();
            // Each branch passes a different dismiss code (0 to 6 across the seven branches), so
            // every menu closes with its own code.
            dialog.setOnDismissListener(new DialogDismissListener(fragment, 0));
            // The window is sized only after show(); the dialog lays out its window when shown,
            // which could override a size set earlier.
            dialog.show();

            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            dialog.getWindow().setLayout(DisplayUtils.dpToPx(300, true), params.height);

            // The cast requires this resource to be a GradientDrawable; a null result leaves the
            // default dialog background.
            GradientDrawable drawable = (GradientDrawable) ResourcesCompat.getDrawable(fragment.getResources(), R.drawable.wm_tablet_dialog_background, null);
            if (drawable != null) {
                drawable.setColor(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.getDialogBackgroundColor()));
                dialog.getWindow().setBackgroundDrawable(drawable);
            }
        } else if (item.getGuid().equals("2")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(fragment.requireContext());
            String[] array = new String[]{fragment.getString(R.string.close_introduction),};
            ArrayAdapter<String> adapter = new ColoredArrayAdapter(fragment.requireContext());
            adapter.addAll(array);
            DialogInterface.OnClickListener click_listener = new ConfirmDialogClickListener(fragment, pos, 1);
            builder.setAdapter(adapter, click_listener);
            dialog = builder.create();
            dialog.setOnDismissListener(new DialogDismissListener(fragment, 2));
            dialog.show();

            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            dialog.getWindow().setLayout(DisplayUtils.dpToPx(300, true), params.height);

            GradientDrawable drawable = (GradientDrawable) ResourcesCompat.getDrawable(fragment.getResources(), R.drawable.wm_tablet_dialog_background, null);
            if (drawable != null) {
                drawable.setColor(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.getDialogBackgroundColor()));
                dialog.getWindow().setBackgroundDrawable(drawable);
            }
        } else if (item.getGuid().equals("0")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(fragment.requireContext());
            String[] array = new String[]{fragment.getString(R.string.sort_group),};
            ArrayAdapter<String> adapter = new ColoredArrayAdapter(fragment.requireContext());
            adapter.addAll(array);
            // Guid "0" offers only the sort entry, through DialogClickListener mode 1 with the
            // group id rather than the position.
            DialogInterface.OnClickListener click_listener = new DialogClickListener(fragment, id, 1);
            builder.setAdapter(adapter, click_listener);
            dialog = builder.create();
            dialog.setOnDismissListener(new DialogDismissListener(fragment, 3));
            dialog.show();

            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            dialog.getWindow().setLayout(DisplayUtils.dpToPx(300, true), params.height);

            GradientDrawable drawable = (GradientDrawable) ResourcesCompat.getDrawable(fragment.getResources(), R.drawable.wm_tablet_dialog_background, null);
            if (drawable != null) {
                drawable.setColor(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.getDialogBackgroundColor()));
                dialog.getWindow().setBackgroundDrawable(drawable);
            }
        } else if (item.getGuid().equals("1")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(fragment.requireContext());
            String[] array = new String[]{fragment.getString(R.string.clean_trash),};
            ArrayAdapter<String> adapter = new ColoredArrayAdapter(fragment.requireContext());
            adapter.addAll(array);
            // Guid "1" offers only the clean_trash entry, handled by MainClickListener mode 0.
            DialogInterface.OnClickListener click_listener = new MainClickListener(fragment, 0);
            builder.setAdapter(adapter, click_listener);
            dialog = builder.create();
            dialog.setOnDismissListener(new DialogDismissListener(fragment, 4));
            dialog.show();

            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            dialog.getWindow().setLayout(DisplayUtils.dpToPx(300, true), params.height);

            GradientDrawable drawable = (GradientDrawable) ResourcesCompat.getDrawable(fragment.getResources(), R.drawable.wm_tablet_dialog_background, null);
            if (drawable != null) {
                drawable.setColor(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.getDialogBackgroundColor()));
                dialog.getWindow().setBackgroundDrawable(drawable);
            }
        } else if (GroupManager.getInstance().isHidden(id)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(fragment.requireContext());
            String[] array = new String[]{fragment.getString(R.string.put_back), fragment.getString(R.string.erase)};
            ArrayAdapter<String> adapter = new ColoredArrayAdapter(fragment.requireContext());
            adapter.addAll(array);
            DialogInterface.OnClickListener click_listener = new DialogClickListener(fragment, id, 0);
            builder.setAdapter(adapter, click_listener);
            dialog = builder.create();
            dialog.setOnDismissListener(new DialogDismissListener(fragment, 1));
            dialog.show();

            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            dialog.getWindow().setLayout(DisplayUtils.dpToPx(300, true), params.height);

            GradientDrawable drawable = (GradientDrawable) ResourcesCompat.getDrawable(fragment.getResources(), R.drawable.wm_tablet_dialog_background, null);
            if (drawable != null) {
                drawable.setColor(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.getDialogBackgroundColor()));
                dialog.getWindow().setBackgroundDrawable(drawable);
            }
        } else if (GroupManager.getInstance().isSyncableUnlocked(id)) {
            String groupId = item.getGuid();
            AlertDialog.Builder builder = new AlertDialog.Builder(fragment.requireContext());
            String[] array = new String[]{fragment.getString(R.string.menu_unlock_folder)};
            ArrayAdapter<String> adapter = new ColoredArrayAdapter(fragment.requireContext());
            adapter.addAll(array);
            DialogInterface.OnClickListener click_listener = new DialogClickListener(fragment, groupId, 2);
            builder.setAdapter(adapter, click_listener);
            dialog = builder.create();
            dialog.setOnDismissListener(new DialogDismissListener(fragment, 6));
            dialog.show();

            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            dialog.getWindow().setLayout(DisplayUtils.dpToPx(300, true), params.height);

            GradientDrawable drawable = (GradientDrawable) ResourcesCompat.getDrawable(fragment.getResources(), R.drawable.wm_tablet_dialog_background, null);
            if (drawable != null) {
                drawable.setColor(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.getDialogBackgroundColor()));
                dialog.getWindow().setBackgroundDrawable(drawable);
            }
        } else {
            boolean syncableUnlocked = GroupManager.getInstance().isSyncableUnlocked(id);
            // A pending lock adds menu_removelock_folder, so the list has six entries instead of
            // five.
            boolean pendingLocked = GroupManager.getInstance().isPendingLocked(id);

            String[] array2 = null;
            if (syncableUnlocked) {
                array2 = new String[]{
                        fragment.getString(R.string.menu_unlock_folder)
                };
            } else if (pendingLocked) {
                array2 = new String[]{
                        fragment.getString(R.string.new_group),
                        fragment.getString(R.string.edit_group),
                        fragment.getString(R.string.sort_group),
                        fragment.getString(R.string.menu_lock_folder),
                        fragment.getString(R.string.menu_removelock_folder),
                        fragment.getString(R.string.del_group)
                };
            } else {
                array2 = new String[]{
                        fragment.getString(R.string.new_group),
                        fragment.getString(R.string.edit_group),
                        fragment.getString(R.string.sort_group),
                        fragment.getString(R.string.menu_lock_folder),
                        fragment.getString(R.string.del_group)
                };
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(fragment.requireContext());
            ArrayAdapter<String> adapter = new ColoredArrayAdapter(fragment.requireContext());
            adapter.addAll(array2);
            // The listener is given array2 itself, whose length and order depend on pendingLocked,
            // together with the id and mode 2.
            DialogInterface.OnClickListener click_listener = new FolderDialogClickListener(fragment, array2, id, 2);
            builder.setAdapter(adapter, click_listener);
            dialog = builder.create();
            dialog.setOnDismissListener(new DialogDismissListener(fragment, 5));
            dialog.show();

            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            dialog.getWindow().setLayout(DisplayUtils.dpToPx(300, true), params.height);

            GradientDrawable drawable = (GradientDrawable) ResourcesCompat.getDrawable(fragment.getResources(), R.drawable.wm_tablet_dialog_background, null);
            if (drawable != null) {
                drawable.setColor(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.getDialogBackgroundColor()));
                dialog.getWindow().setBackgroundDrawable(drawable);
            }

        }

        // Refresh the previously highlighted item (or the first one) before highlighting this one.
        ArrayList<Group> items = GroupManager.getInstance().items;
        // Looks for the first group whose loaded flag is set and refreshes that row, or row 0 when
        // none is set. It iterates over a copy but takes indexOf on the live list, so the index
        // matches adapter positions. Earlier flags are not cleared here; clearSelection resets
        // them all.
        int index = 0;
        for (Group g : new ArrayList<>(items)) {
            if (g.loaded) {
                index = items.indexOf(g);
                break;
            }
        }
        fragment.adapter.notifyItemChanged(index);

        // Marks this row; the notifyItemChanged on the next line rebinds it with the new flag.
        item.loaded = true;

        fragment.adapter.notifyItemChanged(pos);
    }

    /**
     * Ignored while busy. The scroll happens before the null check, so an empty position still
     * scrolls. Otherwise all rows are collapsed, only this item is selected, the whole list is
     * redrawn and its folder is opened.
     */
    public static void selectItem(app.ui2.GroupFragment fragment, int pos) {
        if (fragment.busy) return;
        fragment.scrollToItem(pos);
        Group item = GroupManager.getInstance().getItemAt(pos);
        if (item == null) {
            return;
        }
        GroupManager.getInstance().collapseAll();
        item.setSelected(true);
        fragment.adapter.notifyDataSetChanged();
        fragment.openGroup(item.getGuid());
    }

    @Override
    public final int getLayoutResId() {
        return R.layout.wm_tablet_fragment_group;
    }

    @Override
    public final void initViews(View view) {
        // Pushes the tool bar down by the status bar height so it sits below the status bar.
        View toolBar = view.findViewById(R.id.group_tool_bar);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) toolBar.getLayoutParams();
        params.setMargins(0, getStatusBarHeight(), 0, 0);
        toolBar.setLayoutParams(params);

        newSheetView = view.findViewById(R.id.new_sheet_view);
        newSheetView.setOnClickListener(new MainMenuClickListener(this, 2));
        editButton = view.findViewById(R.id.group_edit_btn);

        // setCompoundDrawables uses the drawable's own bounds, so the icon needs explicit 24dp
        // square bounds or it would not draw; a null icon leaves the view without one.
        Drawable addIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.wm_tablet_add, null);
        if (addIcon != null) {
            addIcon.setTintList(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.barIconColor()));
            addIcon.setBounds(0, 0, DisplayUtils.dpToPx(24,true), DisplayUtils.dpToPx(24,true));
        }
        newSheetView.setCompoundDrawables(addIcon, null, null, null);
        editButton.setOnClickListener(new MainMenuClickListener(this, 3));

        toolDivider = view.findViewById(R.id.tool_diver);
        trialHint = view.findViewById(R.id.tint_text);

        recyclerView = view.findViewById(R.id.group_view);
        // Fixed size lets RecyclerView skip relayout of itself when items change, which suits the
        // many notifyItem* calls in applyChanges.
        recyclerView.setHasFixedSize(true);
        layoutManager = new wm_LinearLayoutManager(requireContext());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new app.ui2.GroupListAdapter(this);
        recyclerView.setAdapter(adapter);

        // DragSortCallback receives the fragment so that dragging can reorder the list through it.
        ItemTouchHelper.Callback callback = new DragSortCallback(this);
        ItemTouchHelper helper = new ItemTouchHelper(callback);
        helper.attachToRecyclerView(recyclerView);

        // requireNonNull fails fast if no animator is set. Turning off change animations makes the
        // frequent notifyItemChanged calls rebind rows in place instead of cross-fading them.
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        Objects.requireNonNull(itemAnimator);
        ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
    }

    @Override
    public final void setupListeners() {
        // Logged-out sessions skip the hint and the list load; otherwise the hint is updated and
        // GroupManager reloads with callback mode 2.
        if (!AccountManager.getInstance().isLoggedIn()) {
            return;
        }
        updateTrialHint();
        GroupManager.getInstance().notifyChanged(new MainActionCallback(this, 2));
    }

    /**
     * If the row has no view holder yet, it is not laid out and is smooth-scrolled to. Otherwise
     * the row's full bounds are requested on screen with immediate=false, so it scrolls smoothly
     * into complete view.
     */
    public final void scrollToItem(int pos) {
        if (recyclerView == null) return;
        RecyclerView.ViewHolder itemViewHolder = recyclerView.findViewHolderForAdapterPosition(pos);
        if (itemViewHolder == null) {
            recyclerView.smoothScrollToPosition(pos);
        } else {
            Rect rect = new Rect(0, 0, itemViewHolder.itemView.getWidth(), itemViewHolder.itemView.getHeight());
            recyclerView.requestChildRectangleOnScreen(itemViewHolder.itemView, rect, false);
        }
    }

    /**
     * An unknown id does nothing and leaves the token unchanged. Otherwise the token is set even
     * when the fragment is detached. A different id switches the sheet list and returns; the same
     * id only refreshes it, or refocuses search. Example: currentSheetId "fav" and id "0" take the
     * switch path; opening "0" again takes the refresh path.
     */
    public final void openGroup(String id) {
        Group group = GroupManager.getInstance().findById(id);
        if (group == null) {
            return;
        }
        SessionState.getInstance().token = id;
        if (isAdded()) {
            wm_Tablet_MainActivity activity = (wm_Tablet_MainActivity) requireActivity();
            app.ui2.SheetFragment sheetFragment = activity.sheetListFragment;
            if (sheetFragment != null) {
                // Leaving any folder other than "search" clears the query text and its stored
                // value, so the next search starts empty.
                if (!"search".equals(id)) {
                    sheetFragment.searchSrcText.setText("");
                    sheetFragment.searchQuery = "";
                }
                // Switching folders sets the search flag from the new id, syncs state, refreshes
                // the adapter and hides cards, then returns, so the same-id handling below is
                // skipped.
                if (!TextUtils.isEmpty(id) && !id.equals(sheetFragment.currentSheetId)) {
                    sheetFragment.isSearching = "search".equals(id);
                    sheetFragment.currentSheetId = id;
                    SessionState.getInstance().token = id;
                    sheetFragment.syncSheetState();
                    sheetFragment.sheetAdapter.refresh();
                    sheetFragment.hideCards();
                    return;
                }
                // Reopening the search folder reloads the editor through postLoad when the
                // activity has one, then focuses the search field.
                if (sheetFragment.isSearching) {
                    if (sheetFragment.isAdded()) {
                        wm_Tablet_MainActivity activity1 = (wm_Tablet_MainActivity) sheetFragment.requireActivity();
                        TabletEditorFragment editorFragment = activity1.editorFragment;
                        if (editorFragment != null) {
                            editorFragment.postLoad();
                        }
                    }
                    sheetFragment.focusView(sheetFragment.searchSrcText);
                } else {
                    sheetFragment.sheetAdapter.refresh();
                }
            }
        }
    }

    /**
     * map holds "del" and "ins" lists of Integer positions and a "mov" list of two-element [from,
     * to] lists; any other element type throws ClassCastException on unboxing. After each notify,
     * the range from that position to the list end is rebound. Example: 10 items and del [3] give
     * notifyItemRemoved(3), then notifyItemRangeChanged(3, 7). A null map gives one full redraw.
     * Either path reopens the selected group.
     */
    public final void applyChanges(HashMap map) {
        if (mode == 2) return;
        if (map != null) {
            scrollToSelected();
            // Clears cached row views so none bound to old positions is reused after the
            // structural changes.
            recyclerView.getRecycledViewPool().clear();
            ArrayList delete = (ArrayList) map.get("del");
            ArrayList insert = (ArrayList) map.get("ins");
            ArrayList move = (ArrayList) map.get("mov");
            if (delete != null && !delete.isEmpty()) {
                for (int i = 0; i < delete.size(); i++) {
                    int del = (int) delete.get(i);
                    adapter.notifyItemRemoved(del);
                    adapter.notifyItemRangeChanged(del, (GroupManager.getInstance().items.size() - del));
                }
            }
            if (insert != null && !insert.isEmpty()) {
                for (int i = 0; i < insert.size(); i++) {
                    int ins = (int) insert.get(i);
                    adapter.notifyItemInserted(ins);
                    adapter.notifyItemRangeChanged(ins, (GroupManager.getInstance().items.size() - ins));
                }
            }
            if (move != null && !move.isEmpty()) {
                for (int i = 0; i < move.size(); i++) {
                    ArrayList mov = (ArrayList) move.get(i);
                    int from = (int) mov.get(0);
                    int to = (int) mov.get(1);
                    adapter.notifyItemMoved(from, to);
                    adapter.notifyItemRangeChanged(from, (GroupManager.getInstance().items.size() - from));
                }
            }

            // A final pass rebinds every row, because the per-change ranges do not reach rows
            // above the first changed position.
            adapter.notifyItemRangeChanged(0, GroupManager.getInstance().items.size());
        } else {
            adapter.notifyDataSetChanged();
            scrollToSelected();
        }
        openGroup(GroupManager.getInstance().getSelectedId());
    }

    /**
     * Converts the icon tag into the stored form, for example "group_icon_01" becomes "icon-01",
     * and passes it to createGroup with callback mode 1. The given group becomes the parent and is
     * expanded unless it is null, guid "0", "2" or "all", or hidden; in those cases the parent id
     * stays null.
     */
    public final void renameGroup(Group group, String name, String tag) {
        String groupTag = tag.replace("group_", "").replace("_", "-");

        String selectedId = null;
        if (!(group == null
                || group.getGuid().equals("0")
                || group.getGuid().equals("2")
                || group.getGuid().equals("all")
                || GroupManager.getInstance().isHidden(group.getGuid()))) {
            selectedId = group.getGuid();
            group.setExpanded(true);
        }
        GroupManager.getInstance().createGroup(name, groupTag, selectedId, new MainActionCallback(this, 1));
    }

    /**
     * Restores the saved selection and opens it in the sheet list. Ids that cannot be shown fall
     * back to group "0", which must exist or setSelected throws. For "fav" the list highlights "0"
     * while the token and opened sheet stay "fav"; "muse" switches fully to "0".
     */
    public final void restoreSelection() {
        String id = GroupManager.getInstance().getSelectedId();
        Group group = GroupManager.getInstance().findById(id);
        if (!isAdded() || group == null) {
            return;
        }

        // An empty guid, hidden groups, "-", "all", "search", "2", "1" and syncable-unlocked
        // groups are all reset to "0".
        boolean resetSelection = TextUtils.isEmpty(group.getGuid())
                || GroupManager.getInstance().isHidden(group.getGuid())
                || group.getGuid().equals("-")
                || group.getGuid().equals("all")
                || group.getGuid().equals("search")
                || group.getGuid().equals("2")
                || group.getGuid().equals("1")
                || GroupManager.getInstance().isSyncableUnlocked(id);

        if (resetSelection) {
            id = "0";
            Group uknownGroup = GroupManager.getInstance().findById(id);
            GroupManager.getInstance().collapseAll();
            uknownGroup.setSelected(true);
            adapter.notifyDataSetChanged();
        }

        if (id.equals("fav")) {
            Group uknownGroup = GroupManager.getInstance().findById("0");
            GroupManager.getInstance().collapseAll();
            uknownGroup.setSelected(true);
            adapter.notifyDataSetChanged();
        }

        if (id.equals("muse")) {
            id = "0";
            Group uknownGroup = GroupManager.getInstance().findById(id);
            GroupManager.getInstance().collapseAll();
            uknownGroup.setSelected(true);
            adapter.notifyDataSetChanged();
        }

        SessionState.getInstance().token = id;

        wm_Tablet_MainActivity activity = (wm_Tablet_MainActivity) requireActivity();
        app.ui2.SheetFragment sheetFragment = activity.sheetListFragment;
        // Mode 1 with the resolved id; nothing opens when the activity has no sheet list fragment
        // yet.
        if (sheetFragment != null) sheetFragment.openSheet(1, id, null);
    }

    /**
     * Reloads the folder list from GroupManager; once it is rebuilt the list is redrawn, scrolled
     * to the selected folder and that folder reopened (MainActionCallback mode 2).
     */
    public final void reload() {
        GroupManager.getInstance().notifyChanged(new MainActionCallback(this, 2));
    }

    /**
     * Clears every loaded flag that showItemMenu set, then redraws all rows.
     */
    public final void clearSelection() {
        for (Group g : new ArrayList<Group>(GroupManager.getInstance().items)) {
            if (g.loaded) {
                g.loaded = false;
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * A negative first visible position means no row is laid out yet, so an UpdateRunnable with
     * mode 1 is posted after a short delay to retry. Otherwise the adapter positions are scanned
     * for the selected id, and the first match is scrolled into view. getSelectedId must not be
     * null here, or equals throws.
     */
    public final void scrollToSelected() {
        if (busy || adapter == null || layoutManager == null) return;
        int firstVisibleItemIndex = layoutManager.findFirstVisibleItemPosition();
        if (firstVisibleItemIndex < 0) {
            // Layout not ready yet; retry shortly.
            Runnable scroll = new UpdateRunnable(this, 1);
            MainHandler.postDelayed(scroll, 6);
        } else {
            int i;
            for (i = 0; i < adapter.getItemCount(); i++) {
                Group g = GroupManager.getInstance().getItemAt(i);
                String selection = GroupManager.getInstance().getSelectedId();
                if (g != null && selection.equals(g.getGuid())) {
                    scrollToItem(i);
                    break;
                }
            }
        }
    }

    /**
     * Builds the create/edit folder dialog. In edit mode with an id, that group must exist, and
     * its title and tag prefill the dialog; all other cases start empty with "group_icon_01". The
     * OK listener, ItemNameWatcher and icon button listener all get this fragment, so they read
     * nameInput and iconName from it.
     */
    public final void showGroupDialog(String groupId, boolean useEdit) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity(), R.style.alert_dialog_theme);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.wm_layout_new_group, null);
        nameInput = dialogView.findViewById(R.id.new_group_value);
        View iconButton = dialogView.findViewById(R.id.new_group_icon_btn);
        iconPreview = dialogView.findViewById(R.id.new_group_icon);
        iconPreview.setColorFilter(ThemeManager.getInstance().defaultTheme.getIconColor());
        ImageView arrowIcon = dialogView.findViewById(R.id.new_group_arrow);
        arrowIcon.setColorFilter(ThemeManager.getInstance().defaultTheme.getIconColor());
        builder.setView(dialogView);

        nameInput.setSingleLine();
        String initialText = null;
        if (useEdit) {
            builder.setTitle(getString(R.string.modify_group));
            if (!TextUtils.isEmpty(groupId)) {
                Group group = GroupManager.getInstance().findById(groupId);
                initialText = group.getTitle();
                iconName = group.getGroupTag();
            } else {
                iconName = "group_icon_01";
            }
        } else {
            builder.setTitle(getString(R.string.new_group));
            iconName = "group_icon_01";
        }
        nameInput.setText(initialText);
        iconPreview.setImageDrawable(loadDrawable(iconName));
        nameInput.setTextSize(14);

        builder.setPositiveButton(R.string.ok, new app.ui.DialogClickListener(this, groupId,1, useEdit));
        builder.setNegativeButton(R.string.cancel, new DismissClickListener(20));

        AlertDialog popupDialog = builder.create();
        // The show listener gets the dialog itself and mode 2, alongside the fragment.
        popupDialog.setOnShowListener(new DialogShowListener3(this, popupDialog, 2));
        Window window = popupDialog.getWindow();
        Objects.requireNonNull(window);
        window.setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().defaultTheme.getDialogBackgroundColor()));
        nameInput.addTextChangedListener(new ItemNameWatcher(this, popupDialog, 0));
        iconButton.setOnClickListener(new MainMenuClickListener(this, 1));

        int orientation = getResources().getConfiguration().orientation;
        // In landscape the dialog is pinned to the top, 200 pixels down.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            popupDialog.getWindow().setWindowAnimations(R.style.dialog);
            popupDialog.getWindow().setGravity(Gravity.TOP);
            WindowManager.LayoutParams layoutParams = popupDialog.getWindow().getAttributes();
            layoutParams.y = 200;
            popupDialog.getWindow().setAttributes(layoutParams);
        }
        popupDialog.show();
        // Focus is requested after show(), once the input belongs to a visible window.
        focusView(nameInput);
    }

    /**
     * Single-choice list of four sort modes; the checked row is the group's sortOrder, so the
     * group must exist, and the order must lie between 0 and 3 to mark a row. Mode 3 of
     * DialogClickListener handles the choice. Sizing and tinting follow the same steps as
     * showItemMenu.
     */
    public final void showSortDialog(String id) {
        Dialog dlg = new AlertDialog.Builder(requireContext()).setSingleChoiceItems(new String[]{getString(R.string.sort_manually), getString(R.string.sort_title), getString(R.string.sort_modification), getString(R.string.sort_creation),}, GroupManager.getInstance().findById(id).sortOrder, new DialogClickListener(this, id, 3)).create();
        dlg.show();

        WindowManager.LayoutParams params = dlg.getWindow().getAttributes();
        dlg.getWindow().setLayout(DisplayUtils.dpToPx(300, true), params.height);

        GradientDrawable drawable = (GradientDrawable) ResourcesCompat.getDrawable(getResources(), R.drawable.wm_tablet_dialog_background, null);
        if (drawable != null) {
            drawable.setColor(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.getDialogBackgroundColor()));
            dlg.getWindow().setBackgroundDrawable(drawable);
        }
    }

    /**
     * Subscribers get a hidden hint with no click listener. "trial" parses the info string as an
     * integer; "expired" parses it as yyyy-MM-dd. Any other type, including null, shows the trial
     * text in gray. Unparseable input keeps the amount at 0, which is gray.
     */
    public final void updateTrialHint() {
        boolean isSubscribed = AccountManager.getInstance().isSubscribed();
        if (isSubscribed) {
            trialHint.setVisibility(View.GONE);
            return;
        } else {
            trialHint.setVisibility(View.VISIBLE);
        }

        String amountStr = AccountManager.getInstance().getSubscriptionInfo();
        String type = AccountManager.getInstance().subscription;
        String dummy = SheetDatabase.databaseKey;
        if (type == null) {
            type = "";
        }

        String title;
        int color;
        if ("trial".equals(type)) {
            int amount = 0;
            if (!TextUtils.isEmpty(amountStr)) {
                try {
                    amount = Integer.parseInt(amountStr);
                } catch (Exception ignore) {
                }
            }
            // 100 or more selects red, so "150" is red and "42" is gray.
            if (amount >= 100) {
                color = ThemeManager.getInstance().getRedColor();
            } else {
                color = ThemeManager.getInstance().getGrayColor();
            }
            title = getString(R.string.trial_hint);
        } else if ("expired".equals(type)) {
            int amount = 0;
            if (!TextUtils.isEmpty(amountStr)) {
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                try {
                    Date startTime = dateFormat.parse(amountStr);
                    Date currentTime = new Date();
                    if (startTime != null) {
                        // The millisecond gap is divided by 3600 and then by 24; a date one day
                        // back gives 86,400,000 / 3600 / 24 = 1000, which is red.
                        long diffInHours = (currentTime.getTime() - startTime.getTime()) / (60 * 60) / 24;
                        amount = (int) diffInHours;
                    }
                } catch (ParseException ignore) {
                }
            }
            if (amount >= 100) {
                color = ThemeManager.getInstance().getRedColor();
            } else {
                color = ThemeManager.getInstance().getGrayColor();
            }
            title = getString(R.string.expired);
        } else {
            title = getString(R.string.trial_hint);
            color = ThemeManager.getInstance().getGrayColor();
        }
        trialHint.setTextColor(color);
        trialHint.setText(title);

        trialHint.setOnClickListener(new MainMenuClickListener(this, 0));
    }

    @Override
    public final void updateViews() {
        if (toolDivider != null) {
            toolDivider.setBackgroundColor(ThemeManager.getInstance().defaultTheme.dividerColor());
        }

        // 定义通用的 ColorStateList
        int[][] state = new int[][]{{-android.R.attr.state_enabled}, {android.R.attr.state_enabled}};
        int[] colorEditor = new int[]{
                ThemeManager.getInstance().defaultTheme.disabledColor(),
                ThemeManager.getInstance().defaultTheme.barIconColor()
        };
        ColorStateList colorEditorStateList = new ColorStateList(state, colorEditor);
        int[] foregroundStateColorList = new int[]{
                ThemeManager.getInstance().defaultTheme.disabledColor(),
                ThemeManager.getInstance().defaultTheme.barIconColor()
        };
        ColorStateList colorStateList = new ColorStateList(state, foregroundStateColorList);

        if (newSheetView != null) {
            newSheetView.setTextColor(colorStateList);
            TextViewCompat.setCompoundDrawableTintList(newSheetView, colorEditorStateList);
        }
        if (editButton != null) {
            editButton.setImageTintList(colorEditorStateList);
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

}
