/*
 * Base activity for the app's screens. Subclasses supply a layout id and `initViews`. `onCreate`
 * is final and runs a fixed order: set content, attach an optional toolbar as the action bar, call
 * `initViews`, apply theme colors, call `onPostSetup`, register on EventBus, set title and
 * orientation, then prepare window-layout tracking. Many styling branches compare
 * `getLayoutResId()` with specific layouts. `isStopped`, flipped in `onStart` and `onStop`, keeps
 * stopped screens from reacting to message events. Static helpers fade floating action buttons in
 * and out.
 */
package app.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;
import androidx.interpolator.view.animation.FastOutLinearInInterpolator;
import androidx.window.java.layout.WindowInfoTrackerCallbackAdapter;
import androidx.window.layout.WindowInfoTracker;

import app.event.MessageEvent;
import app.sheet.SheetManager;
import app.sync.SheetDatabase;
import app.sync.TaskRunner;
import app.sync.AccountManager;
import app.sync.WhatsNewHelper;
import app.theme.ThemeManager;

import co.renbevio.android.activities.settings.wm_AccountActivity;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.common.util.concurrent.Monitor;

import java.util.ArrayList;
import java.util.HashMap;

import pro.renbevio.android.R;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public abstract class ThemedActivity extends AppCompatActivity {

    /**
     * Stays null when `getToolbarId` returns 0, which is why `applyToolbarColors` checks it.
     */
    public Toolbar toolbar = null;

    /**
     * Hides only a button that is currently shown; views of any other type are ignored.
     */
    public static void hideFloatingButton(View view) {
        if (view instanceof ExtendedFloatingActionButton) {
            ExtendedFloatingActionButton fab = (ExtendedFloatingActionButton) view;
            if (fab.isShown()) {
                fadeOut(new ExtendedFabVisibilityAction(fab, 1), fab);
            }
        } else if (view instanceof FloatingActionButton) {
            FloatingActionButton fab = (FloatingActionButton) view;
            if (fab.isShown()) {
                fadeOut(new FabVisibilityAction(fab, 1), fab);
            }
        }
    }
    /**
     * Fades alpha from 1 to 0 over 65 ms. The given action goes to a ViewAnimatorListener with
     * mode 1.
     */
    public static void fadeOut(AccountActionFactory action, View v1) {
        AnimatorSet as = new AnimatorSet();
        ObjectAnimator animatorFirstWidth =  ObjectAnimator.ofFloat(v1, View.ALPHA, 1f, 0f).setDuration(65);
        as.play(animatorFirstWidth);

        as.setDuration(65);
        as.start();
        as.addListener(new ViewAnimatorListener(1, action));
    }

    /**
     * Unlike hiding, there is no `isShown` check, so calling this on a visible button replays the
     * fade-in from alpha 0.
     */
    public static void showFloatingButton(View view) {
        if (view instanceof ExtendedFloatingActionButton) {
            ExtendedFloatingActionButton fab = (ExtendedFloatingActionButton) view;
            fadeIn(new ExtendedFabVisibilityAction(fab, 0), fab);
        } else if (view instanceof FloatingActionButton) {
            FloatingActionButton fab = (FloatingActionButton) view;
            fadeIn(new FabVisibilityAction(fab, 0), fab);
        }
    }

    /**
     * A null view does nothing. Alpha runs from 0 to 1 and both scales from 0.8 to 1, played
     * together with the same interpolator.
     */
    public static void fadeIn(AccountActionFactory action, View view1) {
        if (view1 != null) {
            AnimatorSet as = new AnimatorSet();
            ObjectAnimator animatorFirstWidth = ObjectAnimator.ofFloat(view1, View.ALPHA, 0, 1f)
                    .setDuration(15);
            animatorFirstWidth.setInterpolator(new FastOutLinearInInterpolator());
            ObjectAnimator animatorSecondHeight = ObjectAnimator.ofFloat(view1, View.SCALE_X, 0.8f, 1f)
                    .setDuration(50);
            animatorSecondHeight.setInterpolator(new FastOutLinearInInterpolator());
            ObjectAnimator animatorThirdHeight = ObjectAnimator.ofFloat(view1, View.SCALE_Y, 0.8f, 1f)
                    .setDuration(50);
            animatorThirdHeight.setInterpolator(new FastOutLinearInInterpolator());
            as.playTogether(animatorSecondHeight, animatorThirdHeight, animatorFirstWidth);
            // The set's duration applies to all three child animators and replaces their own 15
            // and 50 ms values, so all of them run 65 ms.
            as.setDuration(65);
            as.start();
            as.addListener(new ViewAnimatorListener(0, action));
        }
    }

    /**
     * The light forgot-password layout gets a white background and black title. Every other layout
     * gets the theme's toolbar background and title color.
     */
    public void applyToolbarColors() {
        if(toolbar != null) {
        if (getLayoutResId() == R.layout.wm_activity_forgot_password_light) {
                toolbar.setBackgroundColor(ThemeManager.getInstance().getWhiteColor());
                toolbar.setTitleTextColor(ThemeManager.getInstance().getBlackColor());
        }
        else if (getLayoutResId() == R.layout.wm_activity_muse || getLayoutResId() == R.layout.wm_activity_editor ) {
            toolbar.setBackgroundColor(ThemeManager.getInstance().defaultTheme.toolbarBgColor());
            toolbar.setTitleTextColor(ThemeManager.getInstance().defaultTheme.getTitleColor());
        } else {
            toolbar.setBackgroundColor(ThemeManager.getInstance().defaultTheme.toolbarBgColor());
            toolbar.setTitleTextColor(ThemeManager.getInstance().defaultTheme.getTitleColor());
        }
        }
    }
    /**
     * Called many times during styling and compared with specific layouts, so it must return the
     * same id on every call.
     */
    public abstract int getLayoutResId();

    public void onPostSetup() {

    }

    /**
     * Applied to the action bar near the end of `onCreate`; the default leaves it blank.
     */
    public String getScreenTitle() {
        return "";
    }

    /**
     * Returning 0 skips the toolbar lookup, so `toolbar` stays null.
     */
    public int getToolbarId() {
        return R.id.tool_bar;
    }

    public abstract void initViews(Bundle savedInstanceState);

    public final boolean hasPermission(Activity ctx, String permission) {
        return (ContextCompat.checkSelfPermission(ctx, permission) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * An unknown name makes `getIdentifier` return 0 and `getDrawable` throw. The catch then
     * returns the first group icon.
     */
    public final Drawable loadDrawableByName(String name) {
        try {
            return ContextCompat.getDrawable(this, getResources().getIdentifier(name, "drawable", getPackageName()));
        } catch (Exception e) {
            return ContextCompat.getDrawable(this, R.drawable.group_icon_01);
        }
    }

    /**
     * `onCreate` passes this to `setRequestedOrientation`; the default lets the system decide.
     */
    public int preferredOrientation() {
        return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    }

    public final void setupMainListener() {
        TaskRunner.execute("main", new androidx.constraintlayout.helper.widget.TargetActionRunnable(10, this));
    }

    /**
     * Elevation is always zeroed. The main layout gets a menu icon, the login layout hides the
     * bar, and every other layout gets a back arrow tinted per layout.
     */
    public final void styleActionBar() {
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setElevation(0);
        }

        if (getLayoutResId() == R.layout.wm_activity_main) {

            if (bar != null) {
                bar.setDisplayHomeAsUpEnabled(true);

                AccountManager account = AccountManager.getInstance();
                // Unread or pending account items switch the menu icon to its red variant, with a
                // night version on dark themes.
                if (account.hasUnread || account.hasPending) {
                    bar.setHomeAsUpIndicator(ThemeManager.getInstance().defaultTheme.isDarkTheme() ? ResourcesCompat.getDrawable(getResources(), R.drawable.ic_baseline_menu_24_red_night, null) : ResourcesCompat.getDrawable(getResources(), R.drawable.ic_baseline_menu_24_red, null));
                } else {
                    Drawable navigationIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_baseline_menu_24, null);
                    // If the drawable fails to load, the indicator is left unchanged.
                    if(navigationIcon != null) {
                        // Wrapping before `setTint` lets tinting work through DrawableCompat on
                        // every API level.
                        navigationIcon = DrawableCompat.wrap(navigationIcon);
                        DrawableCompat.setTint(navigationIcon, ThemeManager.getInstance().defaultTheme.idleIconColor());
                        bar.setHomeAsUpIndicator(navigationIcon);
                    }
                }
            }

        } else if (getLayoutResId() == R.layout.wm_activity_login ) {
             if(bar != null)
             bar.hide();
        } else {
            if (bar != null) {
                bar.setDisplayHomeAsUpEnabled(true);
                bar.setHomeButtonEnabled(true);
            }
            // The arrow is loaded and tinted even without an action bar, but is installed only
            // when one exists.
            Drawable navigationIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_baseline_arrow_back_24, null);
            if(navigationIcon != null) {
                navigationIcon = DrawableCompat.wrap(navigationIcon);
                 if (getLayoutResId() == R.layout.wm_activity_edit_passsword) {
                    DrawableCompat.setTint(navigationIcon, ThemeManager.getInstance().defaultTheme.idleIconColor());
                    if (bar != null)
                         bar.setHomeAsUpIndicator(navigationIcon);
                } else if (getLayoutResId() == R.layout.wm_activity_forgot_password) {
                    // Forgot-password uses the theme icon color for signed-in users and black
                    // otherwise.
                    if (AccountManager.getInstance().isLoggedIn()) {
                        DrawableCompat.setTint(navigationIcon, ThemeManager.getInstance().defaultTheme.idleIconColor());
                    } else {
                        DrawableCompat.setTint(navigationIcon, ThemeManager.getInstance().getBlackColor());
                    }
                    if (bar != null)
                        bar.setHomeAsUpIndicator(navigationIcon);
                }  else if (getLayoutResId() == R.layout.wm_activity_forgot_password_light) {

                    DrawableCompat.setTint(navigationIcon, ThemeManager.getInstance().getBlackColor());
                    if (bar != null)
                        bar.setHomeAsUpIndicator(navigationIcon);
                }else if (getLayoutResId() == R.layout.wm_activity_password) {
                    DrawableCompat.setTint(navigationIcon, ThemeManager.getInstance().getBlackColor());
                    if (bar != null)
                        bar.setHomeAsUpIndicator(navigationIcon);
                }else if (getLayoutResId() == R.layout.wm_activity_invite) {
                    // The invite layout gets a white arrow.
                    DrawableCompat.setTint(navigationIcon, ThemeManager.getInstance().getWhiteColor());
                    if (bar != null)
                        bar.setHomeAsUpIndicator(navigationIcon);
                } else {
                    DrawableCompat.setTint(navigationIcon, ThemeManager.getInstance().defaultTheme.idleIconColor());
                    if (bar != null)
                        bar.setHomeAsUpIndicator(navigationIcon);
                }
            }
        }
    }

    public void onStartHook() {

    }

    /**
     * A positive `reqCode` starts for a result; 0 or less starts normally. A null context does
     * nothing.
     */
    public final void launchActivity(Activity ctx, Class<?> target, @SuppressWarnings("SameParameterValue") int reqCode) {
        if (ctx != null) {
            Intent intent = new Intent(ctx, target);
            if (reqCode > 0) {
                ctx.startActivityForResult(intent, reqCode);
            } else {
                ctx.startActivity(intent);
            }
        }
    }

    public final void launchActivityWithExtras(Activity ctx, Class<?> target, Bundle extras, @SuppressWarnings("SameParameterValue") int reqCode) {
        if (ctx != null) {
            Intent intent = new Intent(ctx, target);
            intent.putExtras(extras);
            if (reqCode > 0) {
                ctx.startActivityForResult(intent, reqCode);
            } else {
                ctx.startActivity(intent);
            }
        }
    }

    /**
     * Restyles the action bar, then the system bars, then the toolbar. It runs from `onCreate` and
     * again on theme-change events.
     */
    public void refreshTheme() {

        styleActionBar();
        applySystemBarColors();
        applyToolbarColors();
    }

    /**
     * `setSystemUiVisibility` replaces the whole flag set. On dark themes, setting only
     * LAYOUT_STABLE clears both light-bar flags, so the bar icons draw light.
     */
    public void applySystemBarColors() {
        if (getLayoutResId() == R.layout.wm_activity_forgot_password_light) {
            getWindow().setNavigationBarColor(ThemeManager.getInstance().getWhiteColor());
            getWindow().setStatusBarColor(ThemeManager.getInstance().getWhiteColor());

            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }else{
            getWindow().setNavigationBarColor(ThemeManager.getInstance().defaultTheme.toolbarBgColor());
            getWindow().setStatusBarColor(ThemeManager.getInstance().defaultTheme.toolbarBgColor());
            if (ThemeManager.getInstance().defaultTheme.isDarkTheme()) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            } else {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            }
        }
    }

    /**
     * Both `onResumeSetup` and `onRefreshSetup` default to `setupMainListener`; subclasses decide
     * when to call them.
     */
    public void onResumeSetup() {
        setupMainListener();
    }


    /**
     * True for wm_AccountActivity and any subclass of it.
     */
    public boolean isAccountScreen() {
        return this instanceof wm_AccountActivity;
    }
/**
 * True from `onStop` until the next `onStart`. While it is true, `onEvent` still applies theme
 * changes but returns before handling anything else.
 */
public boolean isStopped = false;

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        // This must run before any WebView is created, so it comes before `setContentView`, which
        // may inflate one.
        WebView.enableSlowWholeDocumentDraw();
        super.onCreate(savedInstanceState);

        setContentView(getLayoutResId());
        int toolBarId = getToolbarId();
        if (toolBarId != 0) {
            toolbar = this.findViewById(toolBarId);
            this.setSupportActionBar(toolbar);
        }
        // `initViews` runs once the layout and toolbar exist and before theming, so `refreshTheme`
        // sees the views the subclass built.
        initViews(savedInstanceState);
        refreshTheme();
        onPostSetup();

        // EventBus throws if a subscriber registers twice, hence the check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        if(getSupportActionBar() != null)
        getSupportActionBar().setTitle(getScreenTitle());

        this.setRequestedOrientation(preferredOrientation());
        // Created here because `onStart`, which always follows `onCreate`, adds the layout
        // listener through it.
        windowLayoutAdapter = new WindowInfoTrackerCallbackAdapter(
                WindowInfoTracker.getOrCreate(this));

        // Below API 35 the method stops here, so neither the window background nor the insets
        // listener is set.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            return;
        }
        if (R.layout.wm_activity_sheets == getLayoutResId() || R.layout.wm_activity_search == getLayoutResId()) {
            getWindow().getDecorView().setBackgroundColor(ThemeManager.getInstance().defaultTheme.getSheetBackgroundColor());
        } else if (R.layout.wm_activity_invite == getLayoutResId() || R.layout.wm_activity_invite_landspace == getLayoutResId() ) {

            // Invite layouts, in both orientations, get a fixed opaque color that ignores the
            // theme.
            getWindow().getDecorView().setBackgroundColor(Color.argb(255, 58, 36, 111));
        }
        else {
            getWindow().getDecorView().setBackgroundColor(ThemeManager.getInstance().defaultTheme.backgroundColor());
        }
        // Insets applied to the decor view go to WindowInsetsPadder.
        ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(), new WindowInsetsPadder());

    }

    public void onRefreshSetup() {
        setupMainListener();
    }

    @Override
    public void onDestroy() {
        // Mirrors the guarded registration in `onCreate` and unregisters before the activity is
        // torn down.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }
    @Subscribe
    public void onEvent(MessageEvent event) {
        // A theme refresh happens before the handled and stopped checks, so every live screen
        // restyles, even in the background.
        if (event.themeChanged) {
            refreshTheme();
        }
        // EventBus passes the same event object to each subscriber, so the first running screen
        // that sets `handled` stops the others from acting on it.
        if (event.handled) {
            return;
        }
        if (isStopped == true) {
            return;
        }
        if (event.newMessage) {
            HashMap<String, String> msg = SheetDatabase.getInstance().getLatestMessage();
            // A message with a format other than "text" or "url" is neither shown nor opened, but
            // is still marked shown below.
            if (msg != null && msg.size() > 0) {
                String content = msg.get("content");
                String format = msg.get("format");
                String id = msg.get("msg_id");
                if ("text".equals(format)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ThemedActivity.this, R.style.alert_dialog_theme);
                    builder.setMessage(content);
                    builder.setPositiveButton(getString(R.string.ok), new DialogButtonClickListener(1));
                    builder.show();
                } else if ("url".equals(format)) {
                    Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(content));
                    startActivity(myIntent);
                }
                SheetDatabase database = SheetDatabase.getInstance();
                Monitor monitor = database.lock;
                // The update runs while holding the database's shared Guava Monitor.
                monitor.enter();
                database.execute("UPDATE messages set shown = 1 where msg_id = ?", new String[]{id});
                monitor.leave();
            } else if (R.layout.wm_activity_main == getLayoutResId()) {
                WhatsNewHelper.getInstance().showWhatsNew(this);
            }
            // Set whether or not anything was displayed.
            event.handled = true;
        } else {
            if (event.sheetTooBig) {
                String guid = (String) event.params.get("guid");
                // A missing guid shows nothing, but the event is still marked handled.
                if (guid != null) {
                    ArrayList<String> guids = new ArrayList<>();
                    guids.add(guid);
                    String title = SheetManager.extractTitle(SheetDatabase.getInstance().getContents(guids));
                    // Titles over 10 characters keep 9 plus an ellipsis. For example, "Quarterly
                    // report" (16) becomes "[Quarterly…]", followed by a blank line and the
                    // too-big text.
                    title = "[" + (title.length() > 10 ? (title.substring(0, 9) + "\u2026") : title) + "]\n\n" + getString(R.string.sheet_toobig);
                    AlertDialog.Builder builder = new AlertDialog.Builder(ThemedActivity.this, R.style.alert_dialog_theme);
                    builder.setMessage(title);
                    builder.setPositiveButton(getString(R.string.ok), new DialogButtonClickListener(2));
                    builder.show();
                }
                event.handled = true;
            } else if (event.authFailed) {
                // An auth failure is only marked handled here; this class shows nothing for it.
                event.handled = true;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Cleared before the hook and listener setup, so events that arrive from here on are
        // handled again.
        isStopped = false;
        onStartHook();
        windowLayoutAdapter.addWindowLayoutInfoListener(this, mainThreadExecutor, layoutInfoCallback);
    }
    @Override
    public void onStop() {
        // Set before teardown, so events delivered during the rest of stopping are ignored.
        isStopped = true;
        windowLayoutAdapter.removeWindowLayoutInfoListener(layoutInfoCallback);
        super.onStop();
    }

    public WindowInfoTrackerCallbackAdapter windowLayoutAdapter;
    /**
     * The same instance is added in `onStart` and removed in `onStop`; removal only works if it is
     * identical to what was added.
     */
    public final AccountClickRouter layoutInfoCallback = new AccountClickRouter(this, 0);

    /**
     * Built on a Handler for the main Looper, so window-layout callbacks are delivered on the UI
     * thread.
     */
    public final androidx.browser.customtabs.HandlerPostExecutor mainThreadExecutor = new androidx.browser.customtabs.HandlerPostExecutor(new Handler(Looper.getMainLooper()));
    public void show_keyboard(View view) {
        view.requestFocus();
        // Focus is requested at once, but the keyboard request is posted 250 ms later rather than
        // made immediately.
        view.postDelayed(new com.google.android.material.bottomappbar.ShowSoftInputRunnable(view, 2), 250);
    }

    /**
     * Closes the soft keyboard, whichever view of this screen holds it.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Hiding through the decor view's window token does not depend on which view holds
            // focus.
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }
    }
}
