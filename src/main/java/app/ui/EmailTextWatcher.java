/*
 * Watches text fields on the email-bind screen, with the action code choosing which fields it
 * serves. Code 0 checks the email format and enables the get-code button to match. Code 1 enables
 * the password confirm button once both the password and verification fields hold at least 8
 * characters after trimming. Every other code only re-evaluates the next button. On each
 * keystroke, onTextChanged clears the helper text of the related pair of fields, so errors shown
 * by EmailBindResultTask vanish once the user edits.
 */
package app.ui;

import android.text.Editable;
import android.text.TextWatcher;

import co.renbevio.android.activities.wm_EmailBindActivity;

import java.util.regex.Pattern;

public final class EmailTextWatcher implements TextWatcher {
    public final int action;
    public final wm_EmailBindActivity activity;

    public EmailTextWatcher(wm_EmailBindActivity wm_emailbindactivity, int i) {
        this.action = i;
        this.activity = wm_emailbindactivity;
    }

    private final void ignoreFirstChange(CharSequence charSequence, int i, int i2, int i3) {
    }

    private final void ignoreSecondChange(CharSequence charSequence, int i, int i2, int i3) {
    }

    private final void ignoreThirdChange(CharSequence charSequence, int i, int i2, int i3) {
    }

    // Strips leading and trailing whitespace code points.
    private static String trimWhitespace(String text) {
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

    @Override
    public final void afterTextChanged(Editable editable) {
        int i = this.action;
        wm_EmailBindActivity wm_emailbindactivity = this.activity;
        switch (i) {
            case 0:
                boolean matches = Pattern.compile("^[a-zA-Z0-9][\\w\\.-]*[a-zA-Z0-9]@[a-zA-Z0-9][\\w\\.-]*[a-zA-Z0-9]\\.[a-zA-Z][a-zA-Z\\.]*[a-zA-Z]$").matcher(editable.toString()).matches();
                wm_emailbindactivity.getCodeButton.setEnabled(matches);
                wm_EmailBindActivity.updateNextButton(wm_emailbindactivity);
                return;
            case 1:
                String password = "";
                // If a layout has no EditText, its value stays "" and the confirm button stays
                // disabled.
                if (wm_emailbindactivity.passwordInputLayout.getEditText() != null) {
                    password = trimWhitespace(androidx.savedstate.UiHelpers.fieldText(wm_emailbindactivity.passwordInputLayout));
                }
                String verification = "";
                if (wm_emailbindactivity.verificationInputLayout.getEditText() != null) {
                    verification = trimWhitespace(androidx.savedstate.UiHelpers.fieldText(wm_emailbindactivity.verificationInputLayout));
                }
                // Both trimmed lengths must be 8 or more. For example, a password of " abcdefgh "
                // trims to 8 characters and passes, but only if the verification field also
                // reaches 8.
                wm_emailbindactivity.passwordConfirmButton.setEnabled(password.length() >= 8 && verification.length() >= 8);
                return;
            default:
                wm_EmailBindActivity.updateNextButton(wm_emailbindactivity);
                return;
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        int mode = this.action;
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        // Codes 0 and default clear the email and code helpers, and code 1 clears the password and
        // verification helpers.
        switch (this.action) {
            case 0: {
                wm_EmailBindActivity wm_emailbindactivity = this.activity;
                wm_emailbindactivity.emailInputLayout.setHelperText((CharSequence) null);
                wm_emailbindactivity.codeInputLayout.setHelperText((CharSequence) null);
                return;
            }
            case 1: {
                wm_EmailBindActivity wm_emailbindactivity = this.activity;
                wm_emailbindactivity.passwordInputLayout.setHelperText((CharSequence) null);
                wm_emailbindactivity.verificationInputLayout.setHelperText((CharSequence) null);
                return;
            }
            default: {
                wm_EmailBindActivity wm_emailbindactivity = this.activity;
                wm_emailbindactivity.emailInputLayout.setHelperText((CharSequence) null);
                wm_emailbindactivity.codeInputLayout.setHelperText((CharSequence) null);
                return;
            }
        }
    }
}
