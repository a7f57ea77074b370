/*
 * Runs one of seven main-activity actions, chosen by mode. Mode 0 selects the root group "0" and
 * opens its sheet list. Modes 1 and 5 reset local group, sheet, attachment, settings and sync
 * state and then show login; mode 5 also logs out, clears the sheet database and sets
 * deleteAccount. Modes 2 and 6 show themed alerts, and modes 3 and 4 report a failed export. Any
 * value outside 0 to 5 runs mode 6.
 */
package app.ui2;

import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import co.renbevio.android.tablet.wm_Tablet_MainActivity;

import java.util.Objects;

import app.sheet.Group;
import app.sheet.GroupManager;
import app.sheet.SheetManager;
import app.sync.AttachmentCache;
import app.sync.SyncManager;
import app.sync.ReadingSettings;
import app.sync.SessionState;
import app.sync.SheetDatabase;
import app.sync.AccountManager;
import app.settings.DismissClickListener;
import app.theme.ThemeManager;

import pro.renbevio.android.R;

public final class MainActivityActionRunnable implements Runnable {

   public final wm_Tablet_MainActivity activity;

   public final int mode;

   public MainActivityActionRunnable(wm_Tablet_MainActivity activity, int mode) {
      this.mode = mode;
      this.activity = activity;
   }

   private void run0() {
      // Does nothing unless the group fragment exists, is attached and the root group "0" is
      // loaded.
      GroupFragment groupFragment = this.activity.groupFragment;
      if (groupFragment != null) {
         Group group = GroupManager.getInstance().findById("0");
         if (groupFragment.isAdded() && group != null) {
            // Collapses every group before selecting the root, then redraws the whole list.
            GroupManager.getInstance().collapseAll();
            group.setSelected(true);
            groupFragment.adapter.notifyDataSetChanged();
            // The session token records "0", matching the group opened below.
            SessionState.getInstance().token = "0";
            wm_Tablet_MainActivity mainActivity = (wm_Tablet_MainActivity)groupFragment.requireActivity();
            SheetFragment sheetFragment = mainActivity.sheetListFragment;
            if (sheetFragment != null) {
               // Opens the root group's list with 1 as the first argument.
               // MainActivityPollRunnable passes its stored position there instead.
               sheetFragment.openSheet(1, "0", null);
            }
         }
      }

   }

   private void run1() {
      int launchState = wm_Tablet_MainActivity.launchState;
      // Group, sheet, attachment, settings, sync and session state are all reset before the login
      // screen appears.
      GroupManager.getInstance().reset();
      SheetManager.getInstance().clearAll();
      AttachmentCache.getInstance().clearAll();
      ReadingSettings.getInstance().loadSettings();
      SyncManager.getInstance().resetState();
      SessionState.getInstance().reset();
      // deleteAccount stays false here. Mode 5 sets it to true on a similar reset.
      this.activity.deleteAccount = false;
      this.activity.clearSelectedSheet();
      wm_Tablet_MainActivity mainActivity = this.activity;
      mainActivity.showLoginForResult();
   }

   private void run2() {
      int launchState = wm_Tablet_MainActivity.launchState;
      AlertDialog.Builder builder = new AlertDialog.Builder(this.activity, R.style.alert_dialog_theme);
      builder.setMessage(this.activity.getString(R.string.reset_folder_password));
      // The positive button goes to MainDialogClickListener mode 2 on this activity. The negative
      // button only dismisses.
      builder.setPositiveButton(this.activity.getString(R.string.login_now), new MainDialogClickListener(this.activity, 2));
      builder.setNegativeButton(this.activity.getString(R.string.cancel), new DismissClickListener(25));
      AlertDialog dialog = builder.create();
      dialog.setOnShowListener(new DialogButtonColorListener(dialog, 5));
      Window window = dialog.getWindow();
      // getWindow can return null. requireNonNull makes that fail here, before the background is
      // set.
      Objects.requireNonNull(window);
      window.setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().defaultTheme.surfaceColor()));
      dialog.show();
   }

   private void run3() {
      int launchState = wm_Tablet_MainActivity.launchState;
      this.activity.reloadSheetsAsync(false);
      // The sheet list is reloaded with false before a long toast (duration 1 is LENGTH_LONG)
      // reports the failure.
      Toast.makeText(this.activity, R.string.export_failed, 1).show();
   }

   private void run4() {
      int launchState = wm_Tablet_MainActivity.launchState;
      // Reports the same failure through the activity's own message display, without a reload.
      this.activity.showMessage(R.string.export_failed);
   }

   private void run5() {
      int launchState = wm_Tablet_MainActivity.launchState;
      // Unlike mode 1, this logs out first and also clears the sheet database. It does not reset
      // SessionState, which mode 1 does.
      AccountManager.getInstance().logout();
      SheetDatabase.getInstance().clearAll();
      GroupManager.getInstance().reset();
      SheetManager.getInstance().clearAll();
      AttachmentCache.getInstance().clearAll();
      ReadingSettings.getInstance().loadSettings();
      SyncManager.getInstance().resetState();
      this.activity.deleteAccount = true;
      this.activity.clearSelectedSheet();
      wm_Tablet_MainActivity mainActivity = this.activity;
      mainActivity.showLoginForResult();
   }

   private void run6() {
      int launchState = wm_Tablet_MainActivity.launchState;
      AlertDialog.Builder builder = new AlertDialog.Builder(this.activity, R.style.alert_dialog_theme);
      builder.setMessage(R.string.import_renbevio_space_full);
      // A single OK button that only dismisses.
      builder.setPositiveButton(R.string.ok, new DismissClickListener(28));
      AlertDialog dialog = builder.create();
      dialog.setOnShowListener(new DialogButtonColorListener(dialog, 9));
      Window window = dialog.getWindow();
      Objects.requireNonNull(window);
      window.setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().defaultTheme.surfaceColor()));
      dialog.show();
   }

   @Override
   public void run() {
      // Values of 6 and above, and negatives, all fall through to run6.
      switch (this.mode) {
         case 0:
            this.run0();
            break;
         case 1:
            this.run1();
            break;
         case 2:
            this.run2();
            break;
         case 3:
            this.run3();
            break;
         case 4:
            this.run4();
            break;
         case 5:
            this.run5();
            break;
         default:
            this.run6();
      }

   }
}
