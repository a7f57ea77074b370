/*
 * Watches the login email field. Each edit clears the helper errors on both input layouts. For
 * kind 0, it also restarts the login flow: it leaves the verify step, hides the code button and
 * the verification layout, restores the button label, and enables the login button only while the
 * text passes isValidEmail. Other kinds only clear the helper texts.
 */
package app.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import co.renbevio.android.activities.wm_LoginActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pro.renbevio.android.R;

public final class EmailTextWatcher2 implements TextWatcher {
    public final wm_LoginActivity activity;
    public final int kind;

    public EmailTextWatcher2(wm_LoginActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {
        switch (kind) {
            case 0:
                handleTextChanging(charSequence, start, before, count);
                break;

            default:
                handleTextChanging(charSequence, start, before, count);
                break;
        }
    }

    @Override
    public final void onTextChanged(CharSequence text, int start, int before, int count) {
        switch (kind) {
            case 0:
                handleTextChange(text, start, before, count);
                break;

            default:
                handleTextChange(text, start, before, count);
                break;
        }
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        switch (kind) {
            case 0:
                // Changing the email invalidates any code step already in progress, so the flow
                // returns to its first stage.
                activity.verifyStep = false;
                boolean matches = isValidEmail(editable.toString());
                activity.emailLoginButton.setEnabled(matches);
                activity.getCodeButton.setVisibility(View.GONE);
                activity.verificationLayout.setVisibility(View.GONE);
                activity.emailLoginButton.setText(activity.getResources()
                        .getString(R.string.email_login));
                break;

            default:
                handleEditable(editable);
                break;
        }
    }

    private void handleTextChange(CharSequence s, int start, int before, int count) {
        switch (kind) {
            case 0:
                // Clearing both helper texts means an error shown by an earlier attempt disappears
                // as soon as the user types.
                activity.emailLayout.setHelperText(null);
                activity.verificationLayout.setHelperText(null);
                break;

            default:
                activity.emailLayout.setHelperText(null);
                activity.verificationLayout.setHelperText(null);
                break;
        }
    }

    private void handleTextChanging(CharSequence s, int start, int before, int count) {

    }

    private void handleEditable(Editable editable) {

    }

    private boolean isValidEmail(String s) {
        String regEx = "^[a-zA-Z0-9][\\w\\.-]*[a-zA-Z0-9]" +
                "@[a-zA-Z0-9][\\w\\.-]*[a-zA-Z0-9]\\.[a-zA-Z][a-zA-Z\\.]*[a-zA-Z]$";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(s);
        return m.matches();
    }
}
