/*
 * Changes the account password after the user enters the current password and a new one twice.
 * initViews wires the three fields, the commit button and the loading view. refreshTheme repaints
 * them from ThemeManager's default theme and rebuilds the forgot-password link, which onPostSetup
 * also builds. submitReset trims each field and stops at the first empty, mismatched or invalid
 * input with helper text. Otherwise it shows the loading view and either reports failure to its
 * callback when no account is logged in or posts the old and new passwords with the account token
 * to "mail/reset". onActivityResult hands an OK result for request 700 back with a settings intent
 * and closes the screen.
 */
package co.renbevio.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.ServerResponseCallback;

import app.identity.IdentityProvider;
import app.sync.DisplayUtils;
import app.sync.HttpRequest;
import app.sync.AccountManager;
import app.theme.ThemeManager;
import app.ui.FieldTextWatcher;
import app.ui.LinkSpan2;
import app.ui.ThemedActivity;

import co.renbevio.android.activities.settings.wm_AccountActivity;
import co.renbevio.android.tablet.wm_Tablet_SettingsActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;

import java.util.HashMap;
import java.util.Objects;

import pro.renbevio.android.R;

public class wm_PasswordEditActivity extends ThemedActivity implements View.OnClickListener, TextView.OnEditorActionListener {

    public static final int DEFAULT_CODE = 0;
    public static final int DEFAULT_VALUE = 0;
    /**
     * The three inputs read by submitReset: the current password, the new password and its
     * repetition.
     */
    public TextInputLayout oldPasswordLayout,
            passwordLayout,
            verificationLayout;
    public MaterialButton commitButton;
    public ProgressBar loadingView;
    public TextView forgetPasswordLink;
    public LinearLayout rootLayout;

    @Override
    public final String getScreenTitle() {
        return getString(R.string.modify_email_password);
    }

    @Override
    public final int getLayoutResId() {
        return R.layout.wm_activity_edit_passsword;
    }

    @Override
    public final void initViews(Bundle savedInstanceState) {
        rootLayout = findViewById(R.id.pwd_root);
        forgetPasswordLink = findViewById(R.id.forget_pwd_btn);
        oldPasswordLayout = findViewById(R.id.old_password_text_field);
        passwordLayout = findViewById(R.id.password_text_field);
        verificationLayout = findViewById(R.id.verification_text_field);
        commitButton = findViewById(R.id.commit_btn);
        commitButton.setOnClickListener(this);
        if (oldPasswordLayout.getEditText() != null) {
            // All three fields get the same FieldTextWatcher setup and this activity as editor
            // listener, so onEditorAction tells them apart by comparing the view.
            oldPasswordLayout.getEditText().addTextChangedListener(new FieldTextWatcher(1, this));
            oldPasswordLayout.getEditText().setOnEditorActionListener(this);
        }
        if (passwordLayout.getEditText() != null) {
            passwordLayout.getEditText().addTextChangedListener(new FieldTextWatcher(1, this));
            passwordLayout.getEditText().setOnEditorActionListener(this);
        }
        if (verificationLayout.getEditText() != null) {
            verificationLayout.getEditText().addTextChangedListener(new FieldTextWatcher(1, this));
            verificationLayout.getEditText().setOnEditorActionListener(this);
        }

        // loadingView is assigned last; refreshTheme tints it, so theming must come after
        // initViews.
        loadingView = findViewById(R.id.loading_view);
    }

    @Override
    public final void onPostSetup() {
        // The link is also rebuilt by refreshTheme, so its color follows the current theme.
        setupForgotLink();
    }

    @Override
    public final void refreshTheme() {
        super.refreshTheme();
        rootLayout.setBackgroundColor(ThemeManager.getInstance().defaultTheme.getBackgroundColor());
        loadingView.setIndeterminateTintList(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.getProgressColor()));
        // Two mutually exclusive state sets: a disabled button takes the theme's disabled color
        // and an enabled one its button color; the text color list below follows the same split.
        ColorStateList btnColor = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_enabled},
                        new int[]{android.R.attr.state_enabled}
                },
                new int[]{
                        ThemeManager.getInstance().defaultTheme.getButtonDisabledColor(),
                        ThemeManager.getInstance().defaultTheme.getButtonColor()
                }
        );
        ColorStateList textColor = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_enabled},
                        new int[]{android.R.attr.state_enabled}
                },
                new int[]{
                        ThemeManager.getInstance().defaultTheme.disabledTextColor(),
                        ThemeManager.getInstance().defaultTheme.getButtonTextColor()
                }
        );
        commitButton.setBackgroundTintList(btnColor);
        commitButton.setTextColor(textColor);
        // The outline uses focusColor while a field has focus and borderStrongColor otherwise; the
        // same list is applied to all three layouts.
        ColorStateList fieldOutlineColor = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_focused},
                        new int[]{android.R.attr.state_focused},
                },
                new int[]{
                        ThemeManager.getInstance().defaultTheme.borderStrongColor(),
                        ThemeManager.getInstance().defaultTheme.focusColor(),
                }
        );
        oldPasswordLayout.setBoxStrokeColorStateList(fieldOutlineColor);
        passwordLayout.setBoxStrokeColorStateList(fieldOutlineColor);
        verificationLayout.setBoxStrokeColorStateList(fieldOutlineColor);
        oldPasswordLayout.setHintTextColor(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.getHintTextColor()));
        passwordLayout.setHintTextColor(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.getHintTextColor()));
        verificationLayout.setHintTextColor(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.getHintTextColor()));
        // Rebuilt here because the link color is read from the theme only when the span is
        // created.
        setupForgotLink();
    }

    @Override
    public final boolean isAccountScreen() {
        return false;
    }

    /**
     * Validation order: old password, new password and confirmation must each be non-empty, then
     * the new password must equal the confirmation, then DisplayUtils.isValidPassword must accept
     * it. The first failure sets helper text and returns before the loading view is shown.
     */
    public final void submitReset() {
        hideKeyboard();
        String oldPass = "";
        if (oldPasswordLayout.getEditText() != null) {
            String text = oldPasswordLayout.getEditText().getText().toString();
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
            // Trimming steps over whole code points using Character.isWhitespace; example:
            // "\tsecret99 " becomes "secret99", and inner spaces are kept.
            oldPass = text.substring(start, end);
        }
        String p1 = "";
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

        // Each empty check returns at once, so only the first empty field gets a prompt, and
        // helpers set earlier on other fields are not cleared.
        if (oldPass.length() <= 0) {
            oldPasswordLayout.setHelperText(getString(R.string.password_place2));
            return;
        }

        if (p1.length() <= 0) {
            passwordLayout.setHelperText(getString(R.string.password_place2));
            return;
        }

        if (p2.length() <= 0) {
            verificationLayout.setHelperText(getString(R.string.password_place2));
            return;
        }

        // The mismatch text goes under the confirmation field, and the new-password helper is
        // cleared.
        if (!p1.equals(p2)) {
            passwordLayout.setHelperText(null);
            verificationLayout.setHelperText(getString(R.string.password_error));
            return;
        }

        if (!DisplayUtils.isValidPassword(p1)) {
            passwordLayout.setHelperText(null);
            verificationLayout.setHelperText(getString(R.string.password_error2));
            return;
        }

        // Only the new-password and confirmation helpers are cleared here.
        passwordLayout.setHelperText(null);
        verificationLayout.setHelperText(null);

        loadingView.setVisibility(View.VISIBLE);
        // The old and new passwords are read and trimmed a second time; the values match oldPass
        // and p1.
        String oldPassword = "";
        if (oldPasswordLayout.getEditText() != null) {
            String text = oldPasswordLayout.getEditText().getText().toString();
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
            oldPassword = text.substring(start, end);
        }
        String newPassword = "";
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
            newPassword = text.substring(start, end);
        }
        IdentityProvider identityProvider = IdentityProvider.getMainProvider();
        ServerResponseCallback callback = new ServerResponseCallback(16, this);
        // Without a login the callback gets onResult(0, false) directly and no request is sent;
        // the loading view has already been made visible above.
        if (!AccountManager.getInstance().isLoggedIn()) {
            callback.onResult(0, false);
            return;
        }
        // password holds the current password and new_password the new one; the request carries
        // the account token, and its response is wrapped with the identity provider and the
        // callback above.
        HashMap<String, String> params = new HashMap<>();
        params.put("password", oldPassword);
        params.put("new_password", newPassword);
        new HttpRequest("mail/reset", AccountManager.getInstance().getToken(), params,
                new ServerResponseCallback(identityProvider, callback, 26)).sendDefault();
    }

    /**
     * Wraps the whole forget_password string in one LinkSpan2 and a link-colored span;
     * LinkMovementMethod is set so that taps on the text reach the click span.
     */
    public final void setupForgotLink() {
        String text = getString(R.string.forget_password);
        SpannableString spannableString = new SpannableString(text);
        spannableString.setSpan(new LinkSpan2(0, this), 0, text.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(ThemeManager.getInstance().defaultTheme.linkColor()),
                0, text.length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        forgetPasswordLink.setMovementMethod(LinkMovementMethod.getInstance());
        forgetPasswordLink.setText(spannableString);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 700 with RESULT_OK is handled; any other result leaves this screen
        // open.
        if (requestCode == 700) {
            if (resultCode == Activity.RESULT_OK) {
                // The result intent names wm_Tablet_SettingsActivity on tablets and
                // wm_AccountActivity otherwise, and this screen then finishes so the caller
                // receives RESULT_OK.
                if (DisplayUtils.isTablet()) {
                    setResult(Activity.RESULT_OK, new Intent(this, wm_Tablet_SettingsActivity.class));
                } else {
                    setResult(Activity.RESULT_OK, new Intent(this, wm_AccountActivity.class));
                }
                finish();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.commit_btn) {
            submitReset();
        }
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // IME_ACTION_DONE moves from the old field to the new field to the confirmation and
        // submits from the last one. requireNonNull throws if the next field has no EditText, and
        // returning false leaves the event unconsumed.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (v == oldPasswordLayout.getEditText()) {
                show_keyboard(Objects.requireNonNull(passwordLayout.getEditText()));
            } else if (v == passwordLayout.getEditText()) {
                show_keyboard(Objects.requireNonNull(verificationLayout.getEditText()));
            } else if (v == verificationLayout.getEditText()) {
                submitReset();
            }
        }
        return false;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // The home button closes the screen and consumes the event; other items go to the
        // superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
