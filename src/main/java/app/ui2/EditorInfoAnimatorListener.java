/*
 * When the editor info panel's animation ends, hides the panel. If the panel holds a callback
 * pairing the main activity with a sheet guid, it then runs the action picked by the action code
 * on that one sheet. Code 1 opens the export screen and code 6 the history screen, each with
 * extras. Codes 2 to 5 and 7 pass a one-item list to the activity's export requests. Any other
 * code only hides the panel.
 */
package app.ui2;

import android.animation.Animator;
import android.os.Bundle;

import co.renbevio.android.tablet.wm_Tablet_EditorInfoView;
import co.renbevio.android.tablet.wm_Tablet_ExportActivity;
import co.renbevio.android.tablet.wm_Tablet_HistoryActivity;
import co.renbevio.android.tablet.wm_Tablet_MainActivity;

import java.util.ArrayList;

public final class EditorInfoAnimatorListener implements Animator.AnimatorListener {

   public final int action;

   public final wm_Tablet_EditorInfoView view;

   public EditorInfoAnimatorListener(wm_Tablet_EditorInfoView view, int action) {
      this.view = view;
      this.action = action;
   }

   @Override
   public void onAnimationCancel(Animator animator) {
   }

   @Override
   public void onAnimationEnd(Animator animator) {
      // 8 is View.GONE, so the panel stops taking layout space once the animation is over.
      this.view.setVisibility(8);
      androidx.navigation.ui.TwoValueCallback callback = this.view.callback;
      // Without a callback, only the hiding happens.
      if (callback != null) {
         wm_Tablet_MainActivity activity = (wm_Tablet_MainActivity)callback.first;
         String guid = (String)callback.second;
         int launchState = wm_Tablet_MainActivity.launchState;
         // The single guid goes into a list because the export calls and the export extras take
         // lists.
         ArrayList guids = new ArrayList();
         guids.add(guid);
         switch (this.action) {
            case 1:
               if (!guids.isEmpty()) {
                  Bundle extras = new Bundle();
                  extras.putStringArrayList("export_sheet_guids", guids);
                  activity.startActivityWithExtras(activity, wm_Tablet_ExportActivity.class, extras, 0);
               }
               break;
            case 2:
               activity.requestExportAs1(guids);
               break;
            case 3:
               activity.requestExportAs2(guids);
               break;
            case 4:
               activity.requestExportAs3(guids);
               break;
            case 5:
               activity.requestExportAs5(guids);
               break;
            case 6:
               // The history screen is opened for exactly one sheet. The list built above holds
               // one guid, so this check passes.
               if (guids.size() != 1) {
                  break;
               }

               String sheetGuid = (String)guids.get(0);
               Bundle historyExtras = new Bundle();
               historyExtras.putString("history_sheet_guid", sheetGuid);
               // Unlike the export launch, which passes 0, this launch passes 7003 as its last
               // argument.
               activity.startActivityWithExtras(activity, wm_Tablet_HistoryActivity.class, historyExtras, 7003);
               break;
            case 7:
               activity.requestExportAs4(guids);
         }
      }

   }

   @Override
   public void onAnimationRepeat(Animator animator) {
   }

   @Override
   public void onAnimationStart(Animator animator) {
   }
}
