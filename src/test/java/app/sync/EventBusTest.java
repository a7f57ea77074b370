package app.sync;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import co.renbevio.android.activities.wm_MuseActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The event bus between screens: the account screen's rename (AccountManager.setUsername, whose
 * EventTask posts a SyncEvent) reaches the Muse screen's @Subscribe, which rebuilds its page with
 * the new name at once, or at its next start when another screen covered it meanwhile.
 */
@RunWith(RobolectricTestRunner.class)
public class EventBusTest {
    private static File musePage() {
        return new File(new File(FileHolder.getCacheDirectory(), "muse"), "index.html");
    }

    @Test
    public void renameOnTheAccountScreenReachesTheMusePage() {
        shadowOf(Looper.getMainLooper()).idle();
        SheetDatabase.getInstance().setInfo("token-bus", "token");
        SheetDatabase.getInstance().setInfo("Ann", "name");
        AccountManager.instance = null;
        AccountManager.getInstance();
        ActivityController<wm_MuseActivity> muse = Robolectric.buildActivity(wm_MuseActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(FileHolder.readText(musePage()).contains("Ann"));

        AccountManager.getInstance().setUsername("Robin");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("rebuilt with the new name", FileHolder.readText(musePage()).contains("Robin"));

        // a plain sync event leaves the page alone
        assertTrue(musePage().delete());
        new EventTask(1).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(musePage().exists());

        // covered by another screen, the page waits for its next start
        muse.pause().stop();
        AccountManager.getInstance().setUsername("Kim");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(musePage().exists());
        muse.start();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(FileHolder.readText(musePage()).contains("Kim"));
        assertTrue(muse.get().pendingEvents.isEmpty());
    }
}
