/*
 * Drives the account settings screens under Robolectric from a logged-in state that is set up
 * directly through AccountManager before each test and torn down after it. Each test builds an
 * activity, taps its views or dialog buttons, and then runs the main looper (idle) or waits for
 * the API thread (drainApi). Only after that does it check what AccountManager, SheetDatabase and
 * SyncManager hold. List rows are reached through row(), which lays the list out first. The
 * storage figures checked in storageUse come from the numbers passed to saveUserInfo in the setup.
 */
package co.renbevio.android.activities.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.settings.AccountViewHolder;
import app.settings.RadioDeleteViewHolder;
import app.sheet.SheetManager;
import app.sync.AccountManager;
import app.sync.SheetDatabase;
import app.sync.SyncManager;
import app.sync.TaskRunner;

import co.renbevio.android.activities.wm_MainActivity;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import pro.renbevio.android.R;

/**
 * Jobs 15-18 from the account settings: rename, log out, delete the account, storage use. The
 * logged-in state is the one the app keeps after a login and a user/info answer.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs the tasks already posted to the main looper, which is how click handlers' posted work
     * and callbacks reach the views before the asserts.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Queues a countdown behind whatever is already on the named API thread and blocks up to 30 s
     * for it, so a stuck thread fails the assertion instead of hanging. The idle() afterwards runs
     * anything the requests posted back to the main thread.
     */
    private static void drainApi() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        TaskRunner.execute("co.renbevio.android.api_thread", done::countDown);
        assertTrue(done.await(30, TimeUnit.SECONDS));
        idle();
    }

    /**
     * Measures and lays out the list with exact 1080 by 4000 pixel specs so the adapter binds
     * rows. Without a layout pass findViewHolderForAdapterPosition returns null. A position whose
     * row does not fit in 4000 px still gives null.
     */
    private static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position);
    }

    /**
     * Logs in with a token and user id, then stores the user info: name Ann, the email, and the
     * values 1000 and 250 that storageUse reads back as total and used space. The idle lets
     * anything these calls posted run before a test starts.
     */
    @Before
    public void loggedIn() {
        AccountManager account = AccountManager.getInstance();
        account.onLogin("tk-acc", "u-acc");
        account.saveUserInfo("Ann", "", 0, false, "", "", "ann@mail.example", 3, "u-acc",
                1000L, 250L, 0L, 0, "", false, "");
        idle();
    }

    /**
     * Logs out only when still logged in, so a test that already left the account logged out is
     * not logged out twice. clearAll then empties the tables so sheets saved by one test do not
     * show up in the next.
     */
    @After
    public void loggedOut() {
        if (AccountManager.getInstance().isLoggedIn()) {
            AccountManager.getInstance().logout();
        }
        SheetDatabase.getInstance().clearAll();
    }

    @Test
    public void storageUse() {
        wm_StorageActivity a = Robolectric.buildActivity(wm_StorageActivity.class).setup().get();
        // 250 used of 1000 total gives 25 percent on the bar, and the two labels format "250 B"
        // and "1000 B" into their resource strings.
        assertEquals(25, a.usageProgress.getProgress());
        assertEquals(String.format(a.getString(R.string.cloud_space_used), "250 B"), a.usedSpaceView.getText().toString());
        assertEquals(String.format(a.getString(R.string.cloud_space_unused), "1000 B"), a.totalSpaceView.getText().toString());
    }

    /** A new name is stored and queued for upload; the open home screen keeps the account and its sheets. */
    @Test
    public void renameKeepsAccountAndData() {
        // The home screen is built first so that the final check can show that the rename started
        // nothing from it.
        wm_MainActivity main = Robolectric.buildActivity(wm_MainActivity.class).setup().get();
        // The returned key is looked up at the end to show that the sheet survived the rename.
        String sheet = SheetManager.saveContent("0", "kept text");
        wm_AccountActivity a = Robolectric.buildActivity(wm_AccountActivity.class).setup().get();
        idle();

        // Row 0 is the account header; tapping its name area opens the rename dialog, prefilled
        // with the current name.
        AccountViewHolder header = (AccountViewHolder) row(a.recyclerView, 0);
        header.nameArea.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.new_group_value);
        assertEquals("Ann", name.getText().toString());
        // The blanks around the name are there to show that the stored value comes back trimmed to
        // "Bob".
        name.setText("  Bob ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals("Bob", SheetDatabase.getInstance().getInfo("name"));
        // The "1" flag in the info table and the SyncManager field together mark the new name for
        // upload.
        assertEquals("1", SheetDatabase.getInstance().getInfo("sync_username"));
        assertTrue(SyncManager.getInstance().syncUsername);
        assertTrue(AccountManager.getInstance().isLoggedIn());
        assertEquals("tk-acc", SheetDatabase.getInstance().getInfo("token"));
        assertNotNull(SheetDatabase.getInstance().getSheet(sheet));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void logoutAsksWhileChangesAreUnsent() {
        // Saving content leaves a sheet waiting for upload, and that unsent change is what makes
        // confirmLogout show the warning dialog. The second half clears need_sync to show the
        // opposite case.
        SheetManager.saveContent("0", "not uploaded yet");
        wm_AccountActivity a = Robolectric.buildActivity(wm_AccountActivity.class).setup().get();
        a.confirmLogout();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.exit_account_warn),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The screen stays open until the warning is confirmed.
        assertFalse(a.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(a.isFinishing());
        // The screen reports the logout to its caller as RESULT_OK with a true "logout" extra.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("logout", false));

        // nothing unsent: no question
        SheetDatabase.getInstance().execute("UPDATE sheets SET need_sync = 0", null);
        // With need_sync cleared on every sheet, confirmLogout finishes at once with the same
        // result and shows no dialog.
        wm_AccountActivity b = Robolectric.buildActivity(wm_AccountActivity.class).setup().get();
        b.confirmLogout();
        assertTrue(b.isFinishing());
        assertTrue(shadowOf(b).getResultIntent().getBooleanExtra("logout", false));
    }

    @Test
    public void deleteAccountNeedsReasonsAndKeepsAccountWhenUnanswered() throws Exception {
        // Confirming the first dialog starts the delete screen. Its intent is then used to build
        // that screen so the screen gets whatever extras were put on it.
        wm_AccountMoreActivity more = Robolectric.buildActivity(wm_AccountMoreActivity.class).setup().get();
        more.deleteUserAccount();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent started = shadowOf(more).getNextStartedActivity();
        assertEquals(wm_AccountDeleteActivity.class.getName(), started.getComponent().getClassName());

        wm_AccountDeleteActivity a = Robolectric.buildActivity(wm_AccountDeleteActivity.class, started).setup().get();
        idle();
        // Row 4 is the footer; its button starts disabled. After the radio rows at positions 1 to
        // 3 are tapped, it is enabled.
        assertFalse(((RadioDeleteViewHolder) row(a.recyclerView, 4)).button.isEnabled());
        for (int position = 1; position <= 3; position++) {
            ((RadioDeleteViewHolder) row(a.recyclerView, position)).radioButton.performClick();
        }
        RadioDeleteViewHolder footer = (RadioDeleteViewHolder) row(a.recyclerView, 4);
        assertTrue(footer.button.isEnabled());
        footer.button.performClick();
        // The progress bar shows while the request is pending. Once drainApi has run the API
        // thread, the bar is hidden again, the screen stays open, and the account and its email
        // are kept.
        assertEquals(View.VISIBLE, a.progressBar.getVisibility());
        drainApi();
        assertEquals(View.GONE, a.progressBar.getVisibility());
        assertFalse(a.isFinishing());
        assertTrue(AccountManager.getInstance().isLoggedIn());
        assertEquals("ann@mail.example", SheetDatabase.getInstance().getInfo("email"));
    }
}
