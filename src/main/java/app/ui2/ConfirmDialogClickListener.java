/*
 * Handles the confirm button of a dialog about a card in GroupFragment's list. Mode 0 acts on the
 * favourites card and any other mode on the intro card. A subscriber gets the card removed at the
 * stored adapter position, and the matching ReadingSettings flag is turned off. Anyone else sees a
 * themed follow-up alert instead. In both cases the original dialog is then dismissed.
 */
package app.ui2;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;

import java.util.Objects;

import app.settings.DismissClickListener;
import app.sync.ReadingSettings;
import app.sync.AccountManager;
import app.theme.ThemeManager;
import app.ui.DialogShowListener;

import pro.renbevio.android.R;

public final class ConfirmDialogClickListener implements DialogInterface.OnClickListener {

   public final GroupFragment fragment;

   public final int mode;

   /**
    * Adapter position of the card. It must still match the card's place in the adapter when the
    * click arrives.
    */
   public final int position;

   public ConfirmDialogClickListener(GroupFragment fragment, int position, int mode) {
      this.mode = mode;
      this.fragment = fragment;
      this.position = position;
   }

   private void onClickPhaseFav(DialogInterface dialogInterface, int which) {
      if (AccountManager.getInstance().isSubscribed()) {
         this.fragment.adapter.notifyItemRemoved(this.position);
         ReadingSettings.getInstance().setShowFav(false);
      } else {
         // A non-subscriber keeps the card and is offered the subscriptions screen through
         // MainClickListener mode 1.
         AlertDialog.Builder builder = new AlertDialog.Builder(this.fragment.requireActivity());
         builder.setMessage(R.string.fav_sub_alert);
         builder.setPositiveButton(R.string.show_subscrptions, new MainClickListener(this.fragment, 1));
         builder.setNegativeButton(this.fragment.getString(R.string.cancel), new DismissClickListener(16));
         AlertDialog dialog = builder.create();
         dialog.setOnShowListener(new DialogShowListener(dialog, 27));
         Window window = dialog.getWindow();
         // getWindow can return null. requireNonNull makes that fail right here, before the
         // background is set.
         Objects.requireNonNull(window);
         // Uses the current theme's surface colour so the alert matches the theme.
         window.setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().defaultTheme.surfaceColor()));
         dialog.show();
      }

      // Runs in both branches, so the confirmation closes even when a follow-up alert opens.
      dialogInterface.dismiss();
   }

   private void onClickPhaseIntro(DialogInterface dialogInterface, int which) {
      if (AccountManager.getInstance().isSubscribed()) {
         this.fragment.adapter.notifyItemRemoved(this.position);
         ReadingSettings.getInstance().setShowIntro(false);
      } else {
         // A non-subscriber keeps the intro card and gets only an informational alert with an OK
         // button.
         AlertDialog.Builder builder = new AlertDialog.Builder(this.fragment.requireActivity());
         builder.setMessage(R.string.close_intro_alert);
         builder.setPositiveButton(R.string.ok, new DismissClickListener(17));
         AlertDialog dialog = builder.create();
         dialog.setOnShowListener(new DialogShowListener(dialog, 28));
         Window window = dialog.getWindow();
         Objects.requireNonNull(window);
         window.setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().defaultTheme.surfaceColor()));
         dialog.show();
      }

      dialogInterface.dismiss();
   }

   @Override
   public void onClick(DialogInterface dialogInterface, int which) {
      int mode = this.mode;
      // Any non-zero mode, not just 1, takes the intro path.
      if (mode != 0) {
         this.onClickPhaseIntro(dialogInterface, which);
         return;
      }

      this.onClickPhaseFav(dialogInterface, which);
   }
}
