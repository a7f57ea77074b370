/*
 * Lets the user attach an email address to their account in stages: request a code for the
 * address, verify the code, then choose a password that is posted with the address to the server's
 * mail/bind endpoint. initViews attaches text watchers to the email and code fields and routes
 * their two buttons through the single onClick handler. The password form sits behind a ViewStub;
 * its widgets only get listeners and colours once passwordView has been set and initPasswordView
 * runs. Replies arrive in EmailBindCallback and TwoValueCallback objects that hold this activity,
 * and setLoading shows the spinner while a request is under way.
 */
package co.renbevio.android.activities;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.navigation.ui.TwoValueCallback;
import androidx.savedstate.UiHelpers;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;

import app.ui.DialogButtonClickListener;
import app.ui.EmailBindCallback;
import app.ui.EmailTextWatcher;
import app.ui.ThemedActivity;
import app.ui.ViewActionRunnable;

import app.identity.IdentityProvider;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.sync.DisplayUtils;
import app.sync.HttpRequest;
import app.sync.MainHandler;
import app.sync.SessionState;
import app.sync.AccountManager;

import pro.renbevio.android.R;

import app.theme.ThemeManager;

public class wm_EmailBindActivity extends ThemedActivity implements View.OnClickListener {

    public static final int DEFAULT_VALUE = 0;

    public LinearLayout rootLayout;
    public ProgressBar loadingView;
    public View emailView;
    public TextInputLayout emailInputLayout;
    public TextInputLayout codeInputLayout;
    public MaterialButton nextButton;
    public TextView getCodeButton;
    /**
     * passwordView and the three password widgets below stay null until the form is set up, which
     * is why applyPasswordViewTheme checks each one for null.
     */
    public ViewStub passwordStub;
    public View passwordView;
    public TextInputLayout passwordInputLayout;
    public TextInputLayout verificationInputLayout;
    public MaterialButton passwordConfirmButton;

    /**
     * Enables the next button only when the stripped email matches the address pattern and the
     * stripped code has at least six characters. A field with no EditText is read as an empty
     * string, which fails both tests and leaves the button disabled.
     */
    public static void updateNextButton(wm_EmailBindActivity email_bind_activity) {
        String email = "";
        String code = "";

        if (email_bind_activity.emailInputLayout.getEditText() != null) {
            email = UiHelpers.fieldText(email_bind_activity.emailInputLayout).strip();
        }
        if (email_bind_activity.codeInputLayout.getEditText() != null) {
            code = UiHelpers.fieldText(email_bind_activity.codeInputLayout).strip();
        }

        Pattern p = Pattern.compile("^[a-zA-Z0-9][\\w\\.-]*[a-zA-Z0-9]@[a-zA-Z0-9][\\w\\.-]*[a-zA-Z0-9]\\.[a-zA-Z][a-zA-Z\\.]*[a-zA-Z]$");
        Matcher m = p.matcher(email);

        // A code of "12345" fails the length test and keeps the button off even with a valid
        // address, while "123456" passes.
        boolean enabled = m.matches() && code.length() >= 6;
        email_bind_activity.nextButton.setEnabled(enabled);
    }

    @Override
    public final String getScreenTitle() {
        return getString(R.string.email_bind);
    }

    @Override
    public final int getLayoutResId() {
        return R.layout.wm_activity_email_bind;
    }

    @Override
    public final boolean isAccountScreen() {
        return false;
    }

    @Override
    public final int preferredOrientation() {
        return -1;
    }

    @Override
    public final void initViews(Bundle bundle) {
        this.rootLayout = findViewById(R.id.email_bind_root);
        this.loadingView = findViewById(R.id.loading_view);

        this.emailView = findViewById(R.id.email_view);

        this.emailInputLayout = findViewById(R.id.email_text_field);
        this.codeInputLayout = findViewById(R.id.code_text_field);
        this.nextButton = findViewById(R.id.next_btn);
        this.getCodeButton = findViewById(R.id.get_code_btn);

        if (this.emailInputLayout.getEditText() != null) {
            this.emailInputLayout.getEditText().addTextChangedListener(new EmailTextWatcher(this, DEFAULT_VALUE));
        }
        if (this.codeInputLayout.getEditText() != null) {
            this.codeInputLayout.getEditText().addTextChangedListener(new EmailTextWatcher(this, 2));
        }

        this.getCodeButton.setOnClickListener(this);
        this.nextButton.setOnClickListener(this);

        this.passwordStub = findViewById(R.id.password_stub);

        // Queues a ViewActionRunnable in mode 0 on the main handler to run 100 ms later, after
        // this method has returned.
        MainHandler.postDelayed(new ViewActionRunnable(this, DEFAULT_VALUE), 100L);
    }

    @Override
    public final void onPostSetup() {

    }

    @Override
    public final void refreshTheme() {
        // The superclass theming runs first, then each view of the email form is recoloured from
        // the current default theme.
        super.refreshTheme();

        this.rootLayout.setBackgroundColor(
                ThemeManager.getInstance().defaultTheme.getBackgroundColor());

        this.loadingView.setIndeterminateTintList(
                ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.getProgressColor()));

        // Stroke colours use borderStrongColor while a field is unfocused and focusColor once it
        // gains focus; the two state specs exclude each other, so exactly one of them applies at a
        // time.
        ColorStateList boxStrokeColorStateList =
                new ColorStateList(
                        new int[][]{
                                new int[]{-android.R.attr.state_focused},
                                new int[]{android.R.attr.state_focused}
                        },
                        new int[]{
                                ThemeManager.getInstance().defaultTheme.borderStrongColor(),
                                ThemeManager.getInstance().defaultTheme.focusColor()
                        }
                );

        this.emailInputLayout.setBoxStrokeColorStateList(boxStrokeColorStateList);
        this.codeInputLayout.setBoxStrokeColorStateList(boxStrokeColorStateList);

        this.emailInputLayout.setHintTextColor(ColorStateList.valueOf(
                ThemeManager.getInstance().defaultTheme.accentColor()));
        this.codeInputLayout.setHintTextColor(ColorStateList.valueOf(
                ThemeManager.getInstance().defaultTheme.accentColor()));

        this.getCodeButton.setTextColor(ThemeManager.getInstance().defaultTheme.accentColor());
        this.getCodeButton.setBackgroundColor(Color.TRANSPARENT);

        // The background and text lists are keyed on the enabled state, so nextButton changes
        // colour whenever updateNextButton calls setEnabled, with no further theming.
        ColorStateList btnBackgroundColorStateList =
                new ColorStateList(
                        new int[][]{
                                new int[]{-android.R.attr.state_enabled},
                                new int[]{android.R.attr.state_enabled}
                        },
                        new int[]{
                                ThemeManager.getInstance().defaultTheme.getButtonDisabledColor(),
                                ThemeManager.getInstance().defaultTheme.getButtonColor()
                        });

        ColorStateList btnTextColorStateList =
                new ColorStateList(
                        new int[][]{
                                new int[]{-android.R.attr.state_enabled},
                                new int[]{android.R.attr.state_enabled}
                        },
                        new int[]{
                                ThemeManager.getInstance().defaultTheme.disabledTextColor(),
                                ThemeManager.getInstance().defaultTheme.getButtonTextColor()
                        });

        this.nextButton.setBackgroundTintList(btnBackgroundColorStateList);
        this.nextButton.setTextColor(btnTextColorStateList);

        // The password form is themed here too, so a theme change after it appears still reaches
        // it; before that its widgets are null and are skipped.
        applyPasswordViewTheme();
    }

    /**
     * Builds the same focus and enabled colour lists as refreshTheme and applies them to whichever
     * password widgets exist. It is called both from refreshTheme and from initPasswordView.
     */
    public final void applyPasswordViewTheme() {
        ColorStateList boxStrokeColorStateList =
                new ColorStateList(
                        new int[][]{
                                new int[]{-android.R.attr.state_focused},
                                new int[]{android.R.attr.state_focused}
                        },
                        new int[]{
                                ThemeManager.getInstance().defaultTheme.borderStrongColor(),
                                ThemeManager.getInstance().defaultTheme.focusColor()
                        }
                );

        ColorStateList btnBackgroundColorStateList =
                new ColorStateList(
                        new int[][]{
                                new int[]{-android.R.attr.state_enabled},
                                new int[]{android.R.attr.state_enabled}
                        },
                        new int[]{
                                ThemeManager.getInstance().defaultTheme.getButtonDisabledColor(),
                                ThemeManager.getInstance().defaultTheme.getButtonColor()
                        });

        ColorStateList btnTextColorStateList =
                new ColorStateList(
                        new int[][]{
                                new int[]{-android.R.attr.state_enabled},
                                new int[]{android.R.attr.state_enabled}
                        },
                        new int[]{
                                ThemeManager.getInstance().defaultTheme.disabledTextColor(),
                                ThemeManager.getInstance().defaultTheme.getButtonTextColor()
                        });

        if (this.passwordInputLayout != null) {
            this.passwordInputLayout.setBoxStrokeColorStateList(boxStrokeColorStateList);
            this.passwordInputLayout.setHintTextColor(ColorStateList.valueOf(
                    ThemeManager.getInstance().defaultTheme.accentColor()));
        }

        if (this.verificationInputLayout != null) {
            this.verificationInputLayout.setBoxStrokeColorStateList(boxStrokeColorStateList);
            this.verificationInputLayout.setHintTextColor(ColorStateList.valueOf(
                    ThemeManager.getInstance().defaultTheme.accentColor()));
        }

        if (this.passwordConfirmButton != null) {
            this.passwordConfirmButton.setBackgroundTintList(btnBackgroundColorStateList);
            this.passwordConfirmButton.setTextColor(btnTextColorStateList);
        }
    }

    /**
     * Binds the password form's widgets from passwordView, attaches EmailTextWatcher in mode 1 to
     * both of its fields and routes the confirm button to onClick. When passwordView is null, only
     * the theming call runs, and it finds nothing to colour.
     */
    public final void initPasswordView() {
        if (this.passwordView != null) {
            this.passwordInputLayout = this.passwordView.findViewById(R.id.password_text_field);
            this.verificationInputLayout = this.passwordView.findViewById(R.id.verification_text_field);
            this.passwordConfirmButton = this.passwordView.findViewById(R.id.password_conform_btn);

            if (this.passwordInputLayout.getEditText() != null) {
                this.passwordInputLayout.getEditText().addTextChangedListener(new EmailTextWatcher(this, 1));
            }
            if (this.verificationInputLayout.getEditText() != null) {
                this.verificationInputLayout.getEditText().addTextChangedListener(new EmailTextWatcher(this, 1));
            }

            this.passwordConfirmButton.setOnClickListener(this);
        }

        applyPasswordViewTheme();
    }

    /**
     * Hides with INVISIBLE rather than GONE, so the progress bar keeps its space and the form does
     * not shift when a request starts or ends.
     */
    public final void setLoading(boolean loading) {
        if (loading) {
            this.loadingView.setVisibility(View.VISIBLE);
        } else {
            this.loadingView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Dispatches on the clicked view's id. Each branch reads and strips the fields it needs, and a
     * field without an EditText counts as an empty string.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.get_code_btn) {
            hideKeyboard();
            // The spinner appears before the email is checked, so the empty-email exit just below
            // has to hide it again.
            setLoading(true);

            String email = "";
            if (this.emailInputLayout.getEditText() != null) {
                email = UiHelpers.fieldText(this.emailInputLayout).strip();
            }
            if (TextUtils.isEmpty(email)) {
                setLoading(false);
                return;
            }

            // The reply goes to EmailBindCallback in mode 0, which holds this activity.
            IdentityProvider.getMainProvider().bindMail(email, true, new EmailBindCallback(this, DEFAULT_VALUE));
        } else if (view.getId() == R.id.next_btn) {
            String email = "";
            if (this.emailInputLayout.getEditText() != null) {
                email = UiHelpers.fieldText(this.emailInputLayout).strip();
            }
            String code = "";
            if (this.codeInputLayout.getEditText() != null) {
                code = UiHelpers.fieldText(this.codeInputLayout).strip();
            }

            // An empty code only sets a helper message and sends nothing; the email is not
            // validated in this branch.
            if (TextUtils.isEmpty(code)) {
                this.codeInputLayout.setHelperText(getString(R.string.verification_error));
                return;
            }

            // When SessionState allows no further attempt, a dialog with only a cancel button
            // appears and no request is made; the keyboard and spinner are left as they were.
            if (!SessionState.getInstance().canRetry()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.alert_dialog_theme);
                builder.setMessage(R.string.not_to_retry);
                builder.setNegativeButton(R.string.cancel, new DialogButtonClickListener(8));
                builder.show();
                return;
            }

            hideKeyboard();
            setLoading(true);
            // The email and code go to verifyMail, and the reply goes to EmailBindCallback in mode
            // 1.
            IdentityProvider.getMainProvider().verifyMail(email, code, new EmailBindCallback(this, 1));
        } else if (view.getId() == R.id.password_conform_btn) {
            hideKeyboard();

            String email = "";
            if (this.emailInputLayout.getEditText() != null) {
                email = UiHelpers.fieldText(this.emailInputLayout).strip();
            }
            String password = "";
            if (this.passwordInputLayout.getEditText() != null) {
                password = UiHelpers.fieldText(this.passwordInputLayout).strip();
            }
            String conform = "";
            if (this.passwordInputLayout.getEditText() != null) {
                conform = UiHelpers.fieldText(this.passwordInputLayout).strip();
            }

            String verification = "";
            if (this.verificationInputLayout.getEditText() != null) {
                verification = UiHelpers.fieldText(this.verificationInputLayout).strip();
            }

            // The checks run in order: both fields filled, then equal, then accepted by
            // DisplayUtils.isValidPassword. Each failure writes its message into the helper text
            // and sends nothing; for example, entries "abc" and "abd" stop at the equality check.
            if (conform.length() <= 0 || verification.length() <= 0) {
                this.passwordInputLayout.setHelperText(getString(R.string.password_place2));
                this.verificationInputLayout.setHelperText(getString(R.string.password_place2));
            } else if (!conform.equals(verification)) {
                this.passwordInputLayout.setHelperText(null);
                this.verificationInputLayout.setHelperText(getString(R.string.password_error));
            } else {
                if (!DisplayUtils.isValidPassword(conform)) {
                    this.passwordInputLayout.setHelperText(null);
                    this.verificationInputLayout.setHelperText(getString(R.string.password_error2));
                    return;
                }

                // Both helper texts are cleared only after every password check has passed.
                this.passwordInputLayout.setHelperText(null);
                this.verificationInputLayout.setHelperText(null);

                // The email is checked against the same pattern as in updateNextButton; if it does
                // not match, nothing is sent and no message is shown.
                Pattern p = Pattern.compile("^[a-zA-Z0-9][\\w\\.-]*[a-zA-Z0-9]@[a-zA-Z0-9][\\w\\.-]*[a-zA-Z0-9]\\.[a-zA-Z][a-zA-Z\\.]*[a-zA-Z]$");
                Matcher m = p.matcher(email);

                if (m.matches()) {
                    setLoading(true);

                    IdentityProvider identityProvider = IdentityProvider.getMainProvider();
                    TwoValueCallback doneCallback = new TwoValueCallback(1, this, email);

                    // When no account is logged in, the done callback receives false and the
                    // request is skipped; this method does not hide the spinner shown just above.
                    if (!AccountManager.getInstance().isLoggedIn()) {
                        // 用户未登录
                        doneCallback.onRequestResult(false);
                        return;
                    }

                    // The body carries the email and the password field's text and is posted to
                    // mail/bind with the account token; ServerResponseCallback passes the reply on
                    // to the provider and doneCallback.
                    HashMap params = new HashMap<>();
                    params.put("email", email);
                    params.put("password", password);

                    new HttpRequest("mail/bind", AccountManager.getInstance().getToken(), params,
                            new androidx.fragment.app.ServerResponseCallback(identityProvider, doneCallback, 19)).sendDefault();
                }
            }
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem) {
        // The toolbar home arrow closes the screen; any other item goes to the superclass.
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
