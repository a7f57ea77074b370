/*
 * Checks that the phone home screen's folder counts stay in step with sheet changes made on
 * screens opened over it. Each test starts from a reset, signed-in state and builds the home
 * activity through MainScreen.start. It then opens a sheet list or editor on top, acts there, and
 * calls MainScreen.settle so the main looper and the folder thread drain. Last, it reads the count
 * text from the home screen's row, which stays in memory under the other screens. Every extra
 * screen goes through MainScreen.track so the teardown can close it.
 */
package co.renbevio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.GroupViewHolder;
import app.ui.MainSheetsTest;
import app.sync.SheetDatabase;
import app.ui.SheetItemViewHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import pro.renbevio.android.R;

/**
 * The home screen's folder counts follow the sheets made, moved and trashed on the screens above
 * it: the sheet list's reload and a sheet's typed text reach it on the bus (EventMessage).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainScreenCountsTest {
    @Before
    public void signedIn() {
        // The reset comes first because it replaces the account singleton; a login made before it
        // would be on the discarded instance.
        MainScreen.reset();
        MainScreen.login();
    }

    @After
    public void close() {
        MainScreen.closeAll();
    }

    /**
     * MainScreen.row measures and lays out the home list before looking up the holder, so a row is
     * found after the list has been rebuilt; the count is compared as text, such as "1".
     */
    private static String count(wm_MainActivity main, String guid) {
        return ((GroupViewHolder) MainScreen.row(main, guid)).countView.getText().toString();
    }

    /**
     * The extras match what the home screen sends on a folder tap: the group guid, with
     * create_sheet false. The screen is tracked and settled before it is returned, so its sheet
     * list is loaded when the caller reaches into it.
     */
    private static wm_SheetsActivity folder(String guid) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), wm_SheetsActivity.class)
                .putExtra("group", guid).putExtra("create_sheet", false);
        ActivityController<wm_SheetsActivity> controller = MainScreen.track(Robolectric.buildActivity(wm_SheetsActivity.class, intent).setup());
        MainScreen.settle();
        return controller.get();
    }

    /** Long-presses the first row of the sheet list and taps an action bar item. */
    private static void firstSheetAction(wm_SheetsActivity sheets, int item) {
        RecyclerView list = sheets.sheetListFragment.sheetsView;
        // Child 0 is the first laid-out row of the sheet list; each test here puts a single sheet
        // in the folder, so it is that sheet.
        View first = ((SheetItemViewHolder) list.getChildViewHolder(list.getChildAt(0))).itemView;
        first.performLongClick();
        // The long press starts selection first, so the action item is run against the pressed
        // sheet.
        sheets.optionsMenu.performIdentifierAction(item, 0);
    }

    @Test
    public void countsFollowMovedAndTrashedSheets() {
        MainScreen.addFolder("f-alpha", "Alpha", "", 0, false);
        MainScreen.addFolder("f-beta", "Beta", "", 1, false);
        SheetDatabase.getInstance().createSheet("f-alpha", "Packing list", false);
        wm_MainActivity main = MainScreen.start().get();
        assertEquals("1", count(main, "f-alpha"));
        assertEquals("0", count(main, "f-beta"));

        // moved to Beta on Alpha's sheet list
        wm_SheetsActivity alpha = folder("f-alpha");
        firstSheetAction(alpha, R.id.move_item);
        // The move action starts a folder picker for a result; the test answers it directly with
        // the target guid instead of running the picker screen.
        Intent picker = shadowOf(alpha).getNextStartedActivityForResult().intent;
        shadowOf(alpha).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("group_guid", "f-beta"));
        // The settle lets the move's bus event reach the home screen, which is still alive, and
        // reload its counts: Alpha drops from 1 to 0 and Beta rises from 0 to 1.
        MainScreen.settle();
        assertEquals("0", count(main, "f-alpha"));
        assertEquals("1", count(main, "f-beta"));

        // trashed on Beta's
        wm_SheetsActivity beta = folder("f-beta");
        // No confirmation is pressed here; the trash action alone is expected to bring Beta's
        // count back to 0 after the settle.
        firstSheetAction(beta, R.id.delete_item);
        MainScreen.settle();
        assertEquals("0", count(main, "f-beta"));
    }

    @Test
    public void countsFollowANewSheetWhenHomeShowsAgain() throws Exception {
        ActivityController<wm_MainActivity> home = MainScreen.start();
        wm_MainActivity main = home.get();
        assertEquals("0", count(main, "0"));

        // the New sheet button, typed in the editor it opens, then back
        main.floatingButton.performClick();
        Intent opened = MainSheetsTest.nextStarted(main);
        // Home is paused and stopped as it would be under the editor, so the count update is
        // tested for a screen that comes back rather than one kept in front.
        home.pause().stop();
        wm_EditorActivity editor = MainScreen.track(Robolectric.buildActivity(wm_EditorActivity.class, opened).setup()).get();
        editor.editor.getText().insert(0, "Shopping");
        editor.onBackPressed();
        // Restart, start and resume replay the lifecycle of returning to home; the count of row
        // "0" must go from "0" to "1" for the typed sheet.
        home.restart().start().resume();
        MainScreen.settle();
        assertEquals("1", count(main, "0"));
    }
}
