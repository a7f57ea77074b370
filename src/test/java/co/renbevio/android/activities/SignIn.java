package co.renbevio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import app.sync.AccountManager;
import app.sync.SheetDatabase;
import app.sync.TaskRunner;

import appserver.Accounts;
import appserver.AppServer;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Steps of the sign-in screens against the server stand-in (stubs/server), as a user takes them:
 * the start and the account tests share them. One stand-in serves the whole JVM.
 */
public final class SignIn {
    private static AppServer server;

    private SignIn() {
    }

    /** The stand-in, started and the app pointed at it on first use. */
    public static AppServer server() throws Exception {
        if (server == null) {
            server = AppServer.start();
        }
        return server;
    }

    /** A new install on this JVM: the API queue sent, the tables emptied, the account read again; the stand-in. */
    public static AppServer freshInstall() throws Exception {
        AppServer started = server();
        drainApi();
        SheetDatabase.getInstance().clearAll();
        AccountManager.instance = null;
        AccountManager.getInstance();
        return started;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the API queue has sent every request so far, then runs the posted answers. */
    public static void drainApi() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        TaskRunner.execute("co.renbevio.android.api_thread", done::countDown);
        assertTrue(done.await(30, TimeUnit.SECONDS));
        idle();
    }

    /** Lets the app's own timers and queues run until the condition holds (at most 30 s). */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("waited in vain: " + what);
            }
            Thread.sleep(100);
        }
    }

    /** Opens the login screen with the intent the home screen's prompt starts. */
    public static wm_LoginActivity open(Intent prompt) {
        wm_LoginActivity login = Robolectric.buildActivity(wm_LoginActivity.class, prompt).setup().get();
        idle();
        return login;
    }

    /**
     * A new address: the screen asks for a code, the code comes from the stand-in's log, then the
     * password screen registers the account and hands its token back to the login screen.
     */
    public static void register(wm_LoginActivity login, String email, String password) throws Exception {
        login.emailEdit.setText(email);
        login.emailLoginButton.performClick();
        drainApi();
        login.getCodeButton.performClick();
        drainApi();
        String code = server().lastMailCode(email);
        assertNotNull("a code was mailed to " + email, code);
        login.verificationEdit.setText(code);
        login.emailLoginButton.performClick();
        drainApi();

        ShadowActivity.IntentForResult next = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(wm_PasswordActivity.class.getName(), next.intent.getComponent().getClassName());
        wm_PasswordActivity passwordScreen = Robolectric.buildActivity(wm_PasswordActivity.class, next.intent).setup().get();
        passwordScreen.passwordLayout.getEditText().setText(password);
        passwordScreen.verificationLayout.getEditText().setText(password);
        passwordScreen.confirmButton.performClick();
        drainApi();
        assertTrue("the password screen closed", passwordScreen.isFinishing());
        shadowOf(login).receiveResult(next.intent, shadowOf(passwordScreen).getResultCode(), shadowOf(passwordScreen).getResultIntent());
        idle();
    }

    /** A new account signed up on the login screen, its info (user/info) in. */
    public static void signUp(String email, String password) throws Exception {
        register(open(new Intent(RuntimeEnvironment.getApplication(), wm_LoginActivity.class)), email, password);
        await("the account's info", () -> email.equals(AccountManager.getInstance().email));
    }

    /**
     * A new account signed up at the login prompt a home screen started, made paid first by the
     * test's own call when asked; the prompt's result goes back to that home screen.
     */
    public static Accounts.Account signUpAtPrompt(Activity home, String email, boolean paid) throws Exception {
        Intent prompt = shadowOf(home).getNextStartedActivity();
        wm_LoginActivity login = open(prompt);
        register(login, email, "secret123");
        Accounts.Account account = server().accounts.find(email);
        if (paid) {
            server().accounts.makePaid(account, 30);
        }
        returnTo(home, prompt, login);
        return account;
    }

    /** A known address: the screen switches to a password, which signs in. */
    public static void logIn(wm_LoginActivity login, String email, String password) throws Exception {
        login.emailEdit.setText(email);
        login.emailLoginButton.performClick();
        drainApi();
        login.verificationEdit.setText(password);
        login.emailLoginButton.performClick();
        drainApi();
        idle();
    }

    /** Hands the login screen's result to the screen that prompted it (request 803). */
    public static void returnTo(Activity home, Intent prompt, wm_LoginActivity login) {
        shadowOf(home).receiveResult(prompt, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        idle();
    }
}
