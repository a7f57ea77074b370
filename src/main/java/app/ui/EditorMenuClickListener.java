/*
 * Handles taps on the editor screen's menu entries, one listener per entry, with the action code
 * fixed at construction choosing the behaviour. Each branch works on the open sheet held by the
 * wm_EditorInfoActivity. It either copies the sheet to the clipboard, starts the export-image or
 * history screen with the sheet's guid in a Bundle, or starts a file export. File exports first
 * call needsStoragePermission; when that is true, the mode number is stored on the activity and a
 * WRITE_EXTERNAL_STORAGE request is launched instead of exporting at once. Actions 1 and 3 are
 * blocked with a warning dialog while the session's exportRestricted flag is set.
 */
package app.ui;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.sync.SessionState;
import co.renbevio.android.activities.wm_EditorInfoActivity;
import co.renbevio.android.activities.wm_ExportImageActivity;
import co.renbevio.android.activities.wm_HistoryActivity;
import co.renbevio.android.wm_Application;
import export.MarkdownStringExporter;
import export.SizedHtmlRenderer;

import java.util.ArrayList;

import pro.renbevio.android.R;

public final class EditorMenuClickListener implements View.OnClickListener {
    /**
     * Chooses the branch in onClick: 0 copies, 1 exports an image, 2 opens history, 3 to 5 export
     * files in modes 1 to 3, and any other value exports in mode 5.
     */
    public final int action;
    public final wm_EditorInfoActivity activity;

    public EditorMenuClickListener(wm_EditorInfoActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0: {
                String content = activity.sheet.text;
                // Empty or null text leaves the clipboard untouched and shows no toast.
                if (TextUtils.isEmpty(content)) return;
                String html = new SizedHtmlRenderer().renderToString(content);
                String plain = new MarkdownStringExporter().toPlainText(content);
                // The clip offers both plain text and HTML. The unconverted content also goes in
                // the description extras under "co.renbevio.original".
                ClipDescription description = new ClipDescription("html",
                        new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN, ClipDescription.MIMETYPE_TEXT_HTML});
                PersistableBundle extras = new PersistableBundle();
                extras.putString("co.renbevio.original", content);
                description.setExtras(extras);
                // The item carries the plain-text conversion as its text and the rendered HTML as
                // its htmlText, matching the two MIME types declared in the description.
                ClipData clipData = new ClipData(description, new ClipData.Item(plain, html));
                ClipboardManager clipboard = (ClipboardManager) wm_Application.instance.getSystemService(Context.CLIPBOARD_SERVICE);
                try {
                    // If setting the clip throws, the failure toast is shown and the method
                    // returns before the success toast.
                    clipboard.setPrimaryClip(clipData);
                } catch (Exception e) {
                    Toast.makeText(activity, R.string.copy_failed, Toast.LENGTH_LONG).show();
                    return;
                }
                Toast.makeText(activity, R.string.copied, Toast.LENGTH_LONG).show();
                break;
            }
            case 1: {
                if (SessionState.getInstance().exportRestricted) {
                    AlertDialog.Builder warning = new AlertDialog.Builder(activity, R.style.alert_dialog_theme);
                    warning.setMessage(R.string.mz_exp_warning);
                    warning.setPositiveButton(R.string.ok, new DialogButtonClickListener(7));
                    warning.show();
                } else {
                    // Dereferences sheet, so a null sheet throws NullPointerException before the
                    // Bundle is built.
                    activity.sheet.getClass();
                    Bundle extras = new Bundle();
                    ArrayList<String> guids = new ArrayList<>();
                    guids.add(activity.sheet.guid);
                    // The export screen receives a list even for one sheet, here holding only this
                    // sheet's guid, and is launched with request code 0, while the history screen
                    // below uses 1.
                    extras.putStringArrayList("export_sheet_guids", guids);
                    activity.launchActivityWithExtras(activity, wm_ExportImageActivity.class, extras, 0);
                }
                break;
            }
            case 2: {
                activity.sheet.getClass();
                Bundle extras = new Bundle();
                extras.putString("history_sheet_guid", activity.sheet.guid);
                activity.launchActivityWithExtras(activity, wm_HistoryActivity.class, extras, 1);
                break;
            }
            case 3: {
                if (SessionState.getInstance().exportRestricted) {
                    AlertDialog.Builder warning = new AlertDialog.Builder(activity, R.style.alert_dialog_theme);
                    warning.setMessage(R.string.mz_exp_warning);
                    warning.setPositiveButton(R.string.ok, new DialogButtonClickListener(7));
                    warning.show();
                } else if (activity.needsStoragePermission()) {
                    // exportMode is set to the same number that exportFile would have received,
                    // and this happens before the permission request is launched, so the activity
                    // keeps the export kind while the request is pending.
                    activity.exportMode = 1;
                    activity.permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                } else {
                    activity.exportFile(1);
                }
                break;
            }
            // Modes 2, 3 and 5 skip the exportRestricted check that guards actions 1 and 3.
            case 4: {
                if (activity.needsStoragePermission()) {
                    activity.exportMode = 2;
                    activity.permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                } else {
                    activity.exportFile(2);
                }
                break;
            }
            case 5: {
                if (activity.needsStoragePermission()) {
                    activity.exportMode = 3;
                    activity.permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                } else {
                    activity.exportFile(3);
                }
                break;
            }
            // Any action outside 0 to 5 lands here as export mode 5; this listener never requests
            // mode 4.
            default: {
                if (activity.needsStoragePermission()) {
                    activity.exportMode = 5;
                    activity.permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                } else {
                    activity.exportFile(5);
                }
                break;
            }
        }
    }
}
