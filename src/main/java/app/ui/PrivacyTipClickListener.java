/*
 * Handles clicks on the AI privacy screen, with the action code choosing the control. Code 0 flips
 * the agreed flag and redraws the checkbox. Code 1 shows the loading view and reports the tip as
 * seen to the server by sending is_ai_tip=1 to "user/set" with the user's token. Code 2 opens the
 * privacy page in an external viewer, and any other code closes the activity.
 */
package app.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import co.renbevio.android.activities.wm_AIPrivacyActivity;

import java.util.HashMap;

import app.identity.IdentityProvider;
import app.sync.HttpRequest;
import app.sync.ResponseDispatcher;
import app.sync.AccountManager;

public final class PrivacyTipClickListener implements View.OnClickListener {
    public final int action;
    public final wm_AIPrivacyActivity activity;

    public PrivacyTipClickListener(wm_AIPrivacyActivity wm_aiprivacyactivity, int i) {
        this.action = i;
        this.activity = wm_aiprivacyactivity;
    }

    @Override
    public final void onClick(View view) {
        int i = this.action;
        wm_AIPrivacyActivity privacyActivity = this.activity;
        switch (i) {
            case 0:
                privacyActivity.agreed = !privacyActivity.agreed;
                privacyActivity.updateCheckBox();
                return;
            case 1:
                privacyActivity.loadingView.setVisibility(0);
                IdentityProvider mainProvider = IdentityProvider.getMainProvider();
                androidx.fragment.app.ServerResponseCallback callback = new androidx.fragment.app.ServerResponseCallback(9, privacyActivity);
                // Without a login, no request is sent and the callback gets false at once. Any
                // hiding of the loading view shown above is left to that callback.
                if (!AccountManager.getInstance().isLoggedIn()) {
                    callback.onRequestResult(false);
                    return;
                }
                HashMap hashMap = new HashMap();
                hashMap.put("is_ai_tip", "1");
                new HttpRequest("user/set", AccountManager.getInstance().getToken(), hashMap, new ResponseDispatcher(mainProvider, callback, 24)).sendDefault();
                return;
            case 2:
                // startActivity throws ActivityNotFoundException if no app on the device handles
                // ACTION_VIEW for this address.
                privacyActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://www.notesapp.example/privacy_for_ai/")));
                return;
            default:
                privacyActivity.finish();
                return;
        }
    }
}
