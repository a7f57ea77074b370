/*
 * Tests the screen that unpacks the idea page into the cache and the web client that intercepts
 * the page's idea links, using Robolectric and the shared database. Before each test,
 * signedInWithInbox clears the ai and sheets tables and stores a login. account rewrites the AI
 * consent and plan end date and rebuilds the AccountManager singleton so it picks them up. Links
 * are handed straight to webClient.shouldOverrideUrlLoading, and the main looper is idled so
 * posted work and activity starts happen before the checks.
 */
package app.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;

import app.ai.ChatMessage;
import app.ai.ChatSession;
import app.sheet.GroupManager;
import app.sync.AccountManager;
import app.sync.FileHolder;
import app.sync.SheetDatabase;

import co.renbevio.android.activities.settings.wm_SubscribeActivity;
import co.renbevio.android.activities.wm_AIPrivacyActivity;
import co.renbevio.android.activities.wm_EditorActivity;
import co.renbevio.android.activities.wm_MuseActivity;
import co.renbevio.android.activities.wm_SheetsActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 53: the Muse idea page, unpacked from muse.zip, and the renbevio://idea/ links its
 * DispatchWebViewClient (kind 1) handles.
 */
@RunWith(RobolectricTestRunner.class)
public class MuseLinksTest {
    @Before
    public void signedInWithInbox() {
        // Pending main-thread work left from earlier tests runs first, so it cannot touch the
        // tables after they are cleared.
        shadowOf(Looper.getMainLooper()).idle();
        SheetDatabase db = SheetDatabase.getInstance();
        // Emptying ai and sheets makes the row counts checked in the tests exact.
        db.query("DELETE FROM ai", null);
        db.query("DELETE FROM sheets", null);
        // as a login leaves them; the folder tree (with the built-in inbox) is built after it
        db.setInfo("token-muse", "token");
        db.setInfo("user-1", "user_id");
        account(true, "");
        GroupManager.getInstance().rebuildTree(false, new HashSet());
        shadowOf(Looper.getMainLooper()).idle();
        // Starts recorded during setup are dropped, so started() sees only what a test's own taps
        // began.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    /** AI consent and the AI plan's end date as the consent screen and the member sync store them. */
    private static void account(boolean aiConsent, String aiEndAt) {
        // Consent is stored as "1" or "0". An empty end date means no AI plan in the tests below.
        SheetDatabase.getInstance().setInfo(aiConsent ? "1" : "0", "ai_privacy_shown");
        SheetDatabase.getInstance().setInfo(aiEndAt, "ai_end_at");
        // Clearing the static instance and calling getInstance again makes AccountManager read the
        // values just stored.
        AccountManager.instance = null;
        AccountManager.getInstance();
    }

    private static wm_MuseActivity openMuse() {
        wm_MuseActivity activity = Robolectric.buildActivity(wm_MuseActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** A page link as the WebView hands it to a screen's client. */
    public static WebResourceRequest link(String url) {
        // Only these members are given. Every request reports a main-frame GET with a user
        // gesture, no redirect, and null headers.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    /** A tap on a page link, as the WebView hands it to the screen's client. */
    private static boolean tap(wm_MuseActivity activity, String url) {
        // The result tells whether the client took the link itself; false leaves the load to the
        // WebView.
        boolean handled = activity.webClient.shouldOverrideUrlLoading(activity.webView, link(url));
        shadowOf(Looper.getMainLooper()).idle();
        return handled;
    }

    private static Intent started() {
        // Read from the application's shadow, so starts from any activity are seen. Each call
        // consumes one intent and returns null when none is left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static ArrayList sheets() {
        return SheetDatabase.getInstance().query("SELECT folder, content FROM sheets", null);
    }

    @Test
    public void ideaLinkStartsASheetWithItsTextInTheInbox() throws Exception {
        wm_MuseActivity activity = openMuse();
        File page = new File(new File(FileHolder.getCacheDirectory(), "muse"), "index.html");
        // The WebView must have loaded the unpacked index.html from the cache's muse folder.
        assertTrue(shadowOf(activity.webView).getLastLoadedUrl().endsWith(page.getAbsolutePath()));
        String html = FileHolder.readText(page);
        assertTrue(html.contains("token-muse"));
        assertFalse("all placeholders filled", html.contains("{**"));

        // The text is encoded because +, & and % would otherwise be read as query syntax. It must
        // arrive unchanged in the sheet.
        assertTrue(tap(activity, "renbevio://idea/?new_sheet_with_text=" + Uri.encode("C++ & more: 100%")));
        assertTrue(activity.isFinishing());
        Intent sheets = started();
        assertEquals(wm_SheetsActivity.class.getName(), sheets.getComponent().getClassName());

        // Running the sheets screen with the intent Muse started is what stores the sheet and then
        // opens the editor.
        Robolectric.buildActivity(wm_SheetsActivity.class, sheets).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList rows = sheets();
        assertEquals(1, rows.size());
        assertEquals("0", ((ArrayList) rows.get(0)).get(0));
        // The one stored row lies in folder "0" and holds the text as a heading: a hash, a space,
        // the text and a newline.
        assertEquals("# C++ & more: 100%\n", ((ArrayList) rows.get(0)).get(1));
        assertEquals(wm_EditorActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void aiIdeaNeedsConsentThenAnAiAccountOrTheServersYes() throws Exception {
        String brainstorm = "renbevio://idea/?new_sheet_with_ai=" + Uri.encode("Party themes") + "&type=brainstorm";

        // no AI consent yet: the consent screen comes first, for this type
        account(false, "");
        wm_MuseActivity activity = openMuse();
        assertTrue(tap(activity, brainstorm));
        Intent consent = started();
        assertEquals(wm_AIPrivacyActivity.class.getName(), consent.getComponent().getClassName());
        // The consent screen receives the pending AI type through ai_running_type.
        assertEquals("brainstorm", consent.getStringExtra("ai_running_type"));
        assertTrue(sheets().isEmpty());

        // consent but no AI plan: the server is asked ("ai-status"); unreachable, nothing starts
        account(true, "");
        activity = openMuse();
        // onPageFinished hides the progress bar first, so a later VISIBLE state can only come from
        // the AI tap.
        activity.webClient.onPageFinished(activity.webView, shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals(View.GONE, activity.progressBar.getVisibility());
        assertTrue(activity.webClient.shouldOverrideUrlLoading(activity.webView, link(brainstorm)));
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
        // Polls up to 300 times at 50 ms, about 15 s in all, running main-thread posts each time,
        // until the failed status call hides the bar.
        for (int i = 0; i < 300 && activity.progressBar.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.GONE, activity.progressBar.getVisibility());
        assertNull(started());
        assertFalse(activity.isFinishing());
        // The failed check wrote no AI request row.
        assertTrue(SheetDatabase.getInstance().query("SELECT key FROM ai", null).isEmpty());

        // an active AI plan: the new sheet starts with the AI request, queued for sync
        account(true, "2999-01-01");
        assertTrue(tap(activity, brainstorm));
        Intent sheets = started();
        String content = sheets.getStringExtra("sheet_conent");
        // The content must be one ![ait:KEY?...] line ending in a newline. Group 1 captures the
        // key up to the first ?, and getAiRequest looks it up.
        Matcher block = Pattern.compile("^!\\[ait:([^?]+)\\?.+\\]\\n$").matcher(content);
        assertTrue(content, block.matches());
        ChatSession request = SheetDatabase.getInstance().getAiRequest(block.group(1));
        assertEquals("brainstorm", request.type);
        assertEquals("Party themes", ((ChatMessage) request.messages.get(0)).content);
    }

    @Test
    public void otherLinks() {
        wm_MuseActivity activity = openMuse();
        // type=upgrade must open the subscribe screen.
        assertTrue(tap(activity, "renbevio://idea/?type=upgrade"));
        assertEquals(wm_SubscribeActivity.class.getName(), started().getComponent().getClassName());

        File page = new File(new File(FileHolder.getCacheDirectory(), "muse"), "index.html");
        // With index.html deleted, type=reload must unpack the page again.
        assertTrue(page.delete());
        assertTrue(tap(activity, "renbevio://idea/?type=reload"));
        assertTrue("unpacked again", page.exists());

        // web links are left to the WebView
        assertFalse(tap(activity, "https://www.notes.example/blog/"));
        assertNull(started());
        assertFalse(activity.isFinishing());
    }
}
