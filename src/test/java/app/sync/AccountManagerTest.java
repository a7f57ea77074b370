package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.sheet.SheetManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The account state the login and log-out paths keep in the info table (jobs 6-10, 16, 19): a
 * log-out keeps the notes for the same user, another user's login starts from an empty database,
 * and this device keeps its id through both, also after a restart.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountManagerTest {
    @Test
    public void loginLogoutAndUserSwitch() {
        AccountManager account = AccountManager.getInstance();
        SheetDatabase db = SheetDatabase.getInstance();
        String device = account.deviceId;
        assertFalse(device.isEmpty());

        account.onLogin("t1", "userA");
        account.saveUserInfo("Ann", "", 0, false, "", "", "ann@mail.example", 3, "userA",
                2048L, 100L, 0L, 2, "lockpw", false, "");
        assertEquals("t1", db.getInfo("token"));
        assertEquals(DisplayUtils.md5("lockpw"), db.getInfo("lock_password_md5"));
        String sheet = SheetManager.saveContent("0", "note of A");

        account.logout();
        assertFalse(account.isLoggedIn());
        for (String key : new String[]{"token", "email", "lock_password_md5", "mobile"}) {
            assertEquals(key, "", db.getInfo(key));
        }
        assertEquals("0", db.getInfo("space"));
        assertEquals("0", db.getInfo("export_count"));
        assertEquals(0L, account.usedSpace);
        assertNotNull("log-out keeps the notes", db.getSheet(sheet));

        account.onLogin("t2", "userA");
        assertNotNull("the same user finds them again", db.getSheet(sheet));
        account.logout();

        account.onLogin("t3", "userB");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("another user starts empty", db.getSheet(sheet));
        assertEquals("userB", db.getInfo("user_id"));
        assertEquals("", db.getInfo("name"));

        // the next start reads the same account and the same device
        AccountManager restarted = new AccountManager();
        assertTrue(restarted.isLoggedIn());
        assertEquals("userB", restarted.userId);
        assertEquals(device, restarted.deviceId);
        account.logout();
    }
}
