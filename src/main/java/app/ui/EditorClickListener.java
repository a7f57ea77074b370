/*
 * Click listener whose action code picks a branch: codes 0 and 1 only read a static value from an
 * editor activity, and every other code goes to an empty handler, so no branch acts on the clicked
 * view.
 */
package app.ui;

import android.view.View;

import co.renbevio.android.activities.wm_EditorActivity;
import co.renbevio.android.tablet.wm_Tablet_MainActivity;

public final class EditorClickListener implements View.OnClickListener {
    /**
     * Set once in the constructor; selects the branch in onClick.
     */
    public final int action;

    public EditorClickListener(int action) {
        this.action = action;
    }

    @Override
    public void onClick(View v) {
        switch (action) {
            case 0: {
                int i = wm_EditorActivity.defaultValue;
                break;
            }
            case 1: {
                int i = wm_Tablet_MainActivity.defaultIndex;
                break;
            }
            default: {
                onClickIgnored(v);
            }
        }
    }

    private void onClickIgnored(View v) {}
}
