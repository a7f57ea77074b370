/*
 * Drives the AI consent screen under Robolectric and checks that consent is never recorded while
 * the request cannot succeed. open builds the screen with a "summary" running type. The test
 * checks the texts and that the agree button follows the checkbox. It then clicks agree twice,
 * first logged out and then with a token but no reachable server, and each time calls
 * assertNoConsent. The AccountManager singleton and the SheetDatabase info table are shared
 * between the screen and these checks, so the test rebuilds the singleton after storing a token.
 */
package co.renbevio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import app.sync.AccountManager;
import app.sync.SheetDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pro.renbevio.android.R;

/**
 * Job 52: the AI consent screen. Agreeing needs the tick, and the consent is kept only once the
 * server has it (user/set is_ai_tip); out of reach, the screen stays and nothing is stored.
 */
@RunWith(RobolectricTestRunner.class)
public class AiPrivacyTest {
    /**
     * setup() runs create, start and resume; the looper idle then runs whatever those posted, so
     * the fields checked next are already filled.
     */
    private static wm_AIPrivacyActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), wm_AIPrivacyActivity.class)
                .putExtra("ai_running_type", "summary");
        wm_AIPrivacyActivity activity = Robolectric.buildActivity(wm_AIPrivacyActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Polls up to 300 times, 50 ms apart, for about 15 seconds at most. Each round idles the main
     * looper so that a background request's result posted back can hide the loading view. It then
     * requires the screen still open and consent unset in both the account object and the stored
     * info.
     */
    private static void assertNoConsent(wm_AIPrivacyActivity activity) throws InterruptedException {
        for (int i = 0; i < 300 && activity.loadingView.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.GONE, activity.loadingView.getVisibility());
        assertFalse(activity.isFinishing());
        assertFalse(AccountManager.getInstance().aiPrivacyShown);
        assertFalse(SheetDatabase.toBoolean(SheetDatabase.getInstance().getInfo("ai_privacy_shown")));
    }

    @Test
    public void agreeNeedsTheTickAndTheServer() throws Exception {
        // Runs main-looper work already queued before the screen is built.
        shadowOf(Looper.getMainLooper()).idle();
        wm_AIPrivacyActivity activity = open();
        assertEquals("summary", activity.runningType);
        assertEquals(activity.getString(R.string.ai_privacy_msg1), activity.privacyMsg1.getText().toString());
        assertEquals(activity.getString(R.string.ai_privacy_msg2), activity.privacyMsg2.getText().toString());
        assertEquals(activity.getString(R.string.ai_privacy_msg3), activity.privacyMsg3.getText().toString());
        assertEquals(activity.getString(R.string.ai_privacy_msg4), activity.privacyMsg4.getText().toString());
        assertEquals(activity.getString(R.string.ai_privacy_tips), activity.tipsView.getText().toString());
        assertEquals(activity.getString(R.string.ai_privacy_check), activity.checkBox.getText().toString());
        // Agree starts disabled; the next clicks show the checkbox alone switches it on and off
        // again.
        assertFalse(activity.agreeButton.isEnabled());
        activity.checkBox.performClick();
        assertTrue(activity.agreeButton.isEnabled());
        activity.checkBox.performClick();
        assertFalse(activity.agreeButton.isEnabled());

        // logged out: no request, no consent
        activity.checkBox.performClick();
        activity.agreeButton.performClick();
        assertNoConsent(activity);

        // logged in, server out of reach
        SheetDatabase.getInstance().setInfo("token-1", "token");
        // Clearing the singleton makes getInstance build a new one after the token is stored,
        // rather than reusing the instance created while logged out.
        AccountManager.instance = null;
        AccountManager.getInstance();
        activity.agreeButton.performClick();
        // Checked before any looper idle: the loading view is up, so a request is pending when
        // assertNoConsent starts polling for its end.
        assertEquals(View.VISIBLE, activity.loadingView.getVisibility());
        assertNoConsent(activity);

        activity.privacyLink.performClick();
        // The privacy link starts a VIEW intent for the web page rather than another screen of the
        // app.
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://www.notesapp.example/privacy_for_ai/", page.getDataString());
        // Close finishes the screen without any consent having been stored.
        activity.closeButton.performClick();
        assertTrue(activity.isFinishing());
    }
}
