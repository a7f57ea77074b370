/*
 * Handles two clicks of the sheets screen. Kind 0 notifies the sheets and search activities
 * through the list fragment, saves content for the fragment's group, and opens the editor on the
 * returned path once SheetManager's change notification runs its callback. Any other kind, when
 * isSyncableUnlocked is true for the activity's group guid, builds a password dialog whose
 * buttons, text watcher and editor action each get their own listener, then shows it near the top
 * with the keyboard open.
 */
package app.ui;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import app.sheet.GroupManager;
import app.sheet.SheetManager;
import co.renbevio.android.activities.wm_SheetsActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import pro.renbevio.android.R;

/**
 * Click listener for {@link wm_SheetsActivity} and its
 * {@link SheetsFragment}; {@code kind} selects the behaviour.
 */
public final class SheetsClickListener implements View.OnClickListener {

    /*
     * kind = 0: save content through the sheet list fragment and open the editor
     * other:    show the unlock folder dialog
     */
    public final int kind;
    public final wm_SheetsActivity activity;

    public SheetsClickListener(wm_SheetsActivity activity, int kind) {
        this.kind      = kind;
        this.activity  = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {

            case 0: {
                // open the sheet editor once the change is applied
                SheetsFragment f = activity.sheetListFragment;
                // Both notifications run before anything is saved.
                f.notifySheetsActivity();
                f.notifySearchActivity();
                // A pending sheetContent is used as the guid to save under; clearing it afterwards
                // sends the next click down the other path unless it is set again.
                if (!TextUtils.isEmpty(f.sheetContent)) {
                    String guid = f.sheetContent;
                    String path = SheetManager.getInstance().saveContent(f.groupId, guid);
                    SheetManager.getInstance().notifyChanged(false,
                            () -> f.openSheetEditor(path, true));
                    f.sheetContent = null;
                } else {
                    // With no pending guid, saveContent gets null and the editor opens with false.
                    String path = SheetManager.getInstance().saveContent(f.groupId, (String) null);
                    SheetManager.getInstance().notifyChanged(false,
                            () -> f.openSheetEditor(path, false));
                }
                break;
            }

            default: {
                // unlock folder dialog
                wm_SheetsActivity a = activity;
                if (GroupManager.getInstance().isSyncableUnlocked(a.groupGuid)) {

                    // Captured now so the dialog's listeners keep this guid even if groupGuid
                    // changes while the dialog is open.
                    String targetGuid = a.groupGuid;
                    final wm_SheetsActivity activity = a;
                    MaterialAlertDialogBuilder builder =
                            new MaterialAlertDialogBuilder(activity, R.style.alert_dialog_theme);
                    builder.setTitle(activity.getString(R.string.lock_folder));
                    View alertView = activity.getLayoutInflater().inflate(R.layout.wm_layout_input_lock_password, null);
                    EditText editText = (EditText)
                            alertView.findViewById(R.id.password_text);
                    editText.setPadding(10, 0, 10, 0);
                    builder.setView(alertView);
                    editText.setSingleLine();
                    editText.setTextSize(14);
                    builder.setPositiveButton(activity.getString(R.string.menu_unlock_folder),
                            new FolderDialogClickListener(activity, editText, targetGuid, 1));
                    builder.setNeutralButton(activity.getString(R.string.forget_password),
                            new SheetsDialogClickListener(activity, 0));
                    builder.setNegativeButton(activity.getString(R.string.cancel), new DialogButtonClickListener(25));
                    // The dialog must exist before the editor-action listener is attached, since
                    // SubmitEditorListener takes the dialog itself.
                    AlertDialog dialog = builder.create();
                    editText.addTextChangedListener(new PasswordVisibilityWatcher(editText, 1));
                    editText.setOnEditorActionListener(new SubmitEditorListener(activity, dialog, editText, targetGuid, 1));
                    // The window is changed after create() and before show(), so the animation and
                    // position hold from the first frame.
                    dialog.getWindow().setWindowAnimations(R.style.dialog);
                    dialog.getWindow().setGravity(Gravity.TOP);
                    WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                    // With Gravity.TOP, y offsets the dialog 300 pixels down from the top edge.
                    params.y = 300;
                    dialog.getWindow().setAttributes(params);
                    dialog.show();
                    // The keyboard is requested only after show(), once the password field is on
                    // screen.
                    activity.show_keyboard(editText);
                }
                break;
            }
        }
    }
}
