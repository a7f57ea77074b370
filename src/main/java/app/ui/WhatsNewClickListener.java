/*
 * Click listener for wm_WhatsNewActivity: action 0 only obtains the WhatsNewHelper instance, while
 * action 1 and every other code close the activity with finish.
 */
package app.ui;

import android.view.View;

import app.sync.WhatsNewHelper;
import co.renbevio.android.activities.wm_WhatsNewActivity;

public final class WhatsNewClickListener implements View.OnClickListener {
    public final int action;
    public final wm_WhatsNewActivity activity;

    public WhatsNewClickListener(wm_WhatsNewActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        switch (action) {
            case 0: {
                int i = wm_WhatsNewActivity.DEFAULT_INDEX;
                // The returned instance is not kept; this click does nothing else.
                WhatsNewHelper.getInstance();
                break;
            }
            case 1: {
                int i = wm_WhatsNewActivity.DEFAULT_INDEX;
                // After finish, the activity is closed and no more clicks on it are expected.
                activity.finish();
                break;
            }
            default: {
                int i = wm_WhatsNewActivity.DEFAULT_INDEX;
                activity.finish();
                break;
            }
        }
    }

}
