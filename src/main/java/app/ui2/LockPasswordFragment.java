/*
 * Screen for setting or changing the local lock password. setupListeners reads the "from_main"
 * argument and whether a stored password hash exists. With no hash it hides the old-password field
 * and the forgot link and shows the "set" title; otherwise it also asks for the old password. The
 * Done key moves focus from field to field and submits from the last one, as the commit button
 * does. submitPasswordChange trims all fields, checks them in a fixed order showing the first
 * failure as helper text, and only then passes the password to the main IdentityProvider while the
 * spinner shows.
 */
package app.ui2;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.os.BaseBundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.renbevio.android.tablet.wm_Tablet_SettingsLockPasswordActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Objects;

import app.identity.IdentityProvider;
import app.sync.DisplayUtils;
import app.sync.AccountManager;
import app.theme.ThemeManager;
import app.ui.FieldTextWatcher;
import app.ui.LinkSpan2;
import pro.renbevio.android.R;

public class LockPasswordFragment extends BaseFragment implements View.OnClickListener, TextView.OnEditorActionListener {

    public TextView titleView;
    public TextInputLayout oldPasswordLayout;
    public TextInputLayout passwordLayout;
    public TextInputLayout verificationLayout;
    public TextView forgetPasswordView;
    public ProgressBar loadingView;
    public ImageView backButton;
    public MaterialButton commitButton;
    /**
     * True when the stored lock-password hash is empty; set in setupListeners, it decides which
     * checks submitPasswordChange runs.
     */
    public boolean noLockPassword;
    /**
     * Read from the "from_main" argument; when true, goBack casts the host to
     * wm_Tablet_SettingsLockPasswordActivity, so the host must be that class.
     */
    public boolean fromMain;

    @Override
    public final int getLayoutResId() {
        return R.layout.wm_tablet_fragment_settings_lock_password;
    }

    /**
     * Builds the forgot-password text with one clickable span and one colour span, both covering
     * the whole string. LinkMovementMethod is needed for taps to reach the clickable span. Called
     * from both setupListeners and updateViews, so the colour follows the current theme.
     */
    public final void updateForgotPasswordLink() {
        String linkText = getResources().getString(R.string.forget_password);
        SpannableString spannableString = new SpannableString(linkText);
        LinkSpan2 span = new LinkSpan2(2, this);
        spannableString.setSpan(span, 0, linkText.length(), 0x22);
        int linkColor = ThemeManager.getInstance().defaultTheme.getSecondaryTextColor();
        spannableString.setSpan(new ForegroundColorSpan(linkColor), 0, linkText.length(), 0x22);
        // When the view isn't set the span is still built but never shown.
        if (forgetPasswordView != null) {
            forgetPasswordView.setMovementMethod(LinkMovementMethod.getInstance());
            forgetPasswordView.setText(spannableString);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.commit_btn) {
            submitPasswordChange();
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (v == oldPasswordLayout.getEditText()) {
                // requireNonNull throws if the next layout has no EditText; initViews skips its
                // wiring in that case, but this path does not.
                focusView(Objects.requireNonNull(passwordLayout.getEditText()));
            } else if (v == passwordLayout.getEditText()) {
                focusView(Objects.requireNonNull(verificationLayout.getEditText()));
            } else if (v == verificationLayout.getEditText()) {
                submitPasswordChange();
            }
        }
        return false;
    }

    @Override
    public final void initViews(View root) {

        titleView = root.findViewById(R.id.title_view);
        forgetPasswordView = root.findViewById(R.id.forget_pwd_btn);
        oldPasswordLayout = root.findViewById(R.id.old_password_text_field);
        passwordLayout = root.findViewById(R.id.password_text_field);
        verificationLayout = root.findViewById(R.id.verification_text_field);
        loadingView = root.findViewById(R.id.loading_view);

        commitButton = root.findViewById(R.id.commit_btn);
        commitButton.setOnClickListener(this);

        // Each field gets its own watcher and this fragment as its editor-action listener, but
        // only when its layout holds an EditText.
        if (oldPasswordLayout.getEditText() != null) {
            oldPasswordLayout.getEditText().addTextChangedListener(new FieldTextWatcher(6, this));
            oldPasswordLayout.getEditText().setOnEditorActionListener(this);
        }
        if (passwordLayout.getEditText() != null) {
            passwordLayout.getEditText().addTextChangedListener(new FieldTextWatcher(6, this));
            passwordLayout.getEditText().setOnEditorActionListener(this);
        }

        if (verificationLayout.getEditText() != null) {
            verificationLayout.getEditText().addTextChangedListener(new FieldTextWatcher(6, this));
            verificationLayout.getEditText().setOnEditorActionListener(this);
        }

        backButton = root.findViewById(R.id.back_btn);
        backButton.setOnClickListener(new androidx.navigation.ScreenButtonClickListener(0x1a, this));

        Activity activity = requireActivity();
        // Pan mode while this screen is shown; goBack switches to ADJUST_NOTHING when leaving.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

    }

    @Override
    public final void setupListeners() {
        BaseBundle bundle = getArguments();
        if (bundle != null) {
            // Without a bundle fromMain keeps its previous value, false by default, so the back
            // button is shown.
            fromMain = bundle.getBoolean("from_main", false);
        }
        if (fromMain) {
            backButton.setVisibility(View.GONE);
        } else {
            backButton.setVisibility(View.VISIBLE);
        }

        // The presence of a stored hash, not any field content, chooses between set mode and
        // change mode.
        noLockPassword = TextUtils.isEmpty(AccountManager.getInstance().getLockPasswordMd5());
        if (noLockPassword) {
            oldPasswordLayout.setVisibility(View.GONE);
            forgetPasswordView.setVisibility(View.GONE);
            titleView.setText(getString(R.string.set_lock_password));
        } else {
            oldPasswordLayout.setVisibility(View.VISIBLE);
            forgetPasswordView.setVisibility(View.VISIBLE);
            titleView.setText(getString(R.string.modify_email_password));
        }
        // The link is rebuilt here as well as in updateViews, so it exists even when only the mode
        // changed.
        updateForgotPasswordLink();

    }

    @Override
    public final void updateViews() {
        // Each view is null-checked, so a theme refresh before initViews does nothing to that
        // view.
        if (titleView != null) {
            titleView.setTextColor(ThemeManager.getInstance().defaultTheme.getTitleColor());
        }
        if (backButton != null) {
            androidx.savedstate.UiHelpers.tintBarIcon(ThemeManager.getInstance().defaultTheme, backButton);
        }
        if (loadingView != null) {
            loadingView.setIndeterminateTintList(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.getProgressColor()));
        }

        // The first entry uses a negative attribute, so it matches when the button is disabled;
        // the second matches when it is enabled. ColorStateList uses the first matching entry.
        ColorStateList bgColor = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_enabled},
                        new int[]{android.R.attr.state_enabled}
                },
                new int[]{
                        ThemeManager.getInstance().defaultTheme.getButtonDisabledColor(),
                        ThemeManager.getInstance().defaultTheme.getButtonColor()
                });
        ColorStateList textColor = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_enabled},
                        new int[]{android.R.attr.state_enabled}
                },
                new int[]{
                        ThemeManager.getInstance().defaultTheme.disabledTextColor(),
                        ThemeManager.getInstance().defaultTheme.getButtonTextColor()
                });
        if (commitButton != null) {
            commitButton.setBackgroundTintList(bgColor);
            commitButton.setTextColor(textColor);
        }

        // Field outlines use the strong border colour when unfocused and the focus colour when
        // focused.
        ColorStateList boxColorStates = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_focused},
                        new int[]{android.R.attr.state_focused}
                },
                new int[]{
                        ThemeManager.getInstance().defaultTheme.borderStrongColor(),
                        ThemeManager.getInstance().defaultTheme.focusColor()
                }
        );

        if (oldPasswordLayout != null) {
            oldPasswordLayout.setBoxStrokeColorStateList(boxColorStates);
            oldPasswordLayout.setHintTextColor(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.getHintTextColor()));
        }
        if (passwordLayout != null) {
            passwordLayout.setBoxStrokeColorStateList(boxColorStates);
            passwordLayout.setHintTextColor(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.getHintTextColor()));
        }
        if (verificationLayout != null) {
            verificationLayout.setBoxStrokeColorStateList(boxColorStates);
            verificationLayout.setHintTextColor(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.getHintTextColor()));
        }

        // The colour span stores a fixed colour value, so the link must be rebuilt for each theme.
        updateForgotPasswordLink();
    }

    public final void goBack() {
        Activity activity = requireActivity();
        // Undoes the pan mode set in initViews so that later screens in the same window don't pan
        // for the keyboard.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        if (fromMain) {
            // This cast throws ClassCastException if fromMain is true under another host activity.
            wm_Tablet_SettingsLockPasswordActivity parentActivity = (wm_Tablet_SettingsLockPasswordActivity) requireActivity();
            parentActivity.exitWithAnimation();
        } else if (isAdded()) {
            getParentFragmentManager().popBackStack();
        }
    }

    // Trims leading and trailing whitespace, checked per Unicode code point.
    private static String trimWhitespace(String text) {
        // Example: "  a b\t" becomes "a b"; inner whitespace is kept, and an all-whitespace string
        // becomes "".
        int end = text.length();
        int start = 0;
        while (start < end) {
            int codePoint = text.codePointAt(start);
            if (!Character.isWhitespace(codePoint)) {
                break;
            }
            // charCount steps over both halves of a surrogate pair, so a supplementary character
            // is never split.
            start += Character.charCount(codePoint);
        }
        // The back scan stops at start, so it never crosses the front scan when the whole string
        // is whitespace.
        while (end > start) {
            int codePoint = Character.codePointBefore(text, end);
            if (!Character.isWhitespace(codePoint)) {
                break;
            }
            end -= Character.charCount(codePoint);
        }
        return text.substring(start, end);
    }

    public final void submitPasswordChange() {


        // postLoad runs before any validation, even when a check below then returns early.
        postLoad();
        String oldLockPassword;

        // A layout without an EditText counts as an empty entry, which the empty checks below then
        // reject.
        if (oldPasswordLayout.getEditText() != null) {
            oldLockPassword = androidx.savedstate.UiHelpers.fieldText(oldPasswordLayout);
        } else {
            oldLockPassword = "";
        }
        oldLockPassword = trimWhitespace(oldLockPassword);

        String newLockPassword;
        if (passwordLayout.getEditText() != null) {
            newLockPassword = androidx.savedstate.UiHelpers.fieldText(passwordLayout);
        } else {
            newLockPassword = "";
        }
        newLockPassword = trimWhitespace(newLockPassword);

        String confirmLockPassword;
        if (verificationLayout.getEditText() != null) {
            confirmLockPassword = androidx.savedstate.UiHelpers.fieldText(verificationLayout);
        } else {
            confirmLockPassword = "";
        }
        confirmLockPassword = trimWhitespace(confirmLockPassword);

        if (noLockPassword) {
            // Set-mode order: new password empty, confirmation empty, new password failing
            // DisplayUtils.isValidPassword, then a mismatch. The first failure sets helper text
            // and returns.
            if (TextUtils.isEmpty(newLockPassword)) {

                passwordLayout.setHelperText(getResources().getString(R.string.password_place2));
                return;
            }
            if (TextUtils.isEmpty(confirmLockPassword)) {

                verificationLayout.setHelperText(getResources().getString(R.string.password_place2));
                return;
            }
            if (!DisplayUtils.isValidPassword(newLockPassword)) {

                verificationLayout.setHelperText(null);
                passwordLayout.setHelperText(getResources().getString(R.string.lock_password_hint));
                return;
            }
            if (!newLockPassword.equals(confirmLockPassword)) {

                passwordLayout.setHelperText(null);
                verificationLayout.setHelperText(getResources().getString(R.string.password_error));
                return;
            }
            passwordLayout.setHelperText(null);
            verificationLayout.setHelperText(null);
        } else {
            // Change-mode order: old empty, new empty, confirmation empty, old hash mismatch,
            // invalid new, mismatch, then new equal to old. Each failure clears the other two
            // helpers and sets a message on one field.
            if (TextUtils.isEmpty(oldLockPassword)) {

                passwordLayout.setHelperText(null);
                verificationLayout.setHelperText(null);
                oldPasswordLayout.setHelperText(getResources().getString(R.string.password_place2));
                return;
            }
            if (TextUtils.isEmpty(newLockPassword)) {

                verificationLayout.setHelperText(null);
                oldPasswordLayout.setHelperText(null);
                passwordLayout.setHelperText(getResources().getString(R.string.password_place2));
                return;
            }
            if (TextUtils.isEmpty(confirmLockPassword)) {

                passwordLayout.setHelperText(null);
                oldPasswordLayout.setHelperText(null);
                verificationLayout.setHelperText(getResources().getString(R.string.password_place2));
                return;
            }

            // The trimmed old entry is hashed and compared as a string with the stored hash, so
            // both hashes must use the same text form.
            String oldMdTarget = DisplayUtils.md5(oldLockPassword);
            String oldMdSource = AccountManager.getInstance().getLockPasswordMd5();
            if (!oldMdTarget.equals(oldMdSource)) {

                passwordLayout.setHelperText(null);
                verificationLayout.setHelperText(null);
                oldPasswordLayout.setHelperText(getResources().getString(R.string.password_error3));
                return;
            }
            if (!DisplayUtils.isValidPassword(newLockPassword)) {

                verificationLayout.setHelperText(null);
                oldPasswordLayout.setHelperText(null);
                passwordLayout.setHelperText(getResources().getString(R.string.lock_password_hint));
                return;
            }
            if (!newLockPassword.equals(confirmLockPassword)) {

                passwordLayout.setHelperText(null);
                oldPasswordLayout.setHelperText(null);
                verificationLayout.setHelperText(getResources().getString(R.string.password_error));
                return;
            }
            // Reached only after the old password matched, so this rejects reusing the current
            // password.
            if (newLockPassword.equals(oldLockPassword)) {

                verificationLayout.setHelperText(null);
                oldPasswordLayout.setHelperText(null);
                passwordLayout.setHelperText(getResources().getString(R.string.same_password));
                return;
            }
            passwordLayout.setHelperText(null);
            oldPasswordLayout.setHelperText(null);
            verificationLayout.setHelperText(null);
        }

        // The confirmation text is what gets sent; the checks above already proved it equal to the
        // trimmed new password.
        String finalPassword;
        if (verificationLayout.getEditText() != null) {
            finalPassword = androidx.savedstate.UiHelpers.fieldText(verificationLayout);
        } else {
            finalPassword = "";
        }
        finalPassword = trimWhitespace(finalPassword);

        if (TextUtils.isEmpty(finalPassword)) {
            return;
        }

        // The spinner is shown before the asynchronous call. Hiding it and using the result are
        // left to the callback, which also receives finalPassword.
        loadingView.setVisibility(View.VISIBLE);
        IdentityProvider identity = IdentityProvider.getMainProvider();
        identity.setPassword(finalPassword, new androidx.navigation.ui.TwoValueCallback(11, this, finalPassword));
    }
}
