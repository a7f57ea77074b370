/*
 * Colors the buttons of an AlertDialog with the current default theme when the dialog is shown. An
 * integer kind, fixed at construction, chooses which buttons. It is meant for setOnShowListener:
 * getButton only finds the buttons once the dialog has built its views, so the styling waits for
 * onShow. The theme is fetched from ThemeManager inside onShow, so the colors come from the theme
 * current at show time, not at construction. The kinds fall into four patterns: negative then
 * positive, positive alone, positive then negative, and for kind 4 alone, neutral, negative and
 * positive.
 */
package app.ui2;

import android.content.DialogInterface;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import app.theme.ThemeManager;

public final class DialogButtonColorListener implements DialogInterface.OnShowListener {
   /**
    * Selects the button pattern. Values 0 to 21 have explicit cases. Any other value, negatives
    * included, reaches the default branch, which does the same as kind 0.
    */
   public final int kind;
   /**
    * The dialog whose buttons are styled. onShow reads buttons from this reference, not from the
    * DialogInterface it receives.
    */
   public final AlertDialog dialog;

   public DialogButtonColorListener(AlertDialog dialog, int kind) {
      this.kind = kind;
      this.dialog = dialog;
   }

   /**
    * Each branch ends in setTextColor with getDialogButtonColor, applied to the Button its last
    * step yields. The branches differ only in which ids are looked up and how the calls are
    * chained.
    */
   @Override
   public final void onShow(DialogInterface dialogInterface) {
      // The fields are copied to locals before the switch. Each call inside a branch calls
      // ThemeManager.getInstance() again rather than reusing one theme reference.
      int kind = this.kind;
      AlertDialog alertDialog = this.dialog;
      Button button;
      Button styled;
      // Kinds 0, 1, 5, 8, 12, 14 to 21 and default all repeat the same negative-then-positive
      // call, so a change to that pattern must be made in every one of those cases.
      switch(kind) {
         case 0:
            // Button ids follow DialogInterface: -1 is positive, -2 negative and -3 neutral. In
            // this pattern the looked-up button, the dialog and a second id go to UiHelpers.colorDialogButton, and the
            // Button it returns gets the getDialogButtonColor text.
            button = alertDialog.getButton(-2);
            androidx.savedstate.UiHelpers.colorDialogButton(ThemeManager.getInstance().defaultTheme, button, alertDialog, -1).setTextColor(ThemeManager.getInstance().defaultTheme.getDialogButtonColor());
            break;
         case 1:
            button = alertDialog.getButton(-2);
            androidx.savedstate.UiHelpers.colorDialogButton(ThemeManager.getInstance().defaultTheme, button, alertDialog, -1).setTextColor(ThemeManager.getInstance().defaultTheme.getDialogButtonColor());
            break;
         case 2:
            // Kinds 2, 6, 7, 9, 10 and 11 skip UiHelpers and color only the positive button. The
            // dialog must therefore have a positive button: getButton returns null otherwise, and
            // setTextColor would throw.
            alertDialog.getButton(-1).setTextColor(ThemeManager.getInstance().defaultTheme.getDialogButtonColor());
            break;
         case 3:
            // Kinds 3 and 13 reverse the usual order: they look up the positive button and pass
            // the negative id as the second argument.
            button = alertDialog.getButton(-1);
            androidx.savedstate.UiHelpers.colorDialogButton(ThemeManager.getInstance().defaultTheme, button, alertDialog, -2).setTextColor(ThemeManager.getInstance().defaultTheme.getDialogButtonColor());
            break;
         case 4:
            // Kind 4 is the only kind that touches all three ids. It starts from the neutral
            // button and chains through UiHelpers.colorDialogButton with -2, then -1.
            button = alertDialog.getButton(-3);
            // The Button returned by this call is fed into the next one, so the final setTextColor
            // lands on whatever the -1 step returns.
            styled = androidx.savedstate.UiHelpers.colorDialogButton(ThemeManager.getInstance().defaultTheme, button, alertDialog, -2);
            androidx.savedstate.UiHelpers.colorDialogButton(ThemeManager.getInstance().defaultTheme, styled, alertDialog, -1).setTextColor(ThemeManager.getInstance().defaultTheme.getDialogButtonColor());
            break;
         case 5:
            button = alertDialog.getButton(-2);
            androidx.savedstate.UiHelpers.colorDialogButton(ThemeManager.getInstance().defaultTheme, button, alertDialog, -1).setTextColor(ThemeManager.getInstance().defaultTheme.getDialogButtonColor());
            break;
         case 6:
            alertDialog.getButton(-1).setTextColor(ThemeManager.getInstance().defaultTheme.getDialogButtonColor());
            break;
         case 7:
            alertDialog.getButton(-1).setTextColor(ThemeManager.getInstance().defaultTheme.getDialogButtonColor());
            break;
         case 8:
            button = alertDialog.getButton(-2);
            androidx.savedstate.UiHelpers.colorDialogButton(ThemeManager.getInstance().defaultTheme, button, alertDialog, -1).setTextColor(ThemeManager.getInstance().defaultTheme.getDialogButtonColor());
            break;
         case 9:
            alertDialog.getButton(-1).setTextColor(ThemeManager.getInstance().defaultTheme.getDialogButtonColor());
            break;
         case 10:
            alertDialog.getButton(-1).setTextColor(ThemeManager.getInstance().defaultTheme.getDialogButtonColor());
            break;
         case 11:
            alertDialog.getButton(-1).setTextColor(ThemeManager.getInstance().defaultTheme.getDialogButtonColor());
            break;
         case 12:
            button = alertDialog.getButton(-2);
            androidx.savedstate.UiHelpers.colorDialogButton(ThemeManager.getInstance().defaultTheme, button, alertDialog, -1).setTextColor(ThemeManager.getInstance().defaultTheme.getDialogButtonColor());
            break;
         case 13:
            button = alertDialog.getButton(-1);
            androidx.savedstate.UiHelpers.colorDialogButton(ThemeManager.getInstance().defaultTheme, button, alertDialog, -2).setTextColor(ThemeManager.getInstance().defaultTheme.getDialogButtonColor());
            break;
         case 14:
            button = alertDialog.getButton(-2);
            androidx.savedstate.UiHelpers.colorDialogButton(ThemeManager.getInstance().defaultTheme, button, alertDialog, -1).setTextColor(ThemeManager.getInstance().defaultTheme.getDialogButtonColor());
            break;
         case 15:
            button = alertDialog.getButton(-2);
            androidx.savedstate.UiHelpers.colorDialogButton(ThemeManager.getInstance().defaultTheme, button, alertDialog, -1).setTextColor(ThemeManager.getInstance().defaultTheme.getDialogButtonColor());
            break;
         case 16:
            button = alertDialog.getButton(-2);
            androidx.savedstate.UiHelpers.colorDialogButton(ThemeManager.getInstance().defaultTheme, button, alertDialog, -1).setTextColor(ThemeManager.getInstance().defaultTheme.getDialogButtonColor());
            break;
         case 17:
            button = alertDialog.getButton(-2);
            androidx.savedstate.UiHelpers.colorDialogButton(ThemeManager.getInstance().defaultTheme, button, alertDialog, -1).setTextColor(ThemeManager.getInstance().defaultTheme.getDialogButtonColor());
            break;
         case 18:
            button = alertDialog.getButton(-2);
            androidx.savedstate.UiHelpers.colorDialogButton(ThemeManager.getInstance().defaultTheme, button, alertDialog, -1).setTextColor(ThemeManager.getInstance().defaultTheme.getDialogButtonColor());
            break;
         case 19:
            button = alertDialog.getButton(-2);
            androidx.savedstate.UiHelpers.colorDialogButton(ThemeManager.getInstance().defaultTheme, button, alertDialog, -1).setTextColor(ThemeManager.getInstance().defaultTheme.getDialogButtonColor());
            break;
         case 20:
            button = alertDialog.getButton(-2);
            androidx.savedstate.UiHelpers.colorDialogButton(ThemeManager.getInstance().defaultTheme, button, alertDialog, -1).setTextColor(ThemeManager.getInstance().defaultTheme.getDialogButtonColor());
            break;
         case 21:
            button = alertDialog.getButton(-2);
            androidx.savedstate.UiHelpers.colorDialogButton(ThemeManager.getInstance().defaultTheme, button, alertDialog, -1).setTextColor(ThemeManager.getInstance().defaultTheme.getDialogButtonColor());
            break;
         default:
            button = alertDialog.getButton(-2);
            androidx.savedstate.UiHelpers.colorDialogButton(ThemeManager.getInstance().defaultTheme, button, alertDialog, -1).setTextColor(ThemeManager.getInstance().defaultTheme.getDialogButtonColor());
      }

   }
}
