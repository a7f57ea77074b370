/*
 * Handles button taps on the export preview screen. Action 0 sets lastError to 2, turns on the
 * save toast and requests the export file. Action 1 sets lastError to 1 and shares the image. Any
 * other action pops the back stack while the fragment is attached.
 */
package app.ui2;

import android.view.View;

import app.identity.IdentityProvider;

public final class SheetClickListener implements View.OnClickListener {
    public final int action;
    public final ExportPreviewFragment host;


    public SheetClickListener(ExportPreviewFragment exportPreviewFragment, int action) {
        this.action = action;
        this.host = exportPreviewFragment;
    }

    @Override
    public final void onClick(View view) {
        ExportPreviewFragment parentFragment;

        switch (action) {
            case 0:
                parentFragment = this.host;
                parentFragment.lastError = 2;
                parentFragment.showSaveToast = true;

                if (parentFragment.templateIndex >= 0) {
                    IdentityProvider.getBackupProvider();
                }
                // The export file is requested whatever the template index is.
                parentFragment.getExportFile();

                break;
            case 1:
                parentFragment = host;
                parentFragment.lastError = 1;
                parentFragment.shareImage();
                break;
            default:
                parentFragment = host;
                // A detached fragment has no parent fragment manager to pop, so nothing happens.
                if (parentFragment.isAdded()) {
                    parentFragment.getParentFragmentManager().popBackStack();
                }
        }

    }
}
