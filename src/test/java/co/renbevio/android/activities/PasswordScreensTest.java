/*
 * Drives four password screens under Robolectric. Each activity is built with setup(), text goes
 * into its TextInputLayout fields through type(), buttons are clicked, and validation errors are
 * read back as helper text through hint(). Button enabled states show each form's length and
 * format rules. A click either sets an error string on a field or shows loadingView;
 * LoginTest.drainApi() then runs the queued request so the test can check the screen once that
 * request ends without success. AccountManager and SessionState are singletons shared across
 * tests, so the change-password test logs out in a finally block.
 */
package co.renbevio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spanned;
import android.view.View;

import com.google.android.material.textfield.TextInputLayout;

import app.sync.AccountManager;
import app.sync.SessionState;
import app.ui.EmailBindCallback;
import app.ui.LinkSpan;
import app.ui.PasswordForgotCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import pro.renbevio.android.R;

/**
 * Jobs 11-14: set password after a code, forgot password, change password and bind e-mail. The
 * form rules of each screen, and what it shows when its request gets no answer.
 */
@RunWith(RobolectricTestRunner.class)
public class PasswordScreensTest {
    /**
     * Application context used as the source of every screen's Intent.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs every main-looper message queued so far, so work the screens post (for example after a
     * callback's onStateChanged) has happened before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Writes into the layout's inner EditText; each field passed here wraps one, so getEditText()
     * is not null.
     */
    private static void type(TextInputLayout field, String text) {
        field.getEditText().setText(text);
    }

    /**
     * Returns the helper text as a String, or null when none is set; the screens put validation
     * errors there, so null means no error is shown.
     */
    static String hint(TextInputLayout field) {
        return field.getHelperText() == null ? null : field.getHelperText().toString();
    }

    @Test
    public void setPasswordAfterCode() throws Exception {
        // the extras ExportRunnable puts on the screen once the login code was accepted
        Bundle extras = new Bundle();
        extras.putString("email", "new@mail.example");
        extras.putBoolean("register", true);
        extras.putString("code", "123456");
        // The intent carries the email, register and code extras; setup() takes the activity
        // through resume, so its views are bound before any typing.
        wm_PasswordActivity a = Robolectric.buildActivity(wm_PasswordActivity.class,
                new Intent(app, wm_PasswordActivity.class).putExtras(extras)).setup().get();

        type(a.passwordLayout, "short");
        type(a.verificationLayout, "short");
        // "short" in both fields keeps confirm disabled, while two eight-character values enable
        // it even though they differ: length gates the button, and matching is only checked on
        // click.
        assertFalse(a.confirmButton.isEnabled());
        type(a.passwordLayout, "abcdefgh");
        type(a.verificationLayout, "abcdefgi");
        assertTrue(a.confirmButton.isEnabled());
        a.confirmButton.performClick();
        // The differing pair sets password_error on the verification field rather than the
        // password field.
        assertEquals(a.getString(R.string.password_error), hint(a.verificationLayout));

        // Both fields match, but the inner space gives password_error2, so a space is refused even
        // when the values agree.
        type(a.passwordLayout, "abcd efgh");
        type(a.verificationLayout, "abcd efgh");
        a.confirmButton.performClick();
        assertEquals(a.getString(R.string.password_error2), hint(a.verificationLayout));

        // " abcdefgh " against "abcdefgh" sets no error and starts loading, so leading and
        // trailing spaces do not make the fields count as different.
        type(a.passwordLayout, " abcdefgh ");
        type(a.verificationLayout, "abcdefgh");
        a.confirmButton.performClick();
        assertNull(hint(a.verificationLayout));
        assertEquals(View.VISIBLE, a.loadingView.getVisibility());
        // After the queued request runs, loading is hidden again and the screen stays open instead
        // of finishing.
        LoginTest.drainApi();
        assertEquals(View.INVISIBLE, a.loadingView.getVisibility());
        assertFalse(a.isFinishing());
    }

    @Test
    public void forgotPasswordFromLogin() throws Exception {
        wm_LoginActivity login = Robolectric.buildActivity(wm_LoginActivity.class,
                new Intent(app, wm_LoginActivity.class)).setup().get();
        login.emailEdit.setText("me@mail.example");
        Spanned link = (Spanned) login.forgetPwdButton.getText();
        // The forgotten-password link is a LinkSpan inside the button's text; clicking the first
        // span starts the forgot screen for a result with request code 602 and the login extra set
        // to true.
        link.getSpans(0, link.length(), LinkSpan.class)[0].onClick(login.forgetPwdButton);
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(602, started.requestCode);
        assertTrue(started.intent.getBooleanExtra("login", false));
        // Built from the intent the login screen started, so the address typed there arrives in
        // emailField.
        wm_PasswordForgotActivity a = Robolectric.buildActivity(wm_PasswordForgotActivity.class, started.intent).setup().get();
        assertEquals("me@mail.example", a.emailField.getEditText().getText().toString());
        assertEquals(a.getString(R.string.code), a.codeField.getHint().toString());
        assertEquals(a.getString(R.string.get_code), a.getCodeButton.getText().toString());

        // Five digits keep next disabled and six enable it, so the code must have six characters.
        type(a.codeField, "12345");
        assertFalse(a.nextButton.isEnabled());
        type(a.codeField, "123456");
        assertTrue(a.nextButton.isEnabled());
        a.nextButton.performClick();
        LoginTest.drainApi();
        assertEquals(View.INVISIBLE, a.loadingView.getVisibility());
        assertEquals(View.VISIBLE, a.verificationView.getVisibility());
        // With no successful answer the code step stays visible, and failureCount stays 0, so this
        // path counts no failure.
        assertEquals(0, SessionState.getInstance().failureCount);

        a.getCodeButton.performClick();
        LoginTest.drainApi();
        assertEquals(View.INVISIBLE, a.loadingView.getVisibility());
        // Asking for a code again ends with no error on the code field and the button enabled once
        // more.
        assertNull(hint(a.codeField));
        assertTrue(a.getCodeButton.isEnabled());

        // the code's answer "valid" opens the new-password step
        type(a.codeField, "123456");
        // The callback is called directly with 200 and true; idle() then runs what it posts, which
        // hides the code step and retitles the action bar to set_password.
        new PasswordForgotCallback(a, 0).onStateChanged(200, true);
        idle();
        assertEquals(View.GONE, a.verificationView.getVisibility());
        assertEquals(a.getString(R.string.set_password), a.getSupportActionBar().getTitle().toString());
        type(a.passwordField, "newpass12");
        type(a.verificationField, "newpass13");
        assertTrue(a.passwordConfirmButton.isEnabled());
        a.passwordConfirmButton.performClick();
        assertEquals(a.getString(R.string.password_error), hint(a.verificationField));
        type(a.verificationField, "newpass12");
        a.passwordConfirmButton.performClick();
        assertEquals(View.VISIBLE, a.loadingView.getVisibility());
        LoginTest.drainApi();
        assertEquals(View.INVISIBLE, a.loadingView.getVisibility());
        // The new password request ends without success, so the screen hides loading and stays
        // open.
        assertFalse(a.isFinishing());
    }

    @Test
    public void changePassword() throws Exception {
        wm_PasswordEditActivity a = Robolectric.buildActivity(wm_PasswordEditActivity.class,
                new Intent(app, wm_PasswordEditActivity.class)).setup().get();
        type(a.passwordLayout, "newpass12");
        type(a.verificationLayout, "newpass12");
        a.commitButton.performClick();
        // With the old password left empty, commit reports password_place2 on that field, even
        // though the new pair matches.
        assertEquals(a.getString(R.string.password_place2), hint(a.oldPasswordLayout));

        type(a.oldPasswordLayout, "oldpass12");
        type(a.verificationLayout, "newpass13");
        a.commitButton.performClick();
        // Once the old password is filled, a differing confirmation gives password_error on the
        // verification field.
        assertEquals(a.getString(R.string.password_error), hint(a.verificationLayout));

        // logged out: refused at once, nothing sent
        type(a.verificationLayout, "newpass12");
        a.commitButton.performClick();
        idle();
        assertEquals(View.INVISIBLE, a.loadingView.getVisibility());
        assertFalse(a.isFinishing());

        // logged in, no answer: the screen stays open with the loading ended
        AccountManager.getInstance().onLogin("tk-pwd", "u-pwd");
        try {
            a.commitButton.performClick();
            assertEquals(View.VISIBLE, a.loadingView.getVisibility());
            LoginTest.drainApi();
            assertEquals(View.INVISIBLE, a.loadingView.getVisibility());
            // No error is set on the old-password field after a request that gets no answer.
            assertNull(hint(a.oldPasswordLayout));
            assertFalse(a.isFinishing());
        } finally {
            AccountManager.getInstance().logout();
        }
    }

    @Test
    public void bindEmail() throws Exception {
        wm_EmailBindActivity a = Robolectric.buildActivity(wm_EmailBindActivity.class,
                new Intent(app, wm_EmailBindActivity.class)).setup().get();
        // "bad@" keeps get-code disabled, and a six-digit code still leaves next disabled; a valid
        // address enables both, so next needs a valid address as well as the code.
        type(a.emailInputLayout, "bad@");
        assertFalse(a.getCodeButton.isEnabled());
        type(a.codeInputLayout, "123456");
        assertFalse(a.nextButton.isEnabled());
        type(a.emailInputLayout, "me@mail.example");
        assertTrue(a.getCodeButton.isEnabled());
        assertTrue(a.nextButton.isEnabled());

        a.getCodeButton.performClick();
        LoginTest.drainApi();
        assertEquals(View.INVISIBLE, a.loadingView.getVisibility());
        // After the code request, the address field shows no error.
        assertNull(hint(a.emailInputLayout));
        a.nextButton.performClick();
        LoginTest.drainApi();
        assertEquals(View.INVISIBLE, a.loadingView.getVisibility());
        // The code step stays visible when the check gets no answer.
        assertEquals(View.VISIBLE, a.emailView.getVisibility());

        // the code's answer "valid" opens the password step; without a login the bind is refused
        new EmailBindCallback(a, 1).onStateChanged(200, true);
        idle();
        assertEquals(View.GONE, a.emailView.getVisibility());
        assertNotNull(a.passwordConfirmButton);
        type(a.passwordInputLayout, "abcdefgh");
        type(a.verificationInputLayout, "abcdefgx");
        a.passwordConfirmButton.performClick();
        assertEquals(a.getString(R.string.password_error), hint(a.verificationInputLayout));
        type(a.verificationInputLayout, "abcdefgh");
        a.passwordConfirmButton.performClick();
        idle();
        assertEquals(View.INVISIBLE, a.loadingView.getVisibility());
        // The stored address is still "", so the refused bind changed nothing locally.
        assertEquals("", AccountManager.getInstance().email);
        assertFalse(a.isFinishing());
    }
}
