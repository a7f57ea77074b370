/*
 * Tests sync end to end against the AppServer that SignIn provides. Each test signs an account in
 * through the home screen's login prompt. It makes changes through screens or straight through
 * SheetDatabase, then awaits the matching records on the server. newPhone() then empties the local
 * database and attachment files and resets the singletons by nulling their static instances, in an
 * order that matters. A second sign-in must bring the data back. phone() copies the info, groups
 * and sheets tables into an attached SQLite file and back, so that one install can play two
 * devices.
 */
package app.ui;

import static app.ui.SheetsTest.folderOf;
import static app.ui.SheetsTest.newFolder;
import static app.ui.SheetsTest.row;
import static app.ui.SheetsTest.settle;
import static app.ui.SheetsTest.sheet;
import static app.ui.SheetsTest.tapMenu;
import static co.renbevio.android.activities.SignIn.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.KeyEvent;

import androidx.appcompat.app.AlertDialog;

import app.sheet.Group;
import app.sheet.GroupManager;
import app.sheet.Sheet;
import app.sheet.SheetManager;
import app.sync.AccountManager;
import app.sync.AttachmentCache;
import app.sync.DisplayUtils;
import app.sync.IntHolder;
import app.sync.SessionState;
import app.sync.SheetDatabase;
import app.sync.SyncManager;
import app.sync.TaggedText;

import appserver.Accounts;
import appserver.AppServer;
import appserver.Notes;

import co.renbevio.android.activities.SignIn;
import co.renbevio.android.activities.settings.wm_ChangeLockPasswordActivity;
import co.renbevio.android.activities.settings.wm_StorageActivity;
import co.renbevio.android.activities.wm_EditorActivity;
import co.renbevio.android.activities.wm_LoginActivity;
import co.renbevio.android.activities.wm_MainActivity;
import co.renbevio.android.activities.wm_SheetsActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import pro.renbevio.android.R;

/**
 * Jobs 54 and 55 against the server stand-in: what one install makes reaches the server through
 * the app's own timer, and a second install of the account (a new phone: the database and files
 * emptied, a new login) gets it back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServerSyncTest {
    /**
     * The same password is used to register and later to log in, so the second sign-in matches.
     */
    private static final String PASSWORD = "secret123";
    /**
     * Tracks each screen opened in a test, so closeScreens can destroy them.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private AppServer server;

    @Before
    public void standIn() throws Exception {
        server = SignIn.server();
        SignIn.drainApi();
        // Runs newPhone even before the first sign-in, so no local state from an earlier test
        // remains.
        newPhone();
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> controller : opened) {
            controller.pause().stop().destroy();
        }
        // Logs out only when signed in, which leaves the next test without an account.
        if (AccountManager.getInstance().isLoggedIn()) {
            AccountManager.getInstance().logout();
        }
    }

    /** A new phone: the app's database and files emptied (the device id kept), its state read afresh. */
    private static void newPhone() throws Exception {
        // the old phone stops (no new sync pass starts) and its transfers in flight end first:
        // their answers count them down
        AccountManager.getInstance().token = null;
        SyncManager sync = SyncManager.getInstance();
        // The wait ends only when the active, retry and pending counters are all zero or below.
        await("the old phone's sync quiet", () -> sync.activeJobs <= 0 && sync.retryIndex <= 0 && sync.pendingCount <= 0);
        SignIn.drainApi();
        // The database and the files are cleared before new AccountManager and AttachmentCache
        // instances exist, so the new instances start from the emptied state.
        SheetDatabase.getInstance().clearAll();
        AttachmentCache.getInstance().clearAll();
        AttachmentCache.instance = null;
        AccountManager.instance = null;
        // Called at once, so the new instance's start work is posted and then run by SignIn.idle
        // below.
        AccountManager.getInstance();
        // its "no account" event runs before anyone signs in, as on a device
        SignIn.idle();
        // The folder list, the sheets in memory, the session and the sync state are cleared only
        // after the new account instance's work has run.
        GroupManager.getInstance().reset();
        SheetManager.getInstance().clearAll();
        SessionState.instance = null;
        SyncManager.getInstance().resetState();
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) throws Exception {
        // settle runs after setup, so the screen's posted and background work is done before the
        // screen is returned.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        settle();
        return controller.get();
    }

    private wm_SheetsActivity openFolder(String guid) throws Exception {
        // Opens the sheet list of one folder, and the create_sheet extra set to false keeps it
        // from starting a new sheet.
        return open(wm_SheetsActivity.class, new Intent(RuntimeEnvironment.getApplication(), wm_SheetsActivity.class)
                .putExtra("group", guid).putExtra("create_sheet", false));
    }

    /** The home screen, its login prompt, the account signed in there (registered when new). */
    private wm_MainActivity signIn(String email, boolean register, boolean paid) throws Exception {
        // With no account signed in, the home screen must start the login screen, and that started
        // intent is then driven through SignIn.
        wm_MainActivity home = open(wm_MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), wm_MainActivity.class));
        Intent prompt = shadowOf(home).getNextStartedActivity();
        assertEquals(wm_LoginActivity.class.getName(), prompt.getComponent().getClassName());
        wm_LoginActivity login = SignIn.open(prompt);
        if (register) {
            SignIn.register(login, email, PASSWORD);
        } else {
            SignIn.logIn(login, email, PASSWORD);
        }
        if (paid) {
            // the test's own call on the stand-in: nothing in the app makes an account paid
            server.accounts.makePaid(server.accounts.find(email), 30);
        }
        // Returns the login result to the home screen, which then continues signed in.
        SignIn.returnTo(home, prompt, login);
        return home;
    }

    private static String cell(String sql, String arg) {
        // Runs the query with one bound argument. The result is a list of rows, each a list of
        // columns, and only the first column of the first row is returned. When no row matches,
        // the result is null.
        ArrayList rows = SheetDatabase.getInstance().query(sql, new String[]{arg});
        return rows.isEmpty() ? null : (String) ((ArrayList) rows.get(0)).get(0);
    }

    /** The note's text, once downloaded (need_sync_content 0); null before. */
    private static String downloaded(String guid) {
        return "0".equals(cell("SELECT need_sync_content FROM sheets WHERE guid = ?", guid))
                ? cell("SELECT content FROM sheets WHERE guid = ?", guid) : null;
    }

    /** Job 54: folders and notes made, edited, moved, trashed and erased come back on a new phone. */
    @Test
    public void notesAndFoldersComeBackOnASecondInstall() throws Exception {
        // Registers a new account with no subscription.
        signIn("sync@mail.example", true, false);
        Accounts.Account account = server.accounts.find("sync@mail.example");
        Group trips = newFolder("Trips");
        String plan = sheet(trips, "Plan\nday one");
        String groceries = sheet(trips, "Groceries");
        String bin = sheet(trips, "Bin me");
        String gone = sheet(trips, "Erase me");
        // Four notes on the server, and the last one made no longer marked as needing sync, show
        // that the first pass is done.
        await("the folder and the notes on the server", () -> account.notes.folders.containsKey(trips.getGuid())
                && account.notes.articles.size() == 4 && "0".equals(cell("SELECT need_sync FROM sheets WHERE guid = ?", gone)));
        // The content version before the edit, so the await below can tell when the edited text
        // has gone up.
        int firstText = account.notes.articles.get(plan).contentUsn;

        Sheet edited = SheetDatabase.getInstance().getSheet(plan);
        // The edit goes straight to the sheet and its database row, without the editor.
        edited.updateContent(0, "Plan\nday one\nday two");
        edited.saveToDatabase();
        wm_SheetsActivity folder = openFolder(trips.getGuid());
        row(folder, "Groceries").performLongClick();
        tapMenu(folder, R.id.move_item);
        // The move asks for a folder through a started activity, and the test answers it with
        // folder "0".
        Intent picker = shadowOf(folder).getNextStartedActivityForResult().intent;
        shadowOf(folder).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("group_guid", "0"));
        settle();
        // Both long clicks select their rows, so the one delete moves both sheets to folder "1".
        row(folder, "Bin me").performLongClick();
        row(folder, "Erase me").performLongClick();
        tapMenu(folder, R.id.delete_item);
        settle();
        wm_SheetsActivity trash = openFolder("1");
        // Only the note trashed for erasing is then erased, after the confirm dialog.
        row(trash, "Erase me").performLongClick();
        tapMenu(trash, R.id.erase_item);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // Waits for four things on the server: a newer content version for the plan, the groceries
        // in "0", the binned note in "1" and the erased note marked erased.
        await("the changes on the server", () -> account.notes.articles.get(plan).contentUsn > firstText
                && account.notes.articles.get(groceries).folder.equals("0") && account.notes.articles.get(bin).folder.equals("1")
                && account.notes.articles.get(gone).erased);
        // The expected texts are read before the wipe; the other two notes are expected to hold
        // only their titles.
        List<String> texts = List.of(cell("SELECT content FROM sheets WHERE guid = ?", plan), "Groceries", "Bin me");

        newPhone();
        signIn("sync@mail.example", false, false);
        // Text arrives after the sign-in on the new install, so each note is checked only once all
        // three have downloaded.
        await("the notes' text back", () -> downloaded(plan) != null && downloaded(groceries) != null && downloaded(bin) != null);
        assertEquals(texts, List.of(downloaded(plan), downloaded(groceries), downloaded(bin)));
        assertEquals("Plan\nday one\nday two", downloaded(plan));
        assertEquals("Trips", cell("SELECT title FROM groups WHERE guid = ?", trips.getGuid()));
        assertEquals(trips.getGuid(), folderOf(plan));
        assertEquals("0", folderOf(groceries));
        assertEquals("1", folderOf(bin));
        // The erased note is not recreated on the new install.
        assertNull(cell("SELECT guid FROM sheets WHERE guid = ?", gone));
    }

    /** Job 55: a picture in a note goes up encrypted and comes back, the same bytes, on a new phone. */
    @Test
    public void pictureComesBackOnASecondInstall() throws Exception {
        signIn("photo@mail.example", true, false);
        Accounts.Account account = server.accounts.find("photo@mail.example");
        // A 200 by 120 picture in one solid colour, saved as JPEG at quality 90.
        Bitmap picture = Bitmap.createBitmap(200, 120, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(30, 120, 200));
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "beach.jpeg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        IntHolder width = new IntHolder();
        IntHolder height = new IntHolder();
        TaggedText name = new TaggedText();
        // storeFile fills in the width, height and name holders and returns the key that the
        // note's image tag uses.
        String key = AttachmentCache.getInstance().storeFile(file, false, width, height, name);
        byte[] original = Files.readAllBytes(AttachmentCache.getInstance().getOriginal(key).toPath());
        String note = SheetDatabase.getInstance().createSheet("0",
                "Beach\n![img:" + key + "?" + name.text + "?" + width.value + "x" + height.value + "?small]", false);
        // Waits until the file is on the server and registered, and the note has uploaded content.
        await("the picture and its note on the server", () -> server.files.byKey.containsKey(key) && server.files.byKey.get(key).registered
                && account.notes.articles.containsKey(note) && account.notes.articles.get(note).zipContent != null);

        newPhone();
        signIn("photo@mail.example", false, false);
        await("the note back", () -> downloaded(note) != null);
        // Signing in downloads the note but not the picture. Opening the note in the editor brings
        // the picture down.
        assertNull(AttachmentCache.getInstance().getOriginal(key));
        open(wm_EditorActivity.class, new Intent(RuntimeEnvironment.getApplication(), wm_EditorActivity.class)
                .putExtra("sheet_id", note).putExtra("group_title", "Inbox"));
        await("the picture back", () -> AttachmentCache.getInstance().getOriginal(key) != null);
        // The restored file must match the original byte for byte.
        assertArrayEquals(original, Files.readAllBytes(AttachmentCache.getInstance().getOriginal(key).toPath()));

        // The server's usage figure must exceed the picture's size. The app's figure must then
        // equal it, and the storage screen must show it through DisplayUtils.formatSize.
        long used = server.accounts.usedSpace(account);
        assertTrue(used > original.length);
        await("the account's storage", () -> AccountManager.getInstance().usedSpace == used);
        wm_StorageActivity storage = open(wm_StorageActivity.class, new Intent(RuntimeEnvironment.getApplication(), wm_StorageActivity.class));
        assertEquals(String.format(storage.getString(R.string.cloud_space_used), DisplayUtils.formatSize(used)),
                storage.usedSpaceView.getText().toString());
    }

    /** Job 44 while a picture goes up: a map open on another note keeps its root, and its topics go into the note. */
    @Test
    public void mapOpenWhileAPictureGoesUpStaysEditable() throws Exception {
        signIn("map@mail.example", true, false);
        String plan = SheetDatabase.getInstance().createSheet("0", "# Plan\n- beach", false);
        // Waits until the note has synced before the editor opens on it.
        await("the note on the server", () -> "0".equals(cell("SELECT need_sync FROM sheets WHERE guid = ?", plan)));
        wm_EditorActivity editor = open(wm_EditorActivity.class, new Intent(RuntimeEnvironment.getApplication(), wm_EditorActivity.class)
                .putExtra("sheet_id", plan).putExtra("group_title", "Inbox"));
        // Places the caret inside the note, then sends Ctrl with the grave key to open the mind
        // map, which mindMapOpen later confirms.
        editor.editor.setSelection(3);
        editor.editor.onKeyDown(KeyEvent.KEYCODE_GRAVE, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_GRAVE, 0, KeyEvent.META_CTRL_ON));
        settle();

        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sea.jpeg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        IntHolder width = new IntHolder();
        IntHolder height = new IntHolder();
        TaggedText name = new TaggedText();
        String key = AttachmentCache.getInstance().storeFile(file, false, width, height, name);
        // A second note carries the new picture, so its upload runs while the map is open on the
        // first note.
        SheetDatabase.getInstance().createSheet("0", "Sea\n![img:" + key + "?" + name.text + "?40x30?small]", false);
        // An empty cachedKeys set is taken to mean the picture has gone up.
        await("the picture on the server", () -> AttachmentCache.getInstance().cachedKeys.isEmpty());
        settle();
        assertTrue(editor.mindMapOpen);
        assertEquals("Plan", editor.mindMapView.rootTopic.label);
        editor.insertTopicButton.performClick();
        settle();
        // The inserted topic is added as a new list line after "- beach", and the line ends with a
        // newline.
        assertEquals("# Plan\n- beach\n- " + editor.getString(R.string.main_topic) + "\n", editor.editor.getText().toString());
    }

    /** A folder renamed and one moved while a new one is made: all three reach the server and a new phone. */
    @Test
    public void folderEditsMadeWithANewFolderComeBackOnASecondInstall() throws Exception {
        signIn("dirs@mail.example", true, false);
        Map<String, Notes.Folder> folders = server.accounts.find("dirs@mail.example").notes.folders;
        Group books = newFolder("Books");
        Group poems = newFolder("Poems");
        // Waits until the second folder has synced before the three edits are made.
        await("the folders synced", () -> "0".equals(cell("SELECT need_sync FROM groups WHERE guid = ?", poems.getGuid())));
        // the sync waits on the database while all three are made, before its next pass
        SheetDatabase.getInstance().lock.enter();
        books.setTitle("Novels");
        // Moves Poems into Books at index 0, with a callback that does nothing.
        GroupManager.getInstance().moveToFolder(poems.getGuid(), books.getGuid(), 0, () -> { });
        GroupManager.getInstance().createGroup("Music", "group_icon_01", "", null);
        SheetDatabase.getInstance().lock.leave();
        // The new folder's guid is found by its title, which is unique in this account.
        String music = cell("SELECT guid FROM groups WHERE title = ?", "Music");
        // All three edits must be on the server: the new folder, the new name, and Poems' parent
        // set to Books.
        await("the edits on the server", () -> folders.containsKey(music) && "Novels".equals(folders.get(books.getGuid()).name)
                && books.getGuid().equals(folders.get(poems.getGuid()).parent));

        newPhone();
        signIn("dirs@mail.example", false, false);
        await("the folders back", () -> "Music".equals(cell("SELECT title FROM groups WHERE guid = ?", music)));
        assertEquals("Novels", cell("SELECT title FROM groups WHERE guid = ?", books.getGuid()));
        assertEquals(books.getGuid(), cell("SELECT parent_folder FROM groups WHERE guid = ?", poems.getGuid()));
    }

    /** A subscriber's locked folder is locked on the server and on a new phone. */
    @Test
    public void lockedFolderStaysLockedOnASecondInstall() throws Exception {
        // The account is made paid, and the wait below lasts until the app sees the subscription.
        wm_MainActivity home = signIn("lock@mail.example", true, true);
        Accounts.Account account = server.accounts.find("lock@mail.example");
        await("the subscription", () -> AccountManager.getInstance().isSubscribed());
        Group secret = newFolder("Private");
        await("the folder on the server", () -> account.notes.folders.containsKey(secret.getGuid()));

        wm_ChangeLockPasswordActivity password = open(wm_ChangeLockPasswordActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), wm_ChangeLockPasswordActivity.class));
        // The same password goes in both fields before the commit.
        password.newPasswordLayout.getEditText().setText("folder1");
        password.verificationLayout.getEditText().setText("folder1");
        password.commitButton.performClick();
        // A non-empty stored hash shows the lock password was saved locally. The server keeps it
        // under "dir_password".
        await("the lock password set", () -> !AccountManager.getInstance().getLockPasswordMd5().isEmpty());
        assertEquals("folder1", account.settings.get("dir_password"));
        // The menu listener is called directly with a null item, and the next await shows it
        // locked the folder.
        new HistoryMenuListener(6, home, secret.getGuid()).onMenuItemClick(null);
        await("the folder locked on the server", () -> account.notes.folders.get(secret.getGuid()).locked == 1);

        newPhone();
        signIn("lock@mail.example", false, true);
        // The lock must come back in the database row and in the in-memory folder list.
        await("the folder back, locked", () -> "1".equals(cell("SELECT locked FROM groups WHERE guid = ?", secret.getGuid())));
        await("the folder list", () -> GroupManager.getInstance().findById(secret.getGuid()) != null);
        assertTrue(GroupManager.getInstance().findById(secret.getGuid()).locked);
    }

    /** Keeps this install's tables aside (the other phone) or brings them back. */
    private static void phone(String name, boolean keep) {
        SheetDatabase db = SheetDatabase.getInstance();
        // The copy lives in the app's cache directory as name.db, and it persists across newPhone
        // because only the database and attachment files are cleared.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".db");
        // The database lock is held for the whole copy, so no other write falls between the
        // statements.
        db.lock.enter();
        db.execute("ATTACH DATABASE '" + file.getAbsolutePath() + "' AS phone", null);
        for (String table : new String[]{"info", "groups", "sheets"}) {
            if (keep) {
                db.execute("DROP TABLE IF EXISTS phone." + table, null);
                // Keeping replaces any earlier copy with a fresh snapshot of the table.
                db.execute("CREATE TABLE phone." + table + " AS SELECT * FROM main." + table, null);
            } else {
                db.execute("DELETE FROM main." + table, null);
                // Restoring empties each main table before refilling it. Because SELECT * is used,
                // the columns must line up with those in the saved copy.
                db.execute("INSERT INTO main." + table + " SELECT * FROM phone." + table, null);
            }
        }
        db.execute("DETACH DATABASE phone", null);
        db.lock.leave();
    }

    /** A note erased on one phone is gone from the other after that one's next sync. */
    @Test
    public void noteErasedOnOnePhoneGoesOnTheOther() throws Exception {
        signIn("two@mail.example", true, false);
        Accounts.Account account = server.accounts.find("two@mail.example");
        String note = SheetDatabase.getInstance().createSheet("0", "Shared note", false);
        await("the note on the server", () -> account.notes.articles.containsKey(note)
                && "0".equals(cell("SELECT need_sync FROM sheets WHERE guid = ?", note)));
        // Saves the first install's tables after the note has synced, with the account still
        // signed in.
        phone("first", true);

        closeScreens();
        // Clears the list after closing the screens, so closeScreens does not close them again in
        // @After.
        opened.clear();
        newPhone();
        signIn("two@mail.example", false, false);
        await("the note on the second phone", () -> "Shared note".equals(downloaded(note)));
        wm_SheetsActivity inbox = openFolder("0");
        row(inbox, "Shared note").performLongClick();
        tapMenu(inbox, R.id.delete_item);
        settle();
        wm_SheetsActivity trash = openFolder("1");
        row(trash, "Shared note").performLongClick();
        tapMenu(trash, R.id.erase_item);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // The erase must reach the server before the first install is brought back.
        await("the note erased on the server", () -> account.notes.articles.get(note).erased);

        // back to the first phone, as it was, still signed in
        newPhone();
        // newPhone clears the second install first, then the saved tables are written over the
        // emptied ones.
        phone("first", false);
        AccountManager.instance = null;
        // Rebuilt after the restore, so the account instance is not the one newPhone made from
        // empty tables.
        AccountManager.getInstance();
        SyncManager.getInstance().resetState();
        // Right after the restore the note is still present. Only a later sync removes it.
        assertEquals("Shared note", cell("SELECT content FROM sheets WHERE guid = ?", note));
        await("the note gone from the first phone", () -> cell("SELECT guid FROM sheets WHERE guid = ?", note) == null);
    }
}
