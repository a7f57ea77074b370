/*
 * Tests the phone home screen with a free account signed in. A markdown file opened through the
 * launcher is imported into the folder picked in the selector dialog and then opens in the editor.
 * Emptying the trash from its row's menu erases only the trashed sheets, and the new-sheet
 * shortcut opens an empty sheet in folder "0". start() runs the launcher and follows the intent it
 * starts to the main screen. nextStarted polls, because the import and the shortcut finish off the
 * main thread.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.sheet.Group;
import app.sheet.GroupManager;
import app.sheet.SheetManager;
import app.sync.AccountManager;
import app.sync.SheetDatabase;

import co.renbevio.android.activities.wm_EditorActivity;
import co.renbevio.android.activities.wm_LuancherActivity;
import co.renbevio.android.activities.wm_MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import pro.renbevio.android.R;

/**
 * The phone's home screen with an account: a file opened with the app is imported into the
 * folder chosen for it, and the trash is emptied from the trash row's menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainSheetsTest {
    /**
     * This application is shared with Robolectric, so its started-activity queue is the one that
     * start() reads.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void loggedIn() {
        // the app's start has posted its "no account" event before anyone can sign in
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // what the login screens leave once the server has answered (free account)
        AccountManager.getInstance().onLogin("test-token", "user-1");
    }

    /** The launcher started with the intent, then the home screen it hands on to. */
    wm_MainActivity start(Intent launch) throws Exception {
        // The launcher must hand on to the main screen. The intent it started is reused, so its
        // data and extras reach the main screen.
        Robolectric.buildActivity(wm_LuancherActivity.class, launch).setup();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(wm_MainActivity.class.getName(), next.getComponent().getClassName());
        wm_MainActivity main = Robolectric.buildActivity(wm_MainActivity.class, next).setup().get();
        SheetsTest.settle();
        return main;
    }

    /** Work on a plain thread of its own (the import runs on one) until the screen opens another. */
    public static Intent nextStarted(wm_MainActivity main) throws Exception {
        // Runs up to 50 rounds of settle plus a 50 ms sleep, about 2.5 s plus the time settle
        // takes. It returns the first intent started and null if none came.
        for (int i = 0; i < 50; i++) {
            SheetsTest.settle();
            Intent next = shadowOf(main).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(50);
        }
        return null;
    }

    static View rowAt(RecyclerView list, int position) {
        // The holder is null for a row that is not bound, and the assertion then names the missing
        // position.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    @Test
    public void openedMarkdownFileBecomesASheetInTheChosenFolder() throws Exception {
        Group folder = SheetsTest.newFolder("Imports33");
        // Written to the app's cache directory and passed as a file Uri with type text/markdown.
        // setClass sends the intent to the launcher.
        File file = new File(app.getCacheDir(), "notes33.md");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("Imported 33\n\nsecond line".getBytes(StandardCharsets.UTF_8));
        }
        Intent view = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(file), "text/markdown")
                .setClass(app, wm_LuancherActivity.class);
        wm_MainActivity main = start(view);

        // The folder choice is found as a fragment with the tag "import_group_selector".
        GroupSelectorDialog selector = (GroupSelectorDialog) main.getSupportFragmentManager().findFragmentByTag("import_group_selector");
        assertNotNull("the folder choice opens", selector);
        RecyclerView folders = selector.requireView().findViewById(R.id.group_list_view);
        // Row positions in the selector are taken to match GroupManager's visible items. If the
        // folder is not visible, position stays -1 and rowAt fails with "row -1".
        int position = -1;
        for (int i = 0; i < GroupManager.getInstance().visibleItems.size(); i++) {
            if (folder.getGuid().equals(GroupManager.getInstance().getVisibleAt(i).getGuid())) {
                position = i;
            }
        }
        rowAt(folders, position).performClick();

        // The editor is started once the import finishes, and its "sheet_id" extra names the new
        // sheet.
        Intent editor = nextStarted(main);
        assertNotNull("the imported sheet opens", editor);
        assertEquals(wm_EditorActivity.class.getName(), editor.getComponent().getClassName());
        String guid = editor.getStringExtra("sheet_id");
        assertEquals(folder.getGuid(), SheetsTest.folderOf(guid));
        ArrayList<String> guids = new ArrayList<>();
        guids.add(guid);
        String content = SheetDatabase.getInstance().getContents(guids);
        // The first line of the file starts the sheet, and the second line is kept. The whole
        // content is the failure message.
        assertTrue(content, content.startsWith("Imported 33") && content.contains("second line"));
    }

    @Test
    public void emptyTrashErasesTheTrashedSheets() throws Exception {
        Group folder = SheetsTest.newFolder("Work31t");
        SheetDatabase db = SheetDatabase.getInstance();
        // Both sheets start in the same folder, and only the first is then moved to folder "1",
        // which the test treats as the trash.
        String binned = db.createSheet(folder.getGuid(), "binned 31", false);
        String kept = db.createSheet(folder.getGuid(), "kept 31", false);
        db.moveSheet(binned, "1", folder.getGuid(), 0);
        wm_MainActivity main = start(new Intent(app, wm_LuancherActivity.class));

        // The trash's index in GroupManager.items is used as the adapter position in the home
        // screen's folder list, so the two orders must match.
        int trash = GroupManager.getInstance().items.indexOf(GroupManager.getInstance().findById("1"));
        // The long click opens the row's menu, and clean_item is then fired on that menu directly.
        rowAt(main.groupView, trash).performLongClick();
        main.menu.performIdentifierAction(R.id.clean_item, 0);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.empty_trash_warning2), ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the erase finish before checking the binned sheet, the kept one and the row count
        // of folder "1".
        SheetsTest.settle();

        assertNull(SheetManager.getInstance().findSheet(binned));
        assertEquals(folder.getGuid(), SheetsTest.folderOf(kept));
        assertEquals(0, SheetManager.countRows("1"));
    }

    @Test
    public void newSheetShortcutOpensAnEmptySheetInTheInbox() throws Exception {
        // as in a process the shortcut starts: no folders read yet
        GroupManager.getInstance().reset();
        // This intent goes straight to the main screen, without the launcher. The two extras ask
        // it to create a sheet.
        Intent shortcut = new Intent(app, wm_MainActivity.class)
                .setAction(Intent.ACTION_VIEW)
                .putExtra("shortcut_action", true)
                .putExtra("new_sheet", true);
        wm_MainActivity main = Robolectric.buildActivity(wm_MainActivity.class, shortcut).setup().get();

        Intent editor = nextStarted(main);
        assertNotNull("the new sheet opens", editor);
        assertEquals(wm_EditorActivity.class.getName(), editor.getComponent().getClassName());
        String guid = editor.getStringExtra("sheet_id");
        // The new sheet is in folder "0" and has empty contents.
        assertEquals("0", SheetsTest.folderOf(guid));
        ArrayList<String> guids = new ArrayList<>();
        guids.add(guid);
        assertEquals("", SheetDatabase.getInstance().getContents(guids));
    }
}
