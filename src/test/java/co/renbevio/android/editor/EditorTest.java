/*
 * Drives the phone editor screen under Robolectric at a fixed 360x640dp xhdpi size. Each test
 * saves a sheet through SheetManager, launches wm_EditorActivity on its id, acts through the
 * keyboard view's buttons, the style grid's adapter, an input connection or key events, and drains
 * the main looper before it asserts. The helpers build on one another: open starts the screen,
 * tapStyle fires one grid item's click listener, and styled resets text and selection before a
 * series of taps. Later calls in a test see whatever text, selection and undo history earlier
 * calls left.
 */
package co.renbevio.android.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.recyclerview.widget.RecyclerView;

import app.sheet.SheetManager;
import app.span.NumberMarginSpan;

import co.renbevio.android.activities.wm_EditorActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import pro.renbevio.android.R;

/**
 * Jobs 34, 39, 40 and 41 on the phone editor: the keyboard's style grid, undo/redo, find in sheet
 * and the outline bar, each through the views and listeners wm_KeyboardView and wm_SliderBar set up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EditorTest {
    /**
     * Saves the content as a new sheet and passes the returned id as the "sheet_id" extra. setup()
     * takes the activity through create, start and resume, and the idle that follows runs the work
     * those steps posted.
     */
    private static wm_EditorActivity open(String content) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), wm_EditorActivity.class);
        intent.putExtra("sheet_id", SheetManager.saveContent("0", content));
        wm_EditorActivity activity = Robolectric.buildActivity(wm_EditorActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Runs every task already queued on the main looper, so work the views post during a step
     * takes effect before the next assertion reads it.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap on the style grid's item at position, through the listener the adapter binds. */
    private static void tapStyle(wm_KeyboardView keyboard, int position) {
        // The grid is never measured or laid out, so it has no child views to click; a holder of
        // view type 0 is created and bound by hand instead.
        RecyclerView grid = keyboard.styleRecyclerView;
        RecyclerView.ViewHolder holder = keyboard.styleAdapter.createViewHolder(grid, 0);
        // Gives the item the grid child layout params it would carry inside the grid before the
        // adapter binds it.
        holder.itemView.setLayoutParams(new androidx.recyclerview.widget.GridLayoutManager.LayoutParams(10, 10));
        // Binding runs the adapter's bind for this position, which is where the item's click
        // listener comes from; performClick then fires that listener.
        keyboard.styleAdapter.bindViewHolder(holder, position);
        holder.itemView.performClick();
        idle();
    }

    /** The text after the style items at positions are tapped with selStart..selEnd selected. */
    private static String styled(wm_EditorActivity activity, String text, int selStart, int selEnd, int... positions) {
        // The looper is drained after setText so work posted by the text change is done before the
        // selection is set; otherwise it could run after the taps.
        activity.editor.setText(text);
        idle();
        activity.editor.setSelection(selStart, selEnd);
        for (int position : positions) {
            tapStyle(activity.keyboardView, position);
        }
        String result = activity.editor.getText().toString();
        // Both the view's text and the editor's own content copy must agree after every styled
        // edit, not just the visible text.
        assertEquals("the editor's copy follows", result, activity.editor.content.toString());
        return result;
    }

    /**
     * Each call starts from fresh text, so one case's result does not feed the next, but the sheet
     * check at the end sees the last call's text.
     */
    @Test
    public void styleItemsWriteTheirMarkdown() {
        wm_EditorActivity activity = open("x");
        String two = "hello world\nsecond line";
        // portrait phone grid: H1, H2, H3-H6, rule, bullets, numbers, bold, italic, mark, strike,
        // quote, comment, code, code block, comment block, escape
        assertEquals("# hello world\nsecond line", styled(activity, two, 0, 5, 0));
        assertEquals("## hello world\nsecond line", styled(activity, two, 0, 5, 1));
        // Positions 2 then 1 on the same line give four hashes, so the second tap builds on the
        // first heading rather than resetting it to level two.
        assertEquals("#### hello world\nsecond line", styled(activity, two, 0, 5, 2, 1));
        // With the caret inside an existing "# " heading, H2 replaces the marker, giving "##
        // hello" rather than stacking on it.
        assertEquals("## hello", styled(activity, "# hello", 3, 3, 1));
        // The rule goes on its own line above the caret's line; the caret at offset 3 does not
        // split the text.
        assertEquals("---\nhello world\nsecond line", styled(activity, two, 3, 3, 3));
        // A selection over both lines prefixes each line with "- ", while the numbered list at the
        // next line touches only the first line, which holds the 0..5 selection.
        assertEquals("- hello world\n- second line", styled(activity, two, 0, two.length(), 4));
        assertEquals("1. hello world\nsecond line", styled(activity, two, 0, 5, 5));
        assertEquals("**hello** world\nsecond line", styled(activity, two, 0, 5, 6));
        // Offsets 2..7 cover "hello" inside "**hello**", and bold on already bold text removes
        // both marker pairs.
        assertEquals("hello x", styled(activity, "**hello** x", 2, 7, 6));
        assertEquals("*hello* world\nsecond line", styled(activity, two, 0, 5, 7));
        assertEquals("::hello:: world\nsecond line", styled(activity, two, 0, 5, 8));
        assertEquals("~~hello~~ world\nsecond line", styled(activity, two, 0, 5, 9));
        assertEquals("> hello world\nsecond line", styled(activity, two, 0, 5, 10));
        assertEquals("++hello++ world\nsecond line", styled(activity, two, 0, 5, 11));
        assertEquals("`hello` world\nsecond line", styled(activity, two, 0, 5, 12));
        assertEquals("`` hello world\nsecond line", styled(activity, two, 0, 5, 13));
        assertEquals("%% hello world\nsecond line", styled(activity, two, 0, 5, 14));
        // Escape with a collapsed caret at 3 inserts a single backslash there.
        assertEquals("hel\\lo world\nsecond line", styled(activity, two, 3, 3, 15));
        // the sheet keeps what the editor shows
        assertEquals("hel\\lo world\nsecond line", activity.editor.sheet.text);
    }

    /**
     * One bold edit gives a two-entry history: undo goes back to the opened text and its
     * selection, and redo re-applies the edit.
     */
    @Test
    public void undoRestoresTheTextAndRedoAppliesItAgain() {
        wm_EditorActivity activity = open("hello world");
        wm_KeyboardView keyboard = activity.keyboardView;
        activity.editor.setSelection(0, 5);
        tapStyle(keyboard, 6);
        assertEquals("**hello** world", activity.editor.getText().toString());
        keyboard.undoButton.performClick();
        assertEquals(View.VISIBLE, keyboard.undoContainer.getVisibility());
        assertTrue(keyboard.undoLeftButton.isEnabled());

        keyboard.undoLeftButton.performClick();
        idle();
        assertEquals("hello world", activity.editor.getText().toString());
        assertEquals("hello world", activity.editor.sheet.text);
        assertEquals(0, activity.editor.getSelectionStart());
        assertEquals(5, activity.editor.getSelectionEnd());
        // the opened text is where the history starts
        assertFalse(keyboard.undoLeftButton.isEnabled());
        assertTrue(keyboard.undoRightButton.isEnabled());

        keyboard.undoRightButton.performClick();
        idle();
        assertEquals("**hello** world", activity.editor.getText().toString());
        assertFalse(keyboard.undoRightButton.isEnabled());

        // a new edit after an undo drops what could be redone
        keyboard.undoLeftButton.performClick();
        idle();
        // The "!" is inserted straight into the Editable, and updateUndoButtons is then called
        // directly so the arrows reflect that edit before they are checked.
        activity.editor.getText().insert(activity.editor.length(), "!");
        keyboard.updateUndoButtons();
        assertEquals("hello world!", activity.editor.getText().toString());
        assertFalse(keyboard.undoRightButton.isEnabled());
    }

    /**
     * "foo bar Foo baz foo" has matches at 0, 8 and 16; the one at 8 is "Foo", so the search
     * ignores case. From a caret at 0 the first match is selected, and the arrows step through the
     * matches, each disabled at its end of the list.
     */
    @Test
    public void findSelectsMatchesInTurn() {
        wm_EditorActivity activity = open("foo bar Foo baz foo");
        wm_KeyboardView keyboard = activity.keyboardView;
        activity.editor.setSelection(0);
        keyboard.searchButton.performClick();
        assertEquals(View.VISIBLE, keyboard.searchContainer.getVisibility());

        keyboard.searchBar.setQuery("foo", true);
        idle();
        assertEquals(0, activity.editor.getSelectionStart());
        assertEquals(3, activity.editor.getSelectionEnd());
        assertFalse(keyboard.searchLeftButton.isEnabled());
        assertTrue(keyboard.searchRightButton.isEnabled());

        keyboard.searchRightButton.performClick();
        idle();
        assertEquals(8, activity.editor.getSelectionStart());
        assertTrue(keyboard.searchLeftButton.isEnabled());
        keyboard.searchRightButton.performClick();
        idle();
        assertEquals(16, activity.editor.getSelectionStart());
        assertFalse(keyboard.searchRightButton.isEnabled());
        keyboard.searchLeftButton.performClick();
        idle();
        assertEquals(8, activity.editor.getSelectionStart());
        assertEquals(11, activity.editor.getSelectionEnd());

        // no match: the selection collapses to its start and both arrows are off
        keyboard.searchBar.setQuery("zzz", true);
        idle();
        assertEquals(8, activity.editor.getSelectionStart());
        assertEquals(8, activity.editor.getSelectionEnd());
        assertFalse(keyboard.searchLeftButton.isEnabled());
        assertFalse(keyboard.searchRightButton.isEnabled());

        // Closing hides the search row and empties the query field, so a reopened search starts
        // blank.
        keyboard.searchContainer.findViewById(R.id.kb_search_close_btn).performClick();
        assertEquals(View.GONE, keyboard.searchContainer.getVisibility());
        assertEquals("", keyboard.searchEditText.getText().toString());
    }

    /**
     * The text's offsets: "# Topic\n" is 0-7, "- alpha\n" 8-15, "- beta\n" 16-22, the blank line
     * is 23, and "## Second" starts at 24. Only the two headings become items; the bullets do not.
     */
    @Test
    public void outlineListsEachHeadingOnceAndJumpsToIt() {
        wm_EditorActivity activity = open("# Topic\n- alpha\n- beta\n\n## Second\ntext one two three");
        assertEquals(View.GONE, activity.sliderBar.getVisibility());
        // a tap on the scroll thumb
        activity.onTapConfirmed();
        assertEquals(View.VISIBLE, activity.sliderBar.getVisibility());
        ArrayList items = activity.sliderBar.items;
        assertEquals(2, items.size());
        assertEquals(1, ((HashMap) items.get(0)).get("level"));
        assertEquals(2, ((HashMap) items.get(1)).get("level"));
        assertEquals(24, ((HashMap) items.get(1)).get("start"));

        RecyclerView list = activity.sliderBar.contentView.findViewById(R.id.items_view);
        // The list is measured and laid out at 600x1000 by hand so it creates child rows that
        // getChildAt can return.
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 1000);
        assertEquals("Topic", ((android.widget.TextView) list.getChildAt(0).findViewById(R.id.item_title)).getText().toString().trim());
        list.getChildAt(1).performClick();
        idle();
        // the caret does not rest in the hidden "## " marker: it stops at the end of the line before
        assertEquals(23, activity.editor.getSelectionStart());
        assertEquals(View.GONE, activity.scrollBar.getVisibility());
    }

    /** Typed as a user types: each paragraph keeps its own marker, so styles, outline and mind map see every line. */
    @Test
    public void typedParagraphsEachKeepTheirMarker() {
        // The text is committed one character at a time, newlines included, so each paragraph is
        // made by typing rather than by setText. Paragraph starts are 0, 5 and 10, and each must
        // carry exactly one NumberMarginSpan.
        wm_EditorActivity activity = open("");
        InputConnection input = activity.editor.onCreateInputConnection(new EditorInfo());
        for (char key : "Shop\nmilk\nNotes".toCharArray()) {
            input.commitText(String.valueOf(key), 1);
            idle();
        }
        assertEquals("Shop\nmilk\nNotes", activity.editor.getText().toString());
        for (int paragraph : new int[]{0, 5, 10}) {
            assertEquals(1, activity.editor.content.getSpans(paragraph, paragraph + 1, NumberMarginSpan.class).length);
        }

        activity.editor.setSelection(2);
        tapStyle(activity.keyboardView, 0);
        // After "# " was added the first line is "# Shop\n" (0-6), so offset 9 falls inside
        // "milk", which gets the bullet.
        activity.editor.setSelection(9);
        tapStyle(activity.keyboardView, 4);
        activity.editor.setSelection(activity.editor.length());
        tapStyle(activity.keyboardView, 1);
        assertEquals("# Shop\n- milk\n## Notes", activity.editor.getText().toString());
        activity.onTapConfirmed();
        assertEquals(2, activity.sliderBar.items.size());
        activity.editor.setSelection(2);
        // Ctrl plus the grave key, with the caret in the "# Shop" heading, is expected to open the
        // mind map.
        activity.editor.onKeyDown(KeyEvent.KEYCODE_GRAVE, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_GRAVE, 0, KeyEvent.META_CTRL_ON));
        idle();
        assertTrue(activity.mindMapOpen);
    }

    /** Shift+Tab on a nested list item late in a long note takes its deeper children up a level with it. */
    @Test
    public void outdentingAListItemLateInALongNoteOutdentsItsChildren() {
        // Twenty "Paragraph i" lines take 120 characters for i 0-9 and 130 for i 10-19, so the
        // list starts at 250. The caret at text.length() + 8 sits after "- a\n" (4) and "\t- b"
        // (4). Shift+Tab then strips one tab from "b" and from each deeper child below it.
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            text.append("Paragraph ").append(i).append('\n');
        }
        wm_EditorActivity activity = open(text + "- a\n\t- b\n\t\t- c\n\t\t- d");
        activity.editor.setSelection(text.length() + 8); // the end of "\t- b"
        activity.editor.onKeyDown(KeyEvent.KEYCODE_TAB, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TAB, 0, KeyEvent.META_SHIFT_ON));
        idle();
        assertEquals(text + "- a\n- b\n\t- c\n\t- d", activity.editor.getText().toString());
    }
}
