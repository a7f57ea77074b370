/*
 * Screen for setting a lock password when none is stored, or changing the stored one. onPostSetup
 * picks the mode from whether a lock password MD5 is stored. When none is, it hides the
 * old-password field and the forgot-password link. submitPassword reads and strips the fields,
 * checks them in a fixed order and shows the first problem as helper text under one field. Only
 * when every check passes is the password sent to IdentityProvider, with a progress bar shown. The
 * keyboard's Done action walks from old to new to verification and submits from the last field.
 */
package co.renbevio.android.activities.settings;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.navigation.ui.TwoValueCallback;
import androidx.savedstate.UiHelpers;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;

import app.ui.FieldTextWatcher;
import app.ui.ThemedActivity;
import app.ui.LinkSpan2;

import app.identity.IdentityProvider;

import java.util.Objects;

import app.sync.DisplayUtils;
import app.sync.AccountManager;

import pro.renbevio.android.R;

import app.theme.ThemeManager;

public class wm_ChangeLockPasswordActivity extends ThemedActivity implements View.OnClickListener, TextView.OnEditorActionListener {

    public TextInputLayout oldPasswordLayout;
    public TextInputLayout newPasswordLayout;
    public TextInputLayout verificationLayout;
    public MaterialButton commitButton;
    public ProgressBar progressBar;
    public LinearLayout rootLayout;
    public TextView forgetPasswordView;

    // true when no lock password has been stored yet
    public boolean noLockPassword;

    public static final int defaultCode;

    static {
        defaultCode = 0;
    }

    /**
     * Reads noLockPassword, which is set only in onPostSetup; any call before that sees false and
     * gets the change-password title.
     */
    @Override
    public final String getScreenTitle() {
        if (noLockPassword) {
            return getString(R.string.set_lock_password);
        } else {
            return getString(R.string.modify_email_password);
        }
    }

    @Override
    public final int getLayoutResId() {
        return R.layout.wm_activity_change_lock_password;
    }

    @Override
    public final void initViews(Bundle savedInstanceState) {
        rootLayout = findViewById(R.id.change_lock_root);
        forgetPasswordView = findViewById(R.id.forget_pwd_btn);
        oldPasswordLayout = findViewById(R.id.old_password_text_field);
        newPasswordLayout = findViewById(R.id.password_text_field);
        verificationLayout = findViewById(R.id.verification_text_field);
        progressBar = findViewById(R.id.loading_view);
        commitButton = findViewById(R.id.commit_btn);
        commitButton.setOnClickListener(this);

        if (oldPasswordLayout.getEditText() != null) {
            // All three fields get the same kind of watcher and the same Done handling; a layout
            // without an EditText gets neither.
            oldPasswordLayout.getEditText().addTextChangedListener(new FieldTextWatcher(2, this));
            oldPasswordLayout.getEditText().setOnEditorActionListener(this);
        }
        if (newPasswordLayout.getEditText() != null) {
            newPasswordLayout.getEditText().addTextChangedListener(new FieldTextWatcher(2, this));
            newPasswordLayout.getEditText().setOnEditorActionListener(this);
        }
        if (verificationLayout.getEditText() != null) {
            verificationLayout.getEditText().addTextChangedListener(new FieldTextWatcher(2, this));
            verificationLayout.getEditText().setOnEditorActionListener(this);
        }
    }

    @Override
    public final void onPostSetup() {
        // TextUtils.isEmpty treats a null or empty stored MD5 alike, both meaning no lock password
        // yet.
        noLockPassword = TextUtils.isEmpty(AccountManager.getInstance().getLockPasswordMd5());
        if (this.noLockPassword) {
            oldPasswordLayout.setVisibility(View.GONE);
            forgetPasswordView.setVisibility(View.GONE);
        } else {
            oldPasswordLayout.setVisibility(View.VISIBLE);
            forgetPasswordView.setVisibility(View.VISIBLE);
        }
        // The link text is built here and again in refreshTheme, because its colour is fixed into
        // the span at build time.
        updateForgetPasswordLink();
    }

    @Override
    public final void refreshTheme() {
        super.refreshTheme();
        rootLayout.setBackgroundColor(ThemeManager.getInstance().defaultTheme.getBackgroundColor());
        progressBar.setIndeterminateTintList(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.accentColor()));

        // In each ColorStateList the first matching state set wins, so the not-enabled (or
        // not-focused) entry must stay first. For example, a disabled button matches
        // {-state_enabled} and takes the disabled colour.
        final ColorStateList commit_btn_color = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_enabled},
                        new int[]{android.R.attr.state_enabled}
                },
                new int[]{
                        ThemeManager.getInstance().defaultTheme.getButtonDisabledColor(),
                        ThemeManager.getInstance().defaultTheme.getButtonColor()
                });
        final ColorStateList commit_label_color = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_enabled},
                        new int[]{android.R.attr.state_enabled}
                },
                new int[]{
                        ThemeManager.getInstance().defaultTheme.disabledTextColor(),
                        ThemeManager.getInstance().defaultTheme.getButtonTextColor()
                });
        commitButton.setBackgroundTintList(commit_btn_color);
        commitButton.setTextColor(commit_label_color);

        final ColorStateList password_box_stroke_color = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_focused},
                        new int[]{android.R.attr.state_focused}
                },
                new int[]{
                        ThemeManager.getInstance().defaultTheme.borderStrongColor(), // color when unfocused
                        ThemeManager.getInstance().defaultTheme.focusColor() // color when focused
                });
        oldPasswordLayout.setBoxStrokeColorStateList(password_box_stroke_color);
        newPasswordLayout.setBoxStrokeColorStateList(password_box_stroke_color);
        verificationLayout.setBoxStrokeColorStateList(password_box_stroke_color);
        oldPasswordLayout.setHintTextColor(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.hintColor()));
        newPasswordLayout.setHintTextColor(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.hintColor()));
        verificationLayout.setHintTextColor(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.hintColor()));
        updateForgetPasswordLink();
    }

    @Override
    public final boolean isAccountScreen() {
        return true;
    }

    /**
     * Check order when no password is stored: new empty, verification empty, new not valid, new
     * differs from verification. When one is stored: old empty, new empty, verification empty,
     * old's MD5 differs from the stored one, new not valid, mismatch, new equal to old. Each
     * failure sets one helper text, clears some others and returns without sending anything.
     */
    public final void submitPassword() {
        hideKeyboard();
        final String oldPassword;
        if (oldPasswordLayout.getEditText() != null) {
            // strip() trims leading and trailing whitespace, so a field holding only spaces counts
            // as empty; a layout with no EditText yields "" the same way.
            oldPassword = UiHelpers.fieldText(oldPasswordLayout).strip();
        } else {
            oldPassword = "";
        }
        final String newPassword;
        if (newPasswordLayout.getEditText() != null) {
            newPassword = UiHelpers.fieldText(newPasswordLayout).strip();
        } else {
            newPassword = "";
        }

        final String verification;
        if (verificationLayout.getEditText() != null) {
            verification = UiHelpers.fieldText(verificationLayout).strip();
        } else {
            verification = "";
        }
        if (this.noLockPassword) {
            if (TextUtils.isEmpty(newPassword)) {
                newPasswordLayout.setHelperText(getResources().getString(R.string.password_place2));
                return;
            } else if (TextUtils.isEmpty(verification)) {
                verificationLayout.setHelperText(getResources().getString(R.string.password_place2));
                return;
            }
            // Validity comes before the match check. If new and verification differ and the new
            // one also fails isValidPassword, only lock_password_hint shows.
            if (!DisplayUtils.isValidPassword(newPassword)) {
                verificationLayout.setHelperText(null);
                newPasswordLayout.setHelperText(getResources().getString(R.string.lock_password_hint));
                return;
            }
            if (!newPassword.equals(verification)) {
                newPasswordLayout.setHelperText(null);
                verificationLayout.setHelperText(getResources().getString(R.string.password_error));
                return;
            }
            newPasswordLayout.setHelperText(null);
            verificationLayout.setHelperText(null);
        } else {
            if (TextUtils.isEmpty(oldPassword)) {
                newPasswordLayout.setHelperText(null);
                verificationLayout.setHelperText(null);
                oldPasswordLayout.setHelperText(getResources().getString(R.string.password_place2));
                return;
            } else if (TextUtils.isEmpty(newPassword)) {
                verificationLayout.setHelperText(null);
                oldPasswordLayout.setHelperText(null);
                newPasswordLayout.setHelperText(getResources().getString(R.string.password_place2));
                return;
            } else if (TextUtils.isEmpty(verification)) {
                newPasswordLayout.setHelperText(null);
                oldPasswordLayout.setHelperText(null);
                verificationLayout.setHelperText(getResources().getString(R.string.password_place2));
                return;
            }
            // The typed old password is hashed with DisplayUtils.md5 and compared with the stored
            // hash, so a wrong old password stops here before the new one is judged.
            if (!DisplayUtils.md5(oldPassword).equals(AccountManager.getInstance().getLockPasswordMd5())) {
                newPasswordLayout.setHelperText(null);
                verificationLayout.setHelperText(null);
                oldPasswordLayout.setHelperText(getResources().getString(R.string.password_error3));
                return;
            }
            if (!DisplayUtils.isValidPassword(newPassword)) {
                verificationLayout.setHelperText(null);
                oldPasswordLayout.setHelperText(null);
                newPasswordLayout.setHelperText(getResources().getString(R.string.lock_password_hint));
                return;
            }
            if (!newPassword.equals(verification)) {
                newPasswordLayout.setHelperText(null);
                oldPasswordLayout.setHelperText(null);
                verificationLayout.setHelperText(getResources().getString(R.string.password_error));
                return;
            }
            // This is only reached once new and verification match, so it rejects re-entering the
            // current password, e.g. old, new and verification all the same valid string.
            if (newPassword.equals(oldPassword)) {
                verificationLayout.setHelperText(null);
                oldPasswordLayout.setHelperText(null);
                newPasswordLayout.setHelperText(getResources().getString(R.string.same_password));
                return;
            }
            newPasswordLayout.setHelperText(null);
            oldPasswordLayout.setHelperText(null);
            verificationLayout.setHelperText(null);
        }

        // The verification field is read and stripped again. After the checks above it equals the
        // new password, so this is the value that gets sent.
        final String final_verification;
        if (verificationLayout.getEditText() != null) {
            final_verification = UiHelpers.fieldText(verificationLayout).strip();
        } else {
            final_verification = "";
        }
        if (TextUtils.isEmpty(final_verification)) {
            return;
        }

        progressBar.setVisibility(View.VISIBLE);
        // The progress bar stays visible after this call. The result goes to a TwoValueCallback
        // given kind 4, this activity and the password sent.
        IdentityProvider.getMainProvider().setPassword(final_verification, new TwoValueCallback(4, this, final_verification));
    }

    public final void updateForgetPasswordLink() {
        final String str = getResources().getString(R.string.forget_password);
        final SpannableString formatedStr = new SpannableString(str);
        // Both spans cover the whole string, and the foreground span applies the theme link
        // colour. LinkMovementMethod lets the TextView deliver taps to any clickable span in its
        // text.
        formatedStr.setSpan(new LinkSpan2(1, this), 0, str.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        formatedStr.setSpan(new ForegroundColorSpan(ThemeManager.getInstance().defaultTheme.linkColor()), 0, str.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        forgetPasswordView.setMovementMethod(LinkMovementMethod.getInstance());
        forgetPasswordView.setText(formatedStr);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        // Only the commit button is given this listener in initViews; any other id is ignored.
        if (id == R.id.commit_btn) {
            this.submitPassword();
        }
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Done on the old field moves to the new field, on the new field moves to verification,
        // and on verification submits. requireNonNull throws if the next layout has no EditText.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (v == oldPasswordLayout.getEditText()) {
                final EditText editText = newPasswordLayout.getEditText();
                Objects.requireNonNull(editText);
                show_keyboard(editText);
            } else if (v == newPasswordLayout.getEditText()) {
                final EditText editText = verificationLayout.getEditText();
                Objects.requireNonNull(editText);
                show_keyboard(editText);
            } else if (v == verificationLayout.getEditText()) {
                this.submitPassword();
            }
        }
        // Returning false leaves the default editor action handling in place as well.
        return false;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // app icon in action bar clicked; go home
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
