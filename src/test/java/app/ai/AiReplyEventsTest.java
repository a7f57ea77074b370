package app.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import app.sheet.SheetManager;
import app.sync.AccountManager;
import app.sync.SheetDatabase;

import co.renbevio.android.activities.wm_EditorActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The event bus from sync to the open editor (job 49's "AI reply inserted"): when sync has the
 * server's answers it hands the keys to AiChatManager.syncPending, whose posts (SettingsEvent) must
 * reach the editor's @Subscribe, which puts the reply into the block or drops a block the server no
 * longer knows.
 */
@RunWith(RobolectricTestRunner.class)
public class AiReplyEventsTest {
    private static String block(String key, ArrayList<ChatMessage> messages) {
        return "![ait:" + key + "?" + AiChatManager.encodeMessages(messages) + "]";
    }

    private static ArrayList<ChatMessage> messages(String... roleAndText) {
        ArrayList<ChatMessage> list = new ArrayList<>();
        for (int i = 0; i < roleAndText.length; i += 2) {
            list.add(new ChatMessage(roleAndText[i], roleAndText[i + 1]));
        }
        return list;
    }

    private static String needSync(String key) {
        return (String) ((ArrayList) SheetDatabase.getInstance().query("SELECT need_sync FROM ai WHERE key = ?", new String[]{key}).get(0)).get(0);
    }

    @Test
    public void serverAnswersReachTheOpenNote() {
        shadowOf(Looper.getMainLooper()).idle();
        SheetDatabase db = SheetDatabase.getInstance();
        db.setInfo("token-1", "token");
        db.setInfo("user-1", "user_id");
        db.setInfo("1", "ai_privacy_shown");
        AccountManager.instance = null;
        AccountManager.getInstance();

        // two requests sent earlier, both waiting for their answer (need_sync 1)
        ArrayList<ChatMessage> asked = messages("user", "Rough paragraph");
        ArrayList<ChatMessage> gone = messages("user", "Old question");
        String[] rows = {"k-answered", AiChatManager.messagesToJson(asked), "k-gone", AiChatManager.messagesToJson(gone)};
        db.query("INSERT INTO ai (key, msg, type, need_sync, timestamp) values(?, ?, 'polish', 1, 1), (?, ?, 'chat', 1, 1)", rows);
        String guid = SheetManager.saveContent("0", "Rough paragraph\n" + block("k-answered", asked) + "\nMiddle\n" + block("k-gone", gone) + "\nEnd\n");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), wm_EditorActivity.class);
        intent.putExtra("sheet_id", guid);
        wm_EditorActivity activity = Robolectric.buildActivity(wm_EditorActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // sync stores the answer and marks the unknown request, then hands both keys on
        ArrayList<ChatMessage> answered = messages("user", "Rough paragraph", "assistant", "A polished paragraph.");
        db.query("UPDATE ai SET need_sync = 0, msg = ? WHERE key = ?", new String[]{AiChatManager.messagesToJson(answered), "k-answered"});
        db.query("UPDATE ai set need_sync = -3 WHERE key = ?", new String[]{"k-gone"});
        AiChatManager.getInstance().syncPending(new ArrayList<>(List.of("k-answered")), new ArrayList<>(List.of("k-gone")));
        shadowOf(Looper.getMainLooper()).idle();

        String text = activity.editor.getText().toString();
        assertFalse(text, text.contains("k-gone"));
        assertTrue(text, text.contains("Middle") && text.contains("End"));
        Matcher reply = Pattern.compile("!\\[ait:k-answered\\?([^\\]]+)\\]").matcher(text);
        assertTrue(text, reply.find());
        ArrayList shown = AiChatManager.loadMessages(reply.group(1));
        assertEquals("A polished paragraph.", AiChatManager.lastAssistantReply(shown));
        // the answer is in the note now: its conversation is let go
        assertEquals("-1", needSync("k-answered"));
    }
}
