/*
 * Records the item the user taps in a single-choice dialog into a shared AtomicInteger. Another
 * listener holding the same counter, such as ShowChoiceClickListener, can then read it when the
 * dialog is confirmed.
 */
package app.settings;

import android.content.DialogInterface;

import co.renbevio.android.activities.settings.wm_ShowActivity;

import java.util.concurrent.atomic.AtomicInteger;

public final class ChoiceClickListener implements DialogInterface.OnClickListener {
    public final AtomicInteger selection;
    public final int choice;


    public ChoiceClickListener( AtomicInteger selection, int choice) {
        this.choice = choice;
        this.selection = selection;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Every case, including default, stores `which`, the index of the tapped item. The choice
        // value therefore never changes what gets recorded.
        switch (choice){

            case 0:
                var def = wm_ShowActivity.DEFAULT_CODE;
                selection.set(which);

            break;

            case 1:
                 def = wm_ShowActivity.DEFAULT_CODE;
                selection.set(which);

            break;

            case 2:
                selection.set(which);

                break;
            case 3:
                selection.set(which);

                break;

            default:
                selection.set(which);
                break;


        }

    }


}
