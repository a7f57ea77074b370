package co.renbevio.android.tablet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.sync.AccountManager;
import app.sync.SheetDatabase;

import co.renbevio.android.activities.MainScreen;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Shared steps of the tablet screen tests: a signed-in free account and a 1280x800 tablet. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw800dp-w1280dp-h800dp-land-mdpi")
public abstract class TabletScreens {
    /**
     * The app's singletons and database outlive a test method, so each method closes its screens
     * and signs out at its end (as the account page does), dropping the token and the subscription
     * state.
     */
    @After
    public void signOut() {
        MainScreen.closeAll();
        AccountManager.getInstance().logout();
    }

    /** The state a finished sign-in leaves: AccountManager.onLogin stores token and user id. */
    static void signIn() {
        // the app's start has posted its "no account" event before anyone can sign in
        shadowOf(Looper.getMainLooper()).idle();
        AccountManager.getInstance().onLogin("token-1", "user-1");
    }

    /** Runs posted and delayed main-thread work and gives the named worker threads time. */
    public static void idle() {
        for (int i = 0; i < 4; i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
    }

    public static wm_Tablet_MainActivity startMain() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), wm_Tablet_MainActivity.class);
        wm_Tablet_MainActivity activity = MainScreen.track(Robolectric.buildActivity(wm_Tablet_MainActivity.class, intent).setup()).get();
        idle();
        return activity;
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = MainScreen.track(Robolectric.buildActivity(type, intent).setup()).get();
        idle();
        return activity;
    }

    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static String content(String guid) {
        ArrayList rows = SheetDatabase.getInstance().query("SELECT content FROM sheets WHERE guid = ?", new String[]{guid});
        return rows.isEmpty() ? null : (String) ((ArrayList) rows.get(0)).get(0);
    }

    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** New sheet in the sheet pane, then text typed into it; the new sheet's guid. */
    static String newSheet(wm_Tablet_MainActivity main, String text) {
        main.groupFragment.newSheetView.performClick();
        idle();
        main.editorFragment.editor.getText().append(text);
        return main.editorFragment.currentGuid;
    }

    /** Taps the first shown row of the list whose texts include text; fails when none does. */
    static void clickRow(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (texts(row).contains(text)) {
                row.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + text + " in " + texts(list));
    }

    /** Long-presses the first sheet of the sheet pane and picks item from its menu. */
    static void chooseInSheetMenu(wm_Tablet_MainActivity main, int item) {
        main.sheetListFragment.sheetsView.getChildAt(0).performLongClick();
        idle();
        choose((AlertDialog) ShadowDialog.getLatestDialog(), main.getString(item));
    }

    static void longClickRow(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                list.getChildAt(i).performLongClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Picks the item of a list dialog as a tap would. */
    static void choose(AlertDialog menu, String item) {
        ListView list = menu.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (item.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no item " + item);
    }

    static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static String field(String guid, String column) {
        return (String) ((ArrayList) SheetDatabase.getInstance().query("SELECT " + column + " FROM sheets WHERE guid = ?", new String[]{guid}).get(0)).get(0);
    }

    /** The guid of the folder with this title. */
    static String folder(String title) {
        return (String) ((ArrayList) SheetDatabase.getInstance().query("SELECT guid FROM groups WHERE title = ?", new String[]{title}).get(0)).get(0);
    }

    /** Taps the title of a folder row with a finger (touch down and up), as a user does. */
    public static void tapFolder(wm_Tablet_MainActivity main, String title) {
        RecyclerView list = main.groupFragment.recyclerView;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (texts(row).contains(title)) {
                View label = row.findViewById(pro.renbevio.android.R.id.group_item_title);
                float x = label.getLeft() + label.getWidth() / 2f;
                float y = row.getHeight() / 2f;
                long now = android.os.SystemClock.uptimeMillis();
                row.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
                row.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
                idle();
                return;
            }
        }
        throw new AssertionError("no folder " + title + " in " + texts(list));
    }
}
