/*
 * Serves two buttons of a subscription prompt shown from the sheets fragment. Action 0 leaves
 * selection mode and dismisses the dialog. Any other action opens the subscribe screen and makes
 * no call on the dialog itself.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;

import co.renbevio.android.activities.settings.wm_SubscribeActivity;

public final class SubscribeDialogListener implements DialogInterface.OnClickListener {
    public final int action;
    public final SheetsFragment fragment;

    public SubscribeDialogListener(SheetsFragment sheetsFragment, int i) {
        this.action = i;
        this.fragment = sheetsFragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.action) {
            case 0:
                this.fragment.exitSelection();
                dialogInterface.dismiss();
                return;
            default:
                // requireActivity throws IllegalStateException if the fragment is no longer
                // attached when the button is clicked.
                SheetsFragment sheetsFragment = this.fragment;
                Intent intent = new Intent(sheetsFragment.requireActivity(), wm_SubscribeActivity.class);
                sheetsFragment.requireActivity().startActivity(intent);
                return;
        }
    }
}
