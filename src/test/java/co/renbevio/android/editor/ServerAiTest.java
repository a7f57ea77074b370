/*
 * Runs the app's AI features end to end against the AppServer that SignIn.freshInstall returns.
 * Before each test a new account signs up; most tests then pass the consent screen, start an AI
 * action from the editor, keyboard, mind map, tablet pane or Muse link, and poll with await until
 * the reply appears in the note's "![ait:key?...]" block or in the local ai table. After each test
 * the account is logged out, the server's free limit goes back to 20 and AiChatManager's called
 * flag is cleared, so a test that lowers the limit does not affect the next one. Opening the
 * editor, picking menu rows and reading block keys come from EditorAiTest's helpers.
 */
package co.renbevio.android.editor;

import static app.webview.MuseLinksTest.link;
import static co.renbevio.android.activities.SignIn.await;
import static co.renbevio.android.editor.EditorAiTest.aiMenu;
import static co.renbevio.android.editor.EditorAiTest.blockKey;
import static co.renbevio.android.editor.EditorAiTest.openEditor;
import static co.renbevio.android.editor.EditorAiTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.browser.trusted.DispatchRunnable;

import app.ai.AiChatManager;
import app.diagram.edge.TreeNode;
import app.editor.ui.AiMenuItem;
import app.editor.ui.InsertTextTask;
import app.span.AttachmentSpan;
import app.span.NumberMarginSpan;
import app.sync.AccountManager;
import app.sync.SheetDatabase;

import appserver.AppServer;

import co.renbevio.android.activities.SignIn;
import co.renbevio.android.activities.wm_AIPrivacyActivity;
import co.renbevio.android.activities.wm_EditorActivity;
import co.renbevio.android.activities.wm_MuseActivity;
import co.renbevio.android.tablet.TabletScreens;
import co.renbevio.android.tablet.wm_Tablet_MainActivity;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import pro.renbevio.android.R;

/**
 * AI jobs (shared/jobs.md rows 49-53) against the server stand-in: the request goes up through
 * the app's own sync, and the stand-in's reply (made from the request) comes back into the note.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerAiTest {
    /**
     * Static so the count survives across test instances: each sign-up gets an address no earlier
     * test used on the same server.
     */
    private static int accounts;
    private AppServer server;

    @Before
    public void signedUp() throws Exception {
        server = SignIn.freshInstall();
        SignIn.signUp("writer" + (++accounts) + "@ai.example", "secret123");
    }

    @After
    public void limitsBack() {
        // Tests that set freeLimit to 0 rely on this reset, as do the tests that run after them.
        server.ai.freeLimit = 20;
        AiChatManager.getInstance().called = false;
        AccountManager.getInstance().logout();
    }

    /** The consent screen's tick and OK (job 52's steps). */
    private static wm_AIPrivacyActivity consent(String type) throws Exception {
        // Puts the AI type in the "ai_running_type" extra, which the screen hands back in its
        // result intent.
        return consent(new Intent(RuntimeEnvironment.getApplication(), wm_AIPrivacyActivity.class).putExtra("ai_running_type", type));
    }

    private static wm_AIPrivacyActivity consent(Intent intent) throws Exception {
        // The box must be ticked before agree is clicked; await then polls until the screen
        // finishes, which is the point where the consent has been stored.
        wm_AIPrivacyActivity screen = Robolectric.buildActivity(wm_AIPrivacyActivity.class, intent).setup().get();
        screen.checkBox.performClick();
        screen.agreeButton.performClick();
        await("the consent stored", screen::isFinishing);
        return screen;
    }

    /** The reply shown in the note's AI block with this key; null while it is pending. */
    private static String reply(wm_Editor editor, String key) {
        // The pattern matches "![ait:" plus the key plus "?" and captures everything up to the
        // next "]"; that capture is handed to loadMessages. When no block matches, or the last
        // assistant reply is empty, the result is null, so await can poll until a reply exists.
        Matcher block = Pattern.compile("!\\[ait:" + key + "\\?([^\\]]+)\\]").matcher(editor.getText().toString());
        String reply = block.find() ? AiChatManager.lastAssistantReply(AiChatManager.loadMessages(block.group(1))) : "";
        return reply.isEmpty() ? null : reply;
    }

    /** Draws the editor, AI bubbles included, as the screen does. */
    private static void draw(wm_EditorActivity activity) {
        // Bitmap.createBitmap rejects a zero width or height, and the editor may not have been
        // laid out, so each side is at least 1. Drawing runs the editor's own draw path, including
        // the AI bubbles, in both the pending and answered states.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, activity.editor.getWidth()), Math.max(1, activity.editor.getHeight()), Bitmap.Config.ARGB_8888);
        activity.editor.draw(new Canvas(bitmap));
    }

    private static String needSync(String key) {
        // Each row comes back as a list of column values; with no row for the key the result is
        // null. The tests wait on "3" for a request held at the limit and on "0" once the reply is
        // downloaded.
        ArrayList rows = SheetDatabase.getInstance().query("SELECT need_sync FROM ai WHERE key = ?", new String[]{key});
        return rows.isEmpty() ? null : (String) ((ArrayList) rows.get(0)).get(0);
    }

    /** Job 52: OK on the consent screen stores is_ai_tip on the server and hands the AI type back. */
    @Test
    public void consentIsStoredAndTheActionGoesOn() throws Exception {
        // Only the consent screen is driven here; its result code, the echoed AI type, the
        // server-side setting and the account flag are checked one after another.
        wm_AIPrivacyActivity screen = consent("summary");
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("summary", shadowOf(screen).getResultIntent().getStringExtra("ai_running_type"));
        assertEquals("1", server.accounts.withToken(AccountManager.getInstance().getToken()).settings.get("is_ai_tip"));
        assertTrue(AccountManager.getInstance().aiPrivacyShown);
    }

    /** Job 49: an AI action on a selection; the bubble is drawn while it waits, then shows the reply. */
    @Test
    public void selectionActionGetsTheReply() throws Exception {
        // Consent is given first so the polish action runs straight away instead of opening the
        // consent screen. The selection runs from "this" to the newline before "Last", so it
        // covers exactly the middle line.
        consent("polish");
        wm_EditorActivity activity = openEditor("Intro line\nthis   sentence needs polishing\nLast line\n");
        String text = activity.editor.getText().toString();
        activity.editor.setSelection(text.indexOf("this"), text.indexOf("\nLast"));
        aiMenu(activity, "polish");
        String key = blockKey(activity.editor.getText().toString());
        draw(activity);
        await("the reply in the note", () -> reply(activity.editor, key) != null);
        assertEquals("This sentence needs polishing.", reply(activity.editor, key));
        draw(activity);
        // The server's entry for the key is removed only after the reply has arrived, so this
        // waits on the server's byKey map rather than on the note.
        await("the request let go on the server", () -> !server.accounts.withToken(AccountManager.getInstance().getToken()).ai.byKey.containsKey(key));
    }

    /** Past the account's daily AI limit the request waits and the bubble shows the limit. */
    @Test
    public void overTheLimitTheRequestWaits() throws Exception {
        consent("polish");
        // With a limit of 0, even the account's first request is over it.
        server.ai.freeLimit = 0;
        wm_EditorActivity activity = openEditor("Intro line\nsomething to polish\n");
        activity.editor.setSelection(0);
        aiMenu(activity, "polish");
        String key = blockKey(activity.editor.getText().toString());
        await("the limit", () -> "3".equals(needSync(key)));
        // The called flag shows the request went through AiChatManager even though no reply will
        // come; the drawn bubble then has no reply text.
        assertTrue(AiChatManager.getInstance().called);
        draw(activity);
        assertEquals(null, reply(activity.editor, key));
    }

    /** Job 50: ask-AI and brainstorm blocks get their replies. */
    @Test
    public void askAiAndBrainstormGetReplies() throws Exception {
        consent("chat");
        wm_EditorActivity activity = openEditor("Meeting notes about the budget\n");
        activity.editor.setSelection(activity.editor.getText().length());
        activity.keyboardView.aiInputView.setText("What are the risks?");
        activity.keyboardView.aiSendButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The note's first block key is the chat block that the send just inserted.
        String chat = blockKey(activity.editor.getText().toString());
        await("the chat reply", () -> reply(activity.editor, chat) != null);
        assertEquals("On \"What are the risks?\", the note starts with \"Meeting notes about the budget\".", reply(activity.editor, chat));

        aiMenu(activity, "brainstorm");
        activity.keyboardView.aiInputView.setText("Names for the project");
        activity.keyboardView.aiSendButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The note now holds two "![ait:" blocks; the loop keeps the last key that is not the
        // chat's, which is the brainstorm block.
        Matcher blocks = Pattern.compile("!\\[ait:([^?\\]]+)\\?").matcher(activity.editor.getText().toString());
        String brainstorm = null;
        while (blocks.find()) {
            brainstorm = blocks.group(1).equals(chat) ? brainstorm : blocks.group(1);
        }
        // brainstorm is reassigned in the loop, so the lambda below needs this final copy.
        String idea = brainstorm;
        await("the brainstorm reply", () -> reply(activity.editor, idea) != null);
        assertTrue(reply(activity.editor, idea), reply(activity.editor, idea).startsWith("- Names for the project: a first idea"));
    }

    /** Job 50 from a hardware keyboard: Enter in the AI input asks for consent once, and the question reaches the stand-in once. */
    @Test
    public void enterInTheAiInputSendsTheQuestionOnce() throws Exception {
        // No consent is given in advance, so Enter must open the consent screen itself. A down and
        // an up event are both sent, as a hardware key press sends both.
        wm_EditorActivity activity = openEditor("Meeting notes about the budget\n");
        activity.editor.setSelection(activity.editor.getText().length());
        activity.keyboardView.aiInputView.setText("What are the risks?");
        activity.keyboardView.aiInputView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        activity.keyboardView.aiInputView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        // The intent the editor started for a result is run through consent, and its result is fed
        // back to the editor as the system would deliver it.
        wm_AIPrivacyActivity screen = consent(asked.intent);
        shadowOf(activity).receiveResult(asked.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("the consent screen comes once", shadowOf(activity).getNextStartedActivityForResult());
        String chat = blockKey(activity.editor.getText().toString());
        await("the chat reply", () -> reply(activity.editor, chat) != null);
        // One request counted by the server shows the Enter press did not send the question twice.
        assertEquals(1, server.accounts.withToken(AccountManager.getInstance().getToken()).ai.count);
    }

    /** Job 51: the mind map's AI extend adds topics under the selected one. */
    @Test
    public void mindMapExtendAddsTopics() throws Exception {
        consent("extend_node");
        wm_EditorActivity activity = openEditor("# Trip\n\n- packing\n- route\n- budget\n");
        // The note's first span at offset 0 belongs to the "# Trip" heading, and its text is
        // passed to an InsertTextTask with both offsets 0.
        NumberMarginSpan heading = activity.editor.getText().getSpans(0, 1, NumberMarginSpan.class)[0];
        new InsertTextTask(activity.editor, heading.text, 0, 0).run();
        shadowOf(Looper.getMainLooper()).idle();
        TreeNode route = null;
        // The loop keeps the last block whose label contains "route" and stays null if none does.
        for (TreeNode node : activity.mindMapView.mindMap.allBlocks) {
            route = node.label.contains("route") ? node : route;
        }
        activity.mindMapView.selectTopic(route);
        activity.mindMapAiButton.performClick();
        // Row 0 of the AI menu's list is the extend action picked here.
        tapRow(activity.menuPopup.contentView.findViewById(R.id.style_list_view), 0);
        await("the new topics in the note", () -> activity.editor.getText().toString().contains("route: what it needs"));
        String text = activity.editor.getText().toString();
        // The new topic must appear after "- route" and before "- budget", that is, under the
        // selected topic.
        assertTrue(text, text.indexOf("route: what comes next") > text.indexOf("- route"));
        assertTrue(text, text.indexOf("route: what comes next") < text.indexOf("- budget"));
    }

    /** A polish reply taken into the note (a tap on its bubble): its block offers Keep and Discard. */
    private static wm_EditorActivity replyTakenIn(String before) throws Exception {
        consent("polish");
        wm_EditorActivity activity = openEditor(before);
        activity.editor.setSelection(before.indexOf("this"), before.indexOf("\nLast"));
        aiMenu(activity, "polish");
        String key = blockKey(activity.editor.getText().toString());
        await("the reply in the note", () -> reply(activity.editor, key) != null);
        // Runs DispatchRunnable with code 22 on the first AttachmentSpan in the note, as the
        // Javadoc's tap on the bubble does, then waits for an "![aic:" block to appear.
        new DispatchRunnable(22, activity.editor, activity.editor.getText().getSpans(0, activity.editor.length(), AttachmentSpan.class)[0]).run();
        await("the reply's block", () -> activity.editor.getText().toString().contains("![aic:"));
        draw(activity);
        return activity;
    }

    /** Taps the block's button of this type (1 Discard, 2 Keep) as a touch on it does. */
    private static void tapBlockButton(wm_EditorActivity activity, int type) {
        // Every element of spanList is cast to AiMenuItem, and the first one whose type matches is
        // used; get() throws if no button of that type is found.
        Object button = activity.editor.spanList.stream().filter(item -> ((AiMenuItem) item).type == type).findFirst().get();
        new DispatchRunnable(21, activity.editor, button).run();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void discardLeavesTheNoteAsItWasAndKeepLeavesTheReply() throws Exception {
        String before = "Intro line\nthis   sentence needs polishing\nLast line\n";
        wm_EditorActivity activity = replyTakenIn(before);
        tapBlockButton(activity, 1);
        assertEquals(before, activity.editor.getText().toString());

        activity = replyTakenIn(before);
        tapBlockButton(activity, 2);
        // Keep leaves the original line in place and puts the reply on its own line right below
        // it.
        assertEquals("Intro line\nthis   sentence needs polishing\nThis sentence needs polishing.\nLast line\n", activity.editor.getText().toString());
    }

    /** Tablet: a trial account agrees once on the consent screen; its command then reaches the stand-in and the reply shows in the editor pane. */
    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land-mdpi")
    public void tabletAsksForConsentOnceThenTheCommandRuns() throws Exception {
        // a summary needs a note of some length
        SheetDatabase.getInstance().createSheet("0", "The team met on Monday and agreed that the budget grows by a tenth while the launch moves to June. ".repeat(4), false);
        // The sheet row is clicked after the Inbox folder is opened, and the editor is then read
        // from the editor fragment of the same main activity.
        wm_Tablet_MainActivity main = TabletScreens.startMain();
        TabletScreens.tapFolder(main, "Inbox");
        main.sheetListFragment.sheetsView.getChildAt(0).performClick();
        TabletScreens.idle();
        wm_Editor editor = main.editorFragment.editor;
        editor.setSelection(editor.length());
        aiMenu(main.keyboardView, "summary");

        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        // With no earlier consent, the summary command starts the consent screen for a result; the
        // component name confirms which screen was started.
        assertEquals(wm_AIPrivacyActivity.class.getName(), asked.intent.getComponent().getClassName());
        wm_AIPrivacyActivity screen = consent(asked.intent);
        shadowOf(main).receiveResult(asked.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        TabletScreens.idle();
        // After the result is delivered, no second consent screen may be started, and the summary
        // must still reach the editor pane.
        assertNull("the consent screen comes once", shadowOf(main).getNextStartedActivityForResult());
        String key = blockKey(editor.getText().toString());
        await("the summary in the editor pane", () -> reply(editor, key) != null);
    }

    /** Job 53: a Muse idea with AI asks the server (ai-status), makes a sheet and asks the AI; past the limit it shows it. */
    @Test
    public void museIdeaWithAiAsksTheAi() throws Exception {
        consent("brainstorm");
        // The idea's text is URI-encoded so the space in "Party themes" is valid in the query.
        String idea = "renbevio://idea/?new_sheet_with_ai=" + Uri.encode("Party themes") + "&type=brainstorm";
        wm_MuseActivity muse = Robolectric.buildActivity(wm_MuseActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Returning true means the web client handled the link itself rather than letting the
        // WebView load it.
        assertTrue(muse.webClient.shouldOverrideUrlLoading(muse.webView, link(idea)));
        await("the new sheet", muse::isFinishing);
        Intent sheet = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The extra name is spelled "sheet_conent" as the app sets it; the new sheet's content
        // must begin with an "![ait:" block, whose key is captured.
        Matcher block = Pattern.compile("^!\\[ait:([^?]+)\\?").matcher(sheet.getStringExtra("sheet_conent"));
        assertTrue(block.find());
        String key = block.group(1);
        await("the AI's reply downloaded", () -> "0".equals(needSync(key)));
        assertNotNull(server.accounts.withToken(AccountManager.getInstance().getToken()).ai.byKey.get(key));

        // A second Muse screen, opened with the limit set to 0, must show the ai_limited message
        // in a dialog rather than opening a sheet.
        server.ai.freeLimit = 0;
        wm_MuseActivity again = Robolectric.buildActivity(wm_MuseActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        again.webClient.shouldOverrideUrlLoading(again.webView, link(idea));
        await("the limit dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(again.getString(R.string.ai_limited),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }
}
