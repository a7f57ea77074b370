package co.renbevio.android.activities;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import app.sheet.Group;
import app.sheet.GroupManager;
import app.sync.AccountManager;
import app.sync.SessionState;
import app.sync.SheetDatabase;
import app.sync.TaskRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Shared steps of the phone main-screen tests. The app's singletons live for the JVM, so each test
 * starts from empty folder tables and a fresh account read from the info table.
 */
public final class MainScreen {
    private static final List<ActivityController<?>> started = new ArrayList<>();

    private MainScreen() {
    }

    /** Empty folders and sheets, no account, no session flags: a fresh install. */
    static void reset() {
        SheetDatabase db = SheetDatabase.getInstance();
        db.execute("DELETE FROM groups", null);
        db.execute("DELETE FROM sheets", null);
        db.execute("DELETE FROM info WHERE key NOT IN ('device', 'device_uuid', 'forget_folder_password')", null);
        AccountManager.instance = null;
        AccountManager.getInstance();
        // its "no account" event runs before anyone signs in, as on a device
        shadowOf(Looper.getMainLooper()).idle();
        GroupManager.getInstance().reset();
        GroupManager.getInstance().pendingIds.clear();
        SessionState.instance = null;
    }

    /** The state a successful login leaves: token and user id stored through onLogin. */
    static void login() {
        AccountManager.getInstance().onLogin("test-token", "user-1");
    }

    /** A folder row as a sync stores it (need_sync 0: known to the server). */
    static void addFolder(String guid, String title, String parent, int rank, boolean locked) {
        SheetDatabase.getInstance().query("INSERT INTO groups (guid, parent_folder, original_parent, title, sort_type, rank, can_delete, create_time, update_time, expanded, selected, icon, need_sync, usn, locked) VALUES (?, ?, ?, ?, 0, ?, 1, 0, 0, 0, 0, 'icon-01', 0, 1, ?)",
                new String[]{guid, parent, parent, title, String.valueOf(rank), locked ? "1" : "0"});
    }

    static ActivityController<wm_MainActivity> start() {
        ActivityController<wm_MainActivity> controller = track(Robolectric.buildActivity(wm_MainActivity.class).setup());
        settle();
        return controller;
    }

    /** Closes the screens a test opened, so they take no events of the next test. */
    public static void closeAll() {
        for (ActivityController<?> controller : new ArrayList<>(started)) {
            close(controller);
        }
    }

    /** Leaves the screen as the back key does: paused, stopped, destroyed. */
    static void close(ActivityController<?> controller) {
        if (started.remove(controller)) {
            controller.pause().stop().destroy();
        }
    }

    public static <T extends ActivityController<?>> T track(T controller) {
        started.add(controller);
        return controller;
    }

    /** Runs the main-looper work and the folder thread until both are quiet. */
    static void settle() {
        for (int round = 0; round < 3; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            CountDownLatch latch = new CountDownLatch(1);
            TaskRunner.execute("co.renbevio.android.group_thread", latch::countDown);
            try {
                latch.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The titles the folder list shows, top to bottom ("-" for the separator). */
    static List<String> rows() {
        List<String> titles = new ArrayList<>();
        for (Object item : GroupManager.getInstance().items) {
            Group group = (Group) item;
            titles.add(group.getGuid().equals("-") ? "-" : group.getTitle());
        }
        return titles;
    }

    /** The rows below the separator: the inbox and the user's folders. */
    static List<String> folderRows() {
        List<String> all = rows();
        return all.subList(all.indexOf("-") + 1, all.size());
    }

    static int position(String guid) {
        ArrayList items = GroupManager.getInstance().items;
        for (int i = 0; i < items.size(); i++) {
            if (((Group) items.get(i)).getGuid().equals(guid)) {
                return i;
            }
        }
        throw new AssertionError("no row " + guid + " in " + rows());
    }

    /** The bound row view of the folder with this guid. */
    static RecyclerView.ViewHolder row(wm_MainActivity activity, String guid) {
        RecyclerView list = activity.groupView;
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position(guid));
        if (holder == null) {
            throw new AssertionError("row " + guid + " not laid out");
        }
        return holder;
    }
}
