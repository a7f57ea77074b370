/*
 * Resets the password screen's messages as the user types: every edit clears the helper text under
 * both the password and the verification field, then asks wm_PasswordActivity to re-evaluate its
 * confirm control. Mode 0 and every other mode run the same code.
 */
package app.ui;

import android.text.Editable;
import android.text.TextWatcher;

import co.renbevio.android.activities.wm_PasswordActivity;

public final class PasswordTextWatcher implements TextWatcher {
    public final int mode;
    public final wm_PasswordActivity activity;

    public PasswordTextWatcher(wm_PasswordActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        switch (mode) {
            case 0: {
                wm_PasswordActivity activity = this.activity;
                // Clearing both means a message under either field disappears as soon as either
                // field is edited.
                activity.passwordLayout.setHelperText(null);
                activity.verificationLayout.setHelperText(null);
                return;
            }
            default: {
                wm_PasswordActivity activity = this.activity;
                activity.passwordLayout.setHelperText(null);
                activity.verificationLayout.setHelperText(null);
                return;
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        switch (mode) {
            case 0: {
                // afterTextChanged runs once the edit is applied, so updateConfirmEnabled sees the
                // field's new contents.
                wm_PasswordActivity.updateConfirmEnabled(activity);
                break;
            }
            default: {
                wm_PasswordActivity.updateConfirmEnabled(activity);
                break;
            }
        }
    }

    private void ignoreEdit(CharSequence s, int start, int before, int count) {}
    private void ignoreChange(CharSequence s, int start, int before, int count) {}

}
