/*
 * Pairs the display-settings activity with a numeric option index, and is held by ListItem as its
 * choice part.
 */
package app.settings;

import co.renbevio.android.activities.settings.wm_ShowActivity;

public final class ShowOption {

    public final wm_ShowActivity activity;
    public final int index;



    public ShowOption(wm_ShowActivity activity, int index){
        this.index = index;
        this.activity = activity;
    }


}
