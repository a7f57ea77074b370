/*
 * Keeps the password-reset form's buttons in step with what the user types. In mode 0 it watches
 * the new-password and confirmation fields: it clears their helper text on every change and
 * enables the confirm button only when both trimmed values reach eight characters. In any other
 * mode it watches the code field: it clears that field's helper text and enables the next button
 * when the text is exactly six characters long. All work is done on the fields of the activity
 * passed in, so the same watcher instance serves each field of its mode.
 */
package app.ui;

import android.text.Editable;
import android.text.TextWatcher;

import com.google.android.material.textfield.TextInputLayout;

import co.renbevio.android.activities.wm_PasswordForgotActivity;

public final class FormTextWatcher
        implements TextWatcher {
    public final int mode;
    public final wm_PasswordForgotActivity activity;

    public FormTextWatcher(wm_PasswordForgotActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    private final void onTextNoop(CharSequence s, int start, int before, int count) {}

    private final void beforeTextNoop(CharSequence s, int start, int count, int after) {}

    @Override
    public final void onTextChanged(CharSequence s, int start, int before,
            int count) {
        switch(mode) {
            case 0:
                // Any edit clears an earlier error message shown under either password field.
                activity.passwordField.setHelperText(null);
                activity.verificationField.setHelperText(null);
                break;
            default:
                activity.codeField.setHelperText(null);
                break;
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
        // Nothing is done before a change in either mode.
        switch(mode) {
            case 0:
                break;
            default:
                break;
        }
    }

    @Override
    public final void afterTextChanged(Editable s) {
        switch(mode) {
            case 0:
                String password = "";
                String verification = "";
                /* Enable the confirm button only when both fields are long enough. */
                wm_PasswordForgotActivity passwordActivity = activity;
                TextInputLayout passwordTextInput  =
                    passwordActivity.passwordField;
                TextInputLayout verificationTextInput =
                    passwordActivity.verificationField;
                // If a layout has no EditText, its value stays the empty string, which keeps the
                // button disabled.
                if(passwordTextInput.getEditText() != null) {
                    String raw = androidx.savedstate.UiHelpers.fieldText(passwordTextInput);
                    int end = raw.length();
                    int begin;
                    int codePoint;
                    /* Skip leading whitespace. */
                    for(begin = 0; begin < end; begin += Character.charCount(codePoint)) {
                        codePoint = raw.codePointAt(begin);
                        if(!Character.isWhitespace(codePoint)) {
                            break;
                        }
                    }
                    /* Skip trailing whitespace. */
                    for(; end > begin; end -= Character.charCount(codePoint)) {
                        codePoint = Character.codePointBefore(raw, end);
                        if(!Character.isWhitespace(codePoint)) {
                            break;
                        }
                    }
                    // Trimming walks code points inward from both ends using
                    // Character.isWhitespace; for example, "  pass word1 " becomes "pass word1"
                    // (10 chars), while an all-blank field leaves begin equal to end and yields
                    // "".
                    password = raw.substring(begin, end);
                }
                if(verificationTextInput.getEditText() != null) {
                    String raw = androidx.savedstate.UiHelpers.fieldText(verificationTextInput);
                    int end = raw.length();
                    int begin;
                    int codePoint;
                    /* Skip leading whitespace. */
                    for(begin = 0; begin < end; begin += Character.charCount(codePoint)) {
                        codePoint = raw.codePointAt(begin);
                        if(!Character.isWhitespace(codePoint)) {
                            break;
                        }
                    }
                    /* Skip trailing whitespace. */
                    for(; end > begin; end -= Character.charCount(codePoint)) {
                        codePoint = Character.codePointBefore(raw, end);
                        if(!Character.isWhitespace(codePoint)) {
                            break;
                        }
                    }
                    // The confirmation field is trimmed in exactly the same way.
                    verification = raw.substring(begin, end);
                }
                /* Both fields need at least eight characters. */
                boolean enabled =
                    password.length() >= 8
                    && verification.length() >= 8;
                // Lengths are counted in UTF-16 chars, so a supplementary character such as an
                // emoji counts as two toward the minimum of eight.
                passwordActivity.passwordConfirmButton.setEnabled(enabled);
                break;
            default:
                // The code is not trimmed, so leading or trailing spaces count toward the six
                // characters; "12345 " enables the button.
                String code = s.toString();
                /* The verification code has six characters. */
                enabled = code.length() == 6;
                activity.nextButton.setEnabled(enabled);
                break;
        }
    }
}
