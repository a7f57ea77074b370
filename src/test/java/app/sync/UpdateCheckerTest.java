/*
 * Tests the update check that the main screen runs when it starts, against a local HttpServer that
 * serves update JSON and an APK body and counts the finished responses for each path. startServer
 * points the static UpdateChecker.updateUrl at that server and sets UpdateChecker.lastCheck to 0
 * before each test, and each test sets lastCheck to 0 again before every further start.
 * checkOnStart builds the main screen and polls the main looper until a showing AlertDialog
 * appears, or until one second has passed since the JSON was answered. The tests cover the offer,
 * the skip and the removal of the downloaded file, a version equal to the installed build, and a
 * fetch that fails.
 */
package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import co.renbevio.android.activities.wm_MainActivity;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 4: the main screen checks the update JSON when it starts (UpdateChecker.updateUrl, pointed at
 * a server on 127.0.0.1), downloads a newer build and offers it in a dialog.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class UpdateCheckerTest {
    /**
     * Created in startServer and stopped in stopServer, so each test gets its own server on a
     * fresh port.
     */
    private HttpServer server;
    /**
     * Handlers run on the server's threads while the test thread reads these counts, so both the
     * map and its counters are thread-safe types.
     */
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The base is built from the real bound port, so the APK url in the JSON points back at
        // this same server.
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Advertises version 9.9 with build code 999 and one release note, which the offer dialog
        // must end with.
        serve("/update.json", "{\"latestVersion\": \"9.9\", \"latestVersionCode\": 999, \"url\": \"" + base
                + "/app.apk\", \"releaseNotes\": [\"Faster sync\"]}");
        serve("/app.apk", "apk bytes");
        server.start();
        // updateUrl and lastCheck are static and outlive a test, so both are set here before every
        // test.
        UpdateChecker.updateUrl = base + "/update.json";
        UpdateChecker.lastCheck = 0;
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * Each path can be served only once per server, because HttpServer.createContext rejects a
     * path that is already registered. The counter is created before the handler exists, so
     * hits.get(path) is never null inside it.
     */
    private void serve(String path, String body) {
        hits.put(path, new AtomicInteger());
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The exact byte length is sent, which gives a fixed-length response.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
            // The count rises only after the body is written and the stream closed, so a raised
            // count means a complete answer was sent.
            hits.get(path).incrementAndGet();
        });
    }

    /**
     * Starts a main screen (its onStart runs the check) and returns the dialog that follows, or
     * null when none came within a second after the JSON was answered.
     */
    private AlertDialog checkOnStart() throws Exception {
        // Counts are kept by path, so the path must have been given to serve(); otherwise hits.get
        // returns null and the next line fails.
        String path = URI.create(UpdateChecker.updateUrl).getPath();
        int before = hits.get(path).get();
        // Clears the latest dialog that ShadowDialog remembers, so a dialog from an earlier start
        // is not mistaken for this one.
        ShadowDialog.reset();
        // The check completes after setup returns, so the loop below waits for it in 50 ms steps
        // for up to ten seconds.
        Robolectric.buildActivity(wm_MainActivity.class).setup();
        long answered = 0;
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            // Runs the callbacks posted to the main thread, such as showing the dialog, before the
            // check below looks for it.
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                return (AlertDialog) dialog;
            }
            // The first step that sees a new hit records when the JSON was answered. A dialog
            // found on any later step is still returned, because it is checked first. For example,
            // with the answer seen at t, polls up to t + 1000 can return the dialog, and the first
            // poll after that returns null.
            if (answered == 0 && hits.get(path).get() > before) {
                answered = System.currentTimeMillis();
            } else if (answered != 0 && System.currentTimeMillis() - answered > 1000) {
                return null;
            }
        }
        // Reached when ten seconds pass without a dialog and without the one-second wait after an
        // answer running out.
        throw new AssertionError("the update JSON was never fetched");
    }

    @Test
    public void newerVersionIsOfferedUntilTheUserSkipsIt() throws Exception {
        // The downloaded build is expected in FileHolder's cache directory, under a name that
        // carries the offered version 9.9.
        File apk = new File(FileHolder.getCacheDirectory(), "notesapp_android_9.9.apk");

        AlertDialog offer = checkOnStart();
        assertNotNull("update dialog", offer);
        // The APK was fetched exactly once before the offer appeared.
        assertEquals(1, hits.get("/app.apk").get());
        assertTrue(apk.exists());
        TextView message = offer.findViewById(android.R.id.message);
        // The release note follows a blank line at the end of the message, and the full text is
        // the failure message.
        assertTrue(message.getText().toString(), message.getText().toString().endsWith("\n\nFaster sync"));
        // "Update now" hands the file to an installer; with none on this device nothing starts
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(offer.isShowing());

        // Zeroing lastCheck lets the next start run the check again. The APK count must stay at 1,
        // which shows the file already on disk is reused.
        UpdateChecker.lastCheck = 0;
        offer = checkOnStart();
        assertNotNull("offered again at the next start", offer);
        // The neutral button records the skip under "skip_update_9.9" and deletes the downloaded
        // file.
        offer.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", SheetDatabase.getInstance().getInfo("skip_update_9.9"));
        assertFalse(apk.exists());

        UpdateChecker.lastCheck = 0;
        // checkOnStart throws if the JSON is never fetched, so a null here means the JSON was
        // answered but no dialog followed within a second.
        assertNull("a skipped version is not offered again", checkOnStart());
        assertEquals("downloaded once, kept for the second offer, not fetched after the skip", 1, hits.get("/app.apk").get());
    }

    @Test
    public void theInstalledVersionIsNotOfferedTheNextOneIs() throws Exception {
        // the manifest's version: 5.1.1, build 86
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Has the same name and the same build code as the installed app.
        serve("/same-code.json", "{\"latestVersion\": \"5.1.1\", \"latestVersionCode\": 86, \"url\": \"" + base + "/app.apk\"}");
        // Has no latestVersionCode, so only the version name can be compared with the installed
        // one.
        serve("/same-name.json", "{\"latestVersion\": \"5.1.1\", \"url\": \"" + base + "/app.apk\"}");
        // The next build, which is the only one of the three offered.
        serve("/next.json", "{\"latestVersion\": \"5.1.2\", \"latestVersionCode\": 87, \"url\": \"" + base + "/app.apk\"}");

        // These contexts are added while the server runs. Each start points updateUrl at one of
        // them after zeroing lastCheck.
        UpdateChecker.updateUrl = base + "/same-code.json";
        assertNull(checkOnStart());
        UpdateChecker.lastCheck = 0;
        UpdateChecker.updateUrl = base + "/same-name.json";
        assertNull(checkOnStart());
        UpdateChecker.lastCheck = 0;
        UpdateChecker.updateUrl = base + "/next.json";
        assertNotNull("update dialog", checkOnStart());
    }

    @Test
    public void failedCheckShowsNothing() throws Exception {
        // No context matches this path, so HttpServer answers 404. hits has no entry for it, so
        // checkOnStart cannot be used and a fixed one-second wait follows instead.
        UpdateChecker.updateUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/missing.json";
        int before = hits.get("/update.json").get();
        Robolectric.buildActivity(wm_MainActivity.class).setup();
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        // No dialog of any kind was shown, and neither the default JSON nor the APK was requested.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(before, hits.get("/update.json").get());
        assertEquals(0, hits.get("/app.apk").get());
    }
}
