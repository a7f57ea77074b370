/*
 * Provides the shared lifecycle for the app's tablet screens: a final onCreate runs a fixed
 * sequence of subclass hooks, sets a transparent status bar, styles the toolbar from the theme and
 * reports orientation through onLandscape and onPortrait. Only instances of
 * wm_Tablet_ExportActivity subscribe to the EventBus, where MessageEvent flags lead to
 * pushed-message dialogs or links, the what's-new screen or a sheet-too-big alert. The paused
 * flag, set in onStop and cleared in onStart, makes onEvent ignore all but theme changes while the
 * screen is stopped. A window layout listener is attached in onStart and detached in onStop.
 */
package app.ui2;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.window.java.layout.WindowInfoTrackerCallbackAdapter;
import androidx.window.layout.WindowInfoTracker;

import co.renbevio.android.tablet.wm_Tablet_ExportActivity;

import com.google.common.util.concurrent.Monitor;

import java.util.ArrayList;
import java.util.HashMap;

import app.event.MessageEvent;
import app.settings.DismissClickListener;
import app.sheet.SheetManager;
import app.sync.SessionState;
import app.sync.SheetDatabase;
import app.sync.WhatsNewHelper;
import app.theme.ThemeManager;
import app.ui.AccountClickRouter;
import pro.renbevio.android.R;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public abstract class BaseTabletActivity extends AppCompatActivity {
    /**
     * While true, onEvent acts only on themeChanged and leaves the event unhandled for other
     * subscribers.
     */
    public boolean paused =  false;

    public Toolbar toolbar;
    public WindowInfoTrackerCallbackAdapter windowInfoTracker;
    /**
     * Executor handed to the window layout tracker in onStart; it is built on a Handler bound to
     * the main looper.
     */
    public final androidx.browser.customtabs.HandlerPostExecutor customTabsHandler;
    public final AccountClickRouter windowLayoutListener;

    /**
     * Set in onCreate from the current configuration and updated on every configuration change.
     */
    public boolean isLandscape;

    public BaseTabletActivity() {
        // The same listener instance must be used for the add in onStart and the remove in onStop,
        // so it is created once here and kept in a final field.
        this.windowLayoutListener = new AccountClickRouter(this, 1);

        android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
        this.customTabsHandler = new androidx.browser.customtabs.HandlerPostExecutor(mainHandler);
    }

    public abstract int getLayoutId();

    public abstract void initViews(Bundle savedInstanceState);
    public abstract void initData();


    /**
     * A requestCode above zero uses startActivityForResult, while zero or a negative code starts
     * the activity without a result; a null activity makes the call a no-op.
     */
    public final void startActivityWithClass(final Activity activity, final Class cls, final int requestCode) {
        if (activity == null) return;

        Intent intent = new Intent(activity, cls);
        if (requestCode > 0) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
    }

    /**
     * The extras bundle is put into the intent before launch, and the same requestCode rule as
     * startActivityWithClass applies.
     */
    public final void startActivityWithExtras(final Activity activity, final Class cls, Bundle extras, final int requestCode) {
        if (activity == null) return;

        Intent intent = new Intent(activity, cls);
        intent.putExtras(extras);

        if (requestCode > 0) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
    }

    /**
     * Re-applies the status bar flags, hides the support action bar and recolors the toolbar from
     * the current default theme; onEvent calls it again on a theme change, so it must stay safe to
     * run repeatedly.
     */
    public void applyWindowStyle() {
        applyFullscreen();
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setElevation(0);
            actionBar.hide();
        }

        if (toolbar != null) {
            toolbar.setBackgroundColor(ThemeManager.getInstance().defaultTheme.toolbarBgColor());
            toolbar.setTitleTextColor(ThemeManager.getInstance().defaultTheme.getTitleColor());
        }
    }

    /**
     * setSystemUiVisibility replaces the whole flag set, so a dark theme drops any earlier
     * light-status-bar flag, while a light theme adds it for dark icons over the transparent bar.
     */
    public final void applyFullscreen() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().setStatusBarColor(Color.TRANSPARENT);

        if (ThemeManager.getInstance().defaultTheme.isDarkTheme()) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }

    public void onLandscape() { }
    public void onPortrait() { }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape goes to onLandscape; portrait and undefined orientations both fall to
        // onPortrait.
        int nextOrientation = newConfig.orientation;
        if (nextOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            isLandscape = true;
            onLandscape();
        } else {
            isLandscape = false;
            onPortrait();
        }
    }

    public boolean isTabletActivity() {
        return this instanceof wm_Tablet_ExportActivity;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // enableSlowWholeDocumentDraw has to run before any WebView is created in the process, so
        // it comes before super.onCreate and before the layout is inflated.
        WebView.enableSlowWholeDocumentDraw();
        super.onCreate(savedInstanceState);
        applyFullscreen();
        setContentView(getLayoutId());

        isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

        initViews(savedInstanceState);

        // The first orientation hook runs after initViews so subclasses can adjust views they have
        // just looked up; on first creation toolbar is still null at this point.
        if (isLandscape) {
            onLandscape();
        } else {
            onPortrait();
        }

        // The toolbar comes from the layout's tool_bar id and becomes the support action bar
        // before applyWindowStyle styles it.
        this.toolbar = findViewById(R.id.tool_bar);

        setSupportActionBar(this.toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("");
        }

        applyWindowStyle();

        // EventBus throws when the same object registers twice, so the isRegistered check guards
        // the call.
        if (isTabletActivity() && !EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        initData();
        // Created at the end of onCreate because onStart and onStop use it to add and remove the
        // layout listener.
        this.windowInfoTracker = new WindowInfoTrackerCallbackAdapter(WindowInfoTracker.getOrCreate(this));

    }

    @Override
    public void onDestroy() {
        if (isTabletActivity() && EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        // Only the screen using the main tablet layout resets the shared SessionState when
        // destroyed.
        if (getLayoutId() == R.layout.wm_activity_tablet_main) {
            SessionState.getInstance().reset();
        }

        super.onDestroy();
    }

    @Subscribe
    public void onEvent(MessageEvent event) {
        // A theme change restyles the window even when the screen is paused or another subscriber
        // has already handled the event.
        if (event.themeChanged) {
            applyWindowStyle();
        }

        if (event.handled || paused) { return; }

        if (event.newMessage) {
            // With a pushed message, "text" content shows in a dialog and "url" content opens
            // through an ACTION_VIEW intent; other formats show nothing but are still marked
            // shown. Without a message, only the main layout shows what's new.
            HashMap pushedMessage = SheetDatabase.getInstance().getLatestMessage();
            if (pushedMessage != null && pushedMessage.size() > 0) {
                String content = (String) pushedMessage.get("content");
                String format = (String) pushedMessage.get("format");
                String msgId = (String) pushedMessage.get("msg_id");
                if ("text".equals(format)) {
                    AlertDialog.Builder builder =  new AlertDialog.Builder(this, R.style.alert_dialog_theme);
                    builder.setMessage(content);

                    builder.setPositiveButton(getString(R.string.ok), new DismissClickListener(12));

                    builder.show();
                } else if ("url".equals(format)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(content));
                    startActivity(intent);
                }

                // mark the message as shown while holding the database monitor
                SheetDatabase database = SheetDatabase.getInstance();
                Monitor monitor = database.lock;
                monitor.enter();
                database.execute("UPDATE messages set shown = 1 where msg_id = ?", new String[]{msgId});
                monitor.leave();
            } else {
                if (getLayoutId() == R.layout.wm_activity_tablet_main) {
                    WhatsNewHelper.getInstance().showWhatsNew(this);
                }
            }

            // The same event object reaches every subscriber, so setting handled here stops the
            // others from acting on it; this runs whether or not a message was found.
            event.handled = true;
            return;
        }

        if (event.sheetTooBig) {
            final String uid = (String) event.params.get("guid");
            if (uid != null) {

                ArrayList<String> guids = new ArrayList<>();
                guids.add(uid);
                String extractedTitle = SheetManager.extractTitle(SheetDatabase.getInstance().getContents(guids));
                // Titles longer than 10 characters keep their first 9 plus an ellipsis, so
                // "Quarterly report" becomes "[Quarterly…]", while a title of exactly 10
                // characters is kept whole.
                String preview = "[" + (extractedTitle.length() > 10 ? extractedTitle.substring(0, 9) + "\u2026" : extractedTitle) + "]" + "\n\n";
                String msg = preview + getString(R.string.sheet_toobig);

                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.alert_dialog_theme);
                builder.setMessage(msg);
                builder.setPositiveButton(getString(R.string.ok), new DismissClickListener(13));

                builder.show();
            }
            // The event is marked handled even when it carries no guid and no alert is shown.
            event.handled = true;
            return;
        }

        if (event.authFailed) {
            // An auth failure is only marked handled here, with no other action.
            event.handled = true;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        this.paused = false;

        if (isTabletActivity()) {
            onVisible();
        }

        this.windowInfoTracker.addWindowLayoutInfoListener(this, this.customTabsHandler, this.windowLayoutListener);
    }

    public void onVisible() { }

    @Override
    public void onStop() {
        super.onStop();
        this.paused = true;

        this.windowInfoTracker.removeWindowLayoutInfoListener(this.windowLayoutListener);
    }

    /**
     * Focus is requested at once, and the ShowSoftInputRunnable is posted to run on the view 100
     * ms later.
     */
    public void show_keyboard(final View view) {
        view.requestFocus();
        view.postDelayed(new com.google.android.material.bottomappbar.ShowSoftInputRunnable(view, 3), 100);
    }
}
