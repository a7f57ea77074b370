package app.ui2;

import android.content.DialogInterface;

import app.sheet.SheetManager;

/**
 * Clears the sheet-list selection whenever a sheet dialog is dismissed, however it closes: a long
 * press marks the pressed sheet pending before its menu or export dialog opens, and the mark goes
 * once the dialog is gone. Every mode makes the same call; in edit mode the marks are the user's
 * checks and stay.
 */
public final class DialogDismissListener2 implements DialogInterface.OnDismissListener {

   public final SheetFragment fragment;

   public final int mode;

   public DialogDismissListener2(SheetFragment fragment, int mode) {
      this.mode = mode;
      this.fragment = fragment;
   }

   @Override
   public void onDismiss(DialogInterface dialogInterface) {
      if (this.fragment.isEditing) {
         return;
      }
      SheetManager.getInstance().clearNeedSyncFlags();
      this.fragment.updateMenuTint();
      this.fragment.sheetAdapter.refreshVisibility();
   }
}
