/*
 * Robolectric tests for the sheet info screen. Each test saves a sheet, opens the editor on it,
 * clicks the editor's timer menu item and builds the info activity from the intent the editor
 * started. They then check the screen's title, its word, character and reading-time statistics,
 * its dates and icons, and what its copy button puts on the clipboard. infoFromEditor is the route
 * every test takes to the screen, and value() cuts a "number\nlabel" statistic down to its number.
 * One test changes the shared ReadingSettings speed and puts it back in a finally block, so later
 * tests still see the default.
 */
package co.renbevio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import app.sheet.SheetManager;
import app.sync.ReadingSettings;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import pro.renbevio.android.R;

/**
 * Jobs 42 and 43: the sheet info screen the editor's timer item opens (dates, words, characters,
 * reading time) and its copy-as-rich-text button.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EditorInfoActivityTest {
    /**
     * Markdown with two headings and a list, shared by two tests: its markers are what the counts
     * leave out and what the copied plain text loses, while the list dashes stay.
     */
    private static final String OUTLINE = "# Topic\n- alpha\n- beta\n\n## Second\ntext one two three";

    /** The info screen as the editor's timer item starts it (request 7003). */
    private static wm_EditorInfoActivity infoFromEditor(String content) {
        // The intent targets the editor, not the info screen, so that the info screen's extras
        // come from the editor's own menu click rather than being written by the test.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), wm_EditorActivity.class);
        intent.putExtra("sheet_id", SheetManager.saveContent("0", content));
        wm_EditorActivity editor = Robolectric.buildActivity(wm_EditorActivity.class, intent).setup().get();
        // Runs work that setup posted to the main thread before the menu is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        // clickMenuItem returns false when the item is not handled, so this fails if the editor
        // has no working timer item.
        assertTrue(shadowOf(editor).clickMenuItem(R.id.timer_item));
        ShadowActivity.IntentForResult info = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(7003, info.requestCode);
        // The info screen receives the editor's sheetId under the key "sheet_guid", not
        // "sheet_id".
        assertEquals(editor.sheetId, info.intent.getStringExtra("sheet_guid"));
        // Built from the captured intent, so the screen sees exactly the extras the editor sent.
        wm_EditorInfoActivity activity = Robolectric.buildActivity(wm_EditorInfoActivity.class, info.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String value(CharSequence statistic) {
        // Keeps the text before the first newline: "8\nWords" gives "8". Text with no newline
        // comes back whole.
        return statistic.toString().split("\n")[0];
    }

    @Test
    public void timerItemOpensTheInfoWithDatesCountsAndReadingTime() {
        wm_EditorInfoActivity info = infoFromEditor(OUTLINE);
        assertEquals(info.getString(R.string.info), info.getSupportActionBar().getTitle());
        // words and characters of the text a reader sees: markers left out, spaces kept
        assertEquals("8\n" + info.getString(R.string.statistics_words), info.wordCountText.getText().toString());
        // Reading time for OUTLINE: 8 words at 284 a minute is about 1.7 seconds, and the next
        // assertion expects that to show as 00:02.
        assertEquals("38\n" + info.getString(R.string.statistics_chars), info.charsCountText.getText().toString());
        // 8 words at the default 284 words a minute
        assertEquals("00:02\n" + info.getString(R.string.reading_time), info.readTimeText.getText().toString());
        // Both sides use the same datetime_format pattern and only their first ten characters are
        // compared, so the creation time only has to match now in that leading part.
        String today = new SimpleDateFormat(info.getString(R.string.datetime_format)).format(new Date());
        assertEquals(today.substring(0, 10), value(info.createTimeText.getText()).substring(0, 10));
        // Only the label line of the modify time is checked, not its value.
        assertEquals(info.getString(R.string.modify_date), info.modifyTimeText.getText().toString().split("\n")[1]);
        // The three action icons must have drawables set, not merely exist.
        assertNotNull(info.copyTextIcon.getDrawable());
        assertNotNull(info.shareImageIcon.getDrawable());
        assertNotNull(info.historyIcon.getDrawable());
    }

    @Test
    public void countsLeaveOutHiddenTextAndReadingTimeFollowsTheSpeed() {
        // struck-through text, comments, comment blocks and image tokens are not read: "keep  this " and
        // "end"
        wm_EditorInfoActivity info = infoFromEditor("keep ~~gone~~ this ++note++\n%% hidden block\n"
                + "![img:76b0c7f9-17f2-49ae-b904-ce2ccd13d962.jpeg?IMG_1.jpeg?40x30?small]\nend");
        // Traced: "keep", "this" and "end" are the 3 words left after the hidden parts are
        // dropped.
        assertEquals("3", value(info.wordCountText.getText()));
        // Traced: "keep  this " is 11 characters and "end" is 3, giving 14, so the kept spaces
        // count.
        assertEquals("14", value(info.charsCountText.getText()));

        // each CJK character is a word; a link counts its text
        info = infoFromEditor("你好 world ![lnk:Site?https%3A%2F%2Fexample.com?]");
        // Traced: the two CJK characters count as 2 words, plus "world" and the link text "Site",
        // giving 4.
        assertEquals("4", value(info.wordCountText.getText()));
        // Traced: "你好" (2), a space, "world" (5), a space and "Site" (4) make 13 characters.
        assertEquals("13", value(info.charsCountText.getText()));

        // The speed lives on a singleton, so it is saved here and restored in the finally block
        // for later tests.
        int speed = ReadingSettings.getInstance().readingSpeed;
        try {
            ReadingSettings.getInstance().readingSpeed = 10;
            StringBuilder words = new StringBuilder();
            // 700 words at 10 a minute take 70 minutes, which makes the reading time pass the
            // one-hour mark.
            for (int i = 0; i < 700; i++) {
                words.append("word ");
            }
            info = infoFromEditor(words.toString());
            assertEquals("700", value(info.wordCountText.getText()));
            // 70 minutes shows as hours:minutes:seconds, "1:10:00", while the short case above
            // showed "00:02".
            assertEquals("1:10:00", value(info.readTimeText.getText()));
        } finally {
            ReadingSettings.getInstance().readingSpeed = speed;
        }
    }

    @Test
    public void copyPutsPlainTextAndHtmlOnTheClipboard() {
        wm_EditorInfoActivity info = infoFromEditor(OUTLINE);
        info.findViewById(R.id.copy_txt_btn).performClick();
        ClipData clip = ((ClipboardManager) info.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        // The plain text drops the "#" and "##" heading markers, keeps the list dashes and ends
        // with a newline.
        assertEquals("Topic\n- alpha\n- beta\n\nSecond\ntext one two three\n", clip.getItemAt(0).getText().toString());
        String html = clip.getItemAt(0).getHtmlText();
        // The HTML holds each heading as an h1/h2 element and the list as ul/li; contains() is
        // used so that markup around it does not matter.
        assertTrue(html, html.contains("<h1>Topic</h1><ul class=\"\"><li>alpha</li><li>beta</li></ul>"));
        assertTrue(html, html.contains("<h2>Second</h2><p>text one two three</p>"));
        // The clip description's extras carry the untouched markdown under the
        // "co.renbevio.original" key.
        assertEquals(OUTLINE, clip.getDescription().getExtras().getString("co.renbevio.original"));
        assertEquals(info.getString(R.string.copied), ShadowToast.getTextOfLatestToast());

        // an empty sheet copies nothing
        ((ClipboardManager) info.getSystemService(Context.CLIPBOARD_SERVICE)).clearPrimaryClip();
        // The clipboard was cleared just before, so a null primary clip below shows that the empty
        // sheet set nothing.
        info = infoFromEditor("");
        info.findViewById(R.id.copy_txt_btn).performClick();
        assertNull(((ClipboardManager) info.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip());
    }
}
