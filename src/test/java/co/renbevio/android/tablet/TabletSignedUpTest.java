package co.renbevio.android.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.appcompat.widget.PopupMenu;

import app.span.ImageAttachmentSpan;
import app.sync.ResponseDispatcher;

import co.renbevio.android.activities.ServerAccountTest;
import co.renbevio.android.activities.SignIn;

import java.io.File;
import java.io.FileOutputStream;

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

    /** The tablet home of a new account: its login prompt, the sign-up there, the prompt's result. */
    private static wm_Tablet_MainActivity signedUp(String email) throws Exception {
        SignIn.server();
        wm_Tablet_MainActivity main = startMain();
        SignIn.signUpAtPrompt(main, email, false);
        return main;
    }

    /** An item of the keyboard's image menu, through the listener the keyboard installs. */
    private static void imageMenu(wm_Tablet_MainActivity main, int itemId) {
        PopupMenu popup = new PopupMenu(main, main.keyboardView.imageButton);
        popup.inflate(R.menu.wm_keyboard_image_menu);
        new ResponseDispatcher(29, main.keyboardView).onMenuItemClick(popup.getMenu().findItem(itemId));
        idle();
    }

    @Test
    public void rightAfterSignUpTheMusePaneLoadsItsPage() throws Exception {
        wm_Tablet_MainActivity main = signedUp("muse@tablet.example");
        SignIn.await("the Muse page", () -> shadowOf(main.editorFragment.museView.webView).getLastLoadedUrl() != null);
        assertTrue(shadowOf(main.editorFragment.museView.webView).getLastLoadedUrl().endsWith("/muse/index.html"));
    }

    @Test
    public void cameraAndGalleryPicturesShowInTheSheetAndStayAfterReopening() throws Exception {
        wm_Tablet_MainActivity main = signedUp("pictures@tablet.example");
        tapFolder(main, "Inbox");
        main.groupFragment.newSheetView.performClick();
        idle();
        String guid = main.editorFragment.currentGuid;
        main.editorFragment.editor.getText().append("Trip\n");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA", "android.permission.READ_MEDIA_IMAGES");
        main.editorFragment.editor.setSelection(5);
        imageMenu(main, R.id.kb_take_photo);
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        try (FileOutputStream out = new FileOutputStream(main.editorFragment.cameraImagePath)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        idle();

        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ServerAccountTest.Gallery.path = picked.getAbsolutePath();
        Robolectric.setupContentProvider(ServerAccountTest.Gallery.class, "gallery.test");
        imageMenu(main, R.id.kb_photo_library);
        ShadowActivity.IntentForResult gallery = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery.test/1")));
        String pictures = "^Trip\n!\\[img:[^?]+\\?IMG_[^?]+\\.jpeg\\?40x30\\?small\\]!\\[img:[^?]+\\?picked\\.jpg\\?20x10\\?small\\]$";
        SignIn.await("both pictures in the sheet", () -> content(guid).matches(pictures));

        main = startMain();
        tapFolder(main, "Inbox");
        main.sheetListFragment.sheetsView.getChildAt(0).performClick();
        idle();
        assertTrue(main.editorFragment.editor.getText().toString().matches(pictures));
        assertEquals(2, main.editorFragment.editor.content.getSpans(0, 200, ImageAttachmentSpan.class).length);
    }
}
