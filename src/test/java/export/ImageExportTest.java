/*
 * Robolectric tests of image export: picking a template, rendering the sheet into a JPEG, saving
 * and sharing it, and the image-export settings for free and paying accounts. Native graphics mode
 * lets BitmapFactory read the real JPEG header. templates() opens the info screen, clicks its
 * share-image button and builds wm_ExportImageActivity from the started intent. preview() selects
 * a template row and opens wm_ExportPreviewActivity. The tests then answer the preview WebView's
 * page-finished and JavaScript callbacks in the order the app asks for them, and the app writes
 * imageFile. Account tests sign up through SignIn and poll account and AccountManager state with
 * SignIn.await. The @After hook logs out so no account carries into the next test.
 */
package export;

import static export.ExportTest.infoScreen;
import static export.ExportTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.sync.AccountManager;
import app.sync.SheetDatabase;
import app.ui.SwitchItemViewHolder;
import appserver.Accounts;
import co.renbevio.android.activities.SignIn;
import co.renbevio.android.activities.settings.wm_SubscribeActivity;
import co.renbevio.android.activities.wm_EditorInfoActivity;
import co.renbevio.android.activities.wm_ExportImageActivity;
import co.renbevio.android.activities.wm_ExportImageSettingsActivity;
import co.renbevio.android.activities.wm_ExportPreviewActivity;
import co.renbevio.android.activities.wm_MainActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import pro.renbevio.android.R;

/**
 * Jobs 45-46: export as image with templates, and the image-export settings, for a free account
 * and (signed up on the server stand-in) for a subscriber.
 * The off-screen WebView neither lays out nor draws here: the tests check the page the app loads
 * into it, then play the WebView's callbacks so the app draws it into its JPEG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageExportTest {
    @Before
    public void storage() throws Exception {
        // Shares ExportTest's storage setup, so both classes write under one directory.
        ExportTest.useStorage();
    }

    @After
    public void signedOut() {
        // Only tests that signed up leave a logged-in account, so the others skip the logout.
        if (AccountManager.getInstance().isLoggedIn()) {
            AccountManager.getInstance().logout();
        }
    }

    /** A new account signed up at the home screen's prompt; paid by the test's own call if asked. */
    private static Accounts.Account signUp(String email, boolean paid) throws Exception {
        SignIn.freshInstall();
        // The home screen is built and set up first because signUpAtPrompt works on that activity.
        return SignIn.signUpAtPrompt(Robolectric.buildActivity(wm_MainActivity.class).setup().get(), email, paid);
    }

    /** The template screen, opened from the info screen's share-image button. */
    static wm_ExportImageActivity templates(String text) {
        wm_EditorInfoActivity info = infoScreen(text);
        info.findViewById(R.id.share_image_btn).performClick();
        Intent intent = shadowOf(info).getNextStartedActivity();
        // The template screen receives the sheet as the first guid of the "export_sheet_guids"
        // list.
        assertEquals(info.sheet.guid, intent.getStringArrayListExtra("export_sheet_guids").get(0));
        return Robolectric.buildActivity(wm_ExportImageActivity.class, intent).setup().visible().get();
    }

    static wm_ExportPreviewActivity preview(wm_ExportImageActivity picker, int template) {
        // findViewHolderForAdapterPosition returns null for rows not laid out. The row is scrolled
        // to, and the looper idled so layout runs, before it is clicked.
        picker.imageRecyclerView.scrollToPosition(template);
        shadowOf(Looper.getMainLooper()).idle();
        picker.imageRecyclerView.findViewHolderForAdapterPosition(template).itemView.performClick();
        picker.previewButton.performClick();
        // The preview button starts wm_ExportPreviewActivity, which is built from that started
        // intent.
        return Robolectric.buildActivity(wm_ExportPreviewActivity.class, shadowOf(picker).getNextStartedActivity()).setup().get();
    }

    @Test
    public void imageWithATemplateIsSavedAndShared() throws Exception {
        wm_ExportImageActivity picker = templates("# Poem\n\nRoses are red");
        wm_ExportPreviewActivity preview = preview(picker, 1);
        assertEquals(1, preview.templateIndex);
        // Opening the preview stores the chosen template index as a string.
        assertEquals("1", SheetDatabase.getInstance().getInfo("last_export_image_template"));

        ShadowWebView web = shadowOf(preview.exportWebView);
        String page = waitFor(web::getLastLoadDataWithBaseURL).data;
        assertTrue(page.contains("<main><h1>Poem</h1>"));
        assertTrue(page.contains("Roses are red</p></main>"));
        assertTrue(page.contains("background-image: url('jpg_template_bg.png')"));
        assertTrue(page.contains(">" + preview.getString(R.string.renbevio_footer_trial) + "</span>"));
        // the WebView reports the page loaded and 1200 px high: the app draws it into a JPEG
        web.getWebViewClient().onPageFinished(preview.exportWebView, "file:///android_asset/");
        assertEquals("document.readyState", web.getLastEvaluatedJavascript());
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"complete\"");
        assertEquals("document.body.scrollHeight", web.getLastEvaluatedJavascript());
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("1200");
        // imageFile stays null until the JPEG is written.
        File jpeg = waitFor(() -> preview.imageFile);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Reads only the header, giving type and size without decoding pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(Files.readAllBytes(jpeg.toPath()), 0, (int) jpeg.length(), bounds);
        assertEquals("image/jpeg", bounds.outMimeType);
        assertEquals(800, bounds.outWidth);
        assertEquals(1200, bounds.outHeight);
        assertEquals(View.VISIBLE, preview.previewWebView.getVisibility());
        assertTrue(shadowOf(preview.previewWebView).getLastLoadDataWithBaseURL().data.contains("file://" + jpeg.getAbsolutePath()));
        assertEquals(View.GONE, preview.loadingBar.getVisibility());

        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        shadowOf(preview).clickMenuItem(R.id.save_image);
        // Saving copies the JPEG into Pictures as title + ".jpeg", so the lengths match.
        assertEquals(jpeg.length(), new File(pictures, "Poem.jpeg").length());
        assertEquals(preview.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
        shadowOf(preview).clickMenuItem(R.id.share_image);
        Intent send = shadowOf(preview).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", send.getType());
        assertEquals(Uri.fromFile(new File(pictures, "Poem(1).jpeg")), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void everyTemplateRendersTheSheet() throws Exception {
        wm_ExportImageActivity picker = templates("Roses are **red**\n- violets\n> sugar");
        for (int i = 0; i < picker.adapter.getItemCount(); i++) {
            // The same picker is reused, and each round opens a new preview for template i.
            String page = waitFor(shadowOf(preview(picker, i).exportWebView)::getLastLoadDataWithBaseURL).data;
            assertTrue(i + page, page.contains("Roses are <b>red</b>"));
            assertTrue(i + page, page.contains("<li><p>violets</p></li>"));
            assertTrue(i + page, page.contains("sugar</p></blockquote>"));
            // wrapped templates advise a heading when the text has none
            assertEquals(i >= 3 && i <= 7 ? View.VISIBLE : View.GONE, picker.tipsView.getVisibility());
        }
    }

    @Test
    public void freeAccountGetsFirstTemplateAndLockedSettings() throws Exception {
        // Template 4 is stored as last used, but a free account's picker still opens at 0.
        SheetDatabase.getInstance().setInfo("4", "last_export_image_template");
        wm_ExportImageActivity picker = templates("Note");
        assertEquals(0, picker.selectedPosition);

        picker.settingsButton.performClick();
        Intent next = shadowOf(picker).getNextStartedActivity();
        wm_ExportImageSettingsActivity settings = Robolectric.buildActivity(wm_ExportImageSettingsActivity.class, next).setup().visible().get();
        RecyclerView rows = settings.settingsRecyclerView;
        // Rows 0 and 1 are switches, row 3 is the pay-hint header and row 4 holds the subscribe
        // button.
        assertEquals(5, rows.getAdapter().getItemCount());
        String[] titles = {settings.getString(R.string.show_avatar_export2), settings.getString(R.string.export_ignore_empty)};
        for (int i = 0; i < 2; i++) {
            SwitchItemViewHolder row = (SwitchItemViewHolder) rows.findViewHolderForAdapterPosition(i);
            assertEquals(titles[i], row.switchTitle.getText().toString());
            assertFalse(row.switchView.isEnabled());
        }
        // The avatar switch is shown on even though it cannot be changed.
        assertTrue(((SwitchItemViewHolder) rows.findViewHolderForAdapterPosition(0)).switchView.isChecked());
        assertEquals(settings.getString(R.string.settings_pay_hint), ((SwitchItemViewHolder) rows.findViewHolderForAdapterPosition(3)).headerTitle.getText().toString());
        ((SwitchItemViewHolder) rows.findViewHolderForAdapterPosition(4)).subscribeButton.performClick();
        assertEquals(wm_SubscribeActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    /** A free account's preview of a sheet with template 3 (of its three free exports), drawn into its JPEG. */
    private static wm_ExportPreviewActivity drawnWithTemplate3() throws Exception {
        // Waits until the account shows three exports left.
        SignIn.await("three free exports", () -> AccountManager.getInstance().exportCount == 3);
        wm_ExportPreviewActivity preview = preview(templates("# Counted"), 3);
        ShadowWebView web = shadowOf(preview.exportWebView);
        waitFor(web::getLastLoadDataWithBaseURL);
        // Same callback order as in imageWithATemplateIsSavedAndShared; the evaluated expressions
        // are not checked here.
        web.getWebViewClient().onPageFinished(preview.exportWebView, "file:///android_asset/");
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"complete\"");
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("1200");
        waitFor(() -> preview.imageFile);
        return preview;
    }

    /** A free account's exports with a later template reach the server; with none left, the first template is back. */
    @Test
    public void freeExportsWithALaterTemplateAreCounted() throws Exception {
        Accounts.Account account = signUp("free@images.example", false);
        wm_ExportPreviewActivity preview = drawnWithTemplate3();
        int[] menu = {R.id.save_image, R.id.share_image, R.id.save_image};
        for (int i = 0; i < 3; i++) {
            shadowOf(preview).clickMenuItem(menu[i]);
            // A fresh variable per round gives the lambda an effectively final count. After click
            // i+1 the server must have seen i+1 exports.
            int sent = i + 1;
            SignIn.await("user/image/export", () -> account.invites.exports == sent);
        }
        // Once the three exports are used, a new template screen falls back to template 0.
        SignIn.await("no exports left", () -> AccountManager.getInstance().exportCount == 0);
        assertEquals(0, templates("# Counted").selectedPosition);
    }

    /** Three exports counted before one sync pass reads them: each goes out in its own report. */
    @Test
    public void exportsPendingAtOnePassAreEachReported() throws Exception {
        Accounts.Account account = signUp("batch@images.example", false);
        wm_ExportPreviewActivity preview = drawnWithTemplate3();
        // the sync pass waits on the database while all three are counted
        SheetDatabase.getInstance().lock.enter();
        for (int i = 0; i < 3; i++) {
            shadowOf(preview).clickMenuItem(R.id.save_image);
        }
        SheetDatabase.getInstance().lock.leave();
        SignIn.await("three reports", () -> account.invites.exports == 3);
        SignIn.await("no exports left", () -> AccountManager.getInstance().exportCount == 0);
        // After the three reports, nothing remains pending in "should_inc_export_times".
        assertEquals("0", SheetDatabase.getInstance().getInfo("should_inc_export_times"));
    }

    /** A subscriber's two export-image switches, toggled, are stored. */
    @Test
    public void subscriberTogglesBothExportSettings() throws Exception {
        signUp("paid@images.example", true);
        SignIn.await("the subscription", () -> AccountManager.getInstance().isSubscribed());
        // Opened with no intent; a subscriber's switches are enabled and start checked.
        wm_ExportImageSettingsActivity settings = Robolectric.buildActivity(wm_ExportImageSettingsActivity.class).setup().visible().get();
        for (int i = 0; i < 2; i++) {
            ((SwitchItemViewHolder) settings.settingsRecyclerView.findViewHolderForAdapterPosition(i)).switchView.performClick();
            // Lets the toggle's work finish before the switch state is read.
            SignIn.idle();
            assertFalse(((SwitchItemViewHolder) settings.settingsRecyclerView.findViewHolderForAdapterPosition(i)).switchView.isChecked());
        }
        // Turning both switches off stores "2" for the avatar setting and "0" for the empty-line
        // setting.
        assertEquals("2", SheetDatabase.getInstance().getInfo("show_avatar_when_export"));
        assertEquals("0", SheetDatabase.getInstance().getInfo("export_ignore_empty_line"));
    }
}
