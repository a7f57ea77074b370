/*
 * Builds, themes and drives the tablet sheet list screen: a toolbar, a search field, action cards
 * and a RecyclerView of sheets fed by SheetListAdapter. EventBus messages are queued in
 * pendingChanges and pendingUpdates, then drained at once unless the fragment is paused; otherwise
 * refreshContent drains them later. applyChanges turns queued events into group switches, adapter
 * diffs or visibility refreshes. currentSheetId holds the guid of the selected group, because
 * every lookup passes it to GroupManager.findById. Bulk actions take lists of Sheet objects and
 * pass their guids to SheetManager background tasks, the host activity or confirmation dialogs.
 * initViews must run before hideCards, applyDiff and the menu updaters, which use views without
 * null checks.
 */
package app.ui2;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.PopupWindowCompat;
import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.DeferredAction;
import app.events.BusEvent;
import app.event.EventMessage;
import mapping.ItemMapper;
import app.sheet.Group;
import app.sheet.GroupManager;
import app.sheet.PendingPredicate;
import app.sheet.Sheet;
import app.sheet.SheetFolderTask;
import app.sheet.SheetManager;
import app.sync.DisplayUtils;
import app.sync.MainHandler;
import app.sync.ReadingSettings;
import app.sync.SessionState;
import app.sync.SheetDatabase;
import org.greenrobot.eventbus.Subscribe;
import app.sync.TaskRunner;
import app.sync.AccountManager;
import app.theme.ThemeManager;

import co.renbevio.android.classes.wm_LinearLayoutManager;
import co.renbevio.android.tablet.wm_Tablet_ExportActivity;
import co.renbevio.android.tablet.wm_Tablet_MainActivity;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;
import java.util.stream.Collectors;

import pro.renbevio.android.R;

public class SheetFragment extends BaseFragment {

    /**
     * updateSearchMenu copies this into the search field and puts the cursor at its end; a null
     * value is shown as an empty field.
     */
    public String searchQuery = "";

    /**
     * Compared against group ids such as "search", "fav", "muse" and "all"; null makes
     * isReorderable return false, and makes every group lookup miss.
     */
    public String currentSheetId;
    public SheetListAdapter sheetAdapter;

    public RecyclerView sheetsView;
    public RecyclerView.ViewHolder selectedHolder;
    public wm_LinearLayoutManager layoutManager;

    public MaterialCardView favCardView;
    public MaterialCardView addCardView;
    public MaterialCardView lockCardView;

    public TextView noDataView;

    public ItemTouchHelper itemTouchHelper;

    public ImageView menuView;
    public ImageView groupEditButton;
    public TextView newSheetButton;

    public TextView closeButton;

    public View searchMenuView;
    public View editMenuView;
    public View settingsMenuView;
    public View appBarLayout;

    public SearchView.SearchAutoComplete searchSrcText;

    /**
     * EventMessage queue filled by onEvent(EventMessage) and emptied by applyChanges after each
     * drain.
     */
    public final ArrayList pendingChanges = new ArrayList<>();
    /**
     * BusEvent queue whose contents are never read; only whether it is non-empty matters, and any
     * entries collapse into one hideCards call.
     */
    public final ArrayList pendingUpdates = new ArrayList<>();

    public AnimatorSet fadeAnimatorSet;
    public AnimatorSet animatorSet;

    public ValueAnimator slideAnimator;
    public ValueAnimator fadeAnimator;

    public int selectedIndex;
    /**
     * Read by updateListMargins and updateSettingsMenu: the value 2 shows the settings menu when
     * not editing, and it drops the list's top margin.
     */
    public int viewType;

    /**
     * While true, sheet clicks are ignored, the edit menu shows, the settings menu hides and the
     * list loses its top margin.
     */
    public boolean isEditing;
    /**
     * Set by openSheet only when the opened group is "search"; it blocks reordering and
     * scrollToSelected, and makes applyDiff toggle the empty-state view.
     */
    public boolean isSearching;
    public boolean pendingRefresh;

    @Override
    public final int getLayoutResId() {
        return R.layout.wm_tablet_fragment_sheet;
    }

    /**
     * Looks up, themes and wires the toolbar, search and card views, then builds the list. Each
     * clickable view gets its own ToolbarMenuListener code, and all eight codes from 0 to 7 are
     * distinct.
     */
    @Override
    public final void initViews(View rootView) {

        searchMenuView = rootView.findViewById(R.id.sheet_search_menu);
        editMenuView = rootView.findViewById(R.id.sheet_edit_menu);
        settingsMenuView = rootView.findViewById(R.id.sheet_settings_menu);

        appBarLayout = rootView.findViewById(R.id.sheet_appbar_layout);

        // The cast requires the app bar's parent to be a FrameLayout, or it throws
        // ClassCastException; the zero margins override any margins set in the layout.
        ViewGroup.MarginLayoutParams layoutParams = (FrameLayout.LayoutParams) appBarLayout.getLayoutParams();
        layoutParams.setMargins(0,0, 0, 0);
        appBarLayout.setLayoutParams(layoutParams);

        closeButton = rootView.findViewById(R.id.close_item);
        closeButton.setOnClickListener(new ToolbarMenuListener(this, 6));

        menuView = rootView.findViewById(R.id.sheet_menu_view);

        // Runs before the click listener is set, so the menu icon starts with the theme tint and
        // the enabled state that matches the current sheets.
        updateMenuTint();

        menuView.setOnClickListener(new ToolbarMenuListener(this, 7));

        SearchView searchView = rootView.findViewById(R.id.sheet_search_text);
        // Keeps the query field expanded rather than collapsed behind the search icon.
        searchView.setIconifiedByDefault(false);

        String caption = getString(R.string.search);

        SpannableString spannableString = new SpannableString(caption);
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(ThemeManager.getInstance().defaultTheme.getHintTextColor());

        // Both spans cover the whole hint, so all of it is drawn in the hint color at 0.8 of the
        // field's text size.
        spannableString.setSpan(foregroundColorSpan, 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new RelativeSizeSpan(0.8f), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        searchView.setQueryHint(spannableString);

        // search_mag_icon, search_plate, search_src_text and search_close_btn are child views
        // inside the appcompat SearchView layout, reached by their ids.
        ImageView searchIcon = searchView.findViewById(R.id.search_mag_icon);
        searchIcon.setImageResource(R.drawable.ic_baseline_search_24);
        searchIcon.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.idleIconColor()));

        View searchPlate = searchView.findViewById(R.id.search_plate);
        // Clearing the plate background removes the SearchView's default underline.
        searchPlate.setBackground(null);

        searchSrcText = searchView.findViewById(R.id.search_src_text);
        searchSrcText.setTextColor(ThemeManager.getInstance().defaultTheme.getTextColor());
        searchSrcText.setTextSize(16.0F);

        ImageView closeBtn = searchView.findViewById(R.id.search_close_btn);
        closeBtn.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.idleIconColor()));

        closeBtn.setImageResource(R.drawable.ic_baseline_search_close_24);

        // Replaces the SearchView's own clear behaviour, so clearing the query goes through this
        // fragment's listener.
        closeBtn.setOnClickListener(new ToolbarMenuListener(this, 5));

        searchView.setOnQueryTextListener(new SearchQueryListener(this));

        newSheetButton = rootView.findViewById(R.id.new_sheet_view);
        newSheetButton.setOnClickListener(new ToolbarMenuListener(this, 0));

        groupEditButton = rootView.findViewById(R.id.group_edit_btn);

        Drawable addDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.wm_tablet_add, null);

        if (addDrawable != null) {
            // setCompoundDrawables draws nothing unless the drawable has bounds, so it is sized
            // here to a 24dp square; if the resource is missing, the button gets no start icon.
            addDrawable.setBounds(0,0,
                    DisplayUtils.dpToPx(24.0F, true), DisplayUtils.dpToPx(24.0F, true));
        }

        newSheetButton.setCompoundDrawables(addDrawable, null,  null, null);

        groupEditButton.setOnClickListener(new ToolbarMenuListener(this, 1));

        newSheetButton.setTextColor(ThemeManager.getInstance().defaultTheme.accentColor());
        TextViewCompat.setCompoundDrawableTintList(newSheetButton,
                ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.barIconColor()));

        groupEditButton.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.barIconColor()));

        sheetsView = rootView.findViewById(R.id.sheets_view);
        noDataView = rootView.findViewById(R.id.no_data_view);

        addCardView = rootView.findViewById(R.id.add_card_view);
        addCardView.setOnClickListener(new ToolbarMenuListener(this, 2));

        lockCardView = rootView.findViewById(R.id.lock_card_view);
        lockCardView.setOnClickListener(new ToolbarMenuListener(this, 3));

        favCardView = rootView.findViewById(R.id.fav_card_view);
        favCardView.setOnClickListener(new ToolbarMenuListener(this, 4));

        // Kept in a field so scrollToSelected can check that the list has been set up.
        layoutManager = new wm_LinearLayoutManager(requireContext());
        sheetsView.setLayoutManager(layoutManager);

        // Drag handling is attached to the list before the adapter is set; ItemDragCallback
        // receives this fragment.
        itemTouchHelper = new ItemTouchHelper(new ItemDragCallback(this));
        itemTouchHelper.attachToRecyclerView(sheetsView);

        sheetAdapter = new SheetListAdapter(this);
        sheetsView.setAdapter(sheetAdapter);

        sheetsView.addOnScrollListener(new ListScrollListener(this));

    }

    /**
     * Every message is queued first. When the fragment is active, the queue is drained with
     * hasSheetsChanged true, so each sheet event's diff is applied. While paused, messages pile up
     * until refreshContent drains them.
     */
    @Subscribe
    public void onEvent(EventMessage event) {

        pendingChanges.add(event);

        if (!paused) {
            applyChanges(true);
        }

    }

    /**
     * Drains with hasSheetsChanged false, so any number of sheet events queued during a pause
     * become a single applyDiff(null) full refresh. Any queued BusEvents then become one hideCards
     * call.
     */
    @Override
    public final void refreshContent() {

        applyChanges(false);

        if (!pendingUpdates.isEmpty()) {
            hideCards();
            pendingUpdates.clear();
        }

    }

    /**
     * Reapplies the current theme colours to views that already exist; the null checks let this
     * run before initViews without failing.
     */
    @Override
    public final void updateViews() {

        updateMenuTint();

        if (addCardView != null) {
            addCardView.setCardBackgroundColor(ThemeManager.getInstance().defaultTheme.cardBackgroundColor());
        }

        if (lockCardView != null) {
            lockCardView.setCardBackgroundColor(ThemeManager.getInstance().defaultTheme.cardBackgroundColor());
        }

        if (favCardView != null) {
            favCardView.setCardBackgroundColor(ThemeManager.getInstance().defaultTheme.cardBackgroundColor());
        }

        // The spec order matters because the first matching state wins: disabled views get
        // disabledColor, enabled ones get the accent colour.
        ColorStateList enabledColor = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_enabled},
                        new int[]{android.R.attr.state_enabled},
                },
                new int[]{ThemeManager.getInstance().defaultTheme.disabledColor(),
                        ThemeManager.getInstance().defaultTheme.accentColor()});

        if (closeButton != null) {
            closeButton.setTextColor(enabledColor);
        }

        if (searchSrcText != null) {
            searchSrcText.setTextColor(ThemeManager.getInstance().defaultTheme.getTextColor());
        }

        if (sheetAdapter != null) {
            // Rebinds every row so the visible items pick up the new theme colours.
            sheetAdapter.notifyDataSetChanged();
        }

        if (newSheetButton != null) {
            newSheetButton.setTextColor(ThemeManager.getInstance().defaultTheme.accentColor());
            TextViewCompat.setCompoundDrawableTintList(newSheetButton,
                    ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.barIconColor()));
        }

        if (groupEditButton != null) {
            androidx.savedstate.UiHelpers.tintBarIcon(ThemeManager.getInstance().defaultTheme, groupEditButton);
        }

    }

    /**
     * Does nothing for an empty list. Without a subscription it shows an alert and schedules
     * nothing. Otherwise it collects guids and runs SheetFolderTask on the sheet worker thread
     * with mode 4, and the SyncTask callback carries the same keys.
     */
    public final void pinSheets(ArrayList sheets) {

        if (sheets.isEmpty()) return;

        if (!AccountManager.getInstance().isSubscribed()) {
            showSubscriptionAlert(getString(R.string.pin_sub_alert));
            return;
        }

        ArrayList keys = new ArrayList<>();

        for (Object value : sheets) {
            Sheet sheet = (Sheet) value;
            keys.add(sheet.guid);
        }

        SheetManager manager = SheetManager.getInstance();
        SyncTask callback = new SyncTask(this, keys, 0);
        TaskRunner.execute("co.renbevio.android.sheet_thread", new SheetFolderTask(manager, keys, callback, 4));

    }

    /**
     * Mirrors pinSheets with SyncTask code 2 and SheetFolderTask mode 0, behind the same
     * subscription check and alert text.
     */
    public final void unpinSheets(ArrayList sheets) {

        if (sheets.isEmpty()) return;

        if (!AccountManager.getInstance().isSubscribed()) {
            showSubscriptionAlert(getString(R.string.pin_sub_alert));
            return;
        }

        ArrayList keys = new ArrayList<>();

        for (Object value : sheets) {
            Sheet sheet = (Sheet) value;
            keys.add(sheet.guid);
        }

        SheetManager manager = SheetManager.getInstance();
        SyncTask callback = new SyncTask(this, keys, 2);
        TaskRunner.execute("co.renbevio.android.sheet_thread", new SheetFolderTask(manager, keys, callback, 0));

    }

    /**
     * After the task is queued, showFav is switched on at once, without waiting for the background
     * task to finish.
     */
    public final void addToFavorites(ArrayList sheets) {

        if (sheets.isEmpty()) return;

        if (!AccountManager.getInstance().isSubscribed()) {
            showSubscriptionAlert(getString(R.string.fav_sub_alert));
            return;
        }

        ArrayList keys = new ArrayList<>();

        for (Object value : sheets) {
            Sheet sheet = (Sheet) value;
            keys.add(sheet.guid);
        }

        SheetManager manager = SheetManager.getInstance();
        MainScreenRefreshCallback callback = new MainScreenRefreshCallback(this, 2);
        TaskRunner.execute("co.renbevio.android.sheet_thread", new SheetFolderTask(manager, keys, callback, 1));

        if (!ReadingSettings.getInstance().showFav) {
            ReadingSettings.getInstance().setShowFav(true);
        }

    }

    /**
     * Same subscription gate as addToFavorites, but uses mode 3 and callback code 3, and can also
     * move the selection to the favourites group.
     */
    public final void favoriteSheets(ArrayList sheets) {

        if (sheets.isEmpty()) return;

        if (!AccountManager.getInstance().isSubscribed()) {
            showSubscriptionAlert(getString(R.string.fav_sub_alert));
            return;
        }

        ArrayList keys = new ArrayList<>();

        for (Object value : sheets) {
            Sheet sheet = (Sheet) value;
            keys.add(sheet.guid);
        }

        SheetManager manager = SheetManager.getInstance();
        MainScreenRefreshCallback callback = new MainScreenRefreshCallback(this, 3);
        TaskRunner.execute("co.renbevio.android.sheet_thread", new SheetFolderTask(manager, keys, callback, 3));

        // Must be checked before showFav is set at 401, which would make it false. It runs when
        // neither the open group is "fav" nor showFav is on. In that case it collapses all groups,
        // then selects the fav group or, if none exists, stores "1" under "sel_fav".
        if (!("fav".equals(currentSheetId) || ReadingSettings.getInstance().showFav)) {

            GroupManager.getInstance().collapseAll();

            Group favGroup = GroupManager.getInstance().findById("fav");

            if (favGroup == null) {
                SheetDatabase.getInstance().setInfo("1", "sel_fav");
            }
            else {
                favGroup.setSelected(true);
            }

        }

        if (!ReadingSettings.getInstance().showFav) {
            ReadingSettings.getInstance().setShowFav(true);
        }

    }

    public final void removeSheets(ArrayList sheets) {

        if (sheets.isEmpty()) return;

        // Keys come from ItemMapper(6) rather than the guid loop used elsewhere; the stream result
        // is cast back to ArrayList.
        ArrayList keys = (ArrayList) sheets.stream().map(new ItemMapper(6)).collect(Collectors.toList());

        // Delete moves the sheets to the trash (reorderSheets); erasing is confirmErase's job.
        SheetManager.getInstance().reorderSheets(sheets, new SyncTask(this, keys, 1));

    }

    /**
     * archiveSheets, restoreSheets, lockSheets, hideSheets and unlockSheets share one shape. Each
     * checks isAdded because requireActivity throws when detached, then calls requestExportAs2, 5,
     * 3, 4 or 1 in that order.
     */
    public final void archiveSheets(ArrayList sheets) {

        if (sheets.isEmpty()) return;

        if (isAdded()) {

            ArrayList keys = new ArrayList<>();

            for (Object value : sheets) {
                Sheet sheet = (Sheet) value;
                keys.add(sheet.guid);
            }

            // The cast assumes the host is wrong_Tablet_MainActivity; any other activity throws
            // ClassCastException.
            wm_Tablet_MainActivity activity = (wm_Tablet_MainActivity) requireActivity();
            activity.requestExportAs2(keys);

        }

    }

    public final void restoreSheets(ArrayList sheets) {

        if (sheets.isEmpty()) return;

        if (isAdded()) {

            ArrayList keys = new ArrayList<>();

            for (Object value : sheets) {
                Sheet sheet = (Sheet) value;
                keys.add(sheet.guid);
            }

            wm_Tablet_MainActivity activity = (wm_Tablet_MainActivity) requireActivity();
            activity.requestExportAs5(keys);

        }

    }

    public final void lockSheets(ArrayList sheets) {

        if (sheets.isEmpty()) return;

        if (isAdded()) {

            ArrayList keys = new ArrayList<>();

            for (Object value : sheets) {
                Sheet sheet = (Sheet) value;
                keys.add(sheet.guid);
            }

            wm_Tablet_MainActivity activity = (wm_Tablet_MainActivity) requireActivity();
            activity.requestExportAs3(keys);

        }

    }

    public final void hideSheets(ArrayList sheets) {

        if (sheets.isEmpty()) return;

        if (isAdded()) {

            ArrayList keys = new ArrayList<>();

            for (Object value : sheets) {
                Sheet sheet = (Sheet) value;
                keys.add(sheet.guid);
            }

            wm_Tablet_MainActivity activity = (wm_Tablet_MainActivity) requireActivity();
            activity.requestExportAs4(keys);

        }

    }

    public final void unlockSheets(ArrayList sheets) {

        if (sheets.isEmpty()) return;

        if (isAdded()) {

            ArrayList keys = new ArrayList<>();

            for (Object value : sheets) {
                Sheet sheet = (Sheet) value;
                keys.add(sheet.guid);
            }

            wm_Tablet_MainActivity activity = (wm_Tablet_MainActivity) requireActivity();
            activity.requestExportAs1(keys);

        }

    }

    public final void exportSheets(ArrayList sheets) {

        if (sheets.isEmpty()) return;

        if (isAdded()) {

            // Typed as ArrayList<String> because Bundle.putStringArrayList requires it; the guids
            // travel under "export_sheet_guids" to the export activity with request code 0.
            ArrayList<String> keys = new ArrayList<>();

            for (Object value : sheets) {
                Sheet sheet = (Sheet) value;
                keys.add(sheet.guid);
            }

            BaseTabletActivity activity = (wm_Tablet_MainActivity) requireActivity();

            if (!keys.isEmpty()) {
                Bundle bundle = new Bundle();
                bundle.putStringArrayList("export_sheet_guids", keys);
                activity.startActivityWithExtras(activity, wm_Tablet_ExportActivity.class, bundle, 0);
            }

        }

    }

    /**
     * Wording depends on the count: one sheet uses erase_sheet_warning1 and erase_sheet_warning2,
     * while two or more use the "s" variants. Only the positive button acts, through
     * DialogChoiceListener code 1; cancel just closes the dialog.
     */
    public final void confirmErase(ArrayList sheets) {

        if (sheets.isEmpty()) return;

        String title;
        String msg;

        if (sheets.size() == 1) {

            title = getString(R.string.erase_sheet_warning1);
            msg = getString(R.string.erase_sheet_warning2);

        }
        else {
            title = getString(R.string.erase_sheet_warning1s);
            msg = getString(R.string.erase_sheet_warning2s);
        }

        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(requireActivity(),
                R.style.alert_dialog_theme);

        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(msg);

        dialogBuilder.setPositiveButton(R.string.erase_confirm, new DialogChoiceListener(this, sheets, 1));
        dialogBuilder.setNegativeButton(R.string.cancel, new DialogCloseListener(14));

        dialogBuilder.show();

    }

    /**
     * Walks the queue in arrival order. An event takes only its first matching branch, so
     * groupChanged wins over sheet flags, which win over reload or changed. The flags applied and
     * listChanged keep some of the work to once per drain.
     */
    public final void applyChanges(boolean hasSheetsChanged) {

        boolean applied = false;

        boolean listChanged = false;

        for (Object value : pendingChanges) {

            EventMessage event = (EventMessage) value;

            if (event.groupChanged) {

                String guid = "";

                // A missing data map or guid entry leaves guid empty, and the event is then
                // ignored.
                if (event.data != null) {
                    if (event.data.get("guid") != null) {
                        guid = (String) event.data.get("guid");
                    }
                }

                // The switch happens only when the guid names an existing group different from the
                // current one. The new id is then published to SessionState, and the "all" and
                // "search" groups follow its current sheet. Finally the list is reloaded through
                // hideCards.
                if (!TextUtils.isEmpty(guid)) {

                    Group selectedGroup = GroupManager.getInstance().findById(guid);

                    if (selectedGroup !=  null) {

                        if (!guid.equals(currentSheetId)) {

                            currentSheetId = guid;

                            SessionState.getInstance().token = guid;

                            syncSheetState();

                            hideCards();

                        }

                    }

                }

            }
            else if (event.sheetsChanged || event.sheetsReloaded) {

                // When hasSheetsChanged is true, every sheet event's diff is applied. When false,
                // only the first triggers applyDiff(null). For example, three queued sheet events
                // drained by refreshContent give one full visibility refresh.
                if (!applied || hasSheetsChanged) {

                    if (hasSheetsChanged) {
                        applyDiff(event.data);
                    }
                    else {
                        applyDiff(null);
                    }

                    applied = true;

                }

                // Checks against every sheet SheetManager holds, not only the visible ones, so a
                // hidden open sheet keeps its selection.
                ArrayList sheets = SheetManager.getInstance().sheets;
                ArrayList<String> keys = new ArrayList<>(sheets.size());

                for (Object item : sheets) {
                    keys.add(((Sheet) item).guid);
                }

                // The open sheet no longer exists in the list, so fall back to the default selection
                if (!TextUtils.isEmpty(SessionState.getInstance().getOpenSheetId())) {
                    if (!keys.contains(SessionState.getInstance().getOpenSheetId())) {
                        // Cause 1 with a null guid is passed straight to the activity's
                        // selectSheet after the group states are synced.
                        selectSheet(1, null, false);
                    }
                }

            }
            else if (event.reload || event.changed) {
                // However many reload or changed events are queued, only one refreshVisibility
                // runs per drain.
                if (!listChanged) {
                    sheetAdapter.refreshVisibility();
                    listChanged = true;
                }
            }

        }

        // Cleared only after the loop, so each queued event is handled exactly once.
        pendingChanges.clear();

    }

    /**
     * The payload is never read. When active, the event is queued and the queue is cleared
     * straight away, so each event causes one hideCards. While paused, many events collapse into
     * the single hideCards run by refreshContent.
     */
    @Subscribe
    public void onEvent(BusEvent event) {

        pendingUpdates.add(event);

        if (!paused) {
            if (!pendingUpdates.isEmpty()) {
                hideCards();
                pendingUpdates.clear();
            }
        }

    }

    /**
     * Expects "del" and "ins" to hold lists of Integer positions and "mov" to hold lists of [old,
     * new] pairs; any other element type throws ClassCastException. A null map, or a map with none
     * of the three keys, falls back to refreshVisibility.
     */
    public final void applyDiff(HashMap diff) {

        if (diff != null) {

            // The recycled view pool is emptied whenever a diff map arrives, before any
            // notifications are sent.
            sheetsView.getRecycledViewPool().clear();

            ArrayList deleted = (ArrayList) diff.get("del");
            ArrayList inserted = (ArrayList) diff.get("ins");
            ArrayList moved = (ArrayList) diff.get("mov");

            if (deleted == null && inserted == null && moved == null) {
                sheetAdapter.refreshVisibility();
            }
            else {

                if (deleted != null && !deleted.isEmpty()) {

                    for (int i = 0; i < deleted.size(); i++) {

                        int position = (int) deleted.get(i);

                        sheetAdapter.notifyItemRemoved(position);
                        // Rebinds from the changed position to the end of the updated list. For
                        // example, removing position 2 when five sheets remain rebinds positions
                        // 2, 3 and 4, a count of 5 − 2 = 3.
                        sheetAdapter.notifyItemRangeChanged(position, (SheetManager.getInstance().sheets.size() - position));
                    }

                }

                if (inserted != null && !inserted.isEmpty()) {

                    for (int i = 0; i < inserted.size(); i++) {

                        int position = (int) inserted.get(i);

                        sheetAdapter.notifyItemInserted(position);
                        sheetAdapter.notifyItemRangeChanged(position, (SheetManager.getInstance().sheets.size() - position));
                    }

                }

                if (moved != null && !moved.isEmpty()) {

                    for (int i = 0; i < moved.size(); i++) {

                        ArrayList positions = (ArrayList) moved.get(i);

                        int oldPosition = (int) positions.get(0);
                        int newPosition = (int) positions.get(1);

                        sheetAdapter.notifyItemMoved(oldPosition, newPosition);
                        // The rebind range starts at the old position and runs to the end of the
                        // list, whichever way the item moved.
                        sheetAdapter.notifyItemRangeChanged(oldPosition, (SheetManager.getInstance().sheets.size() - oldPosition));
                    }

                }

                // Runs 300 ms after position-based updates only; the refreshVisibility paths do
                // not schedule it.
                MainHandler.postDelayed(new DelayedSearchTask(this, 0), 300L);

            }

        }
        else {
            sheetAdapter.refreshVisibility();
        }

        // Runs after both the diff path and the null path, so during a search the empty-state view
        // always reflects the adapter's final item count.
        if (isSearching) {

            if (sheetAdapter.getItemCount() > 0) {
                noDataView.setVisibility(View.GONE);
            }
            else {
                noDataView.setVisibility(View.VISIBLE);
            }

        }

    }

    /**
     * Does nothing while searching or before the adapter exists. It scans adapter positions but
     * reads SheetManager.getSheetAt(i), relying on both using the same order, and scrolls to the
     * first sheet that is the selected group's current sheet. With no match, nothing scrolls.
     */
    public final void scrollToSelected() {

        if (isSearching) {
            return;
        }

        if (sheetAdapter == null) {
            return;
        }

        if (layoutManager != null) {

            for(int i = 0; i < sheetAdapter.getItemCount(); i++) {

                Sheet sheet = SheetManager.getInstance().getSheetAt(i);

                Group selectedGroup = GroupManager.getInstance().findById(currentSheetId);

                if (sheet != null && selectedGroup != null) {

                    if (sheet.guid.equals(selectedGroup.getCurSheet())) {
                        scrollToPosition(i);
                        return;
                    }

                }

            }

        }

    }

    public final void scrollToPosition(int position) {

        if (sheetsView == null) {
            return;
        }

        RecyclerView.ViewHolder holder = sheetsView.findViewHolderForAdapterPosition(position);

        // A null holder means the row is not laid out, usually because it is off screen, so the
        // list smooth-scrolls to it instead.
        if (holder == null) {

            sheetsView.smoothScrollToPosition(position);
            return;
        }

        // The rectangle is in the row's own coordinates and covers the whole row. With immediate
        // set to false, the list animates until the full row is on screen.
        Rect bounds = new Rect(0,0, holder.itemView.getWidth(),  holder.itemView.getHeight());

        sheetsView.requestChildRectangleOnScreen(holder.itemView, bounds, false);

    }

    /**
     * Copies the selected group's current sheet into the "all" and "search" groups so they point
     * at the same sheet; missing groups are skipped. It does nothing if currentSheetId names no
     * group.
     */
    public final void syncSheetState() {

        Group selectedGroup = GroupManager.getInstance().findById(currentSheetId);

        if (selectedGroup != null) {

            String sheetId = selectedGroup.getCurSheet();

            Group allGroup = GroupManager.getInstance().findById("all");

            if (allGroup != null) {
                allGroup.setCurSheet(sheetId);
            }

            Group searchGroup = GroupManager.getInstance().findById("search");

            if (searchGroup != null) {
                searchGroup.setCurSheet(sheetId);
            }

        }

    }

    /**
     * Follows the main screen's pane layout, which it keeps in viewType: the settings menu shows
     * only in layout 2, where the folder pane is hidden, and the list margins follow. Does nothing
     * before initViews.
     */
    public final void updateLayout() {
        if (settingsMenuView == null || sheetsView == null) {
            return;
        }
        updateSettingsMenu();
        updateListMargins();
    }

    /**
     * Reloads the sheets of the open group from the database, then refreshes the list as
     * hideCards does.
     */
    public final void reloadSheets() {
        // Differs from hideCards' notifyChanged(false, …) call only in the true flag, and leaves
        // the card views as they are.
        SheetManager.getInstance().notifyChanged(true, new MainScreenRefreshCallback(this, 6));
    }

    /**
     * The cast requires a CoordinatorLayout parent. Search, edit or viewType 2 give top 0 and
     * bottom 10dp; otherwise both top and bottom are 10dp.
     */
    public final void updateListMargins() {

        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) sheetsView.getLayoutParams();

        if (isSearching || isEditing || viewType == 2) {
            layoutParams.setMargins(0, 0, 0, DisplayUtils.dpToPx(10.0F, true));
        }
        else {
            layoutParams.setMargins(0, DisplayUtils.dpToPx(10.0F, true),
                    0, DisplayUtils.dpToPx(10.0F, true));
        }

        sheetsView.setLayoutParams(layoutParams);

    }

    // Sheets can be reordered only in a regular group with manual order and more than one sheet
    public final boolean isReorderable() {

        if (currentSheetId != null) {

            // Row count comes from the static SheetManager.countRows for the current group id.
            int sheetCount = SheetManager.countRows(currentSheetId);

            Group selectedGroup = GroupManager.getInstance().findById(currentSheetId);

            // A null group short-circuits before getGuid is called. For example, a group with
            // sortOrder 0 and two sheets returns false while isSearching is true.
            if (selectedGroup != null && !selectedGroup.getGuid().equals("1") && !selectedGroup.getGuid().equals("all")
                    && !selectedGroup.getGuid().equals("2") && selectedGroup.sortOrder == 0 && sheetCount > 1
                    && !isSearching) {
                return true;
            }

        }

        return false;

    }

    /**
     * A size of zero or less is treated as empty. Keys come from ItemMapper(6), and the selector
     * opens on the activity's fragmentManager under the tag "group_selector"; it requires an
     * attached activity.
     */
    public final void showGroupSelector(ArrayList sheets) {

        if (sheets.size() <=0) return;

        ArrayList keys = (ArrayList) sheets.stream().map(new ItemMapper(6)).collect(Collectors.toList());

        wm_Tablet_MainActivity activity = (wm_Tablet_MainActivity) requireActivity();

        GroupSelectorFragment dialogFragment = GroupSelectorFragment.newInstance("", "", keys, false);

        dialogFragment.show(activity.fragmentManager, "group_selector");

    }

    /**
     * The menu is enabled only when at least one sheet matches PendingPredicate(1); with zero
     * matches it is disabled and drawn in disabledColor. It does nothing before initViews.
     */
    public final void updateMenuTint() {

        if (menuView == null) {
            return;
        }

        ColorStateList enabledColor = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_enabled},
                        new int[]{android.R.attr.state_enabled},
                },
                new int[]{ThemeManager.getInstance().defaultTheme.disabledColor(),
                        ThemeManager.getInstance().defaultTheme.barIconColor()});
        menuView.setImageTintList(enabledColor);

        // Stream count returns a long, which is narrowed to int for the zero check.
        int hidden = (int) SheetManager.getInstance().sheets.stream().filter(new PendingPredicate(1)).count();

        if (hidden == 0) {
            menuView.setEnabled(false);
        }
        else {
            menuView.setEnabled(true);
        }

    }

    public static ArrayList getSheets() {
        return SheetManager.getInstance().getVisibleSheets();
    }

    /**
     * Ignored when detached. The "all" and "search" groups are synced before the activity acts on
     * the selection.
     */
    public final void selectSheet(int cause, String guid, boolean isExporting) {

        if (!isAdded()) {
            return;
        }

        syncSheetState();

        wm_Tablet_MainActivity activity = (wm_Tablet_MainActivity) requireActivity();
        activity.selectSheet(cause, guid, isExporting);

    }

    /**
     * An empty id is ignored. "search" sets isSearching, and any other id clears it. The text is
     * saved as a sheet whose guid becomes the group's current sheet. sheetId must name an existing
     * group, because the lookup result is used without a null check.
     */
    public final void openSheet(int caller, String sheetId, String text) {

        if (TextUtils.isEmpty(sheetId)) {
            return;
        }

        isSearching = "search".equals(sheetId);
        currentSheetId = sheetId;

        SessionState.getInstance().token = sheetId;

        syncSheetState();

        String sheetGuid = SheetManager.saveContent(currentSheetId, text);

        Group selectedGroup = GroupManager.getInstance().findById(currentSheetId);

        selectedGroup.setCurSheet(sheetGuid);

        // The list refresh completes through a DeferredAction that carries the caller, code 1,
        // this fragment and the new sheet's guid.
        SheetManager.getInstance().notifyChanged(false, new DeferredAction(caller, 1, this, sheetGuid));

    }

    /**
     * Ignored while editing, and for sheets that are unknown or not yet loaded.
     */
    public final void onSheetClicked(int cause, String guid, boolean isExporting) {

        if (isEditing) {
            return;
        }

        Sheet selectedSheet = SheetManager.getInstance().findSheet(guid);

        if (selectedSheet != null) {
            if (!selectedSheet.loaded) {
                return;
            }
        }
        else {
            return;
        }

        // In the "muse" group a click does not select the sheet here. Instead it collapses the
        // groups, selects group "0" with this sheet as its current one, and refreshes the group
        // pane through GroupFragment.applyChanges(null).
        if ("muse".equals(currentSheetId)) {

            Group groupAll = GroupManager.getInstance().findById("0");
            if (groupAll != null) {

                GroupManager.getInstance().collapseAll();

                groupAll.setSelected(true);
                groupAll.setCurSheet(guid);

                if (isAdded()) {

                    wm_Tablet_MainActivity activity = (wm_Tablet_MainActivity) requireActivity();

                    GroupFragment groupFragment = activity.groupFragment;

                    if (groupFragment != null) {
                        groupFragment.applyChanges(null);
                    }

                }

            }

        }
        else {

            Group selectedGroup = GroupManager.getInstance().findById(currentSheetId);

            // Marking the sheet current before refreshVisibility lets the rows redraw with the new
            // selection before the activity is told.
            if (selectedGroup != null) {
                selectedGroup.setCurSheet(guid);
                sheetAdapter.refreshVisibility();
            }

            selectSheet(cause, guid, isExporting);

        }

    }

    /**
     * Hides the no-data view and the add and fav cards; the lock card keeps its visibility. It
     * then asks SheetManager for a refresh whose callback is MainScreenRefreshCallback code 6.
     */
    public final void hideCards() {

        noDataView.setVisibility(View.GONE);

        addCardView.setVisibility(View.GONE);
        favCardView.setVisibility(View.GONE);

        SheetManager.getInstance().notifyChanged(false, new MainScreenRefreshCallback(this, 6));

    }

    public final void showSubscriptionAlert(String message) {

        // Positive opens subscriptions through DialogClickListener2 code 1; negative only closes.
        // Button colours are applied when the dialog shows.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.alert_dialog_theme);

        builder.setMessage(message);

        builder.setPositiveButton(getString(R.string.show_subscrptions),
                new DialogClickListener2(this, 1));

        builder.setNegativeButton(getString(R.string.cancel), new DialogCloseListener(15));

        AlertDialog alertDialog = builder.create();

        alertDialog.setOnShowListener(new DialogButtonColorListener(alertDialog, 22));

        // The window background is set after create and before show; requireNonNull throws if the
        // dialog has no window.
        Objects.requireNonNull(alertDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().defaultTheme.getDialogBackgroundColor()));

        alertDialog.show();

    }

    /**
     * The edit menu is visible only while editing. Each call resets its top margin to the status
     * bar height, and the cast requires a LinearLayout parent.
     */
    public final void updateEditMenu() {

        if (isEditing) {
            editMenuView.setVisibility(View.VISIBLE);
        }
        else {
            editMenuView.setVisibility(View.GONE);
        }

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) editMenuView.getLayoutParams();
        layoutParams.setMargins(0,getStatusBarHeight(), 0, 0);
        editMenuView.setLayoutParams(layoutParams);

    }

    public final void updateSettingsMenu() {

        // Visible only when viewType is 2 and not editing, so entering edit mode hides it even in
        // that layout.
        if (viewType == 2 && !isEditing) {
            settingsMenuView.setVisibility(View.VISIBLE);
        }
        else {
            settingsMenuView.setVisibility(View.GONE);
        }

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) settingsMenuView.getLayoutParams();
        layoutParams.setMargins(0,getStatusBarHeight(), 0, 0);
        settingsMenuView.setLayoutParams(layoutParams);

    }

    public final void updateSearchMenu() {

        // Visible only when the open group is "search", and the query field then takes focus.
        if ("search".equals(currentSheetId)) {
            searchMenuView.setVisibility(View.VISIBLE);
            focusView(searchSrcText);
        }
        else {
            searchMenuView.setVisibility(View.GONE);
        }

        searchSrcText.setText(searchQuery == null ? "" : searchQuery);

        // Places the cursor after the restored text; for example, "abc" puts it at position 3. An
        // empty or null query leaves the selection alone.
        if (searchQuery != null) {
            if (!TextUtils.isEmpty(searchQuery)) {
                searchSrcText.setSelection(searchQuery.length());
            }
        }

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) searchMenuView.getLayoutParams();

        // The top margin is dropped only when editing during a search; otherwise the menu sits
        // below the status bar.
        if (isEditing && isSearching) {
            layoutParams.setMargins(0, 0, 0, 0);
        }
        else {
            layoutParams.setMargins(0, getStatusBarHeight(), 0, 0);
        }

        searchMenuView.setLayoutParams(layoutParams);

    }

    public final void showExportMenu(View anchor) {

        // Same six labels in the same order as showExportDialog; the popup hands selections to
        // SheetMenuListener code 1.
        ArrayList items = new ArrayList<>();

        items.add(getString(R.string.export_to_img));
        items.add(getString(R.string.export_to_pdf));
        items.add(getString(R.string.export_to_docx));
        items.add(getString(R.string.export_to_md));
        items.add(getString(R.string.export_to_txt));
        items.add(getString(R.string.export_to_renbevio));

        GroupMenuPopup popupWindow = new GroupMenuPopup(requireContext(), items);

        popupWindow.listener = new SheetMenuListener(this, popupWindow, 1);

        // Drops below the anchor, shifted up 20 pixels and aligned to its start edge.
        PopupWindowCompat.showAsDropDown(popupWindow, anchor, 0, -20, Gravity.START);

    }

    public final void showExportDialog(ArrayList sheets) {

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());

        String[] options = {getString(R.string.export_to_img),
                getString(R.string.export_to_pdf),
                getString(R.string.export_to_docx),
                getString(R.string.export_to_md),
                getString(R.string.export_to_txt),
                getString(R.string.export_to_renbevio)};

        ThemedArrayAdapter arrayAdapter = new ThemedArrayAdapter(this, requireContext());

        arrayAdapter.addAll(options);

        // Selections go to DialogChoiceListener code 0 with the chosen sheets, the same listener
        // class confirmErase uses with code 1.
        builder.setAdapter(arrayAdapter, new DialogChoiceListener(this, sheets, 0));

        AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(new DialogDismissListener2(this, 2));
        dialog.show();

        // The width is set after show(), fixed at 300dp, while the height kept from the window's
        // attributes is preserved.
        WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();

        dialog.getWindow().setLayout(DisplayUtils.dpToPx(300.0F, true), wmlp.height);

        // The cast requires the resource to be a shape drawable; if it cannot be loaded, the
        // dialog keeps its default background.
        GradientDrawable dialogBackgroundDrawable = (GradientDrawable)
                ResourcesCompat.getDrawable(getResources(), R.drawable.wm_tablet_dialog_background, null);

        if (dialogBackgroundDrawable !=null) {

            dialogBackgroundDrawable.setColor(ColorStateList.valueOf(
                    ThemeManager.getInstance().defaultTheme.getDialogBackgroundColor()));

            dialog.getWindow().setBackgroundDrawable(dialogBackgroundDrawable);

        }

    }

}
