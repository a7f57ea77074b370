/*
 * Exercises the phone editor screen under Robolectric, driving it the way the app does: sheets are
 * stored first and opened by id, and keyboard menu items go through the handler the keyboard
 * installs. Dialogs are read back through ShadowDialog. Results from other screens are fed in
 * through onActivityResult or ShadowActivity.receiveResult. Editor work hops between the main
 * looper and two named task queues, so settle runs after each step before anything is asserted.
 * Stored results are read straight from SheetDatabase with query. The database and the
 * AccountManager singleton are shared state that the editor writes and the tests read.
 */
package co.renbevio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;

import com.google.android.material.textfield.TextInputLayout;

import app.editor.ui.FormatDialogFragment;
import app.sheet.SheetManager;
import app.sheet.TableDocument;
import app.sync.AccountManager;
import app.sync.ResponseDispatcher;
import app.sync.SheetDatabase;
import app.sync.TaskRunner;
import app.ui.ActionListener;
import app.ui.EditorResultHandler;
import app.ui.TableToggleListener;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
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
 * Jobs 34-38 on the phone: wm_EditorActivity opened with the extras the app sends, the keyboard's
 * image menu (photo, link, table) and the format dialog.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EditorActivityTest {

    /** Main-looper work and the sheet/folder threads until all are quiet. */
    private static void settle() {
        // Three rounds, each of which idles the main looper and then posts a marker task to each
        // named queue and waits for it to run. This gives work that is handed back and forth
        // between the looper and the queues up to three passes to finish.
        for (int round = 0; round < 3; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String queue : new String[]{"co.renbevio.android.sheet_thread", "co.renbevio.android.group_thread"}) {
                CountDownLatch latch = new CountDownLatch(1);
                TaskRunner.execute(queue, latch::countDown);
                try {
                    // A false from await means the queue did not reach the marker within 5
                    // seconds; the test fails instead of hanging.
                    assertTrue(latch.await(5, TimeUnit.SECONDS));
                } catch (InterruptedException e) {
                    // settle declares no checked exceptions, so an interrupt becomes a test
                    // failure.
                    throw new AssertionError(e);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The editor as a folder list opens it (SheetsFragment.openSheetEditor). */
    private static wm_EditorActivity open(String content, boolean showKeyboard) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), wm_EditorActivity.class);
        // The content is stored before the screen opens, and the id returned by saveContent is
        // what the editor loads.
        intent.putExtra("sheet_id", SheetManager.saveContent("0", content));
        intent.putExtra("group_title", "Inbox");
        intent.putExtra("auto_show_keyboard", showKeyboard);
        wm_EditorActivity activity = Robolectric.buildActivity(wm_EditorActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    private static String text(wm_EditorActivity activity) {
        return activity.editor.getText().toString();
    }

    /** An item of the keyboard's image button menu, through the listener the keyboard installs. */
    private static void imageMenu(wm_EditorActivity activity, int itemId) {
        // The popup is only inflated to get real MenuItem objects with the menu's ids. It is never
        // shown; the click goes straight to the dispatcher.
        PopupMenu popup = new PopupMenu(activity, activity.keyboardView.imageButton);
        popup.inflate(R.menu.wm_keyboard_image_menu);
        new ResponseDispatcher(29, activity.keyboardView).onMenuItemClick(popup.getMenu().findItem(itemId));
        settle();
    }

    private static String latestAlertMessage() {
        // Takes the newest dialog, requires it to be showing and reads its message view.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static String query(String sql, String... args) {
        // Rows come back as lists of column values. The helper returns the first column of the
        // first row, or null when nothing matched.
        ArrayList rows = SheetDatabase.getInstance().query(sql, args);
        return rows.isEmpty() ? null : (String) ((ArrayList) rows.get(0)).get(0);
    }

    @Test
    public void newSheetFromTheMainScreenIsTypedAndStored() {
        // A logged-in account is set before the main screen is built.
        AccountManager.getInstance().onLogin("test-token", "user-1");
        wm_MainActivity main = Robolectric.buildActivity(wm_MainActivity.class).setup().get();
        settle();
        // Drains every intent the main screen started while opening, so the next one read after
        // createNewSheet is the editor's.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // screens the main screen opened on its own
        }
        main.createNewSheet();
        settle();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(wm_EditorActivity.class.getName(), next.getComponent().getClassName());
        String guid = next.getStringExtra("sheet_id");

        wm_EditorActivity editor = Robolectric.buildActivity(wm_EditorActivity.class, next).setup().get();
        settle();
        assertEquals("", text(editor));
        editor.editor.getText().insert(0, "Plans for the week");
        // The sheet model follows an edit of the Editable at once, with no settle in between.
        assertEquals("Plans for the week", editor.editor.sheet.text);

        // Leaving through back both finishes the screen and stores the typed text under the id
        // carried by the intent.
        editor.onBackPressed();
        assertTrue(editor.isFinishing());
        assertEquals("Plans for the week", query("SELECT content FROM sheets WHERE guid = ?", guid));
    }

    @Test
    public void openedSheetShowsItsMarkdownAndLeavingStoresTheEdit() {
        String before = "# Title\nhello world, this is the first note";
        wm_EditorActivity activity = open(before, true);
        // The id is read before leaving because the queries below look the sheet up by it.
        String guid = activity.sheetId;
        assertEquals("Inbox", activity.getSupportActionBar().getTitle());
        assertEquals(before, text(activity));
        // the editor's own styled copy holds the same text, once
        assertEquals(before, activity.editor.content.toString());
        // With auto_show_keyboard true the caret is at the end of the text, offset 43 for this
        // 43-character note.
        assertEquals(before.length(), activity.editor.getSelectionStart());

        activity.editor.getText().insert(before.length(), " today");
        String after = before + " today";
        assertEquals(after, activity.editor.sheet.text);
        assertEquals(after, activity.editor.content.toString());

        activity.onBackPressed();
        assertEquals(after, query("SELECT content FROM sheets WHERE guid = ?", guid));
        // the stored text before the edit is kept as a version, with its word count
        assertEquals(before, query("SELECT content FROM sheets_history WHERE sheet_guid = ?", guid));
        // The old text splits on whitespace into 9 tokens, and the expected 8 leaves out the lone
        // #.
        assertEquals("8", query("SELECT word_count FROM sheets_history WHERE sheet_guid = ?", guid));
    }

    @Test
    public void cameraPhotoIsInsertedAsAnImageAtTheCaret() throws Exception {
        wm_EditorActivity activity = open("Trip\n", false);
        // Offset 5 is just past "Trip\n", the end of the text.
        activity.editor.setSelection(5);
        // The camera permission is granted up front so the take-photo item reaches the capture
        // intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA");
        imageMenu(activity, R.id.kb_take_photo);
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.media.action.IMAGE_CAPTURE", camera.intent.getAction());

        // a cancelled capture inserts nothing
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_CANCELED, new Intent());
        settle();
        assertEquals("Trip\n", text(activity));

        imageMenu(activity, R.id.kb_take_photo);
        camera = shadowOf(activity).getNextStartedActivityForResult();
        // The test writes a 40 by 30 JPEG at the path the activity chose for the capture before
        // reporting success.
        try (FileOutputStream out = new FileOutputStream(activity.cameraImagePath)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        settle();
        // Anchored at both ends, so the image token directly follows "Trip\n" with nothing after
        // it. Group 1 is the attachment key, followed by the IMG_ file name, the 40x30 size taken
        // from the bitmap and small.
        Matcher image = Pattern.compile("^Trip\n!\\[img:([^?]+)\\?IMG_[^?]+\\.jpeg\\?40x30\\?small\\]$").matcher(text(activity));
        assertTrue(text(activity), image.find());
        // The token's key must have a matching row in attachments.
        assertNotNull(query("SELECT original_filename FROM attachments WHERE key = ?", image.group(1)));

        // a tap on the image opens the preview of the sheet's images
        activity.openImage(image.group(1));
        // The preview gets the tapped key and the list of all image keys; that list holds only
        // this key because the sheet has one image.
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(wm_ImagePreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(image.group(1), preview.getStringExtra("default_key"));
        assertEquals(List.of(image.group(1)), preview.getStringArrayListExtra("all_keys"));
    }

    @Test
    public void linkDialogInsertsALinkTokenAtTheCaret() {
        wm_EditorActivity activity = open("See ", false);
        // Offset 4 is the end of "See ".
        activity.editor.setSelection(4);
        imageMenu(activity, R.id.kb_add_url);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextInputLayout) dialog.findViewById(R.id.link_text_field)).getEditText().setText(" Site ");
        ((TextInputLayout) dialog.findViewById(R.id.link_url_field)).getEditText().setText("https://example.com/a");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // The link text " Site " comes out trimmed to Site. The URL is percent-encoded, with : as
        // %3A and / as %2F, and the token ends with an empty field after the last ?.
        assertEquals("See ![lnk:Site?https%3A%2F%2Fexample.com%2Fa?]", text(activity));

        // without a link text nothing is inserted
        imageMenu(activity, R.id.kb_add_url);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextInputLayout) dialog.findViewById(R.id.link_url_field)).getEditText().setText("https://example.com/b");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("See ![lnk:Site?https%3A%2F%2Fexample.com%2Fa?]", text(activity));

        // the link's long-press menu: the floating menu the editor's selection callback fills
        ActionMode.Callback callback = activity.editor.getCustomSelectionActionModeCallback();
        // The selection covers exactly the link token, offsets 4 to the end.
        activity.editor.setSelection(4, activity.editor.length());
        ActionMode mode = activity.editor.startActionMode(callback, ActionMode.TYPE_FLOATING);
        Menu menu = mode.getMenu();
        // The callback fills the floating menu with three items in this order.
        assertEquals("[Open link, Edit, Delete]", List.of(menu.getItem(0).getTitle(), menu.getItem(1).getTitle(), menu.getItem(2).getTitle()).toString());
        callback.onActionItemClicked(mode, menu.getItem(0));
        assertEquals("https://example.com/a", shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getDataString());
        // Edit reopens the link dialog filled with the token's current text.
        callback.onActionItemClicked(mode, menu.getItem(1));
        settle();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Site", ((TextInputLayout) dialog.findViewById(R.id.link_text_field)).getEditText().getText().toString());
        dialog.dismiss();
        activity.editor.setSelection(4, activity.editor.length());
        // With the selection set over the token again, Delete removes it and leaves "See ".
        callback.onActionItemClicked(mode, menu.getItem(2));
        settle();
        assertEquals("See ", text(activity));
    }

    private static String tableJson(String first, String second) {
        // Builds a document with one table holding one row of two header cells, each a paragraph
        // with one text node. The values are pasted in unescaped, so they must not contain a quote
        // or a backslash.
        return "{\"type\":\"doc\",\"content\":[{\"type\":\"table\",\"content\":[{\"type\":\"row\",\"content\":["
                + "{\"type\":\"header\",\"content\":[{\"type\":\"paragraph\",\"content\":[{\"type\":\"text\",\"text\":\"" + first + "\"}]}]},"
                + "{\"type\":\"header\",\"content\":[{\"type\":\"paragraph\",\"content\":[{\"type\":\"text\",\"text\":\"" + second + "\"}]}]}]}]}]}";
    }

    /** The table screen as the editor starts it; the page answers the save button's script. */
    private static Intent tableScreenResult(int paraLocation, String tableText, String pageJson) {
        // A para_location of -1 with an empty table_text asks for a new table; an offset with the
        // token's body edits the table found there.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), wm_TableActivity.class);
        intent.putExtra("para_location", paraLocation);
        intent.putExtra("table_text", tableText);
        wm_TableActivity table = Robolectric.buildActivity(wm_TableActivity.class, intent).setup().get();
        // The page's answer is handed over as a JSON string literal, the form a script result
        // takes, so the TEXT:-prefixed document is quoted first.
        new ActionListener(table, new TableToggleListener(table, 2), 0).onReceiveValue(JSONObject.quote("TEXT:" + pageJson));
        settle();
        // Saving finishes the table screen with RESULT_OK, and its result intent is what the
        // editor is then given.
        assertTrue(table.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(table).getResultCode());
        return shadowOf(table).getResultIntent();
    }

    private static List<String> tokens(String text) {
        List<String> bodies = new ArrayList<>();
        // Each body runs from "![tbl:" to the first ], so only bodies without a ] are captured
        // whole.
        Matcher m = Pattern.compile("!\\[tbl:([^\\]]*)\\]").matcher(text);
        while (m.find()) {
            bodies.add(m.group(1));
        }
        return bodies;
    }

    @Test
    public void tablesAreGatedAndTheTableScreenResultIsInsertedThenReplaced() {
        wm_EditorActivity activity = open("Intro\n", false);
        imageMenu(activity, R.id.kb_add_table);
        // Without a subscription the add-table item shows the table alert and starts no table
        // screen.
        assertEquals(activity.getString(R.string.table_sub_alert), latestAlertMessage());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        activity.editor.setSelection(6);
        // Because the menu started nothing, the result is delivered directly under request code
        // 7004, inserting at the caret, offset 6 after "Intro\n".
        activity.onActivityResult(7004, Activity.RESULT_OK, tableScreenResult(-1, "", tableJson("a", "b")));
        settle();
        List<String> inserted = tokens(text(activity));
        assertEquals(1, inserted.size());
        assertTrue(text(activity).startsWith("Intro\n![tbl:"));
        // Row 0 holds the two header cells, in the order the document gave them.
        assertEquals("a", new TableDocument(inserted.get(0)).getCell(0, 0));
        assertEquals("b", new TableDocument(inserted.get(0)).getCell(0, 1));

        // typing after a table reparses the sheet with it
        activity.editor.getText().insert(activity.editor.length(), "x");
        // After typing past the table the sheet model still equals the editor text.
        assertEquals(text(activity), activity.editor.sheet.text);

        int at = text(activity).indexOf("![tbl:");
        // Passing the token's offset makes the result replace that table, so the count stays at 1
        // and the cells change from a, b to c, d.
        activity.onActivityResult(7004, Activity.RESULT_OK, tableScreenResult(at, inserted.get(0), tableJson("c", "d")));
        settle();
        List<String> replaced = tokens(text(activity));
        assertEquals(1, replaced.size());
        assertEquals("c", new TableDocument(replaced.get(0)).getCell(0, 0));
        assertEquals("d", new TableDocument(replaced.get(0)).getCell(0, 1));
    }

    @Test
    public void formatIsGatedAndItsSwitchesRewriteTheText() {
        wm_EditorActivity activity = open("hello   world\n\n\nend", false);
        // The format button is gated like tables: an alert is shown and no format_fragment is
        // added.
        activity.keyboardView.formatButton.performClick();
        settle();
        assertEquals(activity.getString(R.string.format_sub_alert), latestAlertMessage());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("format_fragment"));

        // the dialog as zoomIn shows it to a subscriber
        FormatDialogFragment format = new FormatDialogFragment();
        format.callback = new EditorResultHandler(activity, 2);
        format.show(activity.getSupportFragmentManager(), "format_fragment");
        settle();
        format.removeSpacesSwitch.setChecked(true);
        format.removeEmptyLinesSwitch.setChecked(true);
        format.insertEmptyLinesSwitch.setChecked(false);
        format.formatButton.performClick();
        settle();
        // Collapsing the three spaces gives "hello world", and dropping the two blank lines joins
        // it to "end". Each switch's state is saved in the info table as "1" or "0".
        assertEquals("hello world\nend", text(activity));
        assertEquals("1", SheetDatabase.getInstance().getInfo("format_remove_spaces"));
        assertEquals("0", SheetDatabase.getInstance().getInfo("format_insert_empty_lines"));

        format = new FormatDialogFragment();
        format.callback = new EditorResultHandler(activity, 2);
        format.show(activity.getSupportFragmentManager(), "format_fragment");
        settle();
        format.removeSpacesSwitch.setChecked(false);
        format.removeEmptyLinesSwitch.setChecked(false);
        // Run on "hello world\nend" with only inserting empty lines switched on, this adds one
        // blank line between the two lines.
        format.insertEmptyLinesSwitch.setChecked(true);
        format.formatButton.performClick();
        settle();
        assertEquals("hello world\n\nend", text(activity));
    }

    @Test
    public void removingSpacesTidiesATableJoinedToALinkLineAndKeepsTheLink() {
        String link = "![lnk:Site?https%3A%2F%2Fexample.com%2Fa?]";
        // The table is built from a cell holding three spaces, "a   b", and stored in the form
        // TableDocument produces.
        String table = new TableDocument(TableDocument.encodeContent(tableJson("a   b", "c"))).toJson();
        wm_EditorActivity activity = open(link + "\n![tbl:" + table + "]\nend", false);
        activity.editor.setSelection(link.length() + 1);
        // With the caret at the start of the table's line, DEL joins that line to the link line,
        // as the startsWith check below confirms.
        activity.editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        settle();

        FormatDialogFragment format = new FormatDialogFragment();
        format.callback = new EditorResultHandler(activity, 2);
        format.show(activity.getSupportFragmentManager(), "format_fragment");
        settle();
        format.removeSpacesSwitch.setChecked(true);
        format.removeEmptyLinesSwitch.setChecked(false);
        format.insertEmptyLinesSwitch.setChecked(false);
        format.formatButton.performClick();
        settle();
        List<String> tables = tokens(text(activity));
        assertEquals(1, tables.size());
        assertTrue(text(activity).startsWith(link + "![tbl:"));
        // Removing spaces collapses the cell to "a b", while the link token before the table comes
        // through unchanged.
        assertEquals("a b", new TableDocument(tables.get(0)).getCell(0, 0));
    }
}
