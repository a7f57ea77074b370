/*
 * Drives the phone-sized sheet list screen through Robolectric. Each test stores real folders and
 * sheets in the shared database, opens screens, and checks three things: which rows the
 * RecyclerView shows, what the sheets table holds, and which screens were started. open records
 * every controller so closeScreens can tear the screens down after each test. settle runs after
 * any action that posts work, so the main looper and the named task executors have drained before
 * anything is asserted. The helpers read state back from bound rows or from the sheets table, not
 * from the fragments' own lists.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;

import androidx.recyclerview.widget.RecyclerView;

import app.sheet.Group;
import app.sheet.GroupManager;
import app.sheet.Sheet;
import app.sheet.SheetManager;
import app.sync.SheetDatabase;
import app.sync.TaskRunner;

import co.renbevio.android.activities.wm_EditorActivity;
import co.renbevio.android.activities.wm_GroupSelectorActivity;
import co.renbevio.android.activities.wm_SearchActivity;
import co.renbevio.android.activities.wm_SheetsActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import pro.renbevio.android.R;

/**
 * The phone's sheet list (wm_SheetsActivity with SheetsFragment), as a free account uses it. The
 * database and the app's singletons live for the JVM, so each test works in folders of its own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SheetsTest {
    /**
     * Holds every controller made through open, in the order opened. opened.get(0) is therefore
     * the first screen a test opened, which the tests use to pause and later restart the folder
     * list.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void closeScreens() {
        // Drives each recorded controller through pause, stop and destroy, so no screen from one
        // test stays resumed while the next one runs.
        for (ActivityController<?> controller : opened) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * Runs main-thread posts, the named task threads and the frames until all are quiet. The
     * server sync thread is not waited for: with an account it keeps trying an unreachable server.
     */
    static void settle() throws Exception {
        // Runs eight rounds, each advancing the main looper's clock by 400 ms, so posts delayed by
        // up to 3.2 s in total get to run. Work that a task thread posts back to the main thread
        // is picked up in a later round.
        for (int i = 0; i < 8; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            // Iterates a copy of the key set, so a task that registers a new executor does not
            // disturb the loop. Blocking on an empty task's future waits until that executor
            // reaches it. The 10-second limit turns a stuck thread into a TimeoutException instead
            // of a hang. Every key is cast to String.
            for (Object name : new ArrayList<>(TaskRunner.executors.keySet())) {
                if (!((String) name).contains("apischeduler")) {
                    ((ExecutorService) TaskRunner.executors.get(name)).submit(() -> { }).get(10, TimeUnit.SECONDS);
                }
            }
        }
    }

    /** A new folder made as the folder dialog makes it. */
    static Group newFolder(String title) throws Exception {
        // createGroup does not hand back the group, so after settling the folder is looked up by
        // title in items. With a duplicate title, the first match in items is returned.
        GroupManager.getInstance().createGroup(title, "group_icon_01", "", null);
        settle();
        for (Object item : GroupManager.getInstance().items) {
            if (title.equals(((Group) item).getTitle())) {
                return (Group) item;
            }
        }
        // Reached when no folder carries the title after settling, so a failed creation shows up
        // here rather than as a null later.
        throw new AssertionError("folder " + title + " not listed");
    }

    <T extends android.app.Activity> T open(Class<T> screen, Intent intent) throws Exception {
        // setup runs create, start, post-create, resume and visible, so the activity is fully on
        // screen. Settling afterwards lets the loaded rows be bound before the caller reads them.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        settle();
        return controller.get();
    }

    /** Text typed into the search field. */
    static List<String> search(wm_SearchActivity search, String query) throws Exception {
        // Passing false sets the text without submitting, so the results come from the text-change
        // path. Once settled, the rows bound in the screen's search fragment are returned.
        search.searchView.setQuery(query, false);
        settle();
        return shown(search.searchFragment);
    }

    /** Opens a folder's sheet list with the extras wm_MainActivity.onGroupClicked gives. */
    wm_SheetsActivity openFolder(String guid) throws Exception {
        // Any guid is accepted, including "1", which the delete tests use to open the trash.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), wm_SheetsActivity.class);
        return open(wm_SheetsActivity.class, intent.putExtra("group", guid).putExtra("create_sheet", false));
    }

    /** The texts the list shows, top to bottom. */
    static List<String> shown(wm_SheetsActivity activity) {
        return shown(activity.sheetListFragment);
    }

    /**
     * Counts only attached child views, that is, rows laid out inside the w360dp-h640dp window;
     * rows scrolled out of view would be missing from the result. Every child is cast to
     * SheetItemViewHolder.
     */
    static List<String> shown(SheetsFragment fragment) {
        RecyclerView list = fragment.sheetsView;
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            SheetItemViewHolder holder = (SheetItemViewHolder) list.getChildViewHolder(list.getChildAt(i));
            titles.add(holder.titleView.getText().toString());
        }
        return titles;
    }

    /** The row that shows text (a long press on it starts a selection). */
    static View row(wm_SheetsActivity activity, String text) {
        // Returns the first bound row whose title equals text exactly. On a miss, the error lists
        // the titles that are shown.
        RecyclerView list = activity.sheetListFragment.sheetsView;
        for (int i = 0; i < list.getChildCount(); i++) {
            SheetItemViewHolder holder = (SheetItemViewHolder) list.getChildViewHolder(list.getChildAt(i));
            if (text.equals(holder.titleView.getText().toString())) {
                return holder.itemView;
            }
        }
        throw new AssertionError(text + " not shown in " + shown(activity));
    }

    /** The action bar item, as a tap on it runs the listener the screen set. */
    static void tapMenu(wm_SheetsActivity activity, int id) {
        // performIdentifierAction runs the item's action on the screen's optionsMenu without going
        // through a view; flags 0 asks for no extra behaviour.
        activity.optionsMenu.performIdentifierAction(id, 0);
    }

    static String message(Dialog dialog) {
        // Fails when the dialog was dismissed or never shown. android.R.id.message is the
        // framework id of an AlertDialog's message text.
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** A sheet stored in a folder, as the editor or a sync stores it. */
    static String sheet(Group folder, String text) {
        // Returns the new sheet's guid, which folderOf and SheetManager.findSheet use later.
        return SheetDatabase.getInstance().createSheet(folder.getGuid(), text, false);
    }

    static String folderOf(String guid) {
        // Rows with a negative need_sync are skipped, so such a sheet reads as null, just like a
        // missing row. The delete test relies on this for the empty sheet. Each row comes back as
        // a list of columns, hence the two get(0) calls.
        ArrayList rows = SheetDatabase.getInstance().query("SELECT folder FROM sheets WHERE guid = ? and need_sync >= 0", new String[]{guid});
        return rows.isEmpty() ? null : (String) ((ArrayList) rows.get(0)).get(0);
    }

    @Test
    public void folderListsItsOwnSheetsNewestFirst() throws Exception {
        Group work = newFolder("Work26");
        Group other = newFolder("Other26");
        sheet(work, "alpha");
        sheet(other, "elsewhere");
        sheet(work, "beta");

        wm_SheetsActivity activity = openFolder(work.getGuid());

        assertEquals("Work26", activity.getSupportActionBar().getTitle().toString());
        // beta was stored after alpha, so newest first puts it on top. elsewhere belongs to the
        // other folder and must not appear.
        assertEquals(List.of("beta", "alpha"), shown(activity));
        assertTrue(activity.fabButton.isShown());
    }

    @Test
    public void fabMakesAnEmptySheetInTheFolderAndOpensIt() throws Exception {
        Group work = newFolder("Work27");
        wm_SheetsActivity activity = openFolder(work.getGuid());

        activity.fabButton.performClick();
        settle();

        // getNextStartedActivity consumes the intent, so a later call sees only screens started
        // after this one.
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertNotNull("the editor opens", editor);
        assertEquals(wm_EditorActivity.class.getName(), editor.getComponent().getClassName());
        // The FAB has already stored an empty sheet in this folder before the editor starts. Its
        // guid arrives as sheet_id, and its content is checked to be the empty string.
        String guid = editor.getStringExtra("sheet_id");
        assertEquals(work.getGuid(), folderOf(guid));
        assertEquals("Work27", editor.getStringExtra("group_title"));
        ArrayList<String> guids = new ArrayList<>();
        guids.add(guid);
        assertEquals("", SheetDatabase.getInstance().getContents(guids));

        // typed in the editor while the list waits behind it; back on the list the sheet shows
        ActivityController<?> list = opened.get(0);
        // The list is paused and stopped as the editor covers it. The edit is saved through
        // SheetManager, and restarting the list must bring the typed text into its row.
        list.pause().stop();
        Sheet sheet = SheetManager.getInstance().findSheet(guid);
        sheet.updateContent(0, "typed");
        sheet.saveToDatabase();
        list.restart().resume();
        settle();
        assertEquals(List.of("typed"), shown(activity));

        // a sheet that a reload brings in (sync, a merged conflict) shows in the open list
        sheet(work, "synced");
        // The sheet goes straight into the database. notifyChanged(true, null) is the reload after
        // which it must show on top as the newest.
        SheetManager.getInstance().notifyChanged(true, null);
        settle();
        assertEquals(List.of("synced", "typed"), shown(activity));
    }

    @Test
    public void dragInSortModeSavesTheNewOrder() throws Exception {
        Group work = newFolder("Work28");
        sheet(work, "a");
        sheet(work, "b");
        sheet(work, "c");
        wm_SheetsActivity activity = openFolder(work.getGuid());
        assertTrue(activity.optionsMenu.findItem(R.id.sort_sheet).isVisible());

        // clickMenuItem goes through the activity's item handler. sortMode must be set at once,
        // while the rebinding waits for settle.
        shadowOf(activity).clickMenuItem(R.id.sort_sheet);
        assertTrue(activity.sheetListFragment.sortMode);
        settle();
        // the drag helper's calls for a drag of the top row one place down, then its release
        RecyclerView list = activity.sheetListFragment.sheetsView;
        // ItemTouchHelper keeps its callback in the private field mCallback. Reading it by
        // reflection lets the test call the drag callbacks directly instead of producing touch
        // events.
        Field field = ItemTouchHelper.class.getDeclaredField("mCallback");
        field.setAccessible(true);
        ItemTouchHelper.Callback callback = (ItemTouchHelper.Callback) field.get(activity.sheetListFragment.touchHelper);
        RecyclerView.ViewHolder top = list.findViewHolderForAdapterPosition(0);
        RecyclerView.ViewHolder second = list.findViewHolderForAdapterPosition(1);
        // Non-zero movement flags show that the top row may be dragged at all in sort mode.
        assertTrue(callback.getMovementFlags(list, top) != 0);
        callback.onSelectedChanged(top, ItemTouchHelper.ACTION_STATE_DRAG);
        assertTrue(callback.onMove(list, top, second));
        // These calls follow the select, move and release sequence the helper makes for a drop,
        // then a draw. settle lets any save they post finish before the folder is reopened.
        callback.onSelectedChanged(null, ItemTouchHelper.ACTION_STATE_IDLE);
        callback.onChildDraw(new Canvas(), list, top, 0f, 0f, ItemTouchHelper.ACTION_STATE_DRAG, false);
        settle();

        wm_SheetsActivity again = openFolder(work.getGuid());
        // Before the drag, newest first shows c, b, a. Moving the top row c one place down gives
        // b, c, a. Seeing that order in a freshly opened screen proves the order was stored, not
        // only drawn.
        assertEquals(List.of("b", "c", "a"), shown(again));

        // no sorting offered for a folder with a single sheet
        Group single = newFolder("Single28");
        sheet(single, "only");
        // A folder with one sheet has nothing to reorder, so the sort item must be hidden.
        assertFalse(openFolder(single.getGuid()).optionsMenu.findItem(R.id.sort_sheet).isVisible());
    }

    @Test
    public void favouriteAndPinShowTheSubscriptionGateToAFreeAccount() throws Exception {
        Group work = newFolder("Work29");
        String first = sheet(work, "first");
        String pinned = sheet(work, "pinned elsewhere");
        // pinned while subscribed (on another device, say): a free account sees no pin and no pin order
        SheetManager.getInstance().findSheet(pinned).setPinned(true);
        String later = sheet(work, "later");
        wm_SheetsActivity activity = openFolder(work.getGuid());
        // Stored in the order first, pinned elsewhere, later, so newest first gives later, pinned
        // elsewhere, first. The stored pin did not lift its sheet to the top.
        assertEquals(List.of("later", "pinned elsewhere", "first"), shown(activity));
        SheetItemViewHolder holder = (SheetItemViewHolder) activity.sheetListFragment.sheetsView.getChildViewHolder(row(activity, "pinned elsewhere"));
        assertEquals(View.GONE, holder.pinView.getVisibility());

        // The long press starts selection on this row. Both the favourite and the pin action must
        // then open the subscription dialog instead of changing the sheet.
        row(activity, "first").performLongClick();
        assertTrue(activity.sheetListFragment.selectionMode);
        tapMenu(activity, R.id.fav_item);
        assertEquals(activity.getString(R.string.fav_sub_alert), message(ShadowDialog.getLatestDialog()));
        // The favourite dialog is dismissed so the latest dialog checked next is the pin one.
        ShadowDialog.getLatestDialog().dismiss();
        tapMenu(activity, R.id.pin_item);
        assertEquals(activity.getString(R.string.pin_sub_alert), message(ShadowDialog.getLatestDialog()));
        settle();

        // No flag changed: first got neither favourite nor pin, and later was not pinned as a side
        // effect.
        assertFalse(SheetManager.getInstance().findSheet(first).favorite);
        assertFalse(SheetManager.getInstance().findSheet(first).pinned);
        assertFalse(SheetManager.getInstance().findSheet(later).pinned);
    }

    @Test
    public void movedSheetsLeaveTheFolderAndTheScreenFollowsTheLastOne() throws Exception {
        Group from = newFolder("From30");
        Group to = newFolder("To30");
        String one = sheet(from, "one");
        String two = sheet(from, "two");
        wm_SheetsActivity activity = openFolder(from.getGuid());

        // Each pass selects one row, taps move, and answers the folder picker with RESULT_OK and
        // the target group_guid, as the picker would.
        for (String text : List.of("one", "two")) {
            row(activity, text).performLongClick();
            tapMenu(activity, R.id.move_item);
            Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(wm_GroupSelectorActivity.class.getName(), picker.getComponent().getClassName());
            assertTrue(picker.getBooleanExtra("move_sheet", false));
            // receiveResult delivers the answer to the activity as the result of the picker
            // request recorded just above.
            shadowOf(activity).receiveResult(picker, android.app.Activity.RESULT_OK, new Intent().putExtra("group_guid", to.getGuid()));
            settle();
            // After the first move, only two remains in the list, and selection mode has ended.
            if (text.equals("one")) {
                assertEquals(to.getGuid(), folderOf(one));
                assertEquals(List.of("two"), shown(activity));
                assertFalse(activity.sheetListFragment.selectionMode);
            }
        }
        // the emptied folder gives way to the one the sheets went to
        assertEquals(to.getGuid(), folderOf(two));
        // Once the last sheet has left, the screen's groupGuid and title switch to the target
        // folder, which now lists both sheets.
        assertEquals(to.getGuid(), activity.groupGuid);
        assertEquals("To30", activity.getSupportActionBar().getTitle().toString());
        assertEquals(2, shown(activity).size());
    }

    @Test
    public void deleteMovesToTrashAndPutBackReturnsTheSheet() throws Exception {
        Group work = newFolder("Work31");
        String keep = sheet(work, "keep");
        String bin = sheet(work, "bin 31");
        String blank = sheet(work, "");
        wm_SheetsActivity activity = openFolder(work.getGuid());

        // An empty sheet is titled with the empty_sheet string, so that is the text used to find
        // its row. This and the next press select two rows.
        row(activity, activity.getString(R.string.empty_sheet)).performLongClick();
        row(activity, "bin 31").performLongClick();
        tapMenu(activity, R.id.delete_item);
        settle();
        assertEquals(List.of("keep"), shown(activity));
        // A deleted sheet is stored in folder "1", the trash that openFolder("1") opens below.
        assertEquals("1", folderOf(bin));
        // an empty sheet is dropped rather than kept in the trash
        assertNull(folderOf(blank));

        wm_SheetsActivity trash = openFolder("1");
        assertTrue(shown(trash).contains("bin 31"));
        // The trash screen hides the FAB.
        assertFalse(trash.fabButton.isShown());
        row(trash, "bin 31").performLongClick();
        tapMenu(trash, R.id.put_back_item);
        settle();
        // put back must restore Work31 as the sheet's folder. keep, never selected, stays where it
        // was.
        assertEquals(work.getGuid(), folderOf(bin));
        assertFalse(shown(trash).contains("bin 31"));
        assertEquals(work.getGuid(), folderOf(keep));
    }

    @Test
    public void eraseInTrashRemovesTheSheetForGood() throws Exception {
        Group work = newFolder("Work31e");
        String gone = sheet(work, "erase 31");
        wm_SheetsActivity activity = openFolder(work.getGuid());
        row(activity, "erase 31").performLongClick();
        tapMenu(activity, R.id.delete_item);
        settle();

        wm_SheetsActivity trash = openFolder("1");
        row(trash, "erase 31").performLongClick();
        tapMenu(trash, R.id.erase_item);
        // Erasing asks first. The confirm dialog's text is checked, and only its positive button
        // goes ahead.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(trash.getString(R.string.erase_sheet_warning2), message(confirm));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();

        assertFalse(shown(trash).contains("erase 31"));
        // A null from findSheet shows the sheet is gone from SheetManager, not merely hidden from
        // the trash list.
        assertNull(SheetManager.getInstance().findSheet(gone));
    }

    @Test
    public void searchFromAFolderFindsItsMatchingSheetsAndBackShowsAllAgain() throws Exception {
        Group work = newFolder("Work32");
        Group other = newFolder("Other32");
        sheet(work, "hay");
        sheet(other, "needle elsewhere");
        // The query below is upper case and ends in a backslash, so matching must ignore case and
        // take the backslash as text. Only the Work32 sheet may match, since the search starts
        // from that folder.
        sheet(work, "Needle at C:\\x");
        wm_SheetsActivity activity = openFolder(work.getGuid());

        shadowOf(activity).clickMenuItem(R.id.search_item);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(wm_SearchActivity.class.getName(), intent.getComponent().getClassName());
        // The started intent is used to build the search screen itself, so it carries the folder
        // the search came from.
        wm_SearchActivity search = open(wm_SearchActivity.class, intent);
        assertEquals(List.of("Needle at C:\\x"), search(search, "NEEDLE AT C:\\"));

        // back on the folder, the next layout (the keyboard going, say) shows the whole folder
        search.onBackPressed();
        settle();
        activity.sheetListFragment.sheetsView.requestLayout();
        settle();
        // Both Work32 sheets show again, newest first, while the other folder's needle still does
        // not.
        assertEquals(List.of("Needle at C:\\x", "hay"), shown(activity));
    }

    @Test
    public void searchOfAllSheetsTakesQuotesAndBackslashesLiterallyAndLeavesOutTheTrash() throws Exception {
        Group work = newFolder("Work32s");
        sheet(work, "it's 32");
        sheet(work, "path C:\\temp32");
        String binned = sheet(work, "it's binned 32");
        // The binned sheet is moved into folder "1", the trash, so no query below may return it.
        SheetDatabase.getInstance().moveSheet(binned, "1", work.getGuid(), 0);

        wm_SearchActivity search = open(wm_SearchActivity.class, new Intent(RuntimeEnvironment.getApplication(), wm_SearchActivity.class));
        // The apostrophe is matched as text: it's finds it's 32, and the trashed it's binned 32
        // stays out.
        assertEquals(List.of("it's 32"), search(search, "it's"));
        assertEquals(List.of("path C:\\temp32"), search(search, "C:\\TEMP32"));
        assertEquals(List.of(), search(search, "binned 32"));
        // With no results, noDataView is visible and shows the no_search_result text.
        assertEquals(View.VISIBLE, search.searchFragment.noDataView.getVisibility());
        assertEquals(search.getString(R.string.no_search_result), search.searchFragment.noDataView.getText().toString());
        search.onBackPressed();
        settle();
    }

    @Test
    public void movingEveryMatchOfAFolderSearchTakesTheFolderScreenToTheTarget() throws Exception {
        Group from = newFolder("From32m");
        Group to = newFolder("To32m");
        String guid = sheet(from, "needle 32m");
        wm_SheetsActivity activity = openFolder(from.getGuid());
        shadowOf(activity).clickMenuItem(R.id.search_item);
        ActivityController<?> folderScreen = opened.get(0);
        // The folder screen is stopped, as it is while the search screen covers it.
        folderScreen.pause().stop();
        wm_SearchActivity search = open(wm_SearchActivity.class, shadowOf(activity).getNextStartedActivity());
        search(search, "needle 32m");

        SheetsFragment results = search.searchFragment;
        RecyclerView list = results.sheetsView;
        // The single match is selected in the search fragment and moved through that fragment's
        // menu, with the picker answered as before.
        list.getChildAt(0).performLongClick();
        results.menu.performIdentifierAction(R.id.move_item, 0);
        Intent picker = shadowOf(search).getNextStartedActivityForResult().intent;
        shadowOf(search).receiveResult(picker, android.app.Activity.RESULT_OK, new Intent().putExtra("group_guid", to.getGuid()));
        settle();
        assertEquals(to.getGuid(), folderOf(guid));
        // With every match moved away, the search screen finishes itself.
        assertTrue(search.isFinishing());

        // On return, the folder screen has followed the sheet to its new folder instead of listing
        // the emptied one.
        folderScreen.restart().resume();
        settle();
        assertEquals(to.getGuid(), activity.groupGuid);
        assertEquals(List.of("needle 32m"), shown(activity));
    }
}
