/*
 * Serves the invite activity in two roles. As a result callback, it hands the text, list and flag
 * to a runnable queued on the "main" task runner. As an activity-result callback, it starts an
 * export once the result comes back true.
 */
package app.settings;

import androidx.activity.result.ActivityResultCallback;

import app.sync.ResultCallback;
import app.sync.TaskRunner;

import co.renbevio.android.activities.settings.wm_InviteActivity;

import java.util.ArrayList;

public final class InviteResultCallback implements ActivityResultCallback, ResultCallback {
    public final wm_InviteActivity activity;

    public InviteResultCallback(wm_InviteActivity wm_InviteActivity0) {
        this.activity = wm_InviteActivity0;
    }

    @Override  // app.sync.ResultCallback
    public void onResult(String s, ArrayList arrayList0, boolean z) {
        int v = wm_InviteActivity.DEFAULT_CODE;
        // The work is queued on the "main" runner, not run inside this callback.
        TaskRunner.execute("main", new androidx.fragment.app.ResultApplyRunnable(this.activity, z, s, arrayList0, 3));
    }

    @Override  // androidx.activity.result.ActivityResultCallback
    public void onActivityResult(Object object0) {
        Boolean granted = (Boolean)object0;
        int v = wm_InviteActivity.DEFAULT_CODE;
        wm_InviteActivity wm_InviteActivity0 = this.activity;
        // Export happens only when the result is true and a save path was stored on the activity
        // beforehand; otherwise nothing happens.
        if(granted) {
            String s = wm_InviteActivity0.pendingSavePath;
            if(s != null) {
                wm_InviteActivity0.exportInvite(s);
            }
        }
    }
}
