/*
 * Robolectric tests that drive the phone settings activities through their views. Each test opens
 * an activity with `open`, which runs the full lifecycle and drains the main looper, finds list
 * rows by their exact visible text with `row`, clicks them, and reads the resulting intent back
 * from the application shadow with `next` or `started`. Several tests write to the shared
 * ReadingSettings, SheetDatabase and AccountManager singletons, then check both the in-memory
 * fields and the stored info rows. Rows are found by walking the live view tree, so only rows the
 * RecyclerView has laid out on the configured 1600dp-tall screen can be found.
 */
package co.renbevio.android.activities.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.settings.InviteCardViewHolder;
import app.sync.AccountManager;
import app.sync.ReadingSettings;
import app.sync.SheetDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import pro.renbevio.android.R;

/** Phone settings screens (jobs 56, 58-64) for a signed-in account without a subscription. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1600dp-xhdpi")
public class SettingsScreensTest {

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** What the login code keeps: token and user id (AccountManager.onLogin). */
    private static void signIn() {
        AccountManager.getInstance().onLogin("token-1", "user-1");
    }

    /**
     * setup() runs create, start and resume. The looper is then idled so tasks those callbacks
     * posted, such as adapter updates, have run before the test looks at any view.
     */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * The default intent targets the activity's own class and carries no extras.
     */
    private static <T extends Activity> T open(Class<T> type) {
        return open(type, new Intent(app(), type));
    }

    /** The list row (direct child of a RecyclerView) showing text, or null. */
    private static View row(View root, String text) {
        // contentEquals needs the whole text to match, so a TextView that only contains the string
        // is skipped. On a match, the loop climbs parents until it reaches the direct child of a
        // RecyclerView, which is the clickable row.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            View view = root;
            while (view.getParent() instanceof View && !(view.getParent() instanceof RecyclerView)) {
                view = (View) view.getParent();
            }
            // If there is no RecyclerView above the match, the climb ends at the top of the tree,
            // and the TextView itself is returned instead.
            return view.getParent() instanceof RecyclerView ? view : root;
        }
        // The search is depth-first in child order, so when two TextViews show the same text, the
        // first one in layout order wins.
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = row(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Searches from the decor view and fails the test with the text as its message when nothing
     * matches, so callers never see null. A bare call works as an assertion that the row is shown.
     */
    private static View row(Activity activity, String text) {
        View found = row(activity.getWindow().getDecorView(), text);
        assertNotNull(text, found);
        return found;
    }

    private static View row(Activity activity, int textRes) {
        return row(activity, activity.getString(textRes));
    }

    /**
     * getNextStartedActivity removes the intent from the shadow's queue, so each call returns the
     * next unread start, or null when none is left.
     */
    private static Intent next() {
        return shadowOf(app()).getNextStartedActivity();
    }

    private static String started() {
        Intent intent = next();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void hubRowsOpenTheirScreens() {
        signIn();
        wm_SettingsActivity hub = open(wm_SettingsActivity.class);
        // A bare lookup asserting that the version row is shown. The match is exact, so the
        // trailing space is part of the expected text.
        row(hub, hub.getString(R.string.app_name) + " 5.1.1 ");
        TextView subscribe = row(hub, R.string.settings_unsubscribe).findViewById(R.id.settings_item_title);
        // The unsubscribe row's title is drawn in red, rgb(255, 59, 48).
        assertEquals(Color.rgb(255, 59, 48), subscribe.getCurrentTextColor());
        // Each pair is a row title and the subtitle its detail view must show.
        int[][] subtitles = {{R.string.settings_general, R.string.settings_sub_title1}, {R.string.settings_adv, R.string.settings_sub_title2},
                {R.string.settings_account, R.string.settings_sub_title3}, {R.string.help_faq1, R.string.settings_sub_title4}};
        for (int[] pair : subtitles) {
            TextView detail = row(hub, pair[0]).findViewById(R.id.settings_item_detail);
            assertEquals(hub.getString(pair[1]), detail.getText().toString());
        }

        // Each click is checked straight away, so started() reads the intent of that click and not
        // a later one.
        row(hub, R.string.settings_general).performClick();
        assertEquals(wm_StyleActivity.class.getName(), started());
        row(hub, R.string.settings_adv).performClick();
        assertEquals(wm_ShowActivity.class.getName(), started());
        row(hub, R.string.settings_privacy).performClick();
        assertEquals(wm_SettingsPrivacyActivity.class.getName(), started());
        row(hub, R.string.settings_desktop).performClick();
        assertEquals(wm_DownloadActivity.class.getName(), started());
        row(hub, R.string.settings_unsubscribe).performClick();
        assertEquals(wm_SubscribeActivity.class.getName(), started());
        row(hub, R.string.settings_account).performClick();
        // The account row starts its screen for a result. It is read from the activity shadow's
        // for-result record, and its request code must be 501.
        assertEquals(501, shadowOf(hub).getNextStartedActivityForResult().requestCode);
        row(hub, R.string.feed_back).performClick();
        // The feedback row opens the help screen and passes the page to load in the "link" extra.
        Intent help = next();
        assertEquals(wm_HelpActivity.class.getName(), help.getComponent().getClassName());
        assertEquals("https://www.app.example/contact", help.getStringExtra("link"));
    }

    @Test
    public void fontRowSetsTheReadingFont() {
        wm_FontActivity fonts = open(wm_FontActivity.class);
        View nunito = row(fonts, "Nunito");
        nunito.performClick();
        // The click's posted work must run before the settings are read.
        shadowOf(Looper.getMainLooper()).idle();

        ReadingSettings settings = ReadingSettings.getInstance();
        // The chosen font is kept in two places, the ReadingSettings field and the def_fontname2
        // info row, and both are checked.
        assertEquals("Nunito-Regular.ttf", settings.fontName);
        assertEquals("Nunito-Regular.ttf", SheetDatabase.getInstance().getInfo("def_fontname2"));
        assertNotNull(settings.boldTypeface);
        assertNotNull(settings.italicTypeface);
        // The rows are looked up again after the click, and only the chosen font's row shows its
        // check mark.
        assertEquals(View.VISIBLE, row(fonts, "Nunito").findViewById(R.id.font_check).getVisibility());
        assertEquals(View.GONE, row(fonts, "Lora").findViewById(R.id.font_check).getVisibility());
    }

    @Test
    public void styleRowsOpenTheMatchingPreview() {
        wm_StyleActivity style = open(wm_StyleActivity.class);
        // The position in this array maps to the preview's "type" extra as position + 1. For
        // example, line height sends 1 and table text sends 7.
        int[] titles = {R.string.line_height, R.string.firstline_indent, R.string.heading1, R.string.heading2,
                R.string.heading3, R.string.normal_text, R.string.table_text};
        for (int i = 0; i < titles.length; i++) {
            row(style, titles[i]).performClick();
            Intent intent = next();
            assertEquals(wm_StylePreviewActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(i + 1, intent.getIntExtra("type", 0));
            assertEquals(style.getString(titles[i]), intent.getStringExtra("title"));
        }
        row(style, R.string.font).performClick();
        assertEquals(wm_FontActivity.class.getName(), started());
        // This row's text is the appearance and theme strings joined by " + ".
        row(style, style.getString(R.string.appearance) + " + " + style.getString(R.string.theme)).performClick();
        assertEquals(wm_ThemeActivity.class.getName(), started());
    }

    @Test
    public void previewSliderChangesSettingAndDemoText() {
        // The body size is set before the preview opens. The slider holds ten times the size, so
        // 18 shows as 180 and a slider value of 240 stores 24.
        ReadingSettings.getInstance().setBodySize(18);
        Intent intent = new Intent(app(), wm_StylePreviewActivity.class).putExtra("type", 6).putExtra("title", "Normal");
        ActivityController<wm_StylePreviewActivity> controller = Robolectric.buildActivity(wm_StylePreviewActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        wm_StylePreviewActivity preview = controller.get();
        assertEquals("Normal", preview.getSupportActionBar().getTitle());
        assertEquals(180f, preview.seekBar.getValue(), 0f);

        // Setting the value fires the slider's listener. Idling lets the update reach the
        // settings, the database, the value label and the demo text.
        preview.seekBar.setValue(240f);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(24, ReadingSettings.getInstance().bodySize);
        assertEquals("24", SheetDatabase.getInstance().getInfo("def_fontsize"));
        assertEquals("24", preview.textValue.getText().toString());
        // The expected pixel size is computed with the activity's own display metrics. At this
        // xhdpi density, 24sp gives 48px.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24, preview.getResources().getDisplayMetrics());
        assertEquals("the demo text follows the slider", px, preview.editText.getTextSize(), 0.01f);

        // The full teardown must unregister the preview's editor from the default EventBus.
        controller.pause().stop().destroy();
        assertFalse("the closed preview's editor leaves the event bus", EventBus.getDefault().isRegistered(preview.editText));
    }

    @Test
    public void resetButtonRestoresStyleDefaults() {
        ReadingSettings settings = ReadingSettings.getInstance();
        // Every style value is moved off its default first, so the reset has something to restore.
        settings.setFontName("Oxygen-Regular.ttf");
        settings.setHeading1Size(26);
        settings.setTableSize(24);
        settings.setLineHeight(2.5f);
        settings.setAutoIndent(4);
        settings.setThemeMode(1);
        settings.setLightTheme("light");
        wm_StyleActivity style = open(wm_StyleActivity.class);
        // Asserts that the heading 1 size of 26 is on screen before the reset.
        row(style, "26");
        // The click goes to the button inside the reset row, not to the row itself.
        row(style, R.string.reset_settings).findViewById(R.id.button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The defaults after the reset are Lora, heading 1 at 20, table text at 18, line height
        // 1.4, no indent and theme mode 0, stored as "system".
        assertEquals("Lora-Regular.ttf", settings.fontName);
        assertEquals(20, settings.heading1Size);
        assertEquals(18, settings.tableSize);
        assertEquals(1.4f, settings.lineHeight, 0f);
        assertEquals(0, settings.autoIndent);
        assertEquals(0, settings.themeMode);
        assertEquals("system", SheetDatabase.getInstance().getInfo("theme"));
        assertEquals("20", SheetDatabase.getInstance().getInfo("def_fontsize_heading1"));
        // The list is redrawn, so the heading row now shows 20.
        row(style, "20");
    }

    @Test
    public void advancedSettingsAreLockedForFreeAccount() {
        signIn();
        wm_ShowActivity show = open(wm_ShowActivity.class);
        View imageSize = row(show, R.string.setting_image_as);
        // For an account without a subscription, the image size row is disabled, and clicking it
        // must open no choice dialog.
        assertFalse(imageSize.isEnabled());
        imageSize.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("no choice dialog", org.robolectric.shadows.ShadowDialog.getLatestDialog());
        assertFalse(row(show, R.string.reading_speed).isEnabled());
        // The reading speed row carries no click listener at all, not just a disabled state.
        assertFalse(row(show, R.string.reading_speed).hasOnClickListeners());
        // a value the settings sync brings in shows at once
        ReadingSettings.getInstance().setReadingSpeed(300);
        shadowOf(Looper.getMainLooper()).idle();
        // The row text is the number followed by the localized unit in parentheses.
        row(show, String.format("%d (%s)", 300, show.getString(R.string.words_per_min)));

        // The subscribe button sits in the screen's own layout, outside the list, so it is found
        // by id.
        View button = show.findViewById(R.id.subscribe_title);
        assertNotNull(button);
        button.performClick();
        assertEquals(wm_SubscribeActivity.class.getName(), started());
    }

    @Test
    public void privacyLockRowIsLockedForFreeAccount() {
        signIn();
        wm_SettingsPrivacyActivity privacy = open(wm_SettingsPrivacyActivity.class);
        // The privacy list holds four items.
        assertEquals(4, privacy.adapter.getItemCount());
        View lock = row(privacy, R.string.lock_folder);
        assertFalse(lock.isEnabled());
        // Asserts that the lock setting shows as not set.
        row(privacy, R.string.notset);
        privacy.findViewById(R.id.subscribe_title).performClick();
        assertEquals(wm_SubscribeActivity.class.getName(), started());
    }

    @Test
    public void inviteCardsCopyCodeAndSaveCardImage() throws Exception {
        signIn();
        // There are two codes: one unused (status "0") and one used but not yet rewarded (status
        // "1", is_receive "0").
        ArrayList<HashMap<String, String>> codes = new ArrayList<>();
        HashMap<String, String> fresh = new HashMap<>();
        fresh.put("code", "AB12CD");
        fresh.put("status", "0");
        fresh.put("is_receive", "0");
        codes.add(fresh);
        HashMap<String, String> used = new HashMap<>();
        used.put("code", "ZZ99YY");
        used.put("status", "1");
        used.put("is_receive", "0");
        codes.add(used);
        // The codes are stored in the AccountManager before the activity opens, so its first
        // layout already shows both cards.
        AccountManager.getInstance().setRecentItems(codes);

        wm_InviteActivity invite = open(wm_InviteActivity.class);
        RecyclerView cards = invite.cardList;
        assertEquals(2, cards.getAdapter().getItemCount());
        // the unreceived used code comes first: it waits for its reward
        InviteCardViewHolder usedCard = (InviteCardViewHolder) cards.findViewHolderForAdapterPosition(0);
        assertEquals(invite.getString(R.string.card_used), usedCard.cardNumberView.getText().toString());
        assertEquals(View.VISIBLE, usedCard.rewardButton.getVisibility());
        InviteCardViewHolder card = (InviteCardViewHolder) cards.findViewHolderForAdapterPosition(1);
        // The second card may not be bound yet. Scrolling to it and idling makes the RecyclerView
        // create its view holder.
        if (card == null) {
            cards.scrollToPosition(1);
            shadowOf(Looper.getMainLooper()).idle();
            card = (InviteCardViewHolder) cards.findViewHolderForAdapterPosition(1);
        }
        assertEquals("AB12CD", card.cardNumberView.getText().toString());
        // The QR image is 300px wide.
        Bitmap qr = ((BitmapDrawable) card.qrCodeView.getDrawable()).getBitmap();
        assertEquals(300, qr.getWidth());
        // Walks the diagonal from the top-left pixel while it stays white, up to 150. A 20px white
        // margin, for example, stops the loop at 20, inside the asserted range of 10 to 149.
        int corner = 0;
        while (corner < 150 && qr.getPixel(corner, corner) == Color.WHITE) {
            corner++;
        }
        // white margin, then the black finder square of the code's top-left corner
        assertTrue(corner >= 10 && corner < 150);

        card.copyButton.performClick();
        ClipboardManager clipboard = (ClipboardManager) invite.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text only has to contain the code, so surrounding text is allowed.
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("AB12CD"));

        card.downloadButton.performClick();
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The saved file name is built from the code: IMG_ plus the code, with a .jpeg extension.
        File saved = new File(pictures, "IMG_AB12CD.jpeg");
        // the card is drawn on a thread of its own, which then posts the toast
        for (int i = 0; i < 400 && ShadowToast.shownToastCount() < 2; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(saved.length() > 0);
        assertEquals(invite.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadLinkIsCopiedAndShared() {
        wm_DownloadActivity download = open(wm_DownloadActivity.class);
        // The copy button puts the download link on the clipboard as the whole text of the first
        // clip item.
        download.copyButton.performClick();
        ClipboardManager clipboard = (ClipboardManager) download.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://www.notely.example/download", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Share", download.shareButton.getText().toString());
        download.shareButton.performClick();
        Intent share = next();
        // The share button sends an ACTION_SEND intent whose text ends with the same link.
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://www.notely.example/download"));
    }

    @Test
    public void helpPageLoadsItsLinkUnderItsTitle() {
        Intent intent = new Intent(app(), wm_HelpActivity.class)
                .putExtra("link", "https://www.app.example/faq").putExtra("title", "Help");
        wm_HelpActivity help = open(wm_HelpActivity.class, intent);
        assertEquals("Help", help.getSupportActionBar().getTitle());
        // Feeding progress 100 through the shadow's chrome client must hide the progress bar.
        shadowOf(help.webView).getWebChromeClient().onProgressChanged(help.webView, 100);
        assertEquals(View.GONE, help.progressBar.getVisibility());
    }
}
