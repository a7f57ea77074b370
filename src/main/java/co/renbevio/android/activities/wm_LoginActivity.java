/*
 * Runs the sign-in screen for email, Google and Apple accounts. initViews binds the views and
 * listeners, then replays the launch intent through onNewIntent so that a deep-link token is
 * handled. onPostSetup then fills in the logo animation, the link text, the delete-account notice
 * and the last-used login label. Email sign-in goes through submitForm, which branches on
 * verifyStep and passwordLoginMode. Google uses the Play services client and googleSignInLauncher,
 * while Apple opens a browser tab whose result comes back as a deep link. Each request sent from
 * here through HttpRequest or IdentityProvider first shows loadingView via setLoading, and its
 * result arrives in a callback object built with this activity.
 */
package co.renbevio.android.activities;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.StringConcatUtils;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.navigation.ScreenButtonClickListener;
import androidx.transition.ThreeValueCallback;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;

import app.ui.EmailTextWatcher2;
import app.ui.GoogleSignInCallback;
import app.ui.LinkSpan;
import app.ui.ThemedActivity;
import app.ui.ActionRunnable2;
import app.ui.DialogClickListener2;

import app.identity.IdentityProvider;

import java.util.HashMap;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.sync.ResponseDispatcher;
import app.sync.SheetDatabase;
import app.sync.TaskRunner;
import app.sync.HttpRequest;
import app.sync.SessionState;
import app.sync.DisplayUtils;

import pro.renbevio.android.R;

public class wm_LoginActivity extends ThemedActivity implements View.OnClickListener, TextView.OnEditorActionListener{
    public static final int DEFAULT_VALUE = 0;

    /**
     * Selects the submitForm branch. When false, the email is sent to the register path; when
     * true, the login is completed by password or by verification code, depending on
     * passwordLoginMode.
     */
    public boolean verifyStep;

    public TextView copyRightView;
    public TextView serviceDocView;
    public TextInputLayout emailLayout;
    public TextInputLayout verificationLayout;
    public EditText emailEdit;
    public EditText verificationEdit;
    public TextView getCodeButton;
    public MaterialButton emailLoginButton;
    public TextView forgetPwdButton;

    public ImageView appLogo;

    public View loginView;
    public View deleteSuccView;
    public ViewStub deleteSuccStub;

    public ProgressBar loadingView;
    public TextView loginTypeView;

    /**
     * Read only when verifyStep is true. True posts email and password to mail/login; false checks
     * the verification code instead.
     */
    public boolean passwordLoginMode;

    public FrameLayout emailLayoutContainer;

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the activity starts. onClick launches the Google sign-in intent through it.
     */
    public final ActivityResultLauncher googleSignInLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new GoogleSignInCallback(this, 2));


    @Override
    public final int getLayoutResId() {
        return R.layout.wm_activity_login;
    }

    @Override
    public final int preferredOrientation() {
        // Tablets follow the device rotation, so updateMargins has a landscape layout to handle;
        // phones stay in portrait.
        return DisplayUtils.isTablet() ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    @Override
    public final void applySystemBarColors() {
        getWindow().setNavigationBarColor(Color.WHITE);
        getWindow().setStatusBarColor(Color.WHITE);
        // The light flags draw dark status and navigation icons so they stay visible on the white
        // bars.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    @Override
    public final int getToolbarId() {
        return 0;
    }

    @Override
    public final void initViews(Bundle savedInstanceState) {
        loadingView = findViewById(R.id.loading_view);
        loginView = findViewById(R.id.login_view);
        deleteSuccStub = findViewById(R.id.delete_succ_view);
        appLogo = findViewById(R.id.app_logo);
        serviceDocView = findViewById(R.id.service_doc2);
        copyRightView = findViewById(R.id.copy_right);
        emailLayout = findViewById(R.id.email_text_field);
        // Both inputs are the EditTexts inside their TextInputLayouts; helper text is set on the
        // layout, not on the EditText.
        emailEdit = emailLayout.getEditText();
        verificationLayout = findViewById(R.id.verification_text_field);
        verificationEdit = verificationLayout.getEditText();
        getCodeButton = findViewById(R.id.get_code_btn);
        emailLoginButton = findViewById(R.id.email_login_btn);
        forgetPwdButton = findViewById(R.id.forget_pwd_btn);
        View googleBtn = findViewById(R.id.google_btn);
        View appleBtn = findViewById(R.id.apple_btn);

        loginTypeView = findViewById(R.id.login_type);

        emailLayoutContainer = findViewById(R.id.email_layout);

        getCodeButton.setOnClickListener(this);
        emailLoginButton.setOnClickListener(this);
        googleBtn.setOnClickListener(this);
        appleBtn.setOnClickListener(this);

        // One watcher class serves both fields, and its second argument tells them apart.
        emailEdit.addTextChangedListener(new EmailTextWatcher2(this, DEFAULT_VALUE));
        verificationEdit.addTextChangedListener(new EmailTextWatcher2(this,1));

        // Keyboard actions on either field reach onEditorAction, which can submit without a button
        // tap.
        emailEdit.setOnEditorActionListener(this);
        verificationEdit.setOnEditorActionListener(this);

        // Sets the margins before the first layout; onConfigurationChanged repeats this on every
        // later rotation.
        updateMargins();
        // A deep link that launched the activity is handled the same way as one delivered later to
        // onNewIntent.
        onNewIntent(getIntent());
    }

    @Override
    public final void onPostSetup() {
        AnimationDrawable drawable = (AnimationDrawable) ResourcesCompat.getDrawable(getResources(), R.drawable.wm_logo_animation, null);
        // If the drawable is missing, the logo keeps its layout image and no animation starts.
        if (drawable != null) {
            appLogo.setImageDrawable(drawable);
            drawable.start();
        }

        String[] formatArgs = new String[2];
        String privacy = getResources().getString(R.string.pro_privacy);
        formatArgs[0] = privacy;
        String eula = getResources().getString(R.string.pro_eula);
        formatArgs[1] = eula;
        String doc = String.format(getResources().getString(R.string.pro_service_doc2), formatArgs);
        // Assumes the formatted text begins with the privacy label and ends with the EULA label.
        // For example, "Privacy and EULA" is 16 characters with labels of 7 and 4: url2Start is 5,
        // so the second span runs from 12 to 16, which is the last eula.length characters.
        int url2Start = (doc.length() - privacy.length()) - eula.length();
        SpannableString spannableString = new SpannableString(doc);
        // The two LinkSpans differ only by their index; the colour spans below cover the same
        // ranges.
        spannableString.setSpan(new LinkSpan(this,0), 0, privacy.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new LinkSpan(this,1), url2Start + privacy.length(), doc.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(Color.BLUE), 0, privacy.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(Color.BLUE), url2Start + privacy.length(), doc.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        serviceDocView.setText(spannableString);
        // Without LinkMovementMethod, taps on the clickable spans would not reach them.
        serviceDocView.setMovementMethod(LinkMovementMethod.getInstance());

        copyRightView.setText(getResources().getString(R.string.pro_copyright));


        String forgetPwdText = getResources().getString(R.string.forget_password);
        SpannableString forgetPwdUrl = new SpannableString(forgetPwdText);
        // The whole forget-password text is one link, coloured grey rather than blue.
        forgetPwdUrl.setSpan(new LinkSpan(this,2), 0, forgetPwdText.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        forgetPwdUrl.setSpan(new ForegroundColorSpan(Color.GRAY), 0, forgetPwdText.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        forgetPwdButton.setMovementMethod(LinkMovementMethod.getInstance());
        forgetPwdButton.setText(forgetPwdUrl);

        Bundle params = getIntent().getExtras();
        // Without extras, loginView keeps the visibility set in the layout.
        if (params != null) {
            if (params.getBoolean("delete_account", false)) {
                loginView.setVisibility(View.GONE);
                try {
                    // ViewStub.inflate replaces the stub with its layout, and the ok button on
                    // that layout gets its listener.
                    deleteSuccView = deleteSuccStub.inflate();
                    if (deleteSuccView != null) {
                        MaterialButton okBtn = deleteSuccView.findViewById(R.id.ok_btn);
                        okBtn.setOnClickListener(new ScreenButtonClickListener(3, this));
                    }
                } catch (Exception e) {
                    // If inflation throws, the stub is only made visible and no ok button listener
                    // is set.
                    deleteSuccStub.setVisibility(View.VISIBLE);
                }
            } else {
                loginView.setVisibility(View.VISIBLE);
            }
        }

        // A stored value that is null or not numeric makes parseInt throw; the catch leaves type
        // at 0, so the label is empty.
        String lastType = SheetDatabase.getInstance().getInfo("login_type");
        int type = 0;
        try {
            type = Integer.parseInt(lastType);
        } catch (Exception ignored) {}

        String typeText;
        // Maps the stored codes 1 to 4 to their last-login labels; any other value shows nothing.
        switch (type) {
            case 1:
                typeText = getString(R.string.last_login_wechat);
                break;
            case 2:
                typeText = getString(R.string.last_login_apple);
                break;
            case 3:
                typeText = getString(R.string.last_login_email);
                break;
            case 4:
                typeText = getString(R.string.last_login_google);
                break;
            default:
                typeText = "";
                break;
        }

        loginTypeView.setText(typeText);
    }

    public final void updateMargins() {
        // Only tablets get new margins. Landscape uses smaller top gaps (40, 10 and 20 dp) than
        // portrait (100, 20 and 40 dp) so that the form fits the shorter height.
        if (DisplayUtils.isTablet()) {
            RelativeLayout.LayoutParams icParams = (RelativeLayout.LayoutParams) appLogo.getLayoutParams();
            RelativeLayout.LayoutParams forgetPwdParams = (RelativeLayout.LayoutParams) forgetPwdButton.getLayoutParams();
            RelativeLayout.LayoutParams buttonParams = (RelativeLayout.LayoutParams) emailLayoutContainer.getLayoutParams();

            int orientation = getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                icParams.setMargins(0, DisplayUtils.dpToPx(40.0F,true), 0, 0);
                forgetPwdParams.setMargins(0,DisplayUtils.dpToPx(10.0F,true),0,0);
                buttonParams.setMargins(0,DisplayUtils.dpToPx(20.0F,true),0,0);
            } else {
                icParams.setMargins(0, DisplayUtils.dpToPx(100.0F,true), 0, 0);
                forgetPwdParams.setMargins(0,DisplayUtils.dpToPx(20.0F,true),0,0);
                buttonParams.setMargins(0,DisplayUtils.dpToPx(40.0F,true),0,0);
            }

            // Setting the params again requests a new layout so the changed margins take effect.
            appLogo.setLayoutParams(icParams);
            forgetPwdButton.setLayoutParams(forgetPwdParams);
            emailLayoutContainer.setLayoutParams(buttonParams);

        }
    }

    public final void submitForm() {
        // Each branch reads the fields freshly and strips surrounding whitespace, so an input of
        // only spaces counts as empty.
        if (!verifyStep) {
            String email = emailEdit.getText().toString().strip();
            if (TextUtils.isEmpty(email)) {
                // An empty email returns without any message or loading indicator.
                return;
            }
            setLoading(true);
            IdentityProvider.getMainProvider();
            // The email becomes part of the request path here, not a request body.
            new HttpRequest(StringConcatUtils.k("mail/register/", email), null, null, new ResponseDispatcher(14, new GoogleSignInCallback(this, 1))).sendDefault();
        } else if (passwordLoginMode) {
            String email = emailEdit.getText().toString().strip();
            String password = verificationEdit.getText().toString().strip();
            // A missing email or password returns silently; only the code branch below shows a
            // helper message.
            if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
                return;
            }
            setupMainListener();
            setLoading(true);
            IdentityProvider.getMainProvider();
            HashMap map = new HashMap<>();
            map.put("email", email);
            map.put("password", password);
            new HttpRequest("mail/login", null, map, new ResponseDispatcher(6, new GoogleSignInCallback(this, 3))).sendDefault();
        } else {
            String email = emailEdit.getText().toString().strip();
            String verifyCode = verificationEdit.getText().toString().strip();
            if (TextUtils.isEmpty(verifyCode)) {
                // The error appears as helper text under the code field, and no request is sent.
                verificationLayout.setHelperText(getResources().getString(R.string.verification_error));
                return;
            }

            // When SessionState refuses another try, a dialog with only a cancel button is shown
            // and verifyMail is not called.
            if (SessionState.getInstance().canRetry()) {
                setupMainListener();
                setLoading(true);
                IdentityProvider.getMainProvider().verifyMail(email, verifyCode, new ThreeValueCallback(this,email,verifyCode,1));
            } else {
                AlertDialog.Builder AFalert = new AlertDialog.Builder(this, R.style.alert_dialog_theme);
                AFalert.setMessage(getResources().getString(R.string.not_to_retry));
                AFalert.setNegativeButton(getResources().getString(R.string.cancel), new app.ui.DialogButtonClickListener(10));
                AFalert.show();
            }
        }
    }

    /**
     * Posts the Google ID token to login/google under the key "token", showing the loading view
     * first.
     */
    public final void loginWithGoogle(String token) {
        setLoading(true);
        IdentityProvider.getMainProvider();
        HashMap map = new HashMap<>();
        map.put("token", token);
        new HttpRequest("login/google", null, map, new androidx.fragment.app.ServerResponseCallback(22, new GoogleSignInCallback(this, 0))).sendDefault();
    }

    public final void showLoginError(boolean deviceOver) {
        // True offers a dialog whose positive button leads to device management; false shows a
        // generic auth-error toast.
        if (deviceOver) {
            AlertDialog.Builder AFalert = new AlertDialog.Builder(this, R.style.alert_dialog_theme);
            AFalert.setMessage(R.string.device_over);
            AFalert.setPositiveButton(R.string.device_over_mgr, new DialogClickListener2(1, this));
            AFalert.setNegativeButton(R.string.cancel, new app.ui.DialogButtonClickListener(11));
            AFalert.show();
        } else {
            Toast.makeText(this, getResources().getString(R.string.auth_err), Toast.LENGTH_LONG).show();
        }
    }

    public final void setLoading(boolean loading) {
        if (loading) {
           // GONE also takes the view out of layout, not just out of sight.
           loadingView.setVisibility(View.VISIBLE);
        } else {
           loadingView.setVisibility(View.GONE);
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 601 is forwarded whatever its result; 602 is forwarded only when it succeeded
        // and returned data. The work is posted to the button's queue so it runs on the UI thread
        // after the current callback.
        if (requestCode == 601 || (requestCode == 602 && resultCode == RESULT_OK && data != null)) {
            emailLoginButton.post(new androidx.browser.trusted.DispatchRunnable(8,this, data));
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent with no data URI is ignored, so an ordinary launch shows no error.
        if (intent != null) {
            Uri uri = intent.getData();

            if (uri != null) {
                String host = uri.getHost();
                String scheme = uri.getScheme();

                // Only host "login" under either accepted scheme counts as a sign-in return. Any
                // other URI shows the generic error.
                if ("login".equals(host) && ("effiealpha".equals(scheme) || "renbevio".equals(scheme))) {
                    String token = uri.getQueryParameter("token");
                    String userId = uri.getQueryParameter("userId");
                    String deviceOver = uri.getQueryParameter("deviceOver");
                    // A token takes priority over deviceOver; the token, the userId (which may be
                    // null) and this activity go to the "main" TaskRunner queue.
                    if (!TextUtils.isEmpty(token)) {
                        IdentityProvider.getMainProvider();
                        // Continue the login with the returned token on the main queue
                        TaskRunner.execute("main", new ActionRunnable2((Object) this, (Object) token, (Object) userId, 2));
                    } else if (!TextUtils.isEmpty(deviceOver)) {
                        // Only "1" or "true" count as a device-limit error; any other non-empty
                        // value gets the generic message.
                        showLoginError("1".equals(deviceOver) || "true".equals(deviceOver));
                    } else {
                        showLoginError(false);
                    }
                } else {
                    showLoginError(false);
                }
            }
        }
    }

    @Override
    public final void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Without this call, a tablet rotation would keep the margins from the previous
        // orientation.
        updateMargins();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.apple_btn) {
            // The redirect goes to the server's Apple endpoint, and the frame id from DisplayUtils
            // is appended to identify this client.
            final String loginUri = "https://appleid.apple.com/auth/authorize?client_id=YOUR_APPLE_SERVICES_ID"
                                    + "&redirect_uri=https://api.app.example/api/v1/login/web/apple"
                                    + "&response_type=code%20id_token&scope=name%20email&response_mode=form_post"
                                    + "&state=app&m=22&v=1.5.3&frame_id=" + DisplayUtils.getFrameId();

            androidx.browser.customtabs.CustomTabsIntent customTabsIntent =
                    new androidx.browser.customtabs.CustomTabsIntent.Builder().build();
            // The browser tab opens in a new task; the sign-in result comes back as a deep link to
            // onNewIntent.
            customTabsIntent.intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            customTabsIntent.launchUrl(this, Uri.parse(loginUri));
        } else if (v.getId()==R.id.google_btn) {
            int api_status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this, GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE);
            if (api_status != ConnectionResult.SUCCESS) {
                // Play services can resolve only these four statuses, so only they get the error
                // dialog. Every non-success status, shown or not, stops here.
                if (api_status == ConnectionResult.SERVICE_MISSING || api_status == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED || api_status == ConnectionResult.SERVICE_DISABLED || api_status == ConnectionResult.SERVICE_INVALID) {
                    Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(
                            this,
                            api_status,
                            1024,
                            null           // OnCancelListener
                    );
                    Objects.requireNonNull(dialog);
                    dialog.show();
                }
                return;
            }
            // Request an ID token for the server client, plus the email and profile scopes
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
                    .requestEmail()
                    .requestProfile()
                    .requestId()
                    .build();

            final GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(this, gso);
            GoogleSignInAccount googleAccount = GoogleSignIn.getLastSignedInAccount(this);

            // An account still signed in from before is signed out first; the completion listener
            // then receives the client to continue.
            if (googleAccount != null) {
                googleSignInClient.signOut().addOnCompleteListener(new androidx.navigation.ui.TwoValueCallback(3, this, googleSignInClient));
            } else {
                Intent intent = googleSignInClient.getSignInIntent();
                googleSignInLauncher.launch(intent);
            }
        } else if (v.getId() == R.id.get_code_btn) {
            String email = emailEdit.getText().toString().strip();
            // An empty email does nothing; otherwise bindMail is asked for a code and the loading
            // view shows while it runs.
            if (TextUtils.isEmpty(email)) {
                return;
            }
            setLoading(true);
            IdentityProvider.getMainProvider().bindMail(email, false, new GoogleSignInCallback(this,4));
        } else if (v.getId() == R.id.email_login_btn) {
            submitForm();
        }
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // On back, the home screen is brought forward and the process is ended, so back never
        // returns to an earlier screen.
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startActivity(startMain);
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (v == emailEdit) {
            //检查email是否合法
            String email = v.getText().toString();
            Pattern p = Pattern.compile("^[a-zA-Z0-9][\\w\\.-]*[a-zA-Z0-9]@[a-zA-Z0-9][\\w\\.-]*[a-zA-Z0-9]\\.[a-zA-Z][a-zA-Z\\.]*[a-zA-Z]$");
            Matcher m = p.matcher(email);
            boolean flag = m.matches();
            // A valid email submits on any editor action, not only Done. An invalid one falls
            // through and is ignored, because the verification-field check below fails.
            if (flag) {
                submitForm();
                return false;
            }
        }

        if (v == verificationEdit && actionId == EditorInfo.IME_ACTION_DONE) {
            submitForm();
        }
        // Returning false lets the keyboard's default handling of the action continue.
        return false;
    }
}
