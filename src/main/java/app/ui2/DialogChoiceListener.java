/*
 * Handles a click in a dialog that offers actions on a list of sheets owned by a SheetFragment. In
 * mode 0 the clicked index picks one batch action on the fragment and the dialog is then
 * dismissed; any other mode ignores the index and asks SheetManager to remove the sheets,
 * refreshing the fragment through a MainScreenRefreshCallback.
 */
package app.ui2;

import android.content.DialogInterface;

import java.util.ArrayList;

import app.sheet.SheetManager;

public final class DialogChoiceListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final SheetFragment owner;
    /**
     * The stored list reference is passed unchanged to whichever action runs.
     */
    public final ArrayList items;

    public DialogChoiceListener(SheetFragment sheetFragment, ArrayList arrayList, int mode) {
        this.mode = mode;
        this.owner = sheetFragment;
        this.items = arrayList;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.mode) {
            case 0:
                SheetFragment sheetFragment = this.owner;
                ArrayList arrayList = this.items;
                // The index order must match the dialog's item order: 0 export, 1 unlock, 2
                // archive, 3 lock, 4 hide, 5 restore. Other indexes do nothing.
                if (which != 0) {
                    if (which != 1) {
                        if (which != 2) {
                            if (which != 3) {
                                if (which != 4) {
                                    if (which == 5) {
                                        sheetFragment.restoreSheets(arrayList);
                                    }
                                } else {
                                    sheetFragment.hideSheets(arrayList);
                                }
                            } else {
                                sheetFragment.lockSheets(arrayList);
                            }
                        } else {
                            sheetFragment.archiveSheets(arrayList);
                        }
                    } else {
                        sheetFragment.unlockSheets(arrayList);
                    }
                } else {
                    sheetFragment.exportSheets(arrayList);
                }
                // Dismissal runs for every index in mode 0, including ones that match no action.
                dialogInterface.dismiss();
                return;
            default:
                // The clicked index is not read here, and no dismiss call is made in this branch.
                SheetManager.getInstance().removeSheets(this.items, new MainScreenRefreshCallback(this.owner, 5));
                return;
        }
    }
}
