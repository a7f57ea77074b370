/*
 * Click handler for the export-image screen, with its behaviour chosen by mode. Mode 0 records the
 * selected template and opens the preview with that template and the sheet ids to export. Any
 * other mode opens the export image settings screen.
 */
package app.ui;

import android.os.Bundle;
import android.view.View;

import app.identity.IdentityProvider;
import app.sync.FileHolder;
import app.sync.SheetDatabase;
import export.PageInfo;

import co.renbevio.android.activities.wm_ExportImageActivity;
import co.renbevio.android.activities.wm_ExportImageSettingsActivity;
import co.renbevio.android.activities.wm_ExportPreviewActivity;

public final class ExportImageClickListener implements View.OnClickListener {
    public final int mode;
    public final wm_ExportImageActivity activity;

    public ExportImageClickListener(wm_ExportImageActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        switch (mode) {
            default:
                int settingsValue = wm_ExportImageActivity.DEFAULT_VALUE;
                activity.launchActivity(activity, wm_ExportImageSettingsActivity.class, 0);
                break;

            case 0:
                // 点击进入图片预览
                int previewValue = wm_ExportImageActivity.DEFAULT_VALUE;
                PageInfo pageInfo = FileHolder.getListInstance()
                        .getModel(activity.selectedPosition);
                // Nothing happens when there are no sheet ids or the selected position has no
                // model in the shared list, so the preview is never opened empty.
                if (activity.sheetGuids == null || activity.sheetGuids.size() == 0 || pageInfo == null) {
                    return;
                }
                // 记录上次使用的模板
                IdentityProvider.getBackupProvider();
                SheetDatabase database = SheetDatabase.getInstance();
                // The selected index is stored as a string under "last_export_image_template";
                // setInfo takes the value first and the key second.
                database.setInfo(String.valueOf(activity.selectedPosition), "last_export_image_template");
                // 进入图片预览页面
                Bundle bundle = new Bundle();
                // The preview reads the template index under "template_index" and the sheet ids
                // under "export_sheet_guids".
                bundle.putInt("template_index", activity.selectedPosition);
                bundle.putStringArrayList("export_sheet_guids", activity.sheetGuids);
                activity.launchActivityWithExtras(
                        activity, wm_ExportPreviewActivity.class, bundle,0);
                break;
        }
    }
}
