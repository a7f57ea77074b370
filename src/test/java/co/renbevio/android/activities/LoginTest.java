/*
 * Robolectric tests of the login activity with the server out of reach, so any request the screen
 * sends fails. They check when the form's buttons are enabled, the email and code steps, the lock
 * after repeated wrong codes, the switch to password login, the web sign-in deep links and the
 * device limit, Google sign-in failures, the screen shown after an account is deleted, and the
 * login prompt after a log-out. drainApi waits for the API queue by adding a latch task behind
 * earlier requests, then runs the answers posted to the main thread. loggedOut resets the shared
 * AccountManager and SessionState after every test, because that state outlives a single test.
 */
package co.renbevio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AlertDialog;

import app.sync.AccountManager;
import app.sync.ResponseDispatcher;
import app.sync.SessionState;
import app.sync.SheetDatabase;
import app.sync.TaskRunner;
import app.ui.GoogleSignInCallback;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pro.renbevio.android.R;

/**
 * The login screen (jobs 6-9, 16, 19) with the server out of reach: its form rules, what it shows
 * when a request fails, and the deep link that carries a web sign-in's token back.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The intent wm_MainActivity.promptLogin starts the screen with. */
    private wm_LoginActivity start(boolean deleted) {
        // "delete_account" decides whether the screen opens on the account-deleted view or on the
        // login form.
        Intent intent = new Intent(app, wm_LoginActivity.class).putExtra("delete_account", deleted);
        wm_LoginActivity activity = Robolectric.buildActivity(wm_LoginActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the API queue has run every request sent so far, then runs the posted answers. */
    static void drainApi() throws InterruptedException {
        // The latch task is queued behind earlier requests on the same named queue, so it only
        // counts down once they have run.
        CountDownLatch done = new CountDownLatch(1);
        TaskRunner.execute("co.renbevio.android.api_thread", done::countDown);
        // The 30-second bound makes a stuck queue fail the test instead of hanging it.
        assertTrue(done.await(30, TimeUnit.SECONDS));
        idle();
    }

    private static String messageOf(Dialog dialog) {
        // Reads the standard android.R.id.message view that alert dialogs show their text in.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @After
    public void loggedOut() {
        // Logging out clears the token that a passing sign-in test stored, so the next test starts
        // logged out.
        if (AccountManager.getInstance().isLoggedIn()) {
            AccountManager.getInstance().logout();
        }
        SessionState.getInstance().loginShown = false;
    }

    @Test
    public void emailCodeStepRulesAndFailedRequests() throws Exception {
        wm_LoginActivity a = start(false);
        a.emailEdit.setText("not-an-address");
        // The login button is enabled only while the field holds a well-formed address.
        assertFalse(a.emailLoginButton.isEnabled());
        a.emailEdit.setText("someone@mail.example");
        assertTrue(a.emailLoginButton.isEnabled());

        // the address check fails: the screen asks for a code
        a.emailLoginButton.performClick();
        // The loading view is up while the request is queued and goes away once drainApi has run
        // the failed answer.
        assertEquals(View.VISIBLE, a.loadingView.getVisibility());
        drainApi();
        assertEquals(View.GONE, a.loadingView.getVisibility());
        assertTrue(a.verifyStep);
        assertFalse(a.passwordLoginMode);
        assertEquals(View.VISIBLE, a.verificationLayout.getVisibility());
        assertEquals(View.VISIBLE, a.getCodeButton.getVisibility());
        assertEquals(a.getString(R.string.get_code), a.getCodeButton.getText().toString());

        // no code typed
        a.emailLoginButton.performClick();
        // With an empty code field the click only sets the verification error as helper text.
        assertEquals(a.getString(R.string.verification_error), a.verificationLayout.getHelperText().toString());

        // sending a code fails: loading ends, no hint, the button stays usable
        a.getCodeButton.performClick();
        drainApi();
        assertEquals(View.GONE, a.loadingView.getVisibility());
        assertTrue(a.getCodeButton.isEnabled());
        // A failed send leaves no helper text under the email field.
        assertNull(a.emailLayout.getHelperText());

        // five wrong codes within five minutes: no more tries
        SessionState session = SessionState.getInstance();
        // Five failures, the latest just now, put the form inside the lock window.
        session.failureCount = 5;
        session.lastFailureTime = System.currentTimeMillis();
        a.verificationEdit.setText("123456");
        a.emailLoginButton.performClick();
        // While locked, the click shows the not_to_retry dialog and never shows the loading view.
        assertEquals(a.getString(R.string.not_to_retry), messageOf(ShadowDialog.getLatestDialog()));
        assertEquals(View.GONE, a.loadingView.getVisibility());

        // five minutes later one try is allowed; its failure (no answer) is not counted
        session.lastFailureTime = System.currentTimeMillis() - 301000L;
        // Pressing Done on the code field submits the same way the login button does.
        a.onEditorAction(a.verificationEdit, EditorInfo.IME_ACTION_DONE, null);
        assertEquals(View.VISIBLE, a.loadingView.getVisibility());
        drainApi();
        assertEquals(View.GONE, a.loadingView.getVisibility());
        // The count goes from 5 to 4, not up to 6.
        assertEquals(4, session.failureCount);
        // Reset so this singleton state does not lock later tests.
        session.failureCount = 0;
        assertFalse(a.isFinishing());
    }

    @Test
    public void passwordLoginFailureShowsSignInError() throws Exception {
        wm_LoginActivity a = start(false);
        a.emailEdit.setText("known@mail.example");
        // the address check's answer "registered" switches the form to a password
        new ResponseDispatcher(14, new GoogleSignInCallback(a, 1)).onResponse(200, "success", null);
        idle();
        assertTrue(a.passwordLoginMode);
        assertEquals(View.GONE, a.getCodeButton.getVisibility());
        // In password mode the code field is reused for the password, with a different hint and no
        // get-code button.
        assertEquals(a.getString(R.string.password_place2), a.verificationLayout.getHint().toString());

        a.verificationEdit.setText("secret123");
        a.emailLoginButton.performClick();
        assertEquals(View.VISIBLE, a.loadingView.getVisibility());
        drainApi();
        assertEquals(View.GONE, a.loadingView.getVisibility());
        assertEquals(a.getString(R.string.auth_err), ShadowToast.getTextOfLatestToast());
        assertFalse(AccountManager.getInstance().isLoggedIn());
        // A failed sign-in leaves the stored token empty.
        assertEquals("", SheetDatabase.getInstance().getInfo("token"));

        // editing the address goes back to the first step
        a.emailEdit.setText("other@mail.example");
        assertFalse(a.verifyStep);
        assertEquals(View.GONE, a.verificationLayout.getVisibility());
    }

    @Test
    public void appleSignInAndDeviceLimit() {
        wm_LoginActivity a = start(false);
        a.findViewById(R.id.apple_btn).performClick();
        // The web sign-in is started from the application context, so it is read from the
        // application's shadow.
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("appleid.apple.com", web.getData().getHost());
        // The sign-in URL carries the device id as frame_id.
        assertEquals(AccountManager.getInstance().deviceId, web.getData().getQueryParameter("frame_id"));

        // the web sign-in comes back refused for too many devices: the account page is offered
        a.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("renbevio://login?deviceOver=1")));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.device_over), messageOf(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Accepting the dialog starts a chooser that wraps the account page intent under
        // EXTRA_INTENT.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent page = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://myaccount.notes.example", page.getDataString());

        // a link without a token is a failed sign-in
        a.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("renbevio://other?token=x")));
        assertEquals(a.getString(R.string.auth_err), ShadowToast.getTextOfLatestToast());
        assertFalse(AccountManager.getInstance().isLoggedIn());

        // the token comes back: stored, and the screen returns "login_succ"
        a.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("renbevio://login?token=tk1&userId=u1")));
        idle();
        assertEquals("tk1", SheetDatabase.getInstance().getInfo("token"));
        assertEquals("u1", SheetDatabase.getInstance().getInfo("user_id"));
        assertTrue(AccountManager.getInstance().isLoggedIn());
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("login_succ", false));
    }

    @Test
    public void googleSignInFailures() {
        wm_LoginActivity a = start(false);
        // no Play services on this machine: their error dialog, no sign-in started
        a.findViewById(R.id.google_btn).performClick();
        assertNotNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(app).getNextStartedActivity());
        // the account picker cancelled
        new GoogleSignInCallback(a, 2).onActivityResult(new ActivityResult(Activity.RESULT_CANCELED, null));
        assertEquals(a.getString(R.string.auth_err), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, a.loadingView.getVisibility());
    }

    @Test
    public void afterAccountDeletionThenOk() {
        // The stored login_type decides the label shown after OK; it is reset to "" at the end so
        // other tests do not see it.
        SheetDatabase.getInstance().setInfo("3", "login_type");
        wm_LoginActivity a = start(true);
        assertEquals(View.GONE, a.loginView.getVisibility());
        assertEquals(View.VISIBLE, a.deleteSuccView.getVisibility());
        // OK swaps the account-deleted view for the login form.
        a.deleteSuccView.findViewById(R.id.ok_btn).performClick();
        assertEquals(View.VISIBLE, a.loginView.getVisibility());
        assertEquals(a.getString(R.string.last_login_email), a.loginTypeView.getText().toString());
        SheetDatabase.getInstance().setInfo("", "login_type");
    }

    /** Job 16: a login in this run, then a log-out from settings, shows the login screen again. */
    @Test
    public void logoutAfterLoginPromptsLoginAgain() {
        Intent launch = new Intent(app, wm_MainActivity.class);
        // With no account logged in, the main activity starts the login screen on its own.
        wm_MainActivity main = Robolectric.buildActivity(wm_MainActivity.class, launch).setup().get();
        idle();
        Intent prompt = shadowOf(app).getNextStartedActivity();
        assertEquals(wm_LoginActivity.class.getName(), prompt.getComponent().getClassName());

        wm_LoginActivity login = Robolectric.buildActivity(wm_LoginActivity.class, prompt).setup().get();
        // Signs in through the deep link, then hands the login screen's result to the main
        // activity by hand, since Robolectric does not pass results on.
        login.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("renbevio://login?token=tk2&userId=u2")));
        idle();
        shadowOf(main).receiveResult(prompt, Activity.RESULT_OK, shadowOf(login).getResultIntent());
        idle();
        // An email is stored so the log-out can be seen to clear it.
        SheetDatabase.getInstance().setInfo("me@mail.example", "email");
        AccountManager.getInstance().email = "me@mail.example";

        // Calls the result handler directly with the request code and "logout" extra that a
        // log-out returning from settings carries.
        main.onActivityResult(802, Activity.RESULT_OK, new Intent().putExtra("logout", true));
        idle();
        assertFalse(AccountManager.getInstance().isLoggedIn());
        assertEquals("", SheetDatabase.getInstance().getInfo("token"));
        assertEquals("", SheetDatabase.getInstance().getInfo("email"));
        // After the log-out, the main activity starts the login screen again.
        Intent again = shadowOf(app).getNextStartedActivity();
        assertNotNull("the login screen is shown again", again);
        assertEquals(wm_LoginActivity.class.getName(), again.getComponent().getClassName());
    }
}
