/*
 * Drives the folder menu, dialogs and drag callback of the phone home screen, and checks both the
 * visible rows and the groups table after each step. setUp resets to a signed-in install with two
 * top-level folders, Home at rank 3 and Work at rank 7. Each test opens the screen and then acts
 * through small helpers. menu long-presses a row and runs one item of the selection menu, press
 * taps a dialog button and drains the looper and folder thread, and cell reads one stored value.
 * Stored state is checked through cell, and the list through MainScreen.rows or folderRows.
 */
package co.renbevio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.activities.settings.wm_SubscribeActivity;

import app.sheet.Group;
import app.sheet.GroupManager;
import app.sync.AccountManager;
import app.sync.ReadingSettings;
import app.sync.SheetDatabase;
import app.ui.GroupViewHolder;
import app.ui.ItemDragCallback;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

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

/** Jobs 20-24 on a phone: folders made, renamed, sorted, moved, deleted, hidden and locked. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainScreenFoldersTest {
    /**
     * Used for string and resource lookups and for the application shadow that records started
     * activities.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by open; every test calls open before using menu, press or the dialog fields.
     */
    private wm_MainActivity main;

    @Before
    public void setUp() {
        MainScreen.reset();
        // Clears the shadow's record of the latest dialog, so getLatestDialog in the locking test
        // sees only dialogs opened in that test.
        ShadowDialog.reset();
        MainScreen.login();
        // With ranks 3 and 7, Home lists above Work among the user's folders.
        MainScreen.addFolder("f-home", "Home", "", 3, false);
        MainScreen.addFolder("f-work", "Work", "", 7, false);
    }

    @After
    public void tearDown() {
        MainScreen.closeAll();
    }

    private void open() {
        main = MainScreen.start().get();
    }

    /** A long press on the folder's row, then a tap on the item of the menu it brings up. */
    private void menu(String guid, int itemId) {
        // performLongClick returns true only when a listener handled the press, so a row that
        // ignores long presses fails here rather than at the menu lookup.
        assertTrue(MainScreen.row(main, guid).itemView.performLongClick());
        MenuItem item = main.menu.findItem(itemId);
        // The item must both exist and be visible in the menu the long press built; the failure
        // message names the item by its resource entry name.
        assertTrue("menu item " + app.getResources().getResourceEntryName(itemId), item != null && item.isVisible());
        main.menu.performIdentifierAction(itemId, 0);
        // Menu actions may write through the folder thread, so the settle comes before any check
        // of the table or the rows.
        MainScreen.settle();
    }

    private void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MainScreen.settle();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Returns null when the query yields no row, and otherwise the first column of the first row.
     * Values come back as strings, so checks compare "1", not 1.
     */
    private static String cell(String sql, String... args) {
        ArrayList rows = SheetDatabase.getInstance().query(sql, args);
        return rows.isEmpty() ? null : (String) ((ArrayList) rows.get(0)).get(0);
    }

    /**
     * Takes and removes the next intent the application shadow recorded, so a second call returns
     * the start after it, or null.
     */
    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void newFolderWithIconSubfolderAndRename() {
        open();
        shadowOf(main).clickMenuItem(R.id.new_group);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = main.groupDialog;
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.new_group), ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertFalse("no name yet", dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        // A name made only of spaces, including the em space U+2003, still counts as empty and
        // keeps OK disabled.
        main.groupNameInput.setText(" \u2003 ");
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        // Leading and trailing spaces still enable OK; the row added below is titled "Recipes",
        // trimmed.
        main.groupNameInput.setText("  Recipes ");
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());

        // the icon picker answers request 800 with the tapped icon's name
        dialog.findViewById(R.id.new_group_icon_btn).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(800, request.requestCode);
        assertEquals("group_icon_01", request.intent.getStringExtra("icon"));
        wm_GroupIconsActivity picker = MainScreen.track(Robolectric.buildActivity(wm_GroupIconsActivity.class, request.intent).setup()).get();
        RecyclerView icons = picker.findViewById(R.id.group_icon_view);
        icons.measure(0, 0);
        icons.layout(0, 0, 1080, 2000);
        // Position 4 is the fifth icon, which answers group_icon_05.
        icons.findViewHolderForAdapterPosition(4).itemView.performClick();
        assertTrue(picker.isFinishing());
        Intent picked = shadowOf(picker).getResultIntent();
        assertEquals("group_icon_05", picked.getStringExtra("icon"));
        // Robolectric does not route a finished activity's result back, so the picker's result
        // intent is handed to the home screen by hand.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, picked);

        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // trimmed name, new folders go on top of their level, marked new for the sync (2)
        assertEquals(Arrays.asList("Inbox", "Recipes", "Home", "Work"), MainScreen.folderRows());
        String guid = cell("SELECT guid FROM groups WHERE title = ?", "Recipes");
        // The table stores the picked icon as icon-05, while the in-memory group reports
        // group_icon_05 as its tag.
        assertEquals("icon-05", cell("SELECT icon FROM groups WHERE guid = ?", guid));
        assertEquals("2", cell("SELECT need_sync FROM groups WHERE guid = ?", guid));
        assertEquals("group_icon_05", GroupManager.getInstance().findById(guid).getGroupTag());

        // a subfolder opens its parent and sits one level in
        menu("f-home", R.id.new_folder_item);
        main.groupNameInput.setText("Garden");
        press(main.groupDialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Inbox", "Recipes", "Home", "Garden", "Work"), MainScreen.folderRows());
        Group garden = GroupManager.getInstance().findById(cell("SELECT guid FROM groups WHERE title = ?", "Garden"));
        assertEquals("f-home", garden.getParentFolder());
        assertEquals(1, garden.cachedIndex);
        // the parent's arrow folds it again
        ((GroupViewHolder) MainScreen.row(main, "f-home")).accessView.performClick();
        MainScreen.settle();
        assertEquals(Arrays.asList("Inbox", "Recipes", "Home", "Work"), MainScreen.folderRows());

        // renaming a synced folder marks it changed (1) for the sync
        menu("f-work", R.id.modify_item);
        assertEquals("Work", main.groupNameInput.getText().toString());
        main.groupNameInput.setText("Office");
        press(main.groupDialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Office", cell("SELECT title FROM groups WHERE guid = ?", "f-work"));
        assertEquals("1", cell("SELECT need_sync FROM groups WHERE guid = ?", "f-work"));
        // Confirming the rename also leaves selection mode.
        assertFalse(main.selectionMode);
    }

    @Test
    public void sortOrderAndDragReorderAreStored() {
        open();
        menu("f-work", R.id.sort_title);
        // Sorting by title stores sort_type 1 and marks the folder changed (1), the same marker a
        // rename sets.
        assertEquals("1", cell("SELECT sort_type FROM groups WHERE guid = ?", "f-work"));
        assertEquals("1", cell("SELECT need_sync FROM groups WHERE guid = ?", "f-work"));
        assertEquals(1, GroupManager.getInstance().findById("f-work").sortOrder);
        assertTrue(MainScreen.row(main, "f-work").itemView.performLongClick());
        // A second long press rebuilds the menu, so the checked item reflects the stored order.
        assertTrue("the menu shows the order in use", main.menu.findItem(R.id.sort_title).isChecked());
        // The back key is expected to end selection mode without closing the screen.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(main.selectionMode);

        // The sort_group item turns on sortMode, the mode in which rows may be dragged.
        shadowOf(main).clickMenuItem(R.id.sort_group);
        assertTrue(main.sortMode);
        // The callback is built directly and driven in the order a real drag calls it: select,
        // move, release, draw.
        ItemDragCallback drag = new ItemDragCallback(main);
        RecyclerView list = main.groupView;
        RecyclerView.ViewHolder work = MainScreen.row(main, "f-work");
        RecyclerView.ViewHolder home = MainScreen.row(main, "f-home");
        assertEquals("built-in rows stay put", 0, drag.getMovementFlags(list, MainScreen.row(main, "0")));
        assertTrue(drag.getMovementFlags(list, work) != 0);

        // Work dragged above Home and let go away from Home's row: a reorder
        drag.onSelectedChanged(work, ItemTouchHelper.ACTION_STATE_DRAG);
        // The two drag cases differ only in pendingMode: here it is -1000, which no row's y
        // matches, and below it is Home's y.
        main.pendingMode = -1000;
        drag.onMove(list, work, home);
        drag.onSelectedChanged(null, 0);
        drag.onChildDraw(new Canvas(), list, work, 0, 0, ItemTouchHelper.ACTION_STATE_DRAG, false);
        // idleFor advances the looper clock by 300 ms and runs work posted with a delay up to
        // then, which idle() alone would leave queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        MainScreen.settle();
        assertEquals(Arrays.asList("Inbox", "Work", "Home"), MainScreen.folderRows());
        // Only the order of the stored ranks is checked, not their values.
        assertTrue(Integer.parseInt(cell("SELECT rank FROM groups WHERE guid = ?", "f-work"))
                < Integer.parseInt(cell("SELECT rank FROM groups WHERE guid = ?", "f-home")));

        // Work let go on Home's row: dropped into Home
        work = MainScreen.row(main, "f-work");
        home = MainScreen.row(main, "f-home");
        drag.onSelectedChanged(work, ItemTouchHelper.ACTION_STATE_DRAG);
        main.pendingMode = (int) home.itemView.getY();
        drag.onMove(list, work, home);
        drag.onSelectedChanged(null, 0);
        drag.onChildDraw(new Canvas(), list, work, 0, 0, ItemTouchHelper.ACTION_STATE_DRAG, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        MainScreen.settle();
        assertEquals("f-home", cell("SELECT parent_folder FROM groups WHERE guid = ?", "f-work"));
        assertEquals(Arrays.asList("Inbox", "Home", "Work"), MainScreen.folderRows());
        // cachedIndex 1 marks Work as one level in, under Home.
        assertEquals(1, GroupManager.getInstance().findById("f-work").cachedIndex);
    }

    @Test
    public void deletedFolderGoesToTrashComesBackAndIsErased() {
        // Stored before the screen opens, so it is already set when the screen reads its settings
        // at start.
        SheetDatabase.getInstance().setInfo("1", "exp_trash");
        // Plans is a child of Work, to show that a delete, put back or erase carries subfolders
        // along.
        MainScreen.addFolder("f-plans", "Plans", "f-work", 1, false);
        open();
        menu("f-work", R.id.delete_item);
        press(main.quaternaryDialog, DialogInterface.BUTTON_POSITIVE);
        // The delete moves Work under the row with guid "1"; the put back later restores the empty
        // parent.
        assertEquals("1", cell("SELECT parent_folder FROM groups WHERE guid = ?", "f-work"));
        assertTrue(GroupManager.getInstance().isHidden("f-work"));
        assertTrue("the subfolder goes along", GroupManager.getInstance().isHidden("f-plans"));
        // subList(3, 8) skips the first three built-in rows; Work now lists directly after Trash,
        // and Home is the only user folder left below the separator.
        assertEquals(Arrays.asList("Trash", "Work", "-", "Inbox", "Home"), MainScreen.rows().subList(3, 8));

        menu("f-work", R.id.put_back_item);
        assertEquals("", cell("SELECT parent_folder FROM groups WHERE guid = ?", "f-work"));
        // The put back restores Work's rank 7 from setUp, so Work returns below Home.
        assertEquals("7", cell("SELECT rank FROM groups WHERE guid = ?", "f-work"));
        assertFalse(GroupManager.getInstance().isHidden("f-work"));
        assertFalse(GroupManager.getInstance().isHidden("f-plans"));
        assertEquals(Arrays.asList("Trash", "-", "Inbox", "Home", "Work"), MainScreen.rows().subList(3, 8));

        // erased: the synced row stays, marked for deletion on the server (-1), and leaves the list
        menu("f-work", R.id.delete_item);
        press(main.quaternaryDialog, DialogInterface.BUTTON_POSITIVE);
        // Erasing is offered only on a folder already in Trash, so the test deletes Work again
        // first.
        menu("f-work", R.id.erase_item);
        assertEquals(app.getString(R.string.erase_warning2), message(main.secondaryDialog));
        press(main.secondaryDialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("-1", cell("SELECT need_sync FROM groups WHERE guid = ?", "f-work"));
        // The subfolder is marked for server deletion too, not only the folder that was erased.
        assertEquals("-1", cell("SELECT need_sync FROM groups WHERE guid = ?", "f-plans"));
        assertNull(GroupManager.getInstance().findById("f-work"));
        assertFalse(MainScreen.rows().contains("Work"));
    }

    @Test
    public void hidingBuiltInRowsIsForSubscribers() {
        // A folder with guid "2" is the built-in row that lists as "Introduction", whatever title
        // is stored.
        MainScreen.addFolder("2", "intro", "", 1, false);
        open();
        menu("2", R.id.hidden_item);
        assertEquals(app.getString(R.string.close_intro_alert), message(main.favoriteDialog));
        // A free account's OK leads to the subscription screen instead of hiding the row, so
        // showIntro stays true.
        press(main.favoriteDialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(wm_SubscribeActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(ReadingSettings.getInstance().showIntro);

        // Favorites gets the same alert; no button is pressed, and all five built-in rows stay
        // listed in order.
        menu("fav", R.id.hidden_item);
        assertEquals(app.getString(R.string.fav_sub_alert), message(main.favoriteDialog));
        assertTrue(ReadingSettings.getInstance().showFav);
        assertEquals(Arrays.asList("All Sheets", "Muse", "Favorites", "Introduction", "Trash"), MainScreen.rows().subList(0, 5));
    }

    @Test
    public void lockingIsForSubscribers() {
        open();
        menu("f-work", R.id.lock_item);
        // The lock path keeps no dialog field, so the alert is read through ShadowDialog.
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.close_intro_alert), message(alert));
        assertEquals("0", cell("SELECT locked FROM groups WHERE guid = ?", "f-work"));
        // Nothing is locked and no password step is pending until the account is subscribed.
        assertNull("no lock password screen", main.pendingLockGroup);
        press(alert, DialogInterface.BUTTON_POSITIVE);
        assertEquals(wm_SubscribeActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Closing here lets the second half start a fresh home screen that reads the expired
        // subscription.
        MainScreen.closeAll();

        // a folder locked while subscribed opens without a password once the subscription is gone
        MainScreen.addFolder("f-diary", "Diary", "", 5, true);
        // An end date long past makes the subscription expired.
        AccountManager.getInstance().updateSubscription("expired", "2020-01-01", "");
        open();
        // Dismisses the dialogs the start may show for an expired account with a locked folder, so
        // the row tap below reaches the list.
        main.dismissDialogs();
        assertFalse(GroupManager.getInstance().isSyncableUnlocked("f-diary"));
        GroupViewHolder diary = (GroupViewHolder) MainScreen.row(main, "f-diary");
        // Diary has no sheets, so its count is "0".
        assertEquals("0", diary.countView.getText().toString());
        // The tap opens Diary's sheet list directly, with no password screen started first.
        diary.itemView.performClick();
        Intent sheets = nextStarted();
        assertEquals(wm_SheetsActivity.class.getName(), sheets.getComponent().getClassName());
        assertEquals("f-diary", sheets.getStringExtra("group"));
    }
}
