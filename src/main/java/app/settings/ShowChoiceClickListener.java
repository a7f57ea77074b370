/*
 * Handles the confirm button of the display-settings choice dialogs. It reads the index left in
 * the shared AtomicInteger by the item listener and writes the matching value to ReadingSettings.
 * Mode 0 maps the index to an image-size string, and any other mode maps it to an add-image type.
 * When the index differs from the `previous` value passed in, the adapter row at `position` is
 * refreshed.
 */
package app.settings;

import android.content.DialogInterface;

import co.renbevio.android.activities.settings.wm_ShowActivity;

import app.sync.ReadingSettings;
import app.sync.SyncManager;

import java.util.concurrent.atomic.AtomicInteger;

public final class ShowChoiceClickListener implements DialogInterface.OnClickListener {

    public final wm_ShowActivity activity;
    public final int previous;
    public final AtomicInteger selection;
    public final int position;
    public final int mode;


    public ShowChoiceClickListener(wm_ShowActivity activity, AtomicInteger selection, int previous, int position, int mode) {
        this.mode  = mode;
        this.activity = activity;
        this.previous = previous;
        this.selection = selection;
        this.position = position;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        switch (mode){

            case 0:

                var def = wm_ShowActivity.DEFAULT_CODE;
                // The mapping is 0 → "small", 1 → "medium" and 2 → "medium+". Anything else,
                // including -1, gives "large". These are the strings ShowOptionLabel case 7
                // compares against when building the row text.
                if (selection.get()==0){
                  ReadingSettings.getInstance().setImageSize("small");
                }else if (selection.get()==1){
                    ReadingSettings.getInstance().setImageSize("medium");
                }else if (selection.get()==2){
                    ReadingSettings.getInstance().setImageSize("medium+");
                }else{
                    ReadingSettings.getInstance().setImageSize("large");
                }

                // Choosing the same index again still writes the size but skips the sync mark and
                // the row refresh.
                if (previous != selection.get()){
                    SyncManager.getInstance().markSettingsSynced();
                    activity.adapter.notifyItemChanged(position);
                }

                break;

            default:
                def = wm_ShowActivity.DEFAULT_CODE;
                // The mapping is 0 → 1, 1 → -1, and any other index → 0. ShowOptionLabel case 10
                // reads 0 as ask, a negative value as original and a positive value as compress.
                if (selection.get()==0){
                    ReadingSettings.getInstance().setAddImageType(1);
                }
                else if (selection.get()==1){
                    ReadingSettings.getInstance().setAddImageType(-1);
                }
                else {
                  ReadingSettings.getInstance().setAddImageType(0);
                }
                if (previous != selection.get()){

                    activity.adapter.notifyItemChanged(position);
                }

                break;

        }


    }


}
