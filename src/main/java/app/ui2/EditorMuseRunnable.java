/*
 * Runnable that restores the main activity through the editor view that hosts the given web view
 * client. Mode 0 and every other mode end in the same restoreMainActivity call.
 */
package app.ui2;

import app.webview.DispatchWebViewClient;

import co.renbevio.android.tablet.wm_Tablet_EditorMuseView;

public final class EditorMuseRunnable implements Runnable {

   public final int mode;

   public final DispatchWebViewClient view;

   public EditorMuseRunnable(DispatchWebViewClient view, int mode) {
      this.mode = mode;
      this.view = view;
   }

   private void runArrangerJS() {
      // The host is cast to the editor view type. Any other host throws ClassCastException.
      wm_Tablet_EditorMuseView.restoreMainActivity((wm_Tablet_EditorMuseView)this.view.host);
   }

   private void runMuseJS() {
      wm_Tablet_EditorMuseView.restoreMainActivity((wm_Tablet_EditorMuseView)this.view.host);
   }

   @Override
   public void run() {
      int mode = this.mode;
      if (mode != 0) {
         this.runArrangerJS();
      } else {
         this.runMuseJS();
      }

   }
}
