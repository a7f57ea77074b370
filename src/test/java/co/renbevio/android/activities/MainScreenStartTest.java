/*
 * Covers what the phone home screen does at start: the launcher's hand-off of a viewed file, the
 * login prompt for a signed-out install, the folder rows and their counts, the what's-new page,
 * and the subscription banner with its expired alert. Each test starts from MainScreen.reset with
 * no account, and tests that need one call MainScreen.login before MainScreen.start. Started
 * screens are read one intent at a time from the application shadow through nextStarted. Dialogs
 * are read through the activity's dialog fields or through ShadowDialog, whose record is cleared
 * before each test.
 */
package co.renbevio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import co.renbevio.android.activities.settings.wm_SubscribeActivity;

import app.sync.AccountManager;
import app.sync.SheetDatabase;
import app.sync.WhatsNewHelper;
import app.theme.ThemeManager;
import app.ui.GroupViewHolder;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import pro.renbevio.android.R;

/** Jobs 1, 2, 3 and 5 on a phone: launcher hand-off, folder overview, what's new, trial banner. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainScreenStartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        MainScreen.reset();
        // The banner test checks that getLatestDialog is null, which holds only when no dialog of
        // an earlier test is still recorded.
        ShadowDialog.reset();
    }

    @After
    public void tearDown() {
        MainScreen.closeAll();
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Reads the body text of an alert dialog from the platform's android.R.id.message view.
     */
    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void launcherHandsASharedFileToThePhoneMainScreen() {
        Intent view = new Intent(Intent.ACTION_VIEW).setClass(app, wm_LuancherActivity.class)
                .setDataAndType(Uri.parse("content://downloads/notes.md"), "text/markdown");
        // The hand-off happens while the launcher is created, so the started intent can be read as
        // soon as setup returns.
        ActivityController<wm_LuancherActivity> launcher = MainScreen.track(Robolectric.buildActivity(wm_LuancherActivity.class, view).setup());

        Intent next = nextStarted();
        assertEquals(wm_MainActivity.class.getName(), next.getComponent().getClassName());
        // The file's uri and MIME type are copied into plain extras, next to the import flag, for
        // the main screen to read.
        assertTrue(next.getBooleanExtra("import", false));
        assertEquals("content://downloads/notes.md", next.getStringExtra("uri"));
        assertEquals("text/markdown", next.getStringExtra("type"));
        assertTrue(launcher.get().isFinishing());
    }

    @Test
    public void loggedOutStartAsksForALoginAndShowsTheFoldersAfterIt() {
        // No login here: the reset left no account, so the start must ask for one.
        MainScreen.addFolder("f-work", "Work", "", 7, false);
        wm_MainActivity main = MainScreen.start().get();
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(wm_LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(803, login.requestCode);
        // Takes the login start off the application's record, so the null check at the end of the
        // test sees only what came after it.
        nextStarted();
        // Signed out, the list has no rows at all, not even the built-in ones.
        assertTrue(MainScreen.rows().isEmpty());

        // the login screen stores the account, then answers 803
        MainScreen.login();
        shadowOf(main).receiveResult(login.intent, Activity.RESULT_OK, new Intent().putExtra("login_succ", true));
        MainScreen.settle();
        // No Introduction row here because no folder with guid "2" exists; Work follows Inbox.
        assertEquals(Arrays.asList("All Sheets", "Muse", "Favorites", "Trash", "-", "Inbox", "Work"), MainScreen.rows());
        assertEquals(View.VISIBLE, main.tintText.getVisibility());
        assertNull("no what's new right after a login", nextStarted());
        // A value for this info key is stored during the post-login start; the test checks only
        // that it is not empty.
        assertFalse(SheetDatabase.getInstance().getInfo("check_attachment_deletion").isEmpty());
    }

    @Test
    public void overviewShowsBuiltInFoldersAndOpensTheTappedOne() {
        MainScreen.login();
        MainScreen.addFolder("f-work", "Work", "", 7, false);
        MainScreen.addFolder("f-home", "Home", "", 3, false);
        // The row shows as "Introduction" below, not the stored title "intro".
        MainScreen.addFolder("2", "intro", "", 1, false);
        SheetDatabase db = SheetDatabase.getInstance();
        db.createSheet("f-work", "plan", false);
        // The true flag gives the one sheet counted under Favorites.
        db.createSheet("f-work", "notes", true);
        db.createSheet("0", "idea", false);
        // The sheet in folder "1" is the one left out of the All count: plan, notes and idea make
        // 3.
        db.createSheet("1", "old", false);
        wm_MainActivity main = MainScreen.start().get();
        assertNull("logged in: no login prompt", nextStarted());

        // built-ins first, then the user's folders by rank; no search row on a phone
        assertEquals(Arrays.asList("All Sheets", "Muse", "Favorites", "Introduction", "Trash", "-", "Inbox", "Home", "Work"), MainScreen.rows());
        // The adapter holds exactly the listed rows, with no hidden extra row.
        assertEquals(MainScreen.rows().size(), main.groupView.getAdapter().getItemCount());
        // sheet counts: "All" leaves the trash out, "Favorites" counts the starred ones
        String[][] counts = {{"all", "3"}, {"muse", ""}, {"fav", "1"}, {"1", "1"}, {"0", "1"}, {"f-work", "2"}, {"f-home", "0"}};
        for (String[] count : counts) {
            assertEquals(count[0], count[1], ((GroupViewHolder) MainScreen.row(main, count[0])).countView.getText().toString());
        }

        MainScreen.row(main, "f-work").itemView.performClick();
        Intent sheets = nextStarted();
        assertEquals(wm_SheetsActivity.class.getName(), sheets.getComponent().getClassName());
        assertEquals("f-work", sheets.getStringExtra("group"));
        assertFalse(sheets.getBooleanExtra("create_sheet", true));

        MainScreen.row(main, "muse").itemView.performClick();
        assertEquals(wm_MuseActivity.class.getName(), nextStarted().getComponent().getClassName());

        // favourites are for subscribers: a free account gets the subscription alert instead
        MainScreen.row(main, "fav").itemView.performClick();
        // A free account starts no screen for Favorites, only the subscription alert.
        assertNull(nextStarted());
        assertTrue(main.favoriteDialog.isShowing());
        assertEquals(app.getString(R.string.fav_sub_alert), message(main.favoriteDialog));
    }

    @Test
    public void whatsNewShowsOnceForAnUpgradeFromAnOldBuild() {
        MainScreen.login();
        // an install last run on build 48 (the last one that still gets the page)
        SheetDatabase.getInstance().setInfo("48", "last_installed_ver");
        // Clearing the helper's singleton makes the next start read the stored build again, as a
        // new process would.
        WhatsNewHelper.instance = null;
        ActivityController<wm_MainActivity> first = MainScreen.start();
        Intent page = nextStarted();
        assertNotNull("what's new page", page);
        assertEquals(wm_WhatsNewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(R.mipmap.whatsnew, page.getIntExtra("image_id", 0));
        // The start also stores the running build, 86, so a later start no longer qualifies.
        assertEquals("86", SheetDatabase.getInstance().getInfo("last_installed_ver"));

        wm_WhatsNewActivity shown = MainScreen.track(Robolectric.buildActivity(wm_WhatsNewActivity.class, page).setup()).get();
        shown.closeButton.performClick();
        assertTrue(shown.isFinishing());

        // The first screen is closed so the second start is a fresh one, not a second screen
        // beside it.
        MainScreen.close(first);
        MainScreen.start();
        assertNull("shown only once", nextStarted());

        // a newer stored build (49) never gets it
        SheetDatabase.getInstance().setInfo("49", "last_installed_ver");
        // The helper is cleared again so that it reads the newly stored build 49.
        WhatsNewHelper.instance = null;
        MainScreen.start();
        assertNull(nextStarted());
    }

    @Test
    public void bannerFollowsTheSubscriptionAndExpiredLocksRaiseAnAlert() {
        MainScreen.login();
        // a folder locked while subscribed, then a trial: the lock is not in force
        MainScreen.addFolder("f-diary", "Diary", "", 3, true);
        // A trial does not enforce the lock, so the start shows the banner but no expired alert.
        AccountManager.getInstance().updateSubscription("trial", "3", "");
        ActivityController<wm_MainActivity> trial = MainScreen.start();
        TextView banner = trial.get().tintText;
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(app.getString(R.string.trial_hint), banner.getText().toString());
        // The trial banner uses the theme's gray, while the expired one below uses its red.
        assertEquals(ThemeManager.getInstance().getGrayColor(), banner.getCurrentTextColor());
        banner.performClick();
        assertEquals(wm_SubscribeActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertNull("not expired: no alert", ShadowDialog.getLatestDialog());
        // Closed so the next start reads the updated subscription from a fresh screen.
        MainScreen.close(trial);

        // expired long ago: the next start warns that the locked folder needs a subscription
        AccountManager.getInstance().updateSubscription("expired", "2020-01-01", "");
        wm_MainActivity expired = MainScreen.start().get();
        assertEquals(app.getString(R.string.expired), expired.tintText.getText().toString());
        assertEquals(ThemeManager.getInstance().getRedColor(), expired.tintText.getCurrentTextColor());
        AlertDialog alert = expired.expiredDialog;
        assertTrue(alert.isShowing());
        assertEquals(app.getString(R.string.expired_lock_folder), message(alert));
        // The alert's OK leads to the subscription screen.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(wm_SubscribeActivity.class.getName(), nextStarted().getComponent().getClassName());

        // the alert comes at most once a day
        ShadowDialog.reset();
        MainScreen.start();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
