/*
 * Selects the root group "0" and opens its sheet list at a stored position, waiting first if
 * needed. A non-zero mode checks every 100 ms, on the thread that runs it, until the root group
 * exists and the main activity has a group fragment. It then queues a mode-0 copy on TaskRunner's
 * "main" target. Mode 0 does the selection, but only if the fragment is attached.
 */
package app.ui2;

import app.sheet.Group;
import app.sheet.GroupManager;
import app.sync.SessionState;
import app.sync.TaskRunner;

import co.renbevio.android.tablet.wm_Tablet_MainActivity;

public final class MainActivityPollRunnable implements Runnable {

   public final wm_Tablet_MainActivity activity;

   public final int mode;

   public final int position;

   public MainActivityPollRunnable(wm_Tablet_MainActivity activity, int position, int mode) {
      this.mode = mode;
      this.activity = activity;
      this.position = position;
   }

   // Waits until the root group and the group list are ready, then selects the group on the main thread.
   private void run2() {
      int launchState = wm_Tablet_MainActivity.launchState;

      Group group;
      // There is no timeout; the loop blocks its thread until both conditions hold.
      for(group = GroupManager.getInstance().findById("0"); group == null || this.activity.groupFragment == null; group = GroupManager.getInstance().findById("0")) {
         try {
            Thread.sleep(100L);
         } catch (InterruptedException e) {
            // An interrupt ends the wait with an unchecked exception, and the selection is never
            // queued.
            throw new RuntimeException(e);
         }
      }

      // Passes the same position along, so the mode-0 run opens the list at it.
      TaskRunner.execute("main", new MainActivityPollRunnable(this.activity, this.position, 0));
   }

   private void run3() {
      GroupFragment groupFragment = this.activity.groupFragment;
      if (groupFragment != null) {
         Group group = GroupManager.getInstance().findById("0");
         // Checked again at run time because the fragment or the group may have changed since the
         // wait ended.
         if (groupFragment.isAdded() && group != null) {
            GroupManager.getInstance().collapseAll();
            group.setSelected(true);
            groupFragment.adapter.notifyDataSetChanged();
            SessionState.getInstance().token = "0";
            wm_Tablet_MainActivity mainActivity = (wm_Tablet_MainActivity)groupFragment.requireActivity();
            SheetFragment sheetFragment = mainActivity.sheetListFragment;
            if (sheetFragment != null) {
               sheetFragment.openSheet(this.position, "0", null);
            }
         }
      }

   }

   @Override
   public void run() {
      int mode = this.mode;
      if (mode != 0) {
         this.run2();
         return;
      }

      this.run3();
   }
}
