/*
 * Runs one of two jobs for a wm_MuseActivity: action 0 opens the AI privacy screen with the given
 * type, and any other action pushes a changed network state into the activity's WebView.
 */
package app.ui;

import android.os.Bundle;

import co.renbevio.android.activities.wm_AIPrivacyActivity;
import co.renbevio.android.activities.wm_MuseActivity;

public final class MuseTask implements Runnable {
    public final int action;
    public final wm_MuseActivity activity;
    public final String type;

    public MuseTask(wm_MuseActivity museActivity, String type, int action) {
        this.action = action;
        this.activity = museActivity;
        this.type = type;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int currentAction = this.action;
        String value = this.type;
        wm_MuseActivity museActivity = this.activity;
        switch (currentAction) {
            case 0:
                int museCode = wm_MuseActivity.DEFAULT_CODE;
                museActivity.getClass();
                Bundle bundle = new Bundle();
                // The type is passed as "ai_running_type", with the AI input hidden on the privacy
                // screen.
                bundle.putString("ai_running_type", value);
                bundle.putBoolean("need_show_ai_input", false);
                museActivity.launchActivityWithExtras(museActivity, wm_AIPrivacyActivity.class, bundle, 0);
                break;
            default:
                // Notify the page only when the network state actually changed
                if (!museActivity.networkState.equals(value)) {
                    museActivity.networkState = value;
                    // The state is inserted into the script as is, e.g. "1" gives
                    // "javascript:network_changed(1)", so it must be valid JavaScript.
                    museActivity.webView.loadUrl("javascript:network_changed(" + museActivity.networkState + ")");
                }
                break;
        }
    }
}
