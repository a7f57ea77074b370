/*
 * Runs a two-step password reset for the email passed in the intent extras. In the first step the
 * user requests a code through IdentityProvider.bindMail and submits it through verifyMail, and
 * both results come back to a PasswordForgotCallback holding this activity. The second step uses
 * views inside verificationLayout: setupPasswordView finds and wires them, and submitPasswordForm
 * checks the new password and its confirmation before posting email, password, code and the login
 * flag to "mail/forget". The isLogin extra picks both the layout and one of two color sets, and
 * refreshTheme and applyColors make the same choice. setLoading shows the progress bar while a
 * request runs.
 */
package co.renbevio.android.activities;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.savedstate.UiHelpers;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;

import app.identity.IdentityProvider;
import app.sync.DisplayUtils;
import app.sync.HttpRequest;
import app.sync.MainHandler;
import app.sync.SessionState;
import app.theme.ThemeManager;
import app.theme.ThemePalette;
import app.ui.DialogButtonClickListener;
import app.ui.DialogShowListener;
import app.ui.FormTextWatcher;
import app.ui.PasswordFocusTask;
import app.ui.PasswordForgotCallback;
import app.ui.ThemedActivity;

import java.util.HashMap;
import java.util.Objects;

import pro.renbevio.android.R;

public class wm_PasswordForgotActivity extends ThemedActivity
        implements View.OnClickListener, TextView.OnEditorActionListener {
    /**
     * Used in setupPasswordView as 0 - 2 = -2, the value of ViewGroup.LayoutParams.WRAP_CONTENT.
     */
    public static final int defaultZero = 0;

    public LinearLayout rootLayout;
    public ProgressBar loadingView;

    public View verificationView;
    public TextInputLayout emailField;
    public TextInputLayout codeField;
    public TextView getCodeButton;
    public TextView nextButton;
    public ViewStub passwordViewStub;

    /**
     * Filled from the "email" extra; submitPasswordForm sends no reset request while it is empty.
     */
    public String email = "";
    /**
     * From the "login" extra; true selects the light layout and fixed black, white and blue
     * colors, false the default theme's colors.
     */
    public boolean isLogin = false;

    /**
     * Nothing in this class assigns it; while it is null, setupPasswordView only reapplies colors
     * and the password-step fields stay null.
     */
    public View verificationLayout;
    public TextInputLayout passwordField;
    public TextInputLayout verificationField;
    public MaterialButton passwordConfirmButton;

    @Override
    public final String getScreenTitle() {
        // While the code-entry view is visible the title is the forgot-password string; once it is
        // hidden it becomes the set-password string.
        if (verificationView.getVisibility() == View.VISIBLE) {
            return getString(R.string.forget_password);
        } else {
            return getString(R.string.set_password);
        }
    }

    @Override
    public final int getLayoutResId() {
        // The layout depends on isLogin, so the extras are read here as well as in onPostSetup;
        // with no extras bundle the defaults stay, giving R.layout.wm_activity_forgot_password.
        Bundle params = getIntent().getExtras();
        if (params != null) {
            email = params.getString("email", "");
            isLogin = params.getBoolean("login", false);
        }
        return isLogin ? R.layout.wm_activity_forgot_password_light : R.layout.wm_activity_forgot_password;
    }

    @Override
    public final void initViews(Bundle b) {
        rootLayout = findViewById(R.id.forget_pwd_root);
        loadingView = findViewById(R.id.loading_view);

        verificationView = findViewById(R.id.verification_view);
        emailField = findViewById(R.id.email_text_field);
        codeField = findViewById(R.id.code_text_field);
        getCodeButton = findViewById(R.id.get_code_btn);
        nextButton = findViewById(R.id.next_btn);

        passwordViewStub = findViewById(R.id.password_view);

        getCodeButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        // getEditText returns null for a TextInputLayout without a child EditText, so the watcher
        // and editor listener are attached only when one exists.
        if (codeField.getEditText() != null) {
            codeField.getEditText()
                    .addTextChangedListener(new FormTextWatcher(this, 1));

            codeField.getEditText().setOnEditorActionListener(this);
        }
        // The focus task is posted to the main handler to run 100 ms later, after initViews has
        // returned.
        MainHandler.postDelayed(new PasswordFocusTask(this, 1), 100L);
    }

    @Override
    public final void onPostSetup() {
        Bundle params = getIntent().getExtras();
        if (params != null) {
            email = params.getString("email", "");
            isLogin = params.getBoolean("login", false);
        }

        // Prefills the email field from the extras, with an empty string when none was passed.
        if (emailField.getEditText() != null) {
            emailField.getEditText().setText(email);
        }
    }

    @Override
    public final void refreshTheme() {
        super.refreshTheme();

        // This method colors the code-entry views; applyColors at the end colors the progress bar
        // and the password-step views, which may not exist yet.
        if (!isLogin) {
            rootLayout.setBackgroundColor(ThemeManager.getInstance().defaultTheme.surfaceColor());

            // ColorStateList matches rows in order: a disabled button matches the first row,
            // -state_enabled, and gets ghostColor; an enabled one gets gridLineColor.
            ColorStateList ghostColor = new ColorStateList(new int[][]{new int[]{-android.R.attr.state_enabled},
                    new int[]{android.R.attr.state_enabled}},
                new int[]{ThemeManager.getInstance().defaultTheme.ghostColor(),
                        ThemeManager.getInstance().defaultTheme.gridLineColor()
                });

            ColorStateList inputTextColor = new ColorStateList(new int[][]{new int[]{-android.R.attr.state_enabled},
                    new int[]{android.R.attr.state_enabled}}, new int[]{
                    ThemeManager.getInstance().defaultTheme.inputTextColor(),
                    ThemeManager.getInstance().defaultTheme.getTextColor()});

            // The box stroke is neutral gray while unfocused and active blue while focused.
            ColorStateList borderColor =
                    new ColorStateList(new int[][]{new int[]{-android.R.attr.state_focused},
                            new int[]{android.R.attr.state_focused}},
                            new int[]{ThemeManager.getInstance().defaultTheme.neutralGrayColor(),
                                    ThemeManager.getInstance().defaultTheme.activeBlueColor()});

            int formHintColor = ThemeManager.getInstance().defaultTheme.getButtonColor();
            int messageHintColor = ThemeManager.getInstance().defaultTheme.getButtonColor();

            if (nextButton != null) {
                nextButton.setBackgroundTintList(ghostColor);

                nextButton.setTextColor(inputTextColor);
            }

            if (codeField != null) {
                codeField.setBoxStrokeColorStateList(borderColor);

                codeField.setHintTextColor(ColorStateList.valueOf(formHintColor));
            }

            if (getCodeButton != null) {
                getCodeButton.setBackgroundColor(Color.TRANSPARENT);

                // In this branch the code button text uses getButtonColor. In the login branch
                // it uses the default accent color.
                getCodeButton.setTextColor(messageHintColor);
            }
        } else {
            // Login variant: white background and fixed colors in place of the default theme's.
            rootLayout.setBackgroundColor(ThemeManager.getInstance().getWhiteColor());

            ColorStateList ghostColor = new ColorStateList(
                    new int[][]{new int[]{-android.R.attr.state_enabled},
                            new int[]{android.R.attr.state_enabled}},
                    new int[]{Color.parseColor("#E1E1E1"), ThemeManager.getInstance().getBlackColor()});

            // Both states are white, so the next button text keeps one color whether enabled or
            // not.
            ColorStateList inputTextColor = new ColorStateList(new int[][]{new int[]{-android.R.attr.state_enabled},
                            new int[]{android.R.attr.state_enabled}},
                    new int[]{ThemeManager.getInstance().getWhiteColor(),
                            ThemeManager.getInstance().getWhiteColor()});

            ColorStateList borderColor = new ColorStateList(
                    new int[][]{new int[]{-android.R.attr.state_focused},
                            new int[]{android.R.attr.state_focused}},
                    new int[]{Color.parseColor("#E1E1E1"), Color.parseColor("#0A78F9")});

            int formHintColor = Color.parseColor("#0A78F9");
            int messageHintColor = ThemePalette.systemBlue();

            if (nextButton != null) {
                nextButton.setBackgroundTintList(ghostColor);

                nextButton.setTextColor(inputTextColor);
            }

            if (codeField != null) {
                codeField.setBoxStrokeColorStateList(borderColor);

                codeField.setHintTextColor(ColorStateList.valueOf(formHintColor));
            }

            if (getCodeButton != null) {
                getCodeButton.setBackgroundColor(Color.TRANSPARENT);

                getCodeButton.setTextColor(messageHintColor);
            }
        }
        applyColors();
    }

    /**
     * Colors the progress bar and the password-step views using the same isLogin choice as
     * refreshTheme. Each view is null-checked because the password step may not be set up yet; it
     * runs at the end of refreshTheme and again from setupPasswordView once those views are found.
     */
    public final void applyColors() {
        int progressColor;
        ColorStateList ghostColor;
        ColorStateList inputTextColor;
        ColorStateList borderColor;
        int formHintColor;

        if (!isLogin) {
            progressColor = ThemeManager.getInstance().defaultTheme.scrollbarColor();

            ghostColor = new ColorStateList(new int[][]{new int[]{-android.R.attr.state_enabled},
                    new int[]{android.R.attr.state_enabled}},
                new int[]{ThemeManager.getInstance().defaultTheme.ghostColor(),
                        ThemeManager.getInstance().defaultTheme.gridLineColor()
                });

            inputTextColor = new ColorStateList(new int[][]{new int[]{-android.R.attr.state_enabled},
                    new int[]{android.R.attr.state_enabled}}, new int[]{
                    ThemeManager.getInstance().defaultTheme.inputTextColor(),
                    ThemeManager.getInstance().defaultTheme.getTextColor()});

            borderColor =
                    new ColorStateList(new int[][]{new int[]{-android.R.attr.state_focused},
                            new int[]{android.R.attr.state_focused}},
                            new int[]{ThemeManager.getInstance().defaultTheme.neutralGrayColor(),
                                    ThemeManager.getInstance().defaultTheme.activeBlueColor()});

            formHintColor = ThemeManager.getInstance().defaultTheme.getButtonColor();
        } else {
            progressColor = ThemeManager.getInstance().getBlackColor();

            ghostColor = new ColorStateList(
                    new int[][]{new int[]{-android.R.attr.state_enabled},
                            new int[]{android.R.attr.state_enabled}},
                    new int[]{Color.parseColor("#E1E1E1"), ThemeManager.getInstance().getBlackColor()});

            inputTextColor = new ColorStateList(new int[][]{new int[]{-android.R.attr.state_enabled},
                            new int[]{android.R.attr.state_enabled}},
                    new int[]{ThemeManager.getInstance().getWhiteColor(),
                            ThemeManager.getInstance().getWhiteColor()});

            borderColor = new ColorStateList(
                    new int[][]{new int[]{-android.R.attr.state_focused},
                            new int[]{android.R.attr.state_focused}},
                    new int[]{Color.parseColor("#E1E1E1"), Color.parseColor("#0A78F9")});

            formHintColor = Color.parseColor("#0A78F9");
        }

        if (loadingView != null) {
            loadingView.setIndeterminateTintList(ColorStateList.valueOf(progressColor));
        }

        if (passwordConfirmButton != null) {
            passwordConfirmButton.setBackgroundTintList(ghostColor);

            passwordConfirmButton.setTextColor(inputTextColor);
        }

        if (passwordField != null) {
            passwordField.setBoxStrokeColorStateList(borderColor);

            passwordField.setHintTextColor(ColorStateList.valueOf(formHintColor));
        }

        if (verificationField != null) {
            verificationField.setBoxStrokeColorStateList(borderColor);

            verificationField.setHintTextColor(ColorStateList.valueOf(formHintColor));
        }
    }

    // Removes leading and trailing code points for which Character.isWhitespace is true.
    private static String stripWhitespace(String text) {
        // Example: "  123456\n" becomes "123456". Stepping by Character.charCount keeps surrogate
        // pairs whole; input that is all whitespace ends with start == end and returns "".
        int start = 0;
        int end = text.length();
        while (start < end) {
            int codePoint = text.codePointAt(start);
            if (!Character.isWhitespace(codePoint)) {
                break;
            }
            start += Character.charCount(codePoint);
        }
        while (end > start) {
            int codePoint = Character.codePointBefore(text, end);
            if (!Character.isWhitespace(codePoint)) {
                break;
            }
            end -= Character.charCount(codePoint);
        }
        return text.substring(start, end);
    }

    /**
     * Validates the password step and, if it passes, sends the reset request. Checks run in order
     * and stop at the first failure: either field empty, password and confirmation differ, or
     * DisplayUtils.isValidPassword rejects it; each failure sets helper text on the fields.
     */
    public final void submitPasswordForm() {
        hideKeyboard();

        String password = "";
        if (passwordField.getEditText() != null) {
            password =
                    stripWhitespace(UiHelpers.fieldText(passwordField));
        }

        String code = "";
        if (codeField.getEditText() != null) {
            code =
                    stripWhitespace(UiHelpers.fieldText(codeField));
        }

        String verificationPassword = "";
        if (passwordField.getEditText() != null) {
            verificationPassword =
                    stripWhitespace(UiHelpers.fieldText(passwordField));
        }
        String confirm = "";
        if (verificationField.getEditText() != null) {
            confirm =
                    stripWhitespace(UiHelpers.fieldText(verificationField));
        }

        // Both fields get the same prompt when either one is empty.
        if (TextUtils.isEmpty(verificationPassword) || TextUtils.isEmpty(confirm)) {
            passwordField.setHelperText(getResources().getString(R.string.password_place2));
            verificationField.setHelperText(getResources().getString(R.string.password_place2));
            return;
        }
        if (!verificationPassword.equals(confirm)) {
            passwordField.setHelperText(null);
            verificationField.setHelperText(getResources().getString(R.string.password_error));
            return;
        }
        if (!DisplayUtils.isValidPassword(verificationPassword)) {
            passwordField.setHelperText(null);
            verificationField.setHelperText(getResources().getString(R.string.password_error2));
            return;
        }
        // Old messages are cleared only once every check has passed.
        passwordField.setHelperText(null);
        verificationField.setHelperText(null);

        // The request goes out only with a non-empty email and a stripped code of exactly 6
        // characters; otherwise the method returns without a message, so a code of "12345" sends
        // nothing.
        if (!TextUtils.isEmpty(email) && code.length() == 6) {
            setLoading(true);
            IdentityProvider.getMainProvider();
            HashMap map = new HashMap();
            map.put("email", email);
            map.put("password", password);
            map.put("code", code);
            // The login flag is sent as the string "1" or "0".
            map.put("is_login", isLogin ? "1" : "0");
            new HttpRequest("mail/forget", null, map,
                    new androidx.fragment.app.ServerResponseCallback(21, new PasswordForgotCallback(this, 2))).sendDefault();
        }
    }

    /**
     * Finds the password-step views inside verificationLayout, attaches text watchers with mode 0
     * and this activity as editor-action listener, and gives the password field a 40 dp top
     * margin.
     */
    public final void setupPasswordView() {
        if (verificationLayout != null) {
            passwordField = verificationLayout.findViewById(R.id.password_text_field);
            verificationField = verificationLayout.findViewById(R.id.verification_text_field);
            passwordConfirmButton = verificationLayout.findViewById(R.id.password_conform_btn);

            if (passwordField.getEditText() != null) {
                passwordField.getEditText()
                        .addTextChangedListener(new FormTextWatcher(this, 0));

                passwordField.getEditText().setOnEditorActionListener(this);
            }
            if (verificationField.getEditText() != null) {
                verificationField.getEditText()
                        .addTextChangedListener(new FormTextWatcher(this, 0));

                verificationField.getEditText().setOnEditorActionListener(this);
            }

            passwordConfirmButton.setOnClickListener(this);

            // A new LayoutParams with width and height -2 (WRAP_CONTENT) keeps the old left, right
            // and bottom margins, so only the top margin changes to 40 dp.
            LinearLayout.LayoutParams params =
                    (LinearLayout.LayoutParams) passwordField.getLayoutParams();
            ViewGroup.MarginLayoutParams marginParams =
                    new LinearLayout.LayoutParams(defaultZero - 2, defaultZero - 2);
            marginParams.setMargins(params.leftMargin,
                    DisplayUtils.dpToPx(40F, true), params.rightMargin, params.bottomMargin);
            passwordField.setLayoutParams(marginParams);

            // From here on setLoading toggles the progress bar inside the password step, not the
            // one found in initViews.
            loadingView = verificationLayout.findViewById(R.id.loading_view);

            MainHandler.postDelayed(new PasswordFocusTask(this, 2), 100L);
        }
        // Runs even when verificationLayout is null; applyColors skips views that are still null.
        applyColors();
    }

    /**
     * INVISIBLE rather than GONE keeps the bar's space in the layout, so hiding it does not move
     * the other views.
     */
    public final void setLoading(boolean isLoading) {
        if (isLoading) {
            loadingView.setVisibility(View.VISIBLE);
        } else {
            loadingView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sends the stripped code with the email to IdentityProvider.verifyMail, or sets a helper
     * message if the code is empty. SessionState.canRetry gates the request; when it returns false
     * a dialog with only a cancel button is shown instead.
     */
    public final void submitVerificationCode() {
        String code = "";
        if (codeField.getEditText() != null) {
            code =
                    stripWhitespace(UiHelpers.fieldText(codeField));
        }
        if (TextUtils.isEmpty(code)) {
            codeField
                    .setHelperText(getResources().getString(R.string.verification_error));
        } else {
            if (SessionState.getInstance()
                    .canRetry()) {
                hideKeyboard();
                setLoading(true);
                IdentityProvider.getMainProvider()
                        .verifyMail(email, code, new PasswordForgotCallback(this, 0));
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.alert_dialog_theme);
                builder.setMessage(getResources().getString(R.string.not_to_retry));
                builder.setNegativeButton(getResources().getString(R.string.cancel),
                        new DialogButtonClickListener(22));

                AlertDialog dialog = builder.create();
                dialog.setOnShowListener(new DialogShowListener(dialog, 14));
                // The dialog's window exists once create() has returned; its background is set to
                // the theme surface color before show().
                Objects.requireNonNull(dialog.getWindow())
                        .setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance()
                                .defaultTheme
                                .surfaceColor()));
                dialog.show();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Requesting a new code clears any typed code and its message first, then shows the
        // progress bar while bindMail runs with false as its second argument.
        if (v.getId() == R.id.get_code_btn) {
            if (codeField.getEditText() != null) {
                codeField.getEditText().setText(null);
            }
            codeField.setHelperText(null);
            hideKeyboard();
            setLoading(true);
            IdentityProvider.getMainProvider()
                    .bindMail(email, false, new PasswordForgotCallback(this, 1));
        } else if (v.getId() == R.id.next_btn) {
            submitVerificationCode();
        } else if (v.getId() == R.id.password_conform_btn) {
            submitPasswordForm();
        }
    }

    @Override
    public final boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        // 6 is EditorInfo.IME_ACTION_DONE: Done on the code field submits the code, Done on the
        // confirmation field submits the form, and the password field's action does nothing here.
        if (textView == codeField.getEditText()) {
            if (i == 6) {
                submitVerificationCode();
            }
        } else if (textView == verificationField.getEditText()) {
            if (i == 6) {
                submitPasswordForm();
            }
        }
        // Returning false leaves the action unconsumed, so the editor's default Done handling
        // still runs.
        return false;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final boolean isAccountScreen() {
        return false;
    }
}
