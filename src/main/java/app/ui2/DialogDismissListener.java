/*
 * Clears GroupFragment's selection whenever the dialog it is attached to is dismissed. Every mode
 * value leads to the same clearSelection call, including values outside 0 to 5.
 */
package app.ui2;

import android.content.DialogInterface;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {

   public final GroupFragment fragment;

   /**
    * Set once at construction. No value changes what onDismiss does.
    */
   public final int mode;

   public DialogDismissListener(GroupFragment fragment, int mode) {
      this.mode = mode;
      this.fragment = fragment;
   }

   @Override
   public void onDismiss(DialogInterface dialogInterface) {
      switch (this.mode) {
         case 0:
            this.fragment.clearSelection();
            break;
         case 1:
            this.fragment.clearSelection();
            break;
         case 2:
            this.fragment.clearSelection();
            break;
         case 3:
            this.fragment.clearSelection();
            break;
         case 4:
            this.fragment.clearSelection();
            break;
         case 5:
            this.fragment.clearSelection();
            break;
         default:
            this.fragment.clearSelection();
      }

   }
}
