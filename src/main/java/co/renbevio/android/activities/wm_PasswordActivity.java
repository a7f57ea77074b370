/*
 * Collects a new password and its confirmation and, when registering, sends them with the email
 * and code from the launching intent. initViews attaches text watchers and editor listeners to
 * both fields and brings up the keyboard on the password field; onPostSetup copies the extras into
 * email, isRegister and code. updateConfirmEnabled trims both fields and enables the confirm
 * button only when each has at least 8 characters. submit, reached from the button or a keyboard
 * action, trims again, reports empty, mismatched or invalid input through helper text, and posts
 * to "mail/register" only when isRegister is set and email is non-empty. System bars are forced
 * white, and toolbar and button colors depend on whether an account is logged in.
 */
package co.renbevio.android.activities;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.ServerResponseCallback;

import app.identity.IdentityProvider;
import app.sync.DisplayUtils;
import app.sync.HttpRequest;
import app.sync.MainHandler;
import app.sync.ResponseDispatcher;
import app.sync.AccountManager;
import app.ui.PasswordTextWatcher;
import app.ui.ThemedActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;

import java.util.HashMap;

import pro.renbevio.android.R;

public class wm_PasswordActivity extends ThemedActivity implements View.OnClickListener, TextView.OnEditorActionListener {

    public static final int DEFAULT_CODE = 0;
    /**
     * Empty until onPostSetup copies them from the intent extras; submit sends a request only when
     * email is non-empty.
     */
    public String email = "",
            code = "";
    public ProgressBar loadingView;
    public TextInputLayout
            passwordLayout,
            verificationLayout;
    public MaterialButton confirmButton;
    /**
     * Taken from the "register" extra and false by default; when false, submit validates the input
     * but sends nothing.
     */
    public boolean isRegister;

    /**
     * Static and takes the activity explicitly, reading its passwordLayout, verificationLayout and
     * confirmButton; a field with no EditText counts as empty, which keeps the button disabled.
     */
    public static void updateConfirmEnabled(wm_PasswordActivity activity) {
        String p1 = "";
        EditText passwordEdit = activity.passwordLayout.getEditText();
        if (passwordEdit != null) {
            String text = passwordEdit.getText().toString();
            int start = 0;
            int end = text.length();
            // trim leading and trailing whitespace code points
            while (start < end) {
                int codePoint = text.codePointAt(start);
                if (!Character.isWhitespace(codePoint)) break;
                start += Character.charCount(codePoint);
            }
            while (end > start) {
                int codePoint = Character.codePointBefore(text, end);
                if (!Character.isWhitespace(codePoint)) break;
                end -= Character.charCount(codePoint);
            }
            // Example: "  abc12345 " becomes "abc12345" (length 8). Stepping by
            // Character.charCount keeps surrogate pairs whole, and Character.isWhitespace decides
            // what is stripped, so a no-break space is kept.
            p1 = text.substring(start, end);
        }
        String p2 = "";
        EditText verificationEdit = activity.verificationLayout.getEditText();
        if (verificationEdit != null) {
            String text = verificationEdit.getText().toString();
            int start = 0;
            int end = text.length();
            while (start < end) {
                int codePoint = text.codePointAt(start);
                if (!Character.isWhitespace(codePoint)) break;
                start += Character.charCount(codePoint);
            }
            while (end > start) {
                int codePoint = Character.codePointBefore(text, end);
                if (!Character.isWhitespace(codePoint)) break;
                end -= Character.charCount(codePoint);
            }
            p2 = text.substring(start, end);
        }
        // Lengths count UTF-16 chars after trimming and both must be 8 or more, so a 7-char
        // password such as "abcdefg" leaves the button disabled however long the confirmation is.
        activity.confirmButton.setEnabled(p1.length() >= 8 && p2.length() >= 8);
    }

    @Override
    public final String getScreenTitle() {
        return getResources().getString(R.string.set_password);
    }

    @Override
    public final int getLayoutResId() {
        return R.layout.wm_activity_password;
    }

    @Override
    public final void initViews(Bundle savedInstanceState) {
        loadingView = findViewById(R.id.loading_view);
        passwordLayout = findViewById(R.id.password_text_field);
        verificationLayout = findViewById(R.id.verification_text_field);
        confirmButton = findViewById(R.id.password_conform_btn);
        confirmButton.setOnClickListener(this);
        if (passwordLayout.getEditText() != null) {
            passwordLayout.getEditText().addTextChangedListener(new PasswordTextWatcher(this, 0));
            passwordLayout.getEditText().setOnEditorActionListener(this);
        }
        if (verificationLayout.getEditText() != null) {
            verificationLayout.getEditText().addTextChangedListener(new PasswordTextWatcher(this, 1));
            verificationLayout.getEditText().setOnEditorActionListener(this);
        }
        // Posted through MainHandler with a 100 ms delay, so the keyboard request runs after
        // initViews has returned.
        MainHandler.postDelayed(() -> show_keyboard(passwordLayout.getEditText()), 100);
    }

    @Override
    public final void onPostSetup() {
        Bundle bundle = getIntent().getExtras();
        // With no extras the fields keep their "" and false defaults.
        if (bundle != null) {
            email = bundle.getString("email", "");
            isRegister = bundle.getBoolean("register", false);
            code = bundle.getString("code", "");
        }
    }

    @Override
    public final void applySystemBarColors() {
        Window window = getWindow();
        window.setNavigationBarColor(Color.WHITE);
        window.setStatusBarColor(Color.WHITE);
        // The light status and navigation bar flags ask the system for dark icons so they stay
        // visible on the white bars.
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }

    @Override
    public final void applyToolbarColors() {
        // Colors follow the login state at the moment this runs; it uses confirmButton, which
        // initViews assigns.
        boolean isLogin = AccountManager.getInstance().isLoggedIn();
        if (!isLogin) {
            toolbar.setBackgroundColor(getResources().getColor(R.color.white, null));
            toolbar.setTitleTextColor(getResources().getColor(R.color.black, null));

            confirmButton.setTextColor(getResources().getColor(R.color.wm_light_btn_text_state_color, null));
            // Two mutually exclusive state sets: a disabled button (-state_enabled) is tinted
            // light grey and an enabled one black.
            ColorStateList btnColor = new ColorStateList(
                    new int[][]{
                            new int[]{-android.R.attr.state_enabled},
                            new int[]{android.R.attr.state_enabled}
                    },
                    new int[]{
                            Color.parseColor("#E1E1E1"),
                            getResources().getColor(R.color.black, null)
                    }
            );
            confirmButton.setBackgroundTintList(btnColor);
        } else {
            toolbar.setBackgroundColor(getResources().getColor(R.color.toolbar_color, null));
            toolbar.setTitleTextColor(getResources().getColor(R.color.toolbar_text_color, null));

            confirmButton.setTextColor(getResources().getColor(R.color.wm_btn_text_state_color, null));
            // Same disabled/enabled split as above, but using the btn_disable and btn_enable
            // resource colors for the logged-in case.
            ColorStateList btnColor = new ColorStateList(
                    new int[][]{

                            new int[]{-android.R.attr.state_enabled},
                            new int[]{android.R.attr.state_enabled}
                    },
                    new int[]{
                            getResources().getColor(R.color.btn_disable, null),
                            getResources().getColor(R.color.btn_enable, null)
                    }
            );
            confirmButton.setBackgroundTintList(btnColor);
        }
    }

    @Override
    public final boolean isAccountScreen() {
        return false;
    }

    /**
     * Reads both fields with the same trimming as updateConfirmEnabled, then checks in order that
     * both are non-empty, that they are equal, and that DisplayUtils.isValidPassword accepts them;
     * the first failing check sets helper text and nothing is sent.
     */
    public final void submit() {
        hideKeyboard();
        String p1 = "";
        if (passwordLayout.getEditText() != null) {
            String text = passwordLayout.getEditText().getText().toString();
            int start = 0;
            int end = text.length();
            // trim leading and trailing whitespace code points
            while (start < end) {
                int codePoint = text.codePointAt(start);
                if (!Character.isWhitespace(codePoint)) break;
                start += Character.charCount(codePoint);
            }
            while (end > start) {
                int codePoint = Character.codePointBefore(text, end);
                if (!Character.isWhitespace(codePoint)) break;
                end -= Character.charCount(codePoint);
            }
            p1 = text.substring(start, end);
        }
        String p2 = "";
        if (verificationLayout.getEditText() != null) {
            String text = verificationLayout.getEditText().getText().toString();
            int start = 0;
            int end = text.length();
            while (start < end) {
                int codePoint = text.codePointAt(start);
                if (!Character.isWhitespace(codePoint)) break;
                start += Character.charCount(codePoint);
            }
            while (end > start) {
                int codePoint = Character.codePointBefore(text, end);
                if (!Character.isWhitespace(codePoint)) break;
                end -= Character.charCount(codePoint);
            }
            p2 = text.substring(start, end);
        }
        // If either field is empty, the same prompt goes under both fields.
        if ((p1.length() > 0) && (p2.length() > 0)) {
            if (!p1.equals(p2)) {
                // The mismatch message goes under the confirmation field, and any earlier text
                // under the password field is cleared.
                passwordLayout.setHelperText((CharSequence) null);
                verificationLayout.setHelperText(getResources().getString(R.string.password_error));
            } else if (p1.length() > 0) {
                // Only the password is checked for validity, since at this point it equals the
                // confirmation.
                if (!DisplayUtils.isValidPassword(p1)) {
                    passwordLayout.setHelperText((CharSequence) null);
                    verificationLayout.setHelperText(getResources().getString(R.string.password_error2));
                } else {
                    passwordLayout.setHelperText((CharSequence) null);
                    verificationLayout.setHelperText((CharSequence) null);
                    if (email.length() > 0) {
                        // pwd is read and trimmed again from the password field, which gives the
                        // same value as p1.
                        String pwd = "";
                        if (passwordLayout.getEditText() != null) {
                            String text = passwordLayout.getEditText().getText().toString();
                            int start = 0;
                            int end = text.length();
                            while (start < end) {
                                int codePoint = text.codePointAt(start);
                                if (!Character.isWhitespace(codePoint)) break;
                                start += Character.charCount(codePoint);
                            }
                            while (end > start) {
                                int codePoint = Character.codePointBefore(text, end);
                                if (!Character.isWhitespace(codePoint)) break;
                                end -= Character.charCount(codePoint);
                            }
                            pwd = text.substring(start, end);
                        }

                        if (isRegister) {
                            if (!TextUtils.isEmpty(pwd)) {
                                // The loading view is shown before the request, and this method
                                // does not hide it again.
                                loadingView.setVisibility(View.VISIBLE);
                                IdentityProvider.getMainProvider();
                                ServerResponseCallback callback = new ServerResponseCallback(15, this);
                                HashMap<String, String> params = new HashMap<>();
                                params.put("email", email);
                                params.put("password", pwd);
                                params.put("code", code);
                                // Sent with no token (null second argument) and with email, the
                                // trimmed password and the code extra as parameters; the response
                                // goes through a ResponseDispatcher to callback.
                                new HttpRequest("mail/register", null, params, new ResponseDispatcher(23, callback)).sendDefault();
                            }
                        }
                    }
                }
            }
        } else {
            passwordLayout.setHelperText(getResources().getString(R.string.password_place2));
            verificationLayout.setHelperText(getResources().getString(R.string.password_place2));
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.password_conform_btn) {
            submit();
        }
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The password field submits on any editor action, but the confirmation field submits only
        // on IME_ACTION_DONE; returning false leaves the event unconsumed, so default handling
        // still runs.
        if (v == passwordLayout.getEditText()
                || (v == verificationLayout.getEditText() && (actionId == EditorInfo.IME_ACTION_DONE))) {
            submit();
        }
        return false;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // The home button finishes the screen and consumes the event.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
