/*
 * One View.OnClickListener class serves many list rows and settings rows across the app, and the
 * kind field picks which branch of onClick runs. Each branch casts target and payload to the
 * adapter, view holder or row data it expects, so the objects passed in must match the kind or the
 * cast throws ClassCastException. Group-tree branches toggle a group's expanded flag in the
 * GroupManager singleton, rebuild its flattened list and refresh the host. History branches check
 * the subscription through AccountManager before opening a version. Settings branches build
 * dialogs pre-filled from ReadingSettings or AccountManager and pass the editor to the listener on
 * their positive button.
 */
package app.ui;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.activities.settings.wm_AccountActivity;
import co.renbevio.android.activities.settings.wm_ShowActivity;
import co.renbevio.android.activities.wm_GroupSelectorActivity;
import co.renbevio.android.activities.wm_HistoryActivity;
import co.renbevio.android.activities.wm_HistoryPreviewActivity;
import co.renbevio.android.activities.wm_MainActivity;
import co.renbevio.android.tablet.wm_Tablet_HistoryActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import pro.renbevio.android.R;

import app.settings.AccountAdapter;
import app.settings.AccountViewHolder;
import app.settings.AlertTextWatcher;
import app.settings.ChoiceClickListener;
import app.settings.DismissClickListener;
import app.settings.ListItem;
import app.settings.SettingsDialogClickListener;
import app.settings.ShowChoiceClickListener;
import app.settings.ShowOption;
import app.settings.ShowViewHolder;
import app.sheet.Group;
import app.sheet.GroupManager;
import app.sheet.Sheet;
import app.sheet.SheetInfo;
import app.sync.ReadingSettings;
import app.sync.AccountManager;
import app.theme.ThemeManager;
import app.ui2.AdvancedSettingsFragment;
import app.ui2.DialogButtonColorListener;
import app.ui2.DialogCloseListener;
import app.ui2.GroupFragment;
import app.ui2.GroupListAdapter;
import app.ui2.GroupSelectorAdapter;
import app.ui2.GroupSelectorFragment;
import app.ui2.GroupViewHolder;
import app.ui2.HistoryPreviewFragment;
import app.ui2.SettingChoiceListener;
import app.ui2.SettingRowSpec;
import app.ui2.SettingsRowModel;
import app.ui2.SettingsSwitchViewHolder;
import app.ui2.VersionHistoryAdapter;

/**
 * Holds only the four final fields set at construction, and reads every singleton fresh on each
 * click. The two constructors differ in argument order and in the declared type of target:
 * (position, kind, adapter, payload) against (position, target, kind, payload).
 */
public final class ActionClickListener implements View.OnClickListener {
    // kind selects which list row this shared click handler serves
    public final int kind;
    /**
     * Kinds 0 to 5 and 7 to 9 expect an adapter here. Kind 6 expects a ShowViewHolder, and any
     * other kind expects a SettingsSwitchViewHolder.
     */
    public final Object target;
    /**
     * This is the position captured when the row was bound. Branches that own a view holder prefer
     * getBindingAdapterPosition and fall back to this value only when that call returns a negative
     * number.
     */
    public final int position;
    /**
     * Kinds 0, 1 and 7 expect a group view holder and kind 5 an AccountViewHolder. Kinds 2 and 9
     * expect a SheetInfo, 3 and 8 a Group, 4 a Sheet, 6 a ListItem, and any other kind a
     * SettingsRowModel.
     */
    public final Object payload;
    /**
     * The adapter argument becomes target, so this overload fits the kinds whose target is an
     * adapter.
     */
    public ActionClickListener(int position, int kind, RecyclerView.Adapter adapter, Object payload) {
        this.kind = kind; this.target = adapter; this.position = position; this.payload = payload;
    }
    /**
     * The clicked view is never read; everything comes from the fields. Each outer case ends in
     * return, so no branch falls through into the next one.
     */
    @Override public void onClick(View view) {
        switch (kind) {
            // Expands or collapses a group row in the activity-hosted group selector.
            case 0: {
                GroupAdapter groupAdapter = (GroupAdapter) target;
                View moreView = ((GroupViewHolder2) payload).moreView;
                int pos = position;
                wm_GroupSelectorActivity activity = groupAdapter.activity;
                {
                    // pos indexes the flattened list of visible groups, so it must match the list
                    // as it stands when the tap happens.
                    Group group = GroupManager.getInstance().getVisibleAt(pos);

                    // Groups with a null or empty child list ignore the tap, so tapping a leaf
                    // changes nothing.
                    if (group.children != null && group.children.size() > 0) {
                        // The arrow turns to an absolute angle over 100 ms: to -90 when the group
                        // is collapsing, to 90 when it is expanding. The branch reads the old
                        // flag, which is why the toggle comes after it.
                        if (group.expanded) {
                            moreView.animate().rotation(-90).setDuration(100);
                        } else {
                            moreView.animate().rotation(90).setDuration(100);
                        }
                        // The flag must flip before flattenAndDiff, because the flattened list is
                        // rebuilt from the expanded flags.
                        group.setExpanded(!group.expanded);
                        // The tapped row is redrawn first. Then the visible list is rebuilt so the
                        // children appear or disappear, and the activity is asked to push that
                        // change to its adapter.
                        activity.adapter.notifyItemChanged(pos);
                        GroupManager.getInstance().flattenAndDiff();
                        activity.postAdapterUpdate();
                    }
                }
                return;
            }
            // Does the same expand and collapse as kind 0, for the selector hosted in a dialog;
            // there loadGroups refreshes the list after the rebuild.
            case 1: {
                GroupAdapter2 groupAdapter = (GroupAdapter2) target;
                View moreView = ((GroupViewHolder3) payload).moreView;
                int pos = position;
                GroupSelectorDialog selectorDialog = groupAdapter.fragment;
                {
                    Group group = GroupManager.getInstance().getVisibleAt(pos);

                    if (group.children != null && group.children.size() > 0) {
                        if (group.expanded) {
                            moreView.animate().rotation(-90).setDuration(100);
                        } else {
                            moreView.animate().rotation(90).setDuration(100);
                        }
                        group.setExpanded(!group.expanded);
                        selectorDialog.adapter.notifyItemChanged(pos);
                        GroupManager.getInstance().flattenAndDiff();
                        selectorDialog.loadGroups();
                    }
                }
                return;
            }
            // Handles a tap on a version in the phone history list.
            case 2: {
                HistoryAdapter historyAdapter = (HistoryAdapter) target;
                SheetInfo info = (SheetInfo) payload;
                int pos = position;
                wm_HistoryActivity activity = historyAdapter.activity;
                {
                    // pos is the adapter position, and entries sit at 2, 4, 6 and so on, so
                    // non-subscribers may open only the current text (2) and the newest stored
                    // version (4). Every later entry gets the subscription prompt instead.
                    if (!AccountManager.getInstance().isSubscribed() && pos > 4) {
                        // Non-subscribers past the free entries get a dialog instead of the
                        // preview. Its positive button is handed the adapter, and its negative
                        // button gets its own listener.
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.alert_dialog_theme);
                        builder.setMessage(R.string.version_history_sub);
                        builder.setPositiveButton(activity.getString(R.string.sub_now), new DialogClickListener2(0, historyAdapter));
                        builder.setNegativeButton(activity.getString(R.string.sub_not_now), new DialogButtonClickListener(9));
                        builder.show();
                    } else {
                        // Opening a version passes the formatted date, the sheet and version
                        // identifiers, and whether restoring is allowed as extras.
                        Bundle bundle = new Bundle();
                        // The title uses the activity's own dateFormat. The tablet branch in kind
                        // 9 builds its own pattern instead.
                        bundle.putString("date_title", activity.dateFormat.format(info.date));
                        bundle.putString("sheet_guid", info.name);
                        bundle.putString("guid", info.guid);
                        // The SheetInfo flag is what decides whether the preview may offer a
                        // restore.
                        bundle.putBoolean("can_be_restored", info.flagged);
                        // Request code 1 lets the activity tell this result apart when the preview
                        // returns.
                        activity.launchActivityWithExtras(activity, wm_HistoryPreviewActivity.class, bundle, 1);
                    }
                }
                return;
            }
            // Handles a tap on a group row in the main list.
            case 3: {
                ItemListAdapter mainHolder = (ItemListAdapter) target;
                Group group = (Group) payload;
                int pos = position;
                wm_MainActivity activity = mainHolder.activity;
                {
                    // While rows are being reordered in sort mode, taps do nothing.
                    if (!activity.sortMode) {
                        // In selection mode a tap prepares the group menu for that row and guid
                        // instead of opening the group.
                        if (activity.selectionMode) {
                            wm_MainActivity.prepareGroupMenu(pos, activity, group.getGuid());
                        } else {
                            final String guid = group.getGuid();
                            // Groups that GroupManager reports as syncable-unlocked go through the
                            // unlock handler, and all others open normally. Both are given the row
                            // position.
                            if (GroupManager.getInstance().isSyncableUnlocked(guid)) {
                                wm_MainActivity.onGroupUnlockClicked(activity, pos);
                            } else {
                                wm_MainActivity.onGroupClicked(activity, pos);
                            }
                        }
                    }
                }
                return;
            }
            // Handles a tap on a sheet row in the sheets list hosted by a fragment.
            case 4: {
                SheetListAdapter sheetAdapter = (SheetListAdapter) target;
                Sheet sheet = (Sheet) payload;
                int pos = position;
                SheetsFragment fragment = sheetAdapter.fragment;
                {
                    // The guid is read up front because both the selection toggle and the editor
                    // are keyed by it.
                    final String guid = sheet.guid;
                    // Taps are ignored in sort mode, as in the group list.
                    if (!fragment.sortMode) {
                        if (fragment.selectionMode) {
                            // In selection mode the tap toggles this sheet's selection and passes
                            // both the guid and the position.
                            SheetsFragment.toggleSelection(fragment, guid, pos);
                        } else {
                            // Otherwise the editor opens for this sheet, with false as its second
                            // argument.
                            fragment.openSheetEditor(guid, false);
                        }
                    }
                }
                return;
            }
            // Opens a dialog to edit the account's user name.
            case 5: {
                AccountAdapter accountAdapter = (AccountAdapter) target;
                AccountViewHolder viewHolder = (app.settings.AccountViewHolder) payload;
                int pos = position;
                wm_AccountActivity activity = accountAdapter.activity;
                {
                    // If the holder is no longer bound, getBindingAdapterPosition returns a
                    // negative value, so the captured pos is used instead. For example, -1 falls
                    // back to pos.
                    final int act_pos = viewHolder.getBindingAdapterPosition() >= 0 ? viewHolder.getBindingAdapterPosition() : pos;
                    int accountCode = wm_AccountActivity.defaultCode;
                    AlertDialog alertDialog;
                    MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(activity, R.style.alert_dialog_theme);
                    dialogBuilder.setTitle(R.string.editname);
                    LayoutInflater inflater = activity.getLayoutInflater();
                    // The layout is reused from the new-group dialog. It is inflated with no
                    // parent and then handed to the builder as the dialog's view.
                    View dialogView = inflater.inflate(R.layout.wm_layout_new_group, null);
                    dialogBuilder.setView(dialogView);
                    final EditText editText = dialogView.findViewById(R.id.new_group_value);
                    editText.setPadding(10, 0, 10, 0);
                    View iconButton = dialogView.findViewById(R.id.new_group_icon_btn);
                    // The icon button belongs to the reused group layout and has no role in name
                    // editing, so it is hidden.
                    iconButton.setVisibility(View.GONE);
                    editText.setSingleLine();
                    editText.setTextSize(14);
                    // The field starts with the current user name, so the user edits it rather
                    // than retyping it.
                    editText.setText(AccountManager.getInstance().getUsername());
                    // The OK listener gets the field, the row position and the selector 0. Reading
                    // and saving the new name is left to that listener.
                    dialogBuilder.setPositiveButton(R.string.ok, new SettingsDialogClickListener(activity, editText, act_pos, 0));
                    dialogBuilder.setNegativeButton(R.string.cancel, new DialogButtonClickListener(29));
                    alertDialog = dialogBuilder.create();
                    // The show listener and the text watcher both hold the dialog, so they can
                    // work with it after it appears and while the text changes.
                    alertDialog.setOnShowListener(new app.settings.DialogShowListener(editText, alertDialog, 0));
                    editText.addTextChangedListener(new AlertTextWatcher(alertDialog, 0));
                    // The window animation, top gravity and a 300-pixel offset are set before
                    // show. With Gravity.TOP, y counts down from the top edge of the screen.
                    alertDialog.getWindow().setWindowAnimations(R.style.dialog);
                    alertDialog.getWindow().setGravity(Gravity.TOP);
                    WindowManager.LayoutParams wmLayoutParams = alertDialog.getWindow().getAttributes();
                    wmLayoutParams.y = 300;   //y position
                    // The attributes object is set back onto the window so the changed y offset
                    // takes effect.
                    Objects.requireNonNull(alertDialog.getWindow()).setAttributes(wmLayoutParams);
                    Objects.requireNonNull(alertDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().defaultTheme.getDialogBackgroundColor()));
                    // The keyboard is requested after the dialog is shown, so the field it targets
                    // is already on screen.
                    alertDialog.show();
                    activity.show_keyboard(editText);
                }
                return;
            }
            // Handles a tap on a settings row in the show activity; item.choice.index decides
            // which dialog to build.
            case 6: {
                ShowViewHolder showHolder = (ShowViewHolder) target;
                ListItem listItem = (ListItem) payload;
                int pos = position;
                {
                    final ShowViewHolder holder = showHolder;
                    final ListItem item = listItem;
                    // This uses the same rule as kind 5: the live binding position when it is not
                    // negative, otherwise the captured one.
                    final int act_pos = holder.getBindingAdapterPosition() >= 0 ?
                            holder.getBindingAdapterPosition() : pos;
                    final ShowOption option = item.choice;
                    switch (option.index) {
                        // Index 0 edits reading speed with a number picker.
                        case 0: {
                            // reading speed
                            final wm_ShowActivity activity = option.activity;
                            AlertDialog alertDialog;
                            AlertDialog.Builder alertDialogBuilder;


                            final int default_reading_speed = wm_ShowActivity.DEFAULT_CODE;
                            alertDialogBuilder = new MaterialAlertDialogBuilder(activity, R.style.alert_dialog_theme);
                            alertDialogBuilder.setTitle(activity.getResources().getString(R.string.reading_speed));


                            final NumberPicker np = new NumberPicker(activity);
                            // The range of 10 to 1000 is set before setValue, because a
                            // NumberPicker's range starts at 0 to 0 and would constrain the stored
                            // speed wrongly.
                            np.setMaxValue(1000);
                            np.setMinValue(10);
                            final FrameLayout parent = new FrameLayout(activity);
                            // The picker fills the width, less 50-pixel margins on each side,
                            // inside a FrameLayout that serves as the dialog's view.
                            ViewGroup.LayoutParams params2 = new FrameLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                            ((FrameLayout.LayoutParams) params2).leftMargin = 50;
                            ((FrameLayout.LayoutParams) params2).rightMargin = 50;
                            np.setLayoutParams(params2);
                            np.setValue(ReadingSettings.getInstance().readingSpeed);

                            parent.addView(np);
                            alertDialogBuilder.setView(parent);
                            alertDialogBuilder.setPositiveButton(activity.getResources().getString(R.string.ok),
                                    new SettingsDialogClickListener(activity, np, act_pos, 2));
                            alertDialogBuilder.setNegativeButton(activity.getResources().getString(R.string.cancel), new DismissClickListener(10));

                            alertDialog = alertDialogBuilder.create(); // create alert dialog
                            Objects.requireNonNull(alertDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().defaultTheme.getDialogBackgroundColor()));
                            // The window animation is set only after show here, while the
                            // name-edit branch sets it before.
                            alertDialog.show();
                            alertDialog.getWindow().setWindowAnimations(R.style.dialog);
                            break;
                        }
                        // Index 1 picks the image size from four labelled options.
                        case 1: {

                            final wm_ShowActivity activity = option.activity;
                            int default_code = wm_ShowActivity.DEFAULT_CODE;
                            final String[] sizes = new String[]{
                                    activity.getResources().getString(R.string.setting_image_as_small),
                                    activity.getResources().getString(R.string.setting_image_as_medium),
                                    activity.getResources().getString(R.string.setting_image_as_medium_plus),
                                    activity.getResources().getString(R.string.setting_image_as_large),
                            };
                            AlertDialog alertDialog;
                            MaterialAlertDialogBuilder builder;

                            final int selection_index;
                            // Maps the stored size name to a list index. "medium" gives 1,
                            // "medium+" gives 2 and "large" gives 3, and any other string gives 0.
                            // getImageSize must not return null, because switching on a null
                            // String throws NullPointerException.
                            switch (ReadingSettings.getInstance().getImageSize()) {
                                default:selection_index = 0;break;
                                case "medium":selection_index = 1;break;
                                case "medium+":selection_index = 2;break;
                                case "large":selection_index = 3;break;
                            }

                            // The two listeners share this holder: the choice listener records the
                            // tapped item in it, and the OK listener reads it. It starts at 0, so
                            // the OK listener also receives selection_index separately.
                            final AtomicInteger selected = new AtomicInteger();
                            builder = new MaterialAlertDialogBuilder(activity);
                            builder.setTitle(activity.getResources().getString(R.string.setting_image_as));
                            builder.setSingleChoiceItems(sizes, selection_index,
                                    new ChoiceClickListener(selected, 0));

                            builder.setPositiveButton(activity.getResources().getString(R.string.ok),
                                    new ShowChoiceClickListener(activity, selected, selection_index, act_pos, 0));
                            alertDialog = builder.create();

                            // The show listener gets the dialog and the code 22; each dialog in
                            // this class passes its own code.
                            alertDialog.setOnShowListener(new DialogShowListener(alertDialog, 22));
                            Objects.requireNonNull(alertDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().defaultTheme.getDialogBackgroundColor()));

                            alertDialog.show();
                            alertDialog.getWindow().setWindowAnimations(R.style.dialog);

                            break;
                        }
                        // Index 2 picks how added images are handled: compress, original or ask.
                        case 2: {
                            final wm_ShowActivity activity = option.activity;
                            int default_code = wm_ShowActivity.DEFAULT_CODE;
                            final String[] addOptions = new String[]{
                                    activity.getResources().getString(R.string.setting_image_compress),
                                    activity.getResources().getString(R.string.setting_image_original),
                                    activity.getResources().getString(R.string.setting_image_ask),
                            };
                            AlertDialog alertDialog;
                            MaterialAlertDialogBuilder builder;

                            final int selection_index;
                            // Maps addImageType to a list index. Zero selects "ask" (2), a
                            // negative value selects "original" (1), and a positive value selects
                            // "compress" (0). For example, -1 gives 1.
                            if (ReadingSettings.getInstance().addImageType == 0) selection_index = 2;
                            else if (ReadingSettings.getInstance().addImageType < 0) selection_index = 1;
                            else selection_index = 0;
                            final AtomicInteger selected = new AtomicInteger();
                            builder = new MaterialAlertDialogBuilder(activity);
                            builder.setTitle(activity.getResources().getString(R.string.setting_image_addtype));
                            builder.setSingleChoiceItems(addOptions, selection_index,
                                    new ChoiceClickListener(selected, 1));

                            builder.setPositiveButton(activity.getResources().getString(R.string.ok),
                                    new ShowChoiceClickListener(activity, selected, selection_index, act_pos, 1));
                            alertDialog = builder.create();

                            alertDialog.setOnShowListener(new DialogShowListener(alertDialog, 21));
                            Objects.requireNonNull(alertDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().defaultTheme.getDialogBackgroundColor()));
                            alertDialog.show();
                            alertDialog.getWindow().setWindowAnimations(R.style.dialog);

                            break;
                        }
                        // Any other index edits the custom export footer in a single-line text
                        // field.
                        default: {
                            final wm_ShowActivity activity = option.activity;
                            int default_code = wm_ShowActivity.DEFAULT_CODE;
                            AlertDialog alertDialog;
                            MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(activity);
                            dialogBuilder.setTitle(activity.getResources().getString(R.string.export_footer));
                            LayoutInflater inflater = activity.getLayoutInflater();

                            View dialogView = inflater.inflate(R.layout.wm_layout_new_group, null);
                            dialogBuilder.setView(dialogView);
                            final EditText editText = dialogView.findViewById(R.id.new_group_value);
                            editText.setPadding(10, 0, 10, 0);
                            View iconButton = dialogView.findViewById(R.id.new_group_icon_btn);
                            iconButton.setVisibility(View.GONE);
                            editText.setSingleLine();
                            editText.setTextSize(14);
                            // The field starts with the stored footer.
                            editText.setText(ReadingSettings.getInstance().customFooter);
                            dialogBuilder.setPositiveButton(activity.getResources().getString(R.string.ok),
                                    new SettingsDialogClickListener(activity, editText, act_pos, 1));
                            dialogBuilder.setNegativeButton(activity.getResources().getString(R.string.cancel),
                                    new DismissClickListener(9));
                            alertDialog = dialogBuilder.create();

                            alertDialog.setOnShowListener(new DialogShowListener(alertDialog, 23));
                            Objects.requireNonNull(alertDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().defaultTheme.getDialogBackgroundColor()));
                            // Unlike the name dialog, the keyboard is requested here before show
                            // and before the window is placed.
                            activity.show_keyboard(editText);
                            alertDialog.getWindow().setWindowAnimations(R.style.dialog);
                            // Like the name dialog, this one sits 300 pixels below the top of the
                            // screen.
                            alertDialog.getWindow().setGravity(Gravity.TOP);
                            WindowManager.LayoutParams wmLayoutParams = alertDialog.getWindow().getAttributes();
                            wmLayoutParams.y = 300;   //y position
                            Objects.requireNonNull(alertDialog.getWindow()).setAttributes(wmLayoutParams);
                            alertDialog.show();

                            break;
                        }
                    }
                }
                return;
            }
            // Does the same expand and collapse as kinds 0 and 1, in the fragment-hosted selector.
            // It checks for children with isEmpty and refreshes through loadSheets.
            case 7: {
                GroupSelectorAdapter selectorAdapter = (GroupSelectorAdapter) target;
                View moreView = ((GroupViewHolder) payload).moreView;
                int pos = position;
                GroupSelectorFragment fragment = selectorAdapter.fragment;
                {
                    Group group = GroupManager.getInstance().getVisibleAt(pos);

                    if (group.children != null && !group.children.isEmpty()) {
                        if (group.expanded) {
                            moreView.animate().rotation(-90).setDuration(100);
                        } else {
                            moreView.animate().rotation(90).setDuration(100);
                        }
                        group.setExpanded(!group.expanded);
                        fragment.adapter.notifyItemChanged(pos);
                        GroupManager.getInstance().flattenAndDiff();
                        fragment.loadSheets();
                    }
                }
                return;
            }
            // Handles a tap on a group row in the fragment group list by showing that group's item
            // menu.
            case 8: {
                GroupListAdapter listAdapter = (GroupListAdapter) target;
                Group group = (Group) payload;
                int pos = position;
                {
                    final Group g = group;
                    final int s_position = pos;
                    final GroupFragment host = listAdapter.host;
                    // The menu is keyed by the group's guid and the captured position, with no
                    // live position lookup.
                    GroupFragment.showItemMenu(host, g.getGuid(), s_position);
                }
                return;
            }
            // Handles a tap on a version in the tablet history list, where previews open as
            // fragments in the same activity.
            case 9: {
                VersionHistoryAdapter historyAdapter = (VersionHistoryAdapter) target;
                SheetInfo version = (SheetInfo) payload;
                int pos = position;
                {
                    final int position = pos;
                    // In SheetInfo, name holds the owning sheet's guid and guid holds the
                    // version's own id, as the bundle keys below show.
                    final String sheet_guid = version.name;
                    final VersionHistoryAdapter guidHolder = historyAdapter;
                    final SheetInfo itemHolder = version;
                    // This position shadows the field of the same name but holds the same value.
                    // Subscription gating matches the phone history list: only adapter
                    // positions up to 4, the current text and the newest version, are free.
                    if (!AccountManager.getInstance().isSubscribed() && position > 4) {
                        // requireContext throws IllegalStateException if the fragment is not
                        // attached. This gate runs before the isAdded check that guards the
                        // preview path.
                        AlertDialog.Builder builder = new AlertDialog.Builder(guidHolder.fragment.requireContext(), R.style.alert_dialog_theme);
                        builder.setMessage(R.string.version_history_sub);
                        // The subscribe button is given 8 and the adapter, where the phone list
                        // passed 0.
                        builder.setPositiveButton(R.string.sub_now, new DialogClickListener2(8, guidHolder));
                        builder.setNegativeButton(guidHolder.fragment.getString(R.string.sub_not_now), new DialogButtonClickListener(9));
                        builder.show();
                    } else if (guidHolder.fragment.isAdded()) {
                        // The host activity must be the tablet history activity, which owns the
                        // fragment manager and the guid of the sheet on show.
                        wm_Tablet_HistoryActivity sheetEditorActivity = (wm_Tablet_HistoryActivity) guidHolder.fragment.requireActivity();
                        String versionGuid = itemHolder.guid;
                        {
                            // A version from a different sheet than the one the activity holds is
                            // ignored.
                            if (sheet_guid.equals(sheetEditorActivity.sheetGuid)) {
                                // Each preview fragment is tagged with its version guid, so
                                // tapping the same version again finds the existing fragment.
                                HistoryPreviewFragment currentFragment = (HistoryPreviewFragment) sheetEditorActivity.fragmentManager.findFragmentByTag(versionGuid);
                                if (currentFragment == null) {
                                    currentFragment = new HistoryPreviewFragment();
                                    Bundle bundle = new Bundle();
                                    bundle.putString("sheet_guid", sheet_guid);
                                    bundle.putString("guid", versionGuid);
                                    bundle.putBoolean("can_be_restored", itemHolder.flagged);
                                    // The date title is built here with a fixed year-month-day
                                    // hour:minute pattern in the device locale.
                                    bundle.putString("date_title", (new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())).format(itemHolder.date));
                                    currentFragment.setArguments(bundle);
                                    // A new preview replaces whatever fills content_layout. The
                                    // version guid is both the tag and the back-stack name, so
                                    // Back returns to the previous preview and the lookup above
                                    // can find it.
                                    sheetEditorActivity.fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                            .replace(R.id.content_layout, currentFragment, versionGuid)
                                            .addToBackStack(versionGuid)
                                            .commit();

                                } else {
                                    // An existing preview is only shown, which makes it visible
                                    // again without a new back-stack entry.
                                    sheetEditorActivity.fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                            .show(currentFragment)
                                            .commit();
                                }
                            }
                        }
                    }
                }
                return;
            }
            // Every other kind handles a row in the advanced settings fragment, where spec.kind
            // chooses the dialog.
            default: {
                SettingsSwitchViewHolder switchHolder = (SettingsSwitchViewHolder) target;
                SettingsRowModel rowModel = (app.ui2.SettingsRowModel) payload;
                int pos = position;
                {
                    final SettingsSwitchViewHolder holder = switchHolder;
                    final SettingsRowModel model = rowModel;
                    final int act_pos = holder.getBindingAdapterPosition() >= 0 ?
                            holder.getBindingAdapterPosition() : pos;
                    final SettingRowSpec spec = model.rowSpec;
                    // Java matches cases by value, not by the order they are written in. So the
                    // default branch listed first applies only to spec kinds other than 0 to 3.
                    switch (spec.kind) {
                        default:
                        {
                            final AdvancedSettingsFragment owner = spec.owner;
                            AlertDialog alertDialog;
                            AlertDialog.Builder alertDialogBuilder;


                            final int selection_index;
                            // Uses the same mapping as the show activity: zero means ask (2),
                            // negative means original (1), positive means compress (0).
                            if (ReadingSettings.getInstance().addImageType == 0) selection_index = 2;
                            else if (ReadingSettings.getInstance().addImageType < 0) selection_index = 1;
                            else selection_index = 0;
                            final String[] addOptions = new String[]{
                                    owner.getString(R.string.setting_image_compress),
                                    owner.getString(R.string.setting_image_original),
                                    owner.getString(R.string.setting_image_ask),
                            };
                            final AtomicInteger selected = new AtomicInteger();
                            alertDialogBuilder = new MaterialAlertDialogBuilder(owner.requireContext());
                            alertDialogBuilder.setTitle(R.string.setting_image_addtype);
                            alertDialogBuilder.setSingleChoiceItems(addOptions, selection_index,
                                    new ChoiceClickListener(selected, 2));

                            alertDialogBuilder.setPositiveButton(R.string.ok,
                                    new SettingChoiceListener(owner, selected, selection_index, act_pos, 0));
                            alertDialog = alertDialogBuilder.create();

                            alertDialog.setOnShowListener(new DialogButtonColorListener(alertDialog, 17));
                            Objects.requireNonNull(alertDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().defaultTheme.getDialogBackgroundColor()));
                            alertDialog.show();
                            alertDialog.getWindow().setWindowAnimations(R.style.dialog);
                            break;
                        }
                        // Spec kind 3 picks the image size, with the same string-to-index mapping
                        // as the show activity.
                        case 3:
                        {
                            final AdvancedSettingsFragment owner = spec.owner;
                            final String[] sizes = new String[]{
                                    owner.getString(R.string.setting_image_as_small),
                                    owner.getString(R.string.setting_image_as_medium),
                                    owner.getString(R.string.setting_image_as_medium_plus),
                                    owner.getString(R.string.setting_image_as_large),
                            };
                            AlertDialog alertDialog;
                            MaterialAlertDialogBuilder builder;

                            final int selection_index;
                            // "medium" maps to 1, "medium+" to 2 and "large" to 3; anything else,
                            // "small" included, maps to 0.
                            switch (ReadingSettings.getInstance().getImageSize()) {
                                default:selection_index = 0;break;
                                case "medium":selection_index = 1;break;
                                case "medium+":selection_index = 2;break;
                                case "large":selection_index = 3;break;
                            }

                            final AtomicInteger selected = new AtomicInteger();
                            builder = new MaterialAlertDialogBuilder(owner.requireContext(), R.style.alert_dialog_theme);
                            builder.setTitle(R.string.setting_image_as);
                            builder.setSingleChoiceItems(sizes, selection_index,
                                    new ChoiceClickListener(selected, 3));

                            builder.setPositiveButton(R.string.ok,
                                    new SettingChoiceListener(owner, selected, selection_index, act_pos, 1));
                            alertDialog = builder.create();

                            alertDialog.setOnShowListener(new DialogButtonColorListener(alertDialog, 20));
                            Objects.requireNonNull(alertDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().defaultTheme.getDialogBackgroundColor()));

                            alertDialog.show();
                            alertDialog.getWindow().setWindowAnimations(R.style.dialog);

                            break;
                        }
                        // Spec kind 2 chooses the launch folder from two options.
                        case 2:
                        {
                            final AdvancedSettingsFragment owner = spec.owner;
                            final String[] choices = new String[]{
                                    owner.getString(R.string.muse),
                                    owner.getString(R.string.other_folder),
                            };
                            // Only the exact string "other_folder" selects the second option, and
                            // every other value selects the first. launchFolder must be non-null,
                            // because equals is called on it.
                            int choice_index = ReadingSettings.getInstance().launchFolder.equals("other_folder") ? 1 : 0;
                            AlertDialog alertDialog;
                            MaterialAlertDialogBuilder builder;

                            final int selection_index = choice_index;
                            final AtomicInteger selected = new AtomicInteger();
                            builder = new MaterialAlertDialogBuilder(owner.requireContext(), R.style.alert_dialog_theme);
                            builder.setTitle(R.string.show);
                            builder.setSingleChoiceItems(choices, selection_index,
                                    new ChoiceClickListener(selected, 4));

                            builder.setPositiveButton(R.string.ok,
                                    new SettingChoiceListener(owner, selected, selection_index, act_pos, 2));
                            alertDialog = builder.create();

                            alertDialog.setOnShowListener(new DialogButtonColorListener(alertDialog, 21));
                            Objects.requireNonNull(alertDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().defaultTheme.getDialogBackgroundColor()));

                            alertDialog.show();
                            alertDialog.getWindow().setWindowAnimations(R.style.dialog);

                            break;
                        }
                        // Spec kind 1 edits reading speed, the same picker as in the show activity
                        // but tied to a fragment.
                        case 1:
                        {
                            // reading speed
                            final Fragment owner = spec.owner;

                            AlertDialog alertDialog;
                            AlertDialog.Builder alertDialogBuilder;


                            alertDialogBuilder = new MaterialAlertDialogBuilder(owner.requireContext());
                            alertDialogBuilder.setTitle(R.string.reading_speed);


                            // The picker and its frame are built from requireContext, so the
                            // owning fragment must be attached when the row is tapped.
                            final NumberPicker np = new NumberPicker(owner.requireContext());
                            np.setMaxValue(1000);
                            // As before, the range is set before the stored speed is applied, so
                            // the value is not limited by the picker's default range of 0 to 0.
                            np.setMinValue(10);
                            final FrameLayout parent = new FrameLayout(owner.requireContext());
                            ViewGroup.LayoutParams params2 = new FrameLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                            ((FrameLayout.LayoutParams) params2).leftMargin = 50;
                            ((FrameLayout.LayoutParams) params2).rightMargin = 50;
                            np.setLayoutParams(params2);
                            np.setValue(ReadingSettings.getInstance().readingSpeed);

                            parent.addView(np);
                            alertDialogBuilder.setView(parent);
                            alertDialogBuilder.setPositiveButton(R.string.ok,
                                    new SettingsDialogClickListener(owner, np, act_pos, 4));
                            alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogCloseListener(12));

                            alertDialog = alertDialogBuilder.create(); // create alert dialog
                            alertDialog.setOnShowListener(new DialogButtonColorListener(alertDialog, 18));
                            Objects.requireNonNull(alertDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().defaultTheme.getDialogBackgroundColor()));
                            alertDialog.show();
                            alertDialog.getWindow().setWindowAnimations(R.style.dialog);
                            break;
                        }
                        // Spec kind 0 edits the export footer in the reused single-line layout, as
                        // in the show activity.
                        case 0:
                        {
                            // This local shadows the position field and holds the live binding
                            // position chosen above.
                            final int position = act_pos;
                            final AdvancedSettingsFragment advancedSettingsFragment = spec.owner;
                            AlertDialog alertDialog;
                            MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(advancedSettingsFragment.requireContext());
                            dialogBuilder.setTitle(R.string.export_footer);
                            LayoutInflater inflater = advancedSettingsFragment.getLayoutInflater();

                            View dialogView = inflater.inflate(R.layout.wm_layout_new_group, null);
                            dialogBuilder.setView(dialogView);
                            final EditText editText = dialogView.findViewById(R.id.new_group_value);
                            editText.setPadding(10, 0, 10, 0);
                            View iconButton = dialogView.findViewById(R.id.new_group_icon_btn);
                            iconButton.setVisibility(View.GONE);
                            editText.setSingleLine();
                            editText.setTextSize(14);
                            editText.setText(ReadingSettings.getInstance().customFooter);
                            dialogBuilder.setPositiveButton(R.string.ok,
                                    new SettingsDialogClickListener(advancedSettingsFragment, editText, position, 5));
                            dialogBuilder.setNegativeButton(R.string.cancel,
                                    new DialogCloseListener(13));
                            alertDialog = dialogBuilder.create();

                            alertDialog.setOnShowListener(new DialogButtonColorListener(alertDialog, 19));
                            Objects.requireNonNull(alertDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().defaultTheme.getDialogBackgroundColor()));
                            // As in the show activity's footer dialog, the keyboard is requested
                            // before the window is placed at the top and before show.
                            advancedSettingsFragment.showKeyboard(editText);
                            alertDialog.getWindow().setWindowAnimations(R.style.dialog);
                            alertDialog.getWindow().setGravity(Gravity.TOP);
                            WindowManager.LayoutParams wmLayoutParams = alertDialog.getWindow().getAttributes();
                            wmLayoutParams.y = 300;   //y position
                            Objects.requireNonNull(alertDialog.getWindow()).setAttributes(wmLayoutParams);
                            alertDialog.show();
                            break;
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * This overload takes target as a plain Object, which suits the kinds whose target is a view
     * holder rather than an adapter.
     */
    public ActionClickListener(int position, Object target, int kind, Object payload) {
        this.kind = kind; this.target = target; this.payload = payload; this.position = position;
    }
}
