/*
 * Handles dialog button clicks for a group fragment, chosen by an integer kind. Kind 0 swaps the
 * current dialog for an empty-trash confirmation, and kind 1 opens the subscription settings
 * screen. Any other kind deletes folder "1" from the sheet database and then notifies the group
 * manager. The confirmation's positive button uses a kind-2 instance of this class, so confirming
 * it runs the delete branch.
 */
package app.ui2;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;

import androidx.appcompat.app.AlertDialog;

import app.settings.DismissClickListener;
import app.sheet.GroupManager;
import app.sync.SheetDatabase;
import app.theme.ThemeManager;
import app.ui.DialogShowListener;

import co.renbevio.android.tablet.wm_Tablet_MainActivity;
import co.renbevio.android.tablet.wm_Tablet_SettingsSubscribeActivity;

import java.util.Objects;

import pro.renbevio.android.R;

public final class MainClickListener implements DialogInterface.OnClickListener {
   public final int kind;
   public final GroupFragment fragment;

   public MainClickListener(GroupFragment fragment, int kind) {
      this.kind = kind;
      this.fragment = fragment;
   }

   @Override
   public final void onClick(DialogInterface dialogInterface, int which) {
      switch(this.kind) {
         case 0:
            GroupFragment owner = this.fragment;
            AlertDialog.Builder builder = new AlertDialog.Builder(owner.requireActivity());
            builder.setTitle(R.string.clean_trash);
            builder.setMessage(R.string.empty_trash_warning2);
            builder.setPositiveButton(R.string.empty_trash_confirm, new MainClickListener(owner, 2));
            builder.setNegativeButton(R.string.cancel, new DismissClickListener(18));
            AlertDialog dialog = builder.create();
            dialog.setOnShowListener(new DialogShowListener(dialog, 29));
            // The window background is set before show so the dialog opens in surfaceColor.
            // requireNonNull throws if the dialog has no window.
            Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().defaultTheme.surfaceColor()));
            dialog.show();
            // The clicked dialog is dismissed only after the confirmation is already showing.
            dialogInterface.dismiss();
            break;
         case 1:
            // The cast requires the fragment to be hosted by wm_Tablet_MainActivity; any other
            // host throws ClassCastException.
            BaseTabletActivity activity = (wm_Tablet_MainActivity)this.fragment.requireActivity();
            activity.startActivityWithClass(activity, wm_Tablet_SettingsSubscribeActivity.class, 0);
            dialogInterface.dismiss();
            break;
         default:
            GroupManager groupManager = GroupManager.getInstance();
            MainActionCallback callback = new MainActionCallback(this.fragment, 4);
            SheetDatabase database = SheetDatabase.getInstance();
            // The delete runs between beginTransaction and endTransaction. The group manager is
            // notified with the kind-4 callback only after the transaction has ended.
            database.beginTransaction();
            database.deleteFolder("1");
            database.endTransaction();
            groupManager.notifyChanged(callback);
      }

   }
}
