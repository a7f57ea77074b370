/*
 * Runs membership, invitation and payment flows against the AppServer that SignIn starts once for
 * the JVM. Before each test, freshInstall resets local state and a new account signs up under a
 * numbered address. The matching server-side Accounts.Account is kept so the test can backdate it,
 * make it paid or read its invite data. Answers arrive through the app's timers and the API
 * thread, so checks go through SignIn.await, which idles the main looper and polls for up to 30 s.
 * Started screens are picked from the application shadow's queue of started activities.
 */
package co.renbevio.android.activities.settings;

import static app.webview.MuseLinksTest.link;
import static co.renbevio.android.activities.SignIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.settings.InviteCardViewHolder;
import app.sync.AccountManager;
import app.sync.SyncManager;
import app.ui.HistoryMenuListener;

import appserver.Accounts;
import appserver.AppServer;

import co.renbevio.android.activities.SignIn;
import co.renbevio.android.activities.wm_LoginActivity;
import co.renbevio.android.activities.wm_MainActivity;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pro.renbevio.android.R;

/**
 * Membership, invitations and payments (shared/jobs.md rows 5, 62, 65, 66) against the server
 * stand-in, which answers unpaid: only the test's own call makes an account paid.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerPlansTest {
    /**
     * Counts sign-ups so that each test registers a new address on the shared server.
     */
    private static int accounts;
    private AppServer server;
    private Accounts.Account account;
    private String email;

    @Before
    public void signedUp() throws Exception {
        // freshInstall empties the tables and rebuilds AccountManager, so the previous test's
        // account is gone before the sign-up.
        server = SignIn.freshInstall();
        email = "member" + (++accounts) + "@plans.example";
        SignIn.signUp(email, "secret123");
        account = server.accounts.find(email);
        // Clears recorded toasts so that showedToast checks only see this test's toasts.
        ShadowToast.reset();
    }

    @After
    public void signedOut() {
        // Logs out after every test so the next freshInstall starts from a logged-out app.
        AccountManager.getInstance().logout();
    }

    /** The next screen started that matches, once started; earlier ones are passed over. */
    private static Intent started(java.util.function.Predicate<Intent> wanted) throws InterruptedException {
        // A one-element array because the lambda cannot assign a local. Each poll takes started
        // intents off the queue until one matches; non-matching ones are consumed and dropped, and
        // the loop stops at the first match so later intents stay queued.
        Intent[] found = new Intent[1];
        await("the screen started", () -> {
            Intent intent;
            while (found[0] == null && (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                found[0] = wanted.test(intent) ? intent : null;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Signed out, then in again at the home screen's prompt (its result asks for the membership). */
    private wm_MainActivity signInAgain() throws Exception {
        // Logging out first makes the new home screen start the login prompt that started() then
        // picks up.
        AccountManager.getInstance().logout();
        wm_MainActivity home = Robolectric.buildActivity(wm_MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Intent prompt = started(intent -> wm_LoginActivity.class.getName().equals(intent.getComponent().getClassName()));
        wm_LoginActivity login = SignIn.open(prompt);
        // The password login finishes the login screen, and returnTo hands its result to the home
        // screen.
        SignIn.logIn(login, email, "secret123");
        SignIn.returnTo(home, prompt, login);
        return home;
    }

    private static String message(android.app.Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Job 5: a new account's banner says trial; an expired one's says expired; paid features stay gated. */
    @Test
    public void trialThenExpiredBanner() throws Exception {
        // A new account is on trial, and the subscription info reads "14".
        await("the trial", () -> "trial".equals(AccountManager.getInstance().subscription));
        assertEquals("14", AccountManager.getInstance().getSubscriptionInfo());
        wm_MainActivity home = Robolectric.buildActivity(wm_MainActivity.class).setup().get();
        assertEquals(home.getString(R.string.trial_hint), home.tintText.getText().toString());

        // a month later, signed in again
        server.accounts.backdate(account, 30);
        // After backdating the account by 30 days, signing in again makes the app fetch the
        // membership, which now comes back expired.
        signInAgain();
        await("expired", () -> "expired".equals(AccountManager.getInstance().subscription));
        wm_MainActivity reopened = Robolectric.buildActivity(wm_MainActivity.class).setup().get();
        assertEquals(reopened.getString(R.string.expired), reopened.tintText.getText().toString());
        // A history menu action on the expired account shows the close_intro_alert dialog.
        new HistoryMenuListener(6, reopened, "0").onMenuItemClick(null);
        assertEquals(reopened.getString(R.string.close_intro_alert), message(ShadowDialog.getLatestDialog()));
    }

    /** Job 5 with home open: the banner follows the membership the app's own timer reads next. */
    @Test
    public void openHomeBannerFollowsTheMembership() throws Exception {
        await("the trial", () -> "trial".equals(AccountManager.getInstance().subscription));
        wm_MainActivity home = Robolectric.buildActivity(wm_MainActivity.class).setup().get();
        assertEquals(home.getString(R.string.trial_hint), home.tintText.getText().toString());

        // a month on, then ten minutes later the app's timer asks for the membership again
        server.accounts.backdate(account, 30);
        // Taking 600 off elapsed is what lets the app's timer ask for the membership again within
        // the await, first finding it expired and then, after makePaid, hiding the banner.
        SyncManager.getInstance().elapsed -= 600;
        await("expired shown", () -> home.getString(R.string.expired).equals(home.tintText.getText().toString()));
        server.accounts.makePaid(account, 30);
        SyncManager.getInstance().elapsed -= 600;
        await("the banner gone", () -> home.tintText.getVisibility() == View.GONE);
    }

    /** Job 62: a subscriber's invitation screen shows the codes the server made for the account. */
    @Test
    public void invitationsShowTheAccountsCodes() throws Exception {
        // The account is made paid before signing in again, so the membership fetched at login
        // includes it and the three invite codes reach AccountManager.
        server.accounts.makePaid(account, 30);
        signInAgain();
        await("the codes", () -> AccountManager.getInstance().getItemList().size() == 3);
        wm_InviteActivity invite = Robolectric.buildActivity(wm_InviteActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView cards = invite.cardList;
        // measure(0, 0) passes unspecified specs, and the layout that follows binds the row at
        // position 0 so its holder can be read.
        cards.measure(0, 0);
        cards.layout(0, 0, 1080, 2000);
        InviteCardViewHolder first = (InviteCardViewHolder) cards.findViewHolderForAdapterPosition(0);
        // The first card's number must equal the first code in the server's own list for this
        // account.
        JSONArray codes = account.invites.cards;
        assertEquals(codes.getJSONObject(0).getString("code"), first.cardNumberView.getText().toString());
        // Waits until the invite tip for this account on the server is no longer flagged, after
        // the invitation screen has been opened.
        await("the tip seen", () -> !account.invites.tips);
    }

    /** Job 65: the plans page; a plan's order opens the checkout and stays unpaid. */
    @Test
    public void planOrderStaysUnpaid() throws Exception {
        // The controller is kept so the screen can be paused, stopped and destroyed at the end.
        ActivityController<wm_SubscribeActivity> controller = Robolectric.buildActivity(wm_SubscribeActivity.class).setup();
        wm_SubscribeActivity subscribe = controller.get();
        // The web view loaded the server's pay page. The test fetches that page itself to check
        // that it shows the trial days left and the monthly plan link.
        String url = shadowOf(subscribe.payWebView).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://" + server.host + "/pay/?"));
        String page;
        try (InputStream in = new URL(url).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(page, page.contains("Free trial: 14 days left") && page.contains("renbevio://pay/subscription/sub-month"));

        // true means the app handles the plan link itself, which starts a browser view of the
        // server's checkout page.
        assertTrue(subscribe.webClient.shouldOverrideUrlLoading(subscribe.payWebView, link("renbevio://pay/subscription/sub-month")));
        Intent checkout = started(intent -> Intent.ACTION_VIEW.equals(intent.getAction()));
        assertTrue(checkout.getDataString(), checkout.getDataString().startsWith("https://" + server.host + "/checkout/"));
        // The last path segment is the order id, which the server recorded against the "sub-month"
        // plan.
        String order = checkout.getData().getLastPathSegment();
        assertEquals("sub-month", account.invites.orders.get(order));
        // the app asks for the order (every 2.1 s): it stays unpaid
        long asked = server.log.stream().filter(line -> line.contains("/order/" + order)).count();
        await("the order asked for", () -> server.log.stream().filter(line -> line.contains("/order/" + order)).count() > asked);
        controller.pause().stop().destroy();
        // The order never turns paid, so no success toast was shown and the account is not
        // subscribed.
        assertFalse(ShadowToast.showedToast(subscribe.getString(R.string.paysucc)));
        assertFalse(AccountManager.getInstance().isSubscribed());
    }

    /** Job 66: a redeem code is refused with the app's message. */
    @Test
    public void redeemCodeIsRefused() throws Exception {
        wm_SubscribeActivity subscribe = Robolectric.buildActivity(wm_SubscribeActivity.class).setup().get();
        // The code menu item opens the redeem dialog. The entered code is refused, and the app
        // shows its invalid_payment_code toast.
        shadowOf(subscribe).clickMenuItem(R.id.code_item);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.payout_code_value)).setText("GIFT-2024");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("the answer", () -> ShadowToast.showedToast(subscribe.getString(R.string.invalid_payment_code)));
        assertFalse(AccountManager.getInstance().isSubscribed());
    }
}
