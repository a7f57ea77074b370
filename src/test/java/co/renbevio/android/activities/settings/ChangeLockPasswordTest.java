/*
 * Drives the folder lock password screen through its three TextInputLayout fields and reads the
 * helper text that each check sets before any request goes out. setUp clears the stored hash,
 * installs a fresh AccountManager logged in with a test token, and resets dialogs, so
 * getLatestDialog only sees this test's ones. A valid entry shows the progress bar and queues a
 * request on the API thread. The test waits for that thread, then idles the main looper so the
 * failure dialog appears. Config fixes the screen size and density used for the layout.
 */
package co.renbevio.android.activities.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;

import app.sync.AccountManager;
import app.sync.DisplayUtils;
import app.sync.SheetDatabase;
import app.sync.TaskRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import pro.renbevio.android.R;

/**
 * Job 25: the folder lock password screen. The password goes to the server (unreachable here), so
 * only the checks before the request and the failure path can show.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ChangeLockPasswordTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private wm_ChangeLockPasswordActivity screen;

    @Before
    public void setUp() {
        // Clears the stored hash so the screen opens in set-first-password mode, with the title
        // and hidden fields the first test checks.
        SheetDatabase.getInstance().setInfo("", "lock_password_md5");
        // Dropping the instance makes getInstance build a new AccountManager, so a lock password
        // held in memory by another test does not carry over.
        AccountManager.instance = null;
        AccountManager.getInstance().onLogin("test-token", "user-1");
        ShadowDialog.reset();
    }

    /**
     * Called only after each test has arranged the stored state, because the second test sets a
     * lock password first and the screen then shows the old password field.
     */
    private void open() {
        screen = Robolectric.buildActivity(wm_ChangeLockPasswordActivity.class).setup().get();
    }

    /** Fills the three fields (null: leave it) and taps the commit button. */
    private void submit(String old, String password, String repeat) {
        set(screen.oldPasswordLayout, old);
        set(screen.newPasswordLayout, password);
        set(screen.verificationLayout, repeat);
        screen.commitButton.performClick();
    }

    /**
     * A null leaves the field as it is; the first test passes null for the old password field,
     * which is hidden there.
     */
    private static void set(TextInputLayout field, String text) {
        if (text != null) {
            field.getEditText().setText(text);
        }
    }

    /**
     * Returns null when the field has no helper text, which is how the tests see that an earlier
     * error was cleared.
     */
    private String helper(TextInputLayout field) {
        CharSequence text = field.getHelperText();
        return text == null ? null : text.toString();
    }

    @Test
    public void firstPasswordIsCheckedThenSentAndAFailureKeepsNone() throws Exception {
        open();
        assertEquals(app.getString(R.string.set_lock_password), screen.getSupportActionBar().getTitle().toString());
        assertEquals(View.GONE, screen.oldPasswordLayout.getVisibility());
        assertEquals(View.GONE, screen.forgetPasswordView.getVisibility());

        // Traced checks: an empty password gives password_place2, "abc12" (five characters) and
        // "secret 1" (a blank) both give lock_password_hint, and a mismatched repeat clears that
        // hint and puts password_error on the repeat field. None of these shows the progress bar.
        submit(null, "", "");
        assertEquals(app.getString(R.string.password_place2), helper(screen.newPasswordLayout));
        submit(null, "abc12", "abc12");
        assertEquals("six characters at least", app.getString(R.string.lock_password_hint), helper(screen.newPasswordLayout));
        submit(null, "secret 1", "secret 1");
        assertEquals("no blanks", app.getString(R.string.lock_password_hint), helper(screen.newPasswordLayout));
        submit(null, "secret1", "secret2");
        assertNull(helper(screen.newPasswordLayout));
        assertEquals(app.getString(R.string.password_error), helper(screen.verificationLayout));
        assertFalse(screen.progressBar.getVisibility() == View.VISIBLE);

        // A repeat with blanks around it is still accepted; the progress bar shows that the
        // request was started.
        submit(null, "secret1", " secret1 ");
        assertEquals(View.VISIBLE, screen.progressBar.getVisibility());
        // Waits up to 30 s for the API thread to reach this task, then idles the main looper so
        // the answer to the failed request is shown.
        CountDownLatch sent = new CountDownLatch(1);
        TaskRunner.execute("co.renbevio.android.api_thread", sent::countDown);
        assertTrue(sent.await(30, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();

        // The failure dialog appears and the hash stays empty both in AccountManager and in the
        // info table, so no password is kept.
        AlertDialog failed = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.set_lock_password_err), ((TextView) failed.findViewById(android.R.id.message)).getText().toString());
        assertEquals("", AccountManager.getInstance().getLockPasswordMd5());
        assertEquals("", SheetDatabase.getInstance().getInfo("lock_password_md5"));
        // Confirming the failure dialog closes the screen.
        failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void changingNeedsTheOldPasswordAndANewOne() {
        // setLockPassword stores the MD5 of the password in the info table, as the next line
        // checks. With a hash present the screen asks for the old password.
        AccountManager.getInstance().setLockPassword("secret1");
        assertEquals(DisplayUtils.md5("secret1"), SheetDatabase.getInstance().getInfo("lock_password_md5"));
        open();
        assertEquals(View.VISIBLE, screen.oldPasswordLayout.getVisibility());

        // A wrong old password gives password_error3. The right old one with an unchanged new one
        // clears that error and gives same_password on the new field instead, still without a
        // request.
        submit("secret9", "secret2", "secret2");
        assertEquals(app.getString(R.string.password_error3), helper(screen.oldPasswordLayout));
        submit("secret1", "secret1", "secret1");
        assertNull(helper(screen.oldPasswordLayout));
        assertEquals(app.getString(R.string.same_password), helper(screen.newPasswordLayout));
        assertFalse(screen.progressBar.getVisibility() == View.VISIBLE);

        // "Forgot password?" leads to the reset page in the browser
        Spanned link = (Spanned) screen.forgetPasswordView.getText();
        // Taps the first clickable span in the text. It opens a confirmation dialog whose positive
        // button starts an ACTION_VIEW on an https address and sets forget_folder_password to "1".
        link.getSpans(0, link.length(), ClickableSpan.class)[0].onClick(screen.forgetPasswordView);
        AlertDialog reset = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.reset_folder_password), ((TextView) reset.findViewById(android.R.id.message)).getText().toString());
        reset.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString(), browser.getDataString().startsWith("https://"));
        assertEquals("1", SheetDatabase.getInstance().getInfo("forget_folder_password"));
    }
}
