/*
 * Performs one UI action on target, picked by mode; SheetFolderTask posts it with mode 0 through
 * the main runner. Each mode casts target to a different type. Mode 0 calls a completion callback,
 * 1 and 2 hide the keyboard for an activity or a fragment, and 3 unpacks and fills the muse page.
 * Modes 4, 6 and 8 play the same slide animation on three activities, 5 scrolls a recycler and 7
 * sets invite text. Mode 9 or any other value applies the night mode and posts a theme event.
 */
package app.sheet;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatDelegate;

import co.renbevio.android.tablet.wm_Tablet_EditorMuseView;
import co.renbevio.android.tablet.wm_Tablet_ExportActivity;
import co.renbevio.android.tablet.wm_Tablet_HistoryActivity;
import co.renbevio.android.tablet.wm_Tablet_SettingsLockPasswordActivity;
import co.renbevio.android.wm_Application;

import java.io.File;

import app.event.MessageEvent;

import app.sync.DisplayUtils;
import app.sync.FileHolder;
import app.sync.SessionState;
import app.sync.AccountManager;

import app.theme.ThemeManager;

import app.ui2.ActivityAnimatorListener;
import app.ui2.BaseFragment;
import app.ui2.BaseTabletActivity;
import app.ui2.ExportAnimatorListener;
import app.ui2.ExportAnimatorListener2;
import app.ui2.ExportImageFragment;
import app.ui2.HistoryAnimationListener;
import app.ui2.InviteFragment;
import app.ui2.LockPasswordAnimatorListener;
import app.ui2.LockPasswordAnimatorUpdateListener;

import pro.renbevio.android.R;
import org.greenrobot.eventbus.EventBus;

public final class UiActionTask implements Runnable {
    public final int mode;
    /**
     * Its runtime type must match the cast done by the selected mode, or run throws
     * ClassCastException.
     */
    public final Object target;

    public UiActionTask(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public void run() {
        // Modes 0 to 8 have their own method; any other value falls to run_9, the theme switch.
        switch (mode) {
            case 0:
                run_0();
                break;

            case 1:
                run_1();
                break;

            case 2:
                run_2();
                break;

            case 3:
                run_3();
                break;

            case 4:
                run_4();
                break;

            case 5:
                run_5();
                break;

            case 6:
                run_6();
                break;

            case 7:
                run_7();
                break;

            case 8:
                run_8();
                break;

            default:
                run_9();
        }
    }

    /**
     * Hands completion back to the ActionCallback in target; SheetFolderTask posts this mode after
     * its database work.
     */
    private void run_0() {
        target: {
            ((ActionCallback)target).onDone();
        }
    }

    private void run_1() {
        // hide the soft keyboard
        target: {
            View v;
            BaseTabletActivity activity = (BaseTabletActivity) target;
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(((v = activity.getCurrentFocus()) == null ? new View(activity) : v).getWindowToken(), 0);
        }
    }

    private void run_2() {
        // hide the soft keyboard
        target: {
            BaseFragment fragment = (BaseFragment) target;
            // requireActivity throws IllegalStateException when the fragment is detached; the
            // catch turns the whole call into a no-op.
            try {
                View v;
                ((InputMethodManager) fragment.requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(((v = fragment.requireActivity().getCurrentFocus()) == null ? new View(fragment.requireActivity()) : v).getWindowToken(), 0);
            } catch (Exception e) {
            }
        }
    }

    private void run_3() {
        // unpack the muse page and fill in its placeholders
        target: {
            wm_Tablet_EditorMuseView museView = (wm_Tablet_EditorMuseView) target;
            // loaded blocks a second run while an unpack is under way, and it is cleared once
            // the page is loaded or the unpack fails.
            if (museView.loaded) {
                return;
            }
            museView.loaded = true;
            String html = null;

            // Any earlier muse directory is emptied and removed, then recreated, so the unzip
            // below writes into a fresh folder.
            File cacheDirectory = FileHolder.getCacheDirectory();
            File file_muse = new File(cacheDirectory, "muse");
            if (file_muse.exists()) {
                if (file_muse.isDirectory()) {
                    File[] listFiles = file_muse.listFiles();
                    if (null != listFiles) {
                        for (File f : listFiles) {
                            f.delete();
                        }
                    }
                }
                file_muse.delete();
            }
            if (!file_muse.exists()) {
                file_muse.mkdir();
            }
            // Tablets use their own asset; the zip is copied from the app's assets into the cache
            // directory, since unzip takes a File.
            String filename = DisplayUtils.isTablet() ? "muse_tablet.zip" : "muse.zip";
            byte[] bytes = wm_Application.readAsset(filename);
            File f_zip = new File(cacheDirectory, filename);
            FileHolder.writeBytes(f_zip, bytes);

            boolean success = DisplayUtils.unzip(f_zip, file_muse, null);
            if (!success) { museView.loaded = false; return; }

            museView.cacheFile = new File(file_muse, "index.html");
            html = FileHolder.readText(museView.cacheFile);

            // An empty index.html skips the substitution, yet the unfilled file is still loaded
            // below.
            if (!TextUtils.isEmpty(html)) {
                boolean isMember = AccountManager.getInstance().isSubscribed();
                boolean isAiMember = AccountManager.getInstance().isAiActive();

                String flag_member = (isMember) ? "1" : "0";
                String flag_ai_member = (isAiMember) ? "1" : "0";
                String lang = museView.context.getString(R.string.lang);
                String username = AccountManager.getInstance().getUsername();
                String theme = ThemeManager.getInstance().defaultTheme.getName();
                String tk = AccountManager.getInstance().getToken();
                SessionState.getInstance();
                // Only the resource value eng is remapped; other language codes go into the page
                // as they are.
                if (lang.equals("eng")) {
                    lang = "en";
                }

                // Each replace rewrites every occurrence, and the contains check only avoids the
                // work when the marker is absent. String.replace throws NullPointerException on a
                // null replacement, so theme, tk and networkConnected must be non-null when their
                // marker is present.
                if (html.contains("{**user_name**}")) {
                    // An empty or null username is written as two asterisks.
                    html = html.replace("{**user_name**}", (TextUtils.isEmpty(username)) ? "**" : username);
                }

                if (html.contains("{**theme**}")) {
                    html = html.replace("{**theme**}", theme);
                }

                if (html.contains("{**locale**}")) {
                    html = html.replace("{**locale**}", lang);
                }

                if (html.contains("{**tk**}")) {
                    html = html.replace("{**tk**}", tk);
                }

                if (html.contains("{**is_member**}")) {
                    html = html.replace("{**is_member**}", flag_member);
                }

                if (html.contains("{**is_ai_member**}")) {
                    html = html.replace("{**is_ai_member**}", flag_ai_member);
                }

                // alpha and hide_ai_template are always filled with 0, whatever the account state.
                if (html.contains("{**alpha**}")) {
                    html = html.replace("{**alpha**}", "0");
                }

                if (html.contains("{**online**}")) {
                    html = html.replace("{**online**}", museView.networkConnected);
                }

                if (html.contains("{**hide_ai_template**}")) {
                    html = html.replace("{**hide_ai_template**}", "0");
                }

                // The filled page overwrites index.html, which is then loaded as a file:// URL.
                FileHolder.writeText(museView.cacheFile, html);
            }

            String url = "file://" + museView.cacheFile.getAbsolutePath();
            museView.webView.loadUrl(url);
            museView.loaded = false;
        }
    }

    private void run_4() {
        // slide the panel out
        wm_Tablet_ExportActivity activity = (wm_Tablet_ExportActivity) target;
        int amount = wm_Tablet_ExportActivity.ZERO_VALUE;
        // The value runs from the screen height down to 0 over 200 ms; frames go to the update
        // listener built with 1, and start and end events go to the listener built with 0.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(wm_Application.getScreenHeight(), 0).setDuration(200);
        valueAnimator.addUpdateListener(new app.ui2.ExportAnimatorListener(activity, 1));
        valueAnimator.addListener(new app.ui2.ExportAnimatorListener2(activity, 0));
        AnimatorSet set = new AnimatorSet();
        // The set applies its accelerate-decelerate interpolator to the single child animation.
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.play(valueAnimator);
        set.start();
    }

    /**
     * Smoothly scrolls the image list so the item at selectedIndex comes into view.
     */
    private void run_5() {
        target: {
            ((ExportImageFragment)target).imageRecycler.smoothScrollToPosition(((ExportImageFragment)target).selectedIndex);
        }
    }

    private void run_6() {
        // slide the panel out
        wm_Tablet_HistoryActivity activity = (wm_Tablet_HistoryActivity) target;
        int amount = wm_Tablet_HistoryActivity.ZERO_VALUE;
        // Same 200 ms slide from screen height to 0 as run_4, driven by HistoryAnimationListener
        // and ActivityAnimatorListener.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(wm_Application.getScreenHeight(), 0).setDuration(200);
        valueAnimator.addUpdateListener(new HistoryAnimationListener(activity, 1));
        valueAnimator.addListener(new ActivityAnimatorListener(activity, 0));
        AnimatorSet set = new AnimatorSet();
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.play(valueAnimator);
        set.start();
    }

    private void run_7() {
        target: {
            InviteFragment fragment = (InviteFragment)target;
            // allSynced chooses invitation_tips2; otherwise invitation_tips is shown.
            if (AccountManager.getInstance().allSynced) {
                fragment.titleView.setText(fragment.getString(R.string.invitation_tips2));
            } else {
                fragment.titleView.setText(fragment.getString(R.string.invitation_tips));
            }
        }
    }

    private void run_8() {
        // slide the panel out
        wm_Tablet_SettingsLockPasswordActivity activity = (wm_Tablet_SettingsLockPasswordActivity) target;
        int amount = wm_Tablet_SettingsLockPasswordActivity.ZERO_VALUE;
        // Same slide as run_4, driven by LockPasswordAnimatorUpdateListener and
        // LockPasswordAnimatorListener.
        ValueAnimator valueAnimator=ValueAnimator.ofInt(wm_Application.getScreenHeight(), 0).setDuration(200);
        valueAnimator.addUpdateListener(new LockPasswordAnimatorUpdateListener(activity, 1));
        valueAnimator.addListener(new LockPasswordAnimatorListener(activity, 0));
        AnimatorSet set=new AnimatorSet();
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.play(valueAnimator);
        set.start();
    }

    private void run_9() {
        target: {
            ThemeManager manager = (ThemeManager)target;
            // setDefaultNightMode sets the mode for the whole app, not just one activity.
            if (manager.defaultTheme.isDarkTheme()) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES); // night theme
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO); // day theme
            }

            // The theme change event is posted only after the night mode is set.
            EventBus bus = EventBus.getDefault();
            // The event carries only themeChanged set to true and goes to every MessageEvent
            // subscriber on the default bus.
            MessageEvent event = new MessageEvent();
            event.themeChanged = true;
            bus.post(event);
        }
    }
}
