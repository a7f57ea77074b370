/*
 * Robolectric tests of the subscribe activity, which call its web client callbacks directly with
 * links built by the imported `link` helper. freeAccount runs before each test: it drains leftover
 * main-looper work, writes logged-in info rows with an empty subscription, rebuilds the
 * AccountManager singleton so it rereads them, and clears recorded toasts. Tests that start
 * background work poll with waitFor until the progress bar hides. Most tests end with
 * assertUnpaid, which checks the in-memory flag, the stored subscription row and the toasts.
 */
package co.renbevio.android.activities.settings;

import static app.webview.MuseLinksTest.link;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import app.sync.AccountManager;
import app.sync.FileHolder;
import app.sync.SheetDatabase;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pro.renbevio.android.R;

/**
 * Jobs 65-66: the subscribe page (online, or the bundled paypage.zip), its renbevio://pay/ links
 * and the payment code. The server is out of reach, so no order or code goes through and the
 * account stays unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscribeTest {
    @Before
    public void freeAccount() {
        // Idles first so tasks left over from an earlier test run before the account state is
        // rewritten.
        shadowOf(Looper.getMainLooper()).idle();
        signIn("token-pay");
        // With toasts cleared, showedToast and the latest-toast checks only see toasts from this
        // test.
        ShadowToast.reset();
    }

    /** The info rows a login leaves (an empty token is a logged-out user); no subscription. */
    private static void signIn(String token) {
        SheetDatabase db = SheetDatabase.getInstance();
        // setInfo takes the value first and the key second.
        db.setInfo(token, "token");
        db.setInfo("user-1", "user_id");
        db.setInfo("", "subscription");
        // Clearing the static instance makes getInstance build a new manager from the rows just
        // written. Without it, the old singleton would keep the previous token.
        AccountManager.instance = null;
        AccountManager.getInstance();
    }

    private static wm_SubscribeActivity open() {
        wm_SubscribeActivity activity = Robolectric.buildActivity(wm_SubscribeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String loaded(wm_SubscribeActivity activity) {
        return shadowOf(activity.payWebView).getLastLoadedUrl();
    }

    /**
     * Polls up to 300 times at 50ms, about 15 seconds, idling the main looper between checks so
     * posted results land. The final assert fails the test if the condition never held.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void assertUnpaid() {
        assertFalse(AccountManager.getInstance().isSubscribed());
        assertEquals("", SheetDatabase.getInstance().getInfo("subscription"));
        assertFalse(ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(R.string.paysucc)));
    }

    @Test
    public void onlinePageFirstThenTheBundledCopy() {
        wm_SubscribeActivity activity = open();
        String online = loaded(activity);
        // The online page URL carries the theme, the locale, the token and a numeric v parameter.
        assertTrue(online, online.matches("https://api\\.notes\\.example/pay/\\?theme=light&locale=en&tk=token-pay&v=\\d+"));

        // The bundled page's script, next to the index file, is expected to have the theme and
        // language written in. For an account without a subscription, no "{*" placeholder is left
        // and the text is set to empty.
        String script = FileHolder.readText(new File(activity.indexFile.getParentFile(), "assets/index-legacy.js"));
        assertTrue(script, script.contains("var theme = \"light\";") && script.contains("var language = \"en\";"));
        assertFalse("a free account shows no plan dates", script.contains("{*"));
        assertTrue(script.contains("textContent = \"\";"));

        // errors of other hosts are ignored; the pay host is tried three times in all
        activity.webClient.onReceivedError(activity.payWebView, link("https://cdn.example/logo.png"), null);
        // An error from another host leaves the pending counter at 0.
        assertEquals(0, activity.pending);
        activity.webClient.onReceivedError(activity.payWebView, link(online), null);
        activity.webClient.onReceivedError(activity.payWebView, link(online), null);
        // After two errors on the pay URL, the web view still loads the online page.
        assertTrue(loaded(activity).startsWith("https://api.notes.example/pay/?"));
        activity.webClient.onReceivedError(activity.payWebView, link(online), null);
        // The third error switches to the bundled index file, loaded as a file URI.
        assertEquals(Uri.fromFile(activity.indexFile).toString(), loaded(activity));
        assertEquals(View.GONE, activity.privacyLayout.getVisibility());
    }

    @Test
    public void payLinksStartNoOrderWithoutTheServer() throws Exception {
        wm_SubscribeActivity activity = open();
        // The pay link is handled by the app, so the call returns true, and the monthly AI plan
        // sets state 1.
        assertTrue(activity.webClient.shouldOverrideUrlLoading(activity.payWebView, link("renbevio://pay/ai/month")));
        assertEquals(1, activity.state);
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
        waitFor(() -> activity.progressBar.getVisibility() == View.GONE);
        assertEquals(activity.getString(R.string.order_error), ShadowToast.getTextOfLatestToast());
        assertNull("no checkout page", shadowOf(activity).getNextStartedActivity());
        // After the failed order, no refresh timer is left running.
        assertNull(activity.refreshTimer);
        assertUnpaid();

        // logged out: refused at once
        signIn("");
        ShadowToast.reset();
        // The yearly subscription with AI sets state 2.
        assertTrue(activity.webClient.shouldOverrideUrlLoading(activity.payWebView, link("renbevio://pay/subscription+ai/year")));
        assertEquals(2, activity.state);
        // A logged-out order is refused without background work, so one idle is enough before the
        // progress bar is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.progressBar.getVisibility());
        assertEquals(activity.getString(R.string.order_error), ShadowToast.getTextOfLatestToast());
        assertUnpaid();

        // terms and privacy open in the browser
        assertTrue(activity.webClient.shouldOverrideUrlLoading(activity.payWebView,
                link("renbevio://link/https://www.notes-app.example/eula")));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.notes-app.example/eula", browser.getDataString());
        // An ordinary https link is not taken over, so the call returns false and the web view
        // loads it itself.
        assertFalse(activity.webClient.shouldOverrideUrlLoading(activity.payWebView, link("https://www.notes-app.example/faq")));
    }

    @Test
    public void paymentCodeIsNotRedeemedWithoutTheServer() throws Exception {
        wm_SubscribeActivity activity = open();
        shadowOf(activity).clickMenuItem(R.id.code_item);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText code = dialog.findViewById(R.id.payout_code_value);
        Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // Input that is only spaces counts as empty and leaves OK disabled.
        code.setText("   ");
        assertFalse(ok.isEnabled());
        code.setText(" GIFT-2024 ");
        ok.performClick();
        // the button's click runs as a posted task; the answer can only be posted after it
        for (int i = 0; i < 20 && dialog.isShowing(); i++) {
            // Runs one main-looper task at a time, up to 20, until the dialog closes.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertFalse(dialog.isShowing());
        // Once the dialog closes, the progress bar shows while the code is checked in the
        // background.
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
        waitFor(() -> activity.progressBar.getVisibility() == View.GONE);
        // No invalid-code toast is shown, and the account stays unpaid.
        assertFalse(ShadowToast.showedToast(activity.getString(R.string.invalid_payment_code)));
        assertUnpaid();
    }
}
