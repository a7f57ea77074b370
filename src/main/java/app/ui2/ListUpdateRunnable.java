/*
 * Uploads a list of items in one batch through IdentityProvider.getMainProvider(). It passes a
 * MainActivityCallbacks for the activity whose kind is 0 when mode is 0, and 1 for every other
 * mode.
 */
package app.ui2;

import co.renbevio.android.tablet.wm_Tablet_MainActivity;

import java.util.ArrayList;

import app.identity.IdentityProvider;

public final class ListUpdateRunnable implements Runnable {
   public final int mode;
   public final wm_Tablet_MainActivity activity;
   public final ArrayList items;

   public ListUpdateRunnable(wm_Tablet_MainActivity activity, ArrayList items, int mode) {
      this.mode = mode;
      this.activity = activity;
      this.items = items;
   }

   @Override
   public final void run() {
      int mode = this.mode;
      ArrayList items = this.items;
      wm_Tablet_MainActivity activity = this.activity;
      // Any mode other than 0, negatives included, takes the kind-1 callback. The items list is
      // handed over as given.
      switch(mode) {
         case 0:
            IdentityProvider.getMainProvider().uploadBatch(items, new MainActivityCallbacks(activity, 0));
            break;
         default:
            IdentityProvider.getMainProvider().uploadBatch(items, new MainActivityCallbacks(activity, 1));
            break;
      }

   }
}
