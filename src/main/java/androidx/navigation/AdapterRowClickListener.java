/*
 * Handles taps on list rows across several phone and tablet pickers; each listener holds the row's
 * adapter, its position and a mode naming the list. onClick casts the adapter to the mode's type
 * and reaches the owning activity, fragment or dialog through it. That branch then marks a
 * selection, returns a result Intent, queues an import or move task on TaskRunner, or forwards the
 * index. Folder rows are looked up by position in GroupManager's visible list, and style grid taps
 * become format codes in onStyleClicked before reaching the editor delegate.
 */
package androidx.navigation;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import app.editor.ui.EditorActions;
import app.editor.ui.KeyboardStyleAdapter;
import app.sheet.Group;
import app.sheet.GroupManager;
import app.sheet.Sheet;
import app.sheet.SheetManager;
import app.sync.DisplayUtils;
import app.sync.TaskRunner;
import app.ui.BackgroundTask;
import app.ui.ExportImageAdapter;
import app.ui.GroupAdapter;
import app.ui.GroupAdapter2;
import app.ui.GroupSelectorDialog;
import app.ui.IconGridAdapter;
import app.ui2.DeleteAccountAdapter;
import app.ui2.DeleteAccountFragment;
import app.ui2.ExportImageFragment;
import app.ui2.GroupIconAdapter;
import app.ui2.GroupIconDialogFragment;
import app.ui2.GroupFragment;
import app.ui2.GroupListAdapter;
import app.ui2.GroupMenuAdapter;
import app.ui2.GroupMenuPopup;
import app.ui2.GroupSelectorAdapter;
import app.ui2.GroupSelectorFragment;

import co.renbevio.android.activities.wm_ExportImageActivity;
import co.renbevio.android.activities.wm_GroupIconsActivity;
import co.renbevio.android.activities.wm_GroupSelectorActivity;
import co.renbevio.android.activities.wm_MainActivity;
import co.renbevio.android.editor.wm_KeyboardView;
import co.renbevio.android.tablet.wm_Tablet_MainActivity;

import java.util.ArrayList;

/**
 * Row click listener: adapter and position say which row was tapped, mode which list it is.
 */
public final class AdapterRowClickListener implements View.OnClickListener {
    /**
     * Cast in each branch to the adapter type that mode expects; a mismatched mode and adapter
     * throws ClassCastException at click time.
     */
    public final Object listAdapter;
    /**
     * The position captured when the listener was built, not read from the view at click time, so
     * the listener has to be rebuilt whenever rows move.
     */
    public final int rowPosition;
    public final int mode;

    public AdapterRowClickListener(Object adapter, int position, int mode) {
        listAdapter = adapter;
        rowPosition = position;
        this.mode = mode;
    }

    @Override
    public void onClick(View view) {
        int position = rowPosition;
        switch (mode) {
            case 1: {
                // Selects an export template.
                wm_ExportImageActivity activity = ((ExportImageAdapter) listAdapter).activity;
                // The adapter refresh redraws the selection mark, and the tips view is updated
                // afterwards from the new selection.
                activity.selectedPosition = position;
                activity.adapter.notifyDataSetChanged();
                activity.updateTipsVisibility();
                return;
            }
            case 2: {
                // Returns the chosen icon name under "icon" (read for request code 800).
                wm_GroupIconsActivity activity = ((IconGridAdapter) listAdapter).activity;
                Intent intent = new Intent();
                // The position indexes iconNames directly, so it has to lie within the list the
                // grid was built from.
                intent.putExtra("icon", (String) activity.iconNames.get(position));
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
                return;
            }
            case 3: {
                // Returns the chosen folder under "group_guid", with the file being imported.
                wm_GroupSelectorActivity activity = ((GroupAdapter) listAdapter).activity;
                // Null when the position no longer matches a visible folder; the tap is then
                // ignored and the picker stays open.
                Group group = GroupManager.getInstance().getVisibleAt(position);
                if (group == null) {
                    return;
                }
                Intent intent = new Intent();
                intent.putExtra("group_guid", group.getGuid());
                // file_uri is added only when the picker was opened with one, so callers have to
                // allow for its absence.
                if (activity.fileUri != null) {
                    intent.putExtra("file_uri", activity.fileUri);
                }
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
                return;
            }
            case 4: {
                // Imports the file into the chosen folder, as the 801 result does.
                GroupSelectorDialog dialog = ((GroupAdapter2) listAdapter).fragment;
                Group group = GroupManager.getInstance().getVisibleAt(position);
                // requireActivity throws when the dialog isn't attached, so a tap after detaching
                // is dropped here.
                if (group == null || !dialog.isAdded()) {
                    return;
                }
                wm_MainActivity activity = (wm_MainActivity) dialog.requireActivity();
                // Copied out before dismiss(). The dialog closes even when fileUri is empty, and
                // in that case no loading state is shown and no task starts.
                String fileUri = dialog.fileUri;
                String importType = dialog.importType;
                dialog.dismiss();
                if (!TextUtils.isEmpty(fileUri)) {
                    activity.showLoading(true);
                    TaskRunner.execute(null, new BackgroundTask(activity, fileUri, importType, group.getGuid(), 0));
                }
                return;
            }
            case 6:
                onStyleClicked(((KeyboardStyleAdapter) listAdapter).keyboard, position);
                return;
            case 8: {
                ExportImageFragment fragment = ((app.ui2.ExportImageAdapter) listAdapter).fragment;
                // Tablet counterpart of mode 1, storing the index on the fragment instead of the
                // activity.
                fragment.selectedIndex = position;
                fragment.adapter.notifyDataSetChanged();
                fragment.updateTipsVisibility();
                return;
            }
            case 9: {
                // Picks the icon for the group being created or edited, then closes the picker.
                GroupIconDialogFragment dialog = ((GroupIconAdapter) listAdapter).dialog;
                String iconName = (String) dialog.iconNames.get(position);
                // The choice is stored and redrawn before the edit form is updated, and the dialog
                // is closed whether or not it was still attached.
                dialog.selectedIcon = iconName;
                ((GroupIconAdapter) listAdapter).notifyDataSetChanged();
                if (dialog.isAdded()) {
                    wm_Tablet_MainActivity activity = (wm_Tablet_MainActivity) dialog.requireActivity();
                    // Only a present tablet group form gets the icon name; the preview drawable is
                    // replaced only when the preview view exists too.
                    if (activity.groupFragment != null) {
                        activity.groupFragment.iconName = iconName;
                        if (activity.groupFragment.iconPreview != null) {
                            activity.groupFragment.iconPreview.setImageDrawable(activity.groupFragment.loadDrawable(iconName));
                        }
                    }
                }
                dialog.dismissDialog();
                return;
            }
            case 10: {
                GroupSelectorFragment fragment = ((GroupSelectorAdapter) listAdapter).fragment;
                Group group = GroupManager.getInstance().getVisibleAt(position);
                if (group == null || !fragment.isAdded()) {
                    return;
                }
                wm_Tablet_MainActivity activity = (wm_Tablet_MainActivity) fragment.requireActivity();
                // importSheet chooses between importing a file and moving sheets; with neither a
                // file nor sheetGuids set, the tap only closes the picker.
                if (fragment.importSheet) {
                    // Imports the picked file into the folder (BackgroundTask's tablet branch).
                    if (!TextUtils.isEmpty(fragment.fileUri)) {
                        activity.loadingView.setVisibility(View.VISIBLE);
                        TaskRunner.execute(null, new BackgroundTask(activity, fragment.fileUri, fragment.importType, group.getGuid(), 8));
                    }
                } else if (fragment.sheetGuids != null) {
                    // Moves the selected sheets into the folder.
                    ArrayList<Sheet> sheets = new ArrayList<>();
                    for (Object guid : fragment.sheetGuids) {
                        // GUIDs with no matching sheet are skipped, and when none match no task is
                        // queued.
                        Sheet sheet = SheetManager.getInstance().findSheet((String) guid);
                        if (sheet != null) {
                            sheets.add(sheet);
                        }
                    }
                    if (!sheets.isEmpty()) {
                        // The move runs under the named sheet thread key with no completion
                        // callback.
                        TaskRunner.execute("co.renbevio.android.sheet_thread",
                                new BackgroundTask(SheetManager.getInstance(), sheets, group.getGuid(), (app.sheet.ActionCallback) null));
                    }
                }
                // Reached only for a found folder on an attached fragment; the earlier return
                // leaves the picker open.
                fragment.dismissDialog();
                return;
            }
            case 11: {
                // Selects the tapped folder and opens it in the sheet list (ignored while the list
                // is being edited), as the keyboard shortcut for "search" does.
                GroupListAdapter adapter = (GroupListAdapter) listAdapter;
                // The position is passed on unchanged, and selectItem makes any further checks.
                GroupFragment.selectItem(adapter.host, position);
                return;
            }
            case 13: {
                // Radio row n flips items[n - 1]; the delete button follows on rebind.
                DeleteAccountAdapter adapter = (DeleteAccountAdapter) listAdapter;
                DeleteAccountFragment fragment = adapter.settings;
                // Only positions of 1 or more map to entries. Any value other than "1" counts as
                // unchecked and becomes "1"; tapping row 2 while items[1] is "1" stores "0".
                boolean checked = "1".equals(fragment.items.get(position - 1));
                fragment.items.set(position - 1, checked ? "0" : "1");
                adapter.notifyDataSetChanged();
                return;
            }
            case 14: {
                GroupMenuPopup menu = ((GroupMenuAdapter) listAdapter).menu;
                // The listener is optional, and the menu closes either way.
                if (menu.listener != null) {
                    menu.listener.onIndexSelected(position);
                }
                menu.dismiss();
                return;
            }
            default:
                // Other modes ignore the tap.
                return;
        }
    }

    /**
     * Style grid tap. The compact grid's third cell opens the heading 3-6 list (isAiInputActive);
     * the codes match the host's applyFormat: 0/1 and 201-204 are headings, 3 to 15 follow the
     * compact grid order.
     */
    private static void onStyleClicked(wm_KeyboardView keyboard, int position) {
        // Set to exactly one format code and passed to setFontSize2 at the end; only the
        // heading-list toggle returns without one.
        int action;
        // The heading list is showing: the tap leaves it, redraws the grid and maps position 0 to
        // 201, 1 to 202 and so on.
        if (keyboard.isAiInputActive) {
            keyboard.isAiInputActive = false;
            keyboard.styleAdapter.notifyDataSetChanged();
            action = 201 + position;
        } else if (DisplayUtils.isTablet() || keyboard.isPortrait()) {
            if (position == 2) {
                keyboard.isAiInputActive = true;
                keyboard.styleAdapter.notifyDataSetChanged();
                return;
            }
            action = position;
        } else if (position < 2) {
            action = position;
        } else if (position < 6) {
            action = 199 + position;
        } else {
            action = position - 3;
        }
        // Both the delegate and what its get() returns are checked; if either is null the code is
        // dropped, though any grid state change above has already happened.
        if (keyboard.delegate != null && keyboard.delegate.get() != null) {
            ((EditorActions) keyboard.delegate.get()).setFontSize2(action);
        }
    }
}
