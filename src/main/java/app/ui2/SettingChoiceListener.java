/*
 * Turns the index chosen in a single-choice settings dialog into a ReadingSettings value when a
 * dialog button is clicked. The index is read from an AtomicInteger shared with whatever records
 * the selection, so it must be up to date before the click. Kind 0 sets the add-image type, kind 1
 * the image size, and any other kind the launch folder. The setting is written on every click, but
 * the adapter row is refreshed only when the index differs from the initial one.
 */
package app.ui2;

import android.content.DialogInterface;

import java.util.concurrent.atomic.AtomicInteger;

import app.sync.ReadingSettings;
import app.sync.SyncManager;

public final class SettingChoiceListener implements DialogInterface.OnClickListener {
   public final int kind;
   public final AdvancedSettingsFragment owner;
   public final AtomicInteger counter;
   /**
    * Index selected when the dialog opened. It is compared with the final choice to decide whether
    * the row changed.
    */
   public final int initial;
   public final int position;

   public SettingChoiceListener(AdvancedSettingsFragment owner, AtomicInteger counter, int initial, int position, int kind) {
      this.kind = kind;
      this.owner = owner;
      this.counter = counter;
      this.initial = initial;
      this.position = position;
   }

   @Override
   public final void onClick(DialogInterface dialogInterface, int which) {
      AdvancedSettingsFragment fragment;
      int selected;
      AtomicInteger choice;
      switch(this.kind) {
         case 0:
            fragment = this.owner;
            choice = this.counter;
            // Index to type: 0 gives 1, 1 gives -1, and any other index gives 0. For example,
            // picking the third item (index 2) stores 0.
            if (choice.get() == 0) {
               ReadingSettings.getInstance().setAddImageType(1);
            } else if (choice.get() == 1) {
               ReadingSettings.getInstance().setAddImageType(-1);
            } else {
               ReadingSettings.getInstance().setAddImageType(0);
            }

            selected = choice.get();
            if (this.initial != selected) {
               fragment.adapter.notifyItemChanged(this.position);
            }
            break;
         case 1:
            fragment = this.owner;
            choice = this.counter;
            // Indices above 2 or below 0 all fall through to "large"; for example, an index of 3
            // stores "large".
            if (choice.get() == 0) {
               ReadingSettings.getInstance().setImageSize("small");
            } else if (choice.get() == 1) {
               ReadingSettings.getInstance().setImageSize("medium");
            } else if (choice.get() == 2) {
               ReadingSettings.getInstance().setImageSize("medium+");
            } else {
               ReadingSettings.getInstance().setImageSize("large");
            }

            selected = choice.get();
            if (this.initial != selected) {
               // Only the image-size branch also calls markSettingsSynced, and only when the
               // chosen index changed.
               SyncManager.getInstance().markSettingsSynced();
               fragment.adapter.notifyItemChanged(this.position);
            }
            break;
         default:
            fragment = this.owner;
            choice = this.counter;
            // Only index 0 gives muse_folder; every other index gives other_folder.
            if (choice.get() == 0) {
               ReadingSettings.getInstance().setLaunchFolder("muse_folder");
            } else {
               ReadingSettings.getInstance().setLaunchFolder("other_folder");
            }

            selected = choice.get();
            if (this.initial != selected) {
               fragment.adapter.notifyItemChanged(this.position);
            }
      }

   }
}
