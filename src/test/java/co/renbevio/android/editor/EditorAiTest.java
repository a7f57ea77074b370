/*
 * Robolectric tests of the editor's AI actions. Each test starts with an empty ai table, writes
 * the login and consent rows with signIn, and opens an editor on a newly saved note. It then
 * triggers an action from the keyboard's AI menu, the ask-AI input or the mind map's AI menu.
 * Results are read two ways: blockKey pulls the request key out of the block inserted into the
 * note text, and queued loads that key's row, checks it waits for sync, and returns it as a
 * ChatSession. Menu rows are tapped through tapRow, which binds a fresh view holder and does not
 * depend on the popup being laid out.
 */
package co.renbevio.android.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ai.AiRequest;
import app.ai.ChatMessage;
import app.ai.ChatSession;
import app.diagram.edge.TreeNode;
import app.editor.ui.AiMenuPopup;
import app.editor.ui.InsertTextTask;
import app.sheet.SheetManager;
import app.span.NumberMarginSpan;
import app.sync.AccountManager;
import app.sync.SheetDatabase;

import co.renbevio.android.activities.wm_AIPrivacyActivity;
import co.renbevio.android.activities.wm_EditorActivity;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pro.renbevio.android.R;

/**
 * Jobs 49-51: AI actions from the keyboard's AI menu, the ask-AI / brainstorm input and the mind
 * map's AI menu. What they queue for the AI server is the "ai" row that sync sends (need_sync 2).
 */
@RunWith(RobolectricTestRunner.class)
public class EditorAiTest {
    /**
     * Captures the text after "![ait:" up to the first "?" or "]". For example, "![ait:k42?x"
     * gives "k42".
     */
    private static final Pattern BLOCK = Pattern.compile("!\\[ait:([^?\\]]+)\\?");

    @Before
    public void reset() {
        // Drains tasks left over from an earlier test before clearing the ai table, so row counts
        // start at zero.
        shadowOf(Looper.getMainLooper()).idle();
        SheetDatabase.getInstance().query("DELETE FROM ai", null);
    }

    /** The state a login (token, user) and the AI consent screen leave in the info table. */
    private static void signIn(boolean aiConsent) {
        SheetDatabase db = SheetDatabase.getInstance();
        db.setInfo("token-1", "token");
        db.setInfo("user-1", "user_id");
        // The consent flag is stored as "1" or "0".
        db.setInfo(aiConsent ? "1" : "0", "ai_privacy_shown");
        AccountManager.instance = null;
        AccountManager.getInstance();
    }

    static wm_EditorActivity openEditor(String content) {
        // saveContent returns the new note's guid, which the editor receives as its "sheet_id"
        // extra.
        String guid = SheetManager.saveContent("0", content);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), wm_EditorActivity.class);
        intent.putExtra("sheet_id", guid);
        wm_EditorActivity activity = Robolectric.buildActivity(wm_EditorActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Taps the row at position of a RecyclerView adapter as the popup binds it. */
    static void tapRow(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        // Every row is created with view type 0 and bound at the given position. The tap's posted
        // work is then run by idling the main looper.
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(list, 0);
        adapter.onBindViewHolder(holder, position);
        holder.itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the keyboard's AI menu and taps the entry with key, going through its submenu. */
    static void aiMenu(wm_EditorActivity activity, String key) {
        aiMenu(activity.keyboardView, key);
    }

    static void aiMenu(wm_KeyboardView keyboard, String key) {
        // Clicking the AI button opens the popup that the keyboard keeps in stylePopup.
        keyboard.aiMenuButton.performClick();
        AiMenuPopup popup = keyboard.stylePopup;
        assertNotNull("AI menu", popup);
        RecyclerView list = popup.contentView.findViewById(R.id.ai_list_view);
        for (int i = 0; i < popup.currentItems.size(); i++) {
            AiRequest item = (AiRequest) popup.currentItems.get(i);
            // An item matches either directly by its key or when one of its messages, the submenu
            // entries, has the key. A submenu item is tapped first, and then its entry is tapped.
            boolean inSubmenu = item.messages != null && item.messages.stream().anyMatch(c -> key.equals(((AiRequest) c).key));
            if (key.equals(item.key) || inSubmenu) {
                tapRow(list, i);
                if (inSubmenu) {
                    aiMenuEntry(popup, list, key);
                }
                return;
            }
        }
        throw new AssertionError("no AI menu entry " + key);
    }

    private static void aiMenuEntry(AiMenuPopup popup, RecyclerView list, String key) {
        // Reads currentItems again after the submenu tap and fails if the entry is not there.
        for (int i = 0; i < popup.currentItems.size(); i++) {
            if (key.equals(((AiRequest) popup.currentItems.get(i)).key)) {
                tapRow(list, i);
                return;
            }
        }
        throw new AssertionError("no submenu entry " + key);
    }

    static String blockKey(String text) {
        Matcher matcher = BLOCK.matcher(text);
        // Only the first block in the text is used, and the test fails if there is none.
        assertTrue("AI block in " + text, matcher.find());
        return matcher.group(1);
    }

    /** The queued request as sync reads it, after checking that the row waits for sync. */
    private static ChatSession queued(String key) {
        ArrayList rows = SheetDatabase.getInstance().query("SELECT need_sync FROM ai WHERE key = ?", new String[]{key});
        // The key must have exactly one row, with need_sync set to "2" or "3".
        assertEquals(1, rows.size());
        String needSync = (String) ((ArrayList) rows.get(0)).get(0);
        assertTrue("waiting for sync: " + needSync, "2".equals(needSync) || "3".equals(needSync));
        return SheetDatabase.getInstance().getAiRequest(key);
    }

    private static int aiRows() {
        return SheetDatabase.getInstance().query("SELECT key FROM ai", null).size();
    }

    private static String only(ChatSession session, String role) {
        // The session must hold exactly one message, with the given role. Its content is returned.
        assertEquals(1, session.messages.size());
        ChatMessage message = (ChatMessage) session.messages.get(0);
        assertEquals(role, message.role);
        return message.content;
    }

    @Test
    public void aiMenuActionQueuesSelectionAndInsertsBlockAfterIt() {
        signIn(true);
        wm_EditorActivity activity = openEditor("Intro line\nThis sentence needs polishing\nLast line\n");
        String text = activity.editor.getText().toString();
        // The selection runs from "This" up to the newline before "Last", so it covers the middle
        // line without its line break.
        int start = text.indexOf("This");
        int end = text.indexOf("\nLast");
        activity.editor.setSelection(start, end);

        aiMenu(activity, "polish");

        String after = activity.editor.getText().toString();
        String key = blockKey(after);
        ChatSession session = queued(key);
        assertEquals("polish", session.type);
        assertEquals("This sentence needs polishing", only(session, "user").trim());
        // The block lands after the selected text and before the next line.
        assertTrue(after, after.indexOf("![ait:") > after.indexOf("polishing"));
        assertTrue(after, after.indexOf("![ait:") < after.indexOf("Last line"));
        // Running the action marks the note with used_ai "1".
        ArrayList used = SheetDatabase.getInstance().query("SELECT used_ai FROM sheets WHERE guid = ?", new String[]{activity.editor.sheet.guid});
        assertEquals("1", ((ArrayList) used.get(0)).get(0));
    }

    @Test
    public void aiMenuTextRules() {
        signIn(true);
        // nothing selected: the whole note goes, wherever the cursor is
        wm_EditorActivity activity = openEditor("Alpha paragraph\nBeta paragraph\n");
        activity.editor.setSelection(0);
        aiMenu(activity, "translate_eng");
        ChatSession session = queued(blockKey(activity.editor.getText().toString()));
        assertEquals("translate_eng", session.type);
        String sent = only(session, "user");
        // Both paragraphs are in the sent text, although the cursor sits at the start.
        assertTrue(sent, sent.contains("Alpha paragraph") && sent.contains("Beta paragraph"));

        // a summary needs a longer text: refused with a message, nothing queued
        SheetDatabase.getInstance().query("DELETE FROM ai", null);
        activity = openEditor("Too short\n");
        // "Too short" is refused for a summary: no row is queued, no block is inserted, and the
        // ai_text_empty toast is shown.
        activity.editor.setSelection(activity.editor.getText().length());
        aiMenu(activity, "summary");
        assertEquals(0, aiRows());
        assertFalse(activity.editor.getText().toString().contains("![ait:"));
        assertEquals(activity.getString(R.string.ai_text_empty), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutAiConsentTheConsentScreenComesFirstThenTheActionRuns() {
        signIn(false);
        wm_EditorActivity activity = openEditor("Some text to shorten, long enough for the purpose of this check here.\n");
        activity.editor.setSelection(0);

        aiMenu(activity, "expand");

        // Without consent, nothing is queued. The consent screen is started for a result and
        // carries the pending type in "ai_running_type".
        assertEquals(0, aiRows());
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(wm_AIPrivacyActivity.class.getName(), consent.getComponent().getClassName());
        assertEquals("expand", consent.getStringExtra("ai_running_type"));

        // the consent screen stores its flag and returns the pending type
        SheetDatabase.getInstance().setInfo("1", "ai_privacy_shown");
        // The in-memory flag is set as well, because the AccountManager singleton is not rebuilt
        // here.
        AccountManager.getInstance().aiPrivacyShown = true;
        // Delivering RESULT_OK with the pending type makes the editor run the held-back action.
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, new Intent().putExtra("ai_running_type", "expand"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("expand", queued(blockKey(activity.editor.getText().toString())).type);
    }

    @Test
    public void askAiAndBrainstormInsertChatBlocks() {
        signIn(true);
        wm_EditorActivity activity = openEditor("Meeting notes about the budget\n");
        activity.editor.setSelection(activity.editor.getText().length());
        wm_KeyboardView keyboard = activity.keyboardView;

        keyboard.aiInputView.setText("What are the risks?");
        keyboard.aiSendButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ChatSession chat = queued(blockKey(activity.editor.getText().toString()));
        assertEquals("chat", chat.type);
        String asked = only(chat, "user");
        // the question quotes the note it is asked about
        assertTrue(asked, asked.startsWith("What are the risks?\n>>>>\n") && asked.contains("Meeting notes about the budget"));
        // Sending clears the input field.
        assertEquals("", keyboard.aiInputView.getText().toString());

        // The table is cleared so the brainstorm request is its only row, and its key is read from
        // the table.
        SheetDatabase.getInstance().query("DELETE FROM ai", null);
        aiMenu(activity, "brainstorm");
        assertTrue(keyboard.isBrainstormMode);
        keyboard.aiInputView.setText("Names for the project");
        keyboard.aiSendButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList rows = SheetDatabase.getInstance().query("SELECT key FROM ai", null);
        assertEquals(1, rows.size());
        ChatSession brainstorm = queued((String) ((ArrayList) rows.get(0)).get(0));
        assertEquals("brainstorm", brainstorm.type);
        assertEquals("Names for the project", only(brainstorm, "user"));
    }

    @Test
    public void mindMapAiExtendsTheSelectedTopicAndWritesAnArticle() {
        signIn(true);
        wm_EditorActivity activity = openEditor("# Trip\n\n- packing\n- route\n- budget\n");
        // Running InsertTextTask with the heading span's text at offsets 0, 0 is followed by the
        // check that the mind map is open.
        NumberMarginSpan heading = activity.editor.getText().getSpans(0, 1, NumberMarginSpan.class)[0];
        new InsertTextTask(activity.editor, heading.text, 0, 0).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.mindMapOpen);

        // with no topic selected, "extend" is shown dimmed and does nothing
        activity.mindMapAiButton.performClick();
        // Row 0 of the mind map menu is "extend". Tapped with no topic selected, it queues
        // nothing.
        RecyclerView list = activity.menuPopup.contentView.findViewById(R.id.style_list_view);
        tapRow(list, 0);
        assertEquals(0, aiRows());

        TreeNode route = null;
        // Keeps the last node whose label contains "route".
        for (TreeNode node : activity.mindMapView.mindMap.allBlocks) {
            if (node.label.contains("route")) {
                route = node;
            }
        }
        assertNotNull(route);
        activity.mindMapView.selectTopic(route);
        activity.mindMapAiButton.performClick();
        list = activity.menuPopup.contentView.findViewById(R.id.style_list_view);
        tapRow(list, 0);
        ChatSession extend = queued(blockKey(activity.editor.getText().toString()));
        assertEquals("ext_node", extend.type);
        String outline = only(extend, "user");
        // In the sent outline, only the selected topic is marked with "{**}", and the root heading
        // is included.
        assertTrue(outline, outline.contains("- {**} route") && outline.contains("# Trip"));
        assertFalse(outline, outline.contains("{**} packing"));

        SheetDatabase.getInstance().query("DELETE FROM ai", null);
        activity.mindMapAiButton.performClick();
        list = activity.menuPopup.contentView.findViewById(R.id.style_list_view);
        // Row 1 queues a gen_article request and shows a dialog with the success message. The menu
        // popup is cleared afterwards.
        tapRow(list, 1);
        ArrayList rows = SheetDatabase.getInstance().query("SELECT type FROM ai", null);
        assertEquals(1, rows.size());
        assertEquals("gen_article", ((ArrayList) rows.get(0)).get(0));
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.ai_mindmap_gen_article_succ), message.getText().toString());
        assertNull(activity.menuPopup);
    }
}
