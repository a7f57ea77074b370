/*
 * Acts as the entry point behind the system splash screen. It forwards to the tablet or phone main
 * activity and then finishes itself. onCreate and onNewIntent both go through startMainActivity,
 * so a VIEW intent that arrives while this activity still exists is also passed on as an import
 * request.
 */
package co.renbevio.android.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.core.state.ModeOnlyCallback;
import androidx.core.splashscreen.SplashScreen;

import co.renbevio.android.tablet.wm_Tablet_MainActivity;

import app.sync.SessionState;
import app.sync.DisplayUtils;

import pro.renbevio.android.R;

public class wm_LuancherActivity extends AppCompatActivity {
    public static final int DEFAULT_VALUE = 0;

    public final void startMainActivity() {
        Intent intent =  getIntent();
        String action = intent.getAction();
        Intent targetIntent;
        targetIntent = DisplayUtils.isTablet()? new Intent(this, wm_Tablet_MainActivity.class) :
                new Intent(this, wm_MainActivity.class);
        // A VIEW intent is marked as an import; a missing URI is sent as an empty string so the
        // key is always present.
        if (Intent.ACTION_VIEW.equals(action)) {
            Uri uri = intent.getData();
            String type = intent.getType();
            Bundle bundle = new Bundle();
            bundle.putBoolean("import",true);
            bundle.putString("type",type);
            if (uri != null) {
                bundle.putString("uri", uri.toString());
            } else {
                bundle.putString("uri", "");
            }
            targetIntent.putExtras(bundle);
            // An import also resets the fromUnity flag on SessionState.
            SessionState.getInstance().fromUnity = false;
        }
        startActivity(targetIntent);
        // Zero animation ids remove the transition so the splash leads straight into the main
        // screen.
        overridePendingTransition(DEFAULT_VALUE,DEFAULT_VALUE);
        finish();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // installSplashScreen is called before super.onCreate, as the SplashScreen API requires.
        SplashScreen splashScreen = SplashScreen.installSplashScreen(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wm_activity_luancher);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        splashScreen.setKeepOnScreenCondition(new ModeOnlyCallback(12));
        startMainActivity();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent in startMainActivity return this new intent rather than the
        // one that first started the activity.
        setIntent(intent);
        startMainActivity();
    }
}
