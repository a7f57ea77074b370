package co.renbevio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.sheet.GroupManager;
import app.sync.AccountManager;

import appserver.AppServer;

import co.renbevio.android.activities.SignIn;
import co.renbevio.android.activities.wm_LoginActivity;
import co.renbevio.android.activities.wm_LuancherActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the server stand-in started and the app pointed at it, then the launcher intent from
 * the manifest, through wm_Application.onCreate, to the first screen; with no account that is the
 * login screen, where a new user signs up and reaches the home screen. Saves each window as
 * target/screenshots/NAME.png (NAME-home.png) and prints the texts it shows. Each start
 * runs in a JVM of its own (surefire reuseForks=false), as each app start is a process of its own:
 * the app's singletons live for the process.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class StartTest {
    static void start(Class<? extends Activity> home, String name) throws Exception {
        // the server stand-in (stubs/server), and the app pointed at it, before the launcher runs
        AppServer server = SignIn.server();
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof wm_Application);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("launcher activity from AndroidManifest.xml", launch);
        assertEquals(wm_LuancherActivity.class.getName(), launch.getComponent().getClassName());

        Robolectric.buildActivity(wm_LuancherActivity.class, launch).setup();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull("the launcher starts the home screen", next);
        assertEquals(home.getName(), next.getComponent().getClassName());

        Activity homeScreen = Robolectric.buildActivity(home, next).setup().get();
        Activity activity = homeScreen;
        shadowOf(Looper.getMainLooper()).idle();
        Intent shown = shadowOf(app).getNextStartedActivity();
        if (shown != null) {
            // the home screen handed on (the login prompt): that screen is the first one shown
            activity = Robolectric.buildActivity(Class.forName(shown.getComponent().getClassName()).asSubclass(Activity.class), shown).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
        }
        snapshot(activity, name);

        if (activity instanceof wm_LoginActivity) {
            // a new user signs up against the stand-in (the code from its log) and is let in
            String email = name + "@start.example";
            SignIn.register((wm_LoginActivity) activity, email, "start-secret");
            SignIn.returnTo(homeScreen, shown, (wm_LoginActivity) activity);
            SignIn.await("the home screen's folders", () -> !GroupManager.getInstance().items.isEmpty());
            assertEquals(server.accounts.find(email).id, AccountManager.getInstance().userId);
            snapshot(homeScreen, name + "-home");
        }
    }

    private static void snapshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screenshots/" + name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream));
        }
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println(name + ": " + activity.getClass().getSimpleName() + " " + out.getAbsolutePath() + " texts " + texts);
        assertTrue("the screen shows some text", !texts.isEmpty());
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
