/*
 * Signs up a new account through SignIn's in-process server on the tablet home screen, then drives
 * the editor pane: pictures inserted through the keyboard's image menu, a mind map opened while an
 * upload is pending, and typing while a sync brings down another install's edit. Uploads and syncs
 * run on worker threads, so tests wait with SignIn.await on the sheets database, the server's
 * account records or visible list text. Camera and gallery results are simulated by writing a JPEG
 * and feeding the result back through receiveResult. FileProvider's root cache is cleared before
 * each test so paths resolve under that test's app folders.
 */
package co.renbevio.android.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.ActionMode;
import android.view.KeyEvent;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.FileProvider;

import app.diagram.edge.TreeNode;
import app.identity.IdentityProvider;
import app.span.ImageAttachmentSpan;
import app.sync.AttachmentCache;
import app.sync.DisplayUtils;
import app.sync.ResponseDispatcher;
import app.sync.SyncManager;

import appserver.Accounts;
import appserver.Notes;

import co.renbevio.android.activities.ServerAccountTest;
import co.renbevio.android.activities.SignIn;
import co.renbevio.android.mindmap.wm_MindMapView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import pro.renbevio.android.R;

/**
 * The tablet's editor pane for a new user signed up through the server stand-in, as on a device:
 * pictures go up to the stand-in, and the Muse pane follows the account.
 */
public class TabletSignedUpTest extends TabletScreens {

    /** FileProvider keeps the roots it first reads, and each test has its own app folders. */
    @Before
    public void freshFileProviderRoots() throws Exception {
        // sCache is FileProvider's private static map of roots, so it is reached and cleared
        // through reflection.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** The tablet home of a new account: its login prompt, the sign-up there, the prompt's result. */
    private static wm_Tablet_MainActivity signedUp(String email) throws Exception {
        // The server is set up before the main screen starts, so the login prompt talks to it.
        SignIn.server();
        wm_Tablet_MainActivity main = startMain();
        SignIn.signUpAtPrompt(main, email, false);
        // A filled folder list shows the sign-up result reached the main screen.
        SignIn.await("the folder list", () -> main.groupFragment.recyclerView.getChildCount() > 0);
        return main;
    }

    /** An item of the keyboard's image menu, through the listener the keyboard installs. */
    private static void imageMenu(wm_Tablet_MainActivity main, int itemId) {
        // The PopupMenu only supplies real MenuItems from the keyboard's menu resource; the click
        // goes through a ResponseDispatcher on the keyboard view without showing the popup.
        PopupMenu popup = new PopupMenu(main, main.keyboardView.imageButton);
        popup.inflate(R.menu.wm_keyboard_image_menu);
        new ResponseDispatcher(29, main.keyboardView).onMenuItemClick(popup.getMenu().findItem(itemId));
        idle();
    }

    /** A 40x30 photo from the camera, taken through the keyboard's image menu at the caret. */
    private static void cameraPhotoAt(wm_Tablet_MainActivity main, int caret) throws Exception {
        // The camera permission is granted first so the menu item goes straight to the camera
        // intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA");
        main.editorFragment.editor.setSelection(caret);
        imageMenu(main, R.id.kb_take_photo);
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        // The app reads the photo from its cameraImagePath, so a 40x30 JPEG is written there
        // before the camera result is returned.
        try (FileOutputStream out = new FileOutputStream(main.editorFragment.cameraImagePath)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        idle();
    }

    /** Another install's edit of a note on the stand-in: the new text as the app sends it, its digest and a later usn. */
    private static void editFromAnotherInstall(Accounts.Account account, String guid, String text) throws Exception {
        Notes.Article article = account.notes.articles.get(guid);
        // The text is packed as the app sends it: gzip plus Base64, then encryptZip.
        article.zipContent = IdentityProvider.encryptZip(IdentityProvider.encodeGzipBase64(text));
        Field md5 = Notes.Article.class.getDeclaredField("zipMd5");
        md5.setAccessible(true);
        // zipMd5 has no setter, so the digest of the new zip content is set through reflection.
        md5.set(article, DisplayUtils.md5(article.zipContent));
        // usn and contentUsn are both raised to 100 above the old contentUsn, so the client sees a
        // newer version on its next sync.
        article.usn = article.contentUsn = article.contentUsn + 100;
    }

    @Test
    public void rightAfterSignUpTheMusePaneLoadsItsPage() throws Exception {
        wm_Tablet_MainActivity main = signedUp("muse@tablet.example");
        // The Muse page loads after the sign-up finishes, so the test waits for a loaded address
        // before checking it.
        SignIn.await("the Muse page", () -> shadowOf(main.editorFragment.museView.webView).getLastLoadedUrl() != null);
        assertTrue(shadowOf(main.editorFragment.museView.webView).getLastLoadedUrl().endsWith("/muse/index.html"));
    }

    @Test
    public void cameraAndGalleryPicturesShowInTheSheetAndStayAfterReopening() throws Exception {
        wm_Tablet_MainActivity main = signedUp("pictures@tablet.example");
        tapFolder(main, "Inbox");
        String guid = newSheet(main, "Trip\n");
        // Caret 5 is right after "Trip\n", five characters, so the photo goes after the first
        // line.
        cameraPhotoAt(main, 5);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_MEDIA_IMAGES");
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ServerAccountTest.Gallery.path = picked.getAbsolutePath();
        Robolectric.setupContentProvider(ServerAccountTest.Gallery.class, "gallery.test");
        imageMenu(main, R.id.kb_photo_library);
        ShadowActivity.IntentForResult gallery = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery.test/1")));
        // The sheet must hold the text, then the camera picture named IMG_ with its 40x30 size,
        // then the gallery picture keeping the name picked.jpg with its 20x10 size.
        String pictures = "^Trip\n!\\[img:[^?]+\\?IMG_[^?]+\\.jpeg\\?40x30\\?small\\]!\\[img:[^?]+\\?picked\\.jpg\\?20x10\\?small\\]$";
        SignIn.await("both pictures in the sheet", () -> content(guid).matches(pictures));

        // A new main screen reads the sheet back from the database, and two ImageAttachmentSpans
        // show both markers became pictures again.
        main = startMain();
        tapFolder(main, "Inbox");
        main.sheetListFragment.sheetsView.getChildAt(0).performClick();
        idle();
        assertTrue(main.editorFragment.editor.getText().toString().matches(pictures));
        assertEquals(2, main.editorFragment.editor.content.getSpans(0, 200, ImageAttachmentSpan.class).length);
    }

    /** A camera picture still going up when a map is opened on another sheet: the map keeps its root and edits the note. */
    @Test
    public void aMapOpenWhileAPictureGoesUpKeepsItsRootAndEditsTheNote() throws Exception {
        wm_Tablet_MainActivity main = signedUp("map@tablet.example");
        tapFolder(main, "Inbox");
        String trip = newSheet(main, "Trip\n");
        idle();
        String plan = newSheet(main, "# Plan\n- beach");
        SyncManager sync = SyncManager.getInstance();
        // Both sheets are synced and no sync job is running or queued, so the next step starts
        // from a quiet state.
        SignIn.await("both sheets on the stand-in", () -> "0".equals(field(trip, "need_sync")) && "0".equals(field(plan, "need_sync"))
                && sync.activeJobs <= 0 && sync.pendingCount <= 0);

        // the stand-in answers nothing while the picture goes in and the map opens on the other sheet
        wm_MindMapView map;
        // While this thread holds the lock on the server's accounts, server work that locks the
        // same object waits, so the upload stays pending while the map opens.
        synchronized (SignIn.server().accounts) {
            main.sheetListFragment.sheetsView.getChildAt(1).performClick();
            idle();
            // The second row of the sheet list must be Trip before the photo goes into it.
            assertEquals(trip, main.editorFragment.currentGuid);
            cameraPhotoAt(main, 5);
            clickRow(main.sheetListFragment.sheetsView, "Plan\nbeach");
            main.editorFragment.editor.setSelection(3);
            // Ctrl plus the grave key in the Plan sheet opens its mind map, which is captured
            // while the server still waits.
            main.editorFragment.editor.onKeyDown(KeyEvent.KEYCODE_GRAVE, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_GRAVE, 0, KeyEvent.META_CTRL_ON));
            idle();
            map = main.mindMapView;
        }
        // the upload's end posts its redraw before any answer queued for this screen runs
        for (int i = 0; i < 300 && !AttachmentCache.getInstance().cachedKeys.isEmpty(); i++) {
            Thread.sleep(100);
        }
        idle();

        // The map's root must survive the redraw the upload's end posts.
        assertNotNull(map.rootTopic);
        main.actionButtonLeft.performClick();
        idle();
        map.commitEdit();
        TreeNode beach = map.rootTopic.children.get(0);
        map.selectTopic(beach);
        main.actionButtonRight.performClick();
        idle();
        map.commitEdit();
        map.selectTopic(beach);
        map.startEdit(beach, true);
        map.editor.setText("sea");
        map.commitEdit();
        idle();
        map.selectTopic(map.rootTopic.children.get(1));
        // The floating action mode's item 1 is applied to the root's second child.
        ActionMode mode = map.startActionMode(map.actionModeCallback, ActionMode.TYPE_FLOATING);
        map.actionModeCallback.onActionItemClicked(mode, mode.getMenu().findItem(1));
        idle();
        // The note must list the renamed "sea" topic with one child titled with the subtopic
        // string, written back as Markdown.
        SignIn.await("the map's edits in the note", () -> ("# Plan\n- sea\n\t- " + main.getString(R.string.subtopic) + "\n").equals(content(plan)));
    }

    /** Another install's edit of one note comes down while another is open: what is typed next stays in the open one. */
    @Test
    public void textTypedAfterASyncReloadStaysInTheOpenSheet() throws Exception {
        wm_Tablet_MainActivity main = signedUp("reload@tablet.example");
        tapFolder(main, "Inbox");
        String shopping = newSheet(main, "Shopping\neggs");
        // Moving the main clock two seconds lets each sheet's delayed work run before the next
        // sheet is made.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        String other = newSheet(main, "Other note");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Accounts.Account account = SignIn.server().accounts.find("reload@tablet.example");
        SignIn.await("both sheets on the stand-in", () -> account.notes.articles.containsKey(shopping) && account.notes.articles.containsKey(other)
                && "0".equals(field(shopping, "need_sync")) && "0".equals(field(other, "need_sync")));
        // Shopping is opened here, so the edit coming down belongs to a sheet that is not open.
        clickRow(main.sheetListFragment.sheetsView, "Shopping\neggs");

        editFromAnotherInstall(account, other, "Other note\nedited elsewhere");
        // The new text in the list shows the sync has applied the other install's edit.
        SignIn.await("the other install's edit in the list", () -> texts(main.sheetListFragment.sheetsView).contains("Other note\nedited elsewhere"));
        main.editorFragment.editor.getText().append("\n");
        idle();
        main.editorFragment.editor.getText().append("milk");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Text typed after the reload must land in Shopping in the editor, the database and its
        // list row, not in the edited note.
        assertEquals("Shopping\neggs\nmilk", main.editorFragment.editor.getText().toString());
        assertEquals("Shopping\neggs\nmilk", content(shopping));
        assertTrue(texts(main.sheetListFragment.sheetsView).contains("Shopping\neggs\nmilk"));
        main.editorFragment.editor.getText().append(" and bread");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // A further append is stored too, so the editor stays bound to Shopping after the reload.
        assertEquals("Shopping\neggs\nmilk and bread", content(shopping));
    }
}
