/*
 * Handles clicks in the export image panel by opening the next screen in the host export activity.
 * The preview path first checks the selected template and stores it in the sheet database. It then
 * copies the activity's sheet ids into the new preview fragment's arguments. Both paths show a
 * fragment already registered under their tag. Otherwise they add a new one with slide animations
 * and a back stack entry under that same tag, so Back returns to this panel.
 */
package app.ui2;

import android.os.Bundle;
import android.view.View;

import app.identity.IdentityProvider;
import app.sync.FileHolder;
import app.sync.SheetDatabase;

import co.renbevio.android.tablet.wm_Tablet_ExportActivity;

import export.PageInfo;

import java.util.ArrayList;

import pro.renbevio.android.R;

/**
 * Click handler for ExportImageFragment; kind 0 opens the preview for the chosen template, and
 * any other kind opens export settings.
 */
public final class ExportClickListener implements View.OnClickListener {
    public final int kind;
    public final ExportImageFragment panel;

    public ExportClickListener(ExportImageFragment panel, int kind) {
        this.kind = kind;
        this.panel = panel;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                // Nothing happens unless the panel has sheet ids to export and the list returns a
                // model for the selected index.
                PageInfo pageInfo = FileHolder.getListInstance().getModel(this.panel.selectedIndex);
                ArrayList exportGuids = this.panel.exportGuids;
                if (exportGuids == null || exportGuids.size() == 0 || pageInfo == null) {
                    return;
                }
                IdentityProvider.getBackupProvider().getClass();
                // The selected index is stored as a string under the last-export-template key
                // before the attachment check, so it is saved even when the panel is detached and
                // no navigation follows.
                SheetDatabase.getInstance().setInfo(String.valueOf(this.panel.selectedIndex), "last_export_image_template");
                if (this.panel.isAdded()) {
                    // The cast requires the host to be wm_Tablet_ExportActivity. The isAdded check
                    // above keeps requireActivity from throwing on a detached panel.
                    final wm_Tablet_ExportActivity baseTabletActivity = (wm_Tablet_ExportActivity) this.panel.requireActivity();
                    int i = this.panel.selectedIndex;
                    final ArrayList arrayList = baseTabletActivity.guids;
                    if (arrayList == null || arrayList.size() <= 0) {
                        return;
                    }
                    // A copy of the activity's ids goes into the Bundle, so later changes to the
                    // activity's list do not alter the preview's arguments.
                    ArrayList arrayList2 = new ArrayList(baseTabletActivity.guids);
                    ExportPreviewFragment exportPreviewFragment = (ExportPreviewFragment) baseTabletActivity.fragmentManager.findFragmentByTag(baseTabletActivity.getString(R.string.export_preview));
                    // An existing preview is only shown again; its arguments, including the
                    // template index, are not replaced.
                    if (exportPreviewFragment != null) {
                        baseTabletActivity.fragmentManager.beginTransaction().setTransition(4097).show(exportPreviewFragment).commit();
                        return;
                    }
                    ExportPreviewFragment exportPreviewFragment2 = new ExportPreviewFragment();
                    Bundle bundle = new Bundle();
                    bundle.putStringArrayList("export_sheet_guids", arrayList2);
                    bundle.putInt("template_index", i);
                    exportPreviewFragment2.setArguments(bundle);
                    baseTabletActivity.fragmentManager.beginTransaction().setCustomAnimations(R.anim.wm_tablet_anim_rightin, R.anim.wm_tablet_anim_leftout, R.anim.wm_tablet_anim_leftin, R.anim.wm_tablet_anim_rightout).replace(R.id.content_layout, exportPreviewFragment2, baseTabletActivity.getString(R.string.export_preview)).addToBackStack(baseTabletActivity.getString(R.string.export_preview)).commit();
                    return;
                }
                return;
            default:
                final ExportImageFragment panel = this.panel;
                if (panel.isAdded()) {
                    final wm_Tablet_ExportActivity baseTabletActivity2 = (wm_Tablet_ExportActivity) panel.requireActivity();
                    // Export settings follow the same reuse-or-create steps, with the
                    // show_avatar_export2 string serving as both fragment tag and back stack name.
                    ExportSettingsFragment exportSettingsFragment = (ExportSettingsFragment) baseTabletActivity2.fragmentManager.findFragmentByTag(baseTabletActivity2.getString(R.string.show_avatar_export2));
                    if (exportSettingsFragment != null) {
                        baseTabletActivity2.fragmentManager.beginTransaction().setTransition(4097).show(exportSettingsFragment).commit();
                        return;
                    }
                    ExportSettingsFragment exportSettingsFragment2 = new ExportSettingsFragment();
                    baseTabletActivity2.fragmentManager.beginTransaction().setCustomAnimations(R.anim.wm_tablet_anim_rightin, R.anim.wm_tablet_anim_leftout, R.anim.wm_tablet_anim_leftin, R.anim.wm_tablet_anim_rightout).replace(R.id.content_layout, exportSettingsFragment2, baseTabletActivity2.getString(R.string.show_avatar_export2)).addToBackStack(baseTabletActivity2.getString(R.string.show_avatar_export2)).commit();
                    return;
                }
                return;
        }
    }
}
