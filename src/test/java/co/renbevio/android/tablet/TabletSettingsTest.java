/*
 * Drives the tablet settings panel: each test signs in, then either opens the panel from the
 * folder pane's menu or starts a panel activity directly, and works its pages by tapping rows
 * found by their visible text. page() reads whatever fragment sits in the content layout, so tests
 * fetch it again after every tap, and back() pops the fragment back stack to return to the
 * previous page. Activities that a page only launches are checked through nextStarted(), while the
 * settings panel itself is built from the intent the menu produced. ReadingSettings and
 * AccountManager singletons carry state between steps, and the base class signs out after each
 * test.
 */
package co.renbevio.android.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.PopupWindow;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.sync.ReadingSettings;
import app.theme.ThemePalette;
import app.ui2.AccountFragment;
import app.ui2.AdvancedSettingsFragment;
import app.ui2.DownloadSettingsFragment;
import app.ui2.FontFragment;
import app.ui2.PrivacySettingsFragment;
import app.ui2.StyleFragment;
import app.ui2.StylePreviewFragment;
import app.ui2.ThemeSettingsFragment;

import co.renbevio.android.activities.settings.wm_HelpActivity;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import pro.renbevio.android.R;

/** The tablet settings panel and its pages. */
public class TabletSettingsTest extends TabletScreens {

    /** Opens settings the way the folder pane's menu does and returns the panel. */
    private static wm_Tablet_SettingsActivity openSettings() {
        // A fresh main screen is started here; tests that must later hand the panel's result back
        // to the main screen use the overload instead.
        return openSettings(startMain());
    }

    private static wm_Tablet_SettingsActivity openSettings(wm_Tablet_MainActivity main) {
        main.groupFragment.editButton.performClick();
        idle();
        // The edit button shows a PopupWindow, not a dialog, so the menu is read from the
        // application shadow's latest popup window.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        clickRow(menu.getContentView().findViewById(R.id.group_menu_view), main.getString(R.string.settings));
        // The menu tap only records an intent; asserting its target before building the activity
        // makes a wrong target fail here rather than later as a missing view.
        Intent intent = nextStarted();
        assertEquals(wm_Tablet_SettingsActivity.class.getName(), intent.getComponent().getClassName());
        return start(wm_Tablet_SettingsActivity.class, intent);
    }

    private static Fragment page(wm_Tablet_SettingsActivity settings) {
        // The hub list is shown at first and a subpage after a row tap, so this result is only
        // valid until the next navigation.
        return settings.getSupportFragmentManager().findFragmentById(R.id.content_layout);
    }

    private static RecyclerView list(wm_Tablet_SettingsActivity settings) {
        // findViewById returns null when the shown page has no settings_view, so this is only
        // usable while the hub is showing.
        return page(settings).getView().findViewById(R.id.settings_view);
    }

    private static void back(wm_Tablet_SettingsActivity settings) {
        // popBackStackImmediate pops synchronously, so the previous page is back in content_layout
        // before idle() lets its views settle.
        settings.getSupportFragmentManager().popBackStackImmediate();
        idle();
    }

    @Test
    public void eachRowOfTheHubOpensItsPage() {
        signIn();
        wm_Tablet_SettingsActivity settings = openSettings();
        // Each pair maps a hub row title to the fragment class its tap must show; the loop also
        // checks that the page shows its own title and returns to the hub before trying the next
        // row.
        Object[][] pages = {
                {R.string.settings_general, StyleFragment.class},
                {R.string.settings_adv, AdvancedSettingsFragment.class},
                {R.string.settings_privacy, PrivacySettingsFragment.class},
                {R.string.settings_account, AccountFragment.class},
                {R.string.settings_desktop, DownloadSettingsFragment.class},
        };
        for (Object[] row : pages) {
            String title = settings.getString((Integer) row[0]);
            clickRow(list(settings), title);
            // The title is the assertion message, so a failure names the row that opened the wrong
            // page.
            assertEquals(title, row[1], page(settings).getClass());
            assertTrue(texts(page(settings).getView()).contains(title));
            back(settings);
        }
        // These two rows start activities instead of replacing the page, so they are checked by
        // the next started intent and the hub stays in place for the second tap.
        clickRow(list(settings), settings.getString(R.string.settings_unsubscribe));
        assertEquals(wm_Tablet_SettingsSubscribeActivity.class.getName(), nextStarted().getComponent().getClassName());
        clickRow(list(settings), settings.getString(R.string.help_faq1));
        assertEquals(wm_HelpActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void desktopPageSharesTheDownloadText() {
        signIn();
        wm_Tablet_SettingsActivity settings = openSettings();
        clickRow(list(settings), settings.getString(R.string.settings_desktop));
        DownloadSettingsFragment download = (DownloadSettingsFragment) page(settings);
        assertEquals("Share", download.shareButton.getText().toString());
        // Tapping the button starts an ACTION_SEND whose text is the download_share_text string
        // formatted with the download address.
        download.shareButton.performClick();
        Intent share = nextStarted();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(settings.getString(R.string.download_share_text, "https://www.notewell.example/download"),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void generalPagesSetLineHeightFontAndTheme() {
        signIn();
        wm_Tablet_SettingsActivity settings = openSettings();
        clickRow(list(settings), settings.getString(R.string.settings_general));
        RecyclerView general = page(settings).getView().findViewById(R.id.style_view);

        clickRow(general, settings.getString(R.string.line_height));
        StylePreviewFragment preview = (StylePreviewFragment) page(settings);
        // The assertion expects a slider value of 20 to give a line height of 2.0, a tenth of the
        // slider value.
        preview.seekBar.setValue(20f);
        assertEquals(2.0f, ReadingSettings.getInstance().lineHeight, 0.001f);
        back(settings);

        clickRow(general, settings.getString(R.string.font));
        FontFragment fonts = (FontFragment) page(settings);
        clickRow(fonts.getView().findViewById(R.id.font_view), "Merriweather");
        // Tapping the row labelled Merriweather stores the regular-weight font file name, not the
        // label.
        assertEquals("Merriweather-Regular.ttf", ReadingSettings.getInstance().fontName);
        back(settings);

        // The theme row's text is the appearance and theme strings joined with " + ".
        clickRow(general, settings.getString(R.string.appearance) + " + " + settings.getString(R.string.theme));
        ThemeSettingsFragment themes = (ThemeSettingsFragment) page(settings);
        RecyclerView grid = themes.getView().findViewById(R.id.theme_view);
        // Both indices start at -1 for "not found"; the loop keeps the first theme that uses the
        // subclass style as the premium one and the first other theme that is not already the dark
        // theme, so choosing it as dark is a real change.
        int free = -1;
        int premium = -1;
        for (int i = 0; i < themes.themes.size(); i++) {
            ThemePalette theme = (ThemePalette) themes.themes.get(i);
            if (theme.usesSubclassStyle() && premium < 0) {
                premium = i;
            } else if (!theme.usesSubclassStyle() && !theme.getName().equals(ReadingSettings.getInstance().darkTheme) && free < 0) {
                free = i;
            }
        }
        String freeName = ((ThemePalette) themes.themes.get(free)).getName();
        String premiumName = ((ThemePalette) themes.themes.get(premium)).getName();

        // The moon keeps a theme for the dark slot (the screen is light, so nothing redraws).
        cell(grid, free).findViewById(R.id.theme_moon).performClick();
        // The moon stores the free theme in the dark slot and starts no activity, so nextStarted()
        // returns null.
        assertEquals(freeName, ReadingSettings.getInstance().darkTheme);
        assertEquals(null, nextStarted());

        // A free account is sent to the subscribe page and keeps its theme...
        cell(grid, premium).findViewById(R.id.theme_moon).performClick();
        // The moon of a premium theme on a free account starts the subscribe panel and leaves the
        // dark slot unchanged.
        assertEquals(wm_Tablet_SettingsSubscribeActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(freeName, ReadingSettings.getInstance().darkTheme);

        // ...or, tapping the whole cell, may look at it for a minute.
        cell(grid, premium).performClick();
        // Tapping the whole premium cell also starts the subscribe panel but applies the theme as
        // the light theme for a preview.
        assertEquals(wm_Tablet_SettingsSubscribeActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(premiumName, ReadingSettings.getInstance().lightTheme);
        // Advancing the main looper's clock by 61 seconds passes the one-minute preview, after
        // which the light theme is back to "light".
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("light", ReadingSettings.getInstance().lightTheme);
    }

    /** A style changed while the General page is open (here the line height) shows on the page. */
    @Test
    public void aStyleChangeRedrawsTheGeneralPage() {
        signIn();
        // The line height is set before the page opens, so the first read of the page must show
        // 1.5.
        ReadingSettings.getInstance().setLineHeight(1.5f);
        wm_Tablet_SettingsActivity settings = openSettings();
        clickRow(list(settings), settings.getString(R.string.settings_general));
        RecyclerView general = page(settings).getView().findViewById(R.id.style_view);
        List<String> before = texts(general);
        // texts() lists visible texts in view-tree order, so the value is the text right after the
        // line height label in the list.
        assertEquals("1.5", before.get(before.indexOf(settings.getString(R.string.line_height)) + 1));
        // The change is made while the page is open; idle() lets the change reach the page and the
        // rows rebind.
        ReadingSettings.getInstance().setLineHeight(2.4f);
        idle();
        List<String> after = texts(general);
        assertEquals("2.4", after.get(after.indexOf(settings.getString(R.string.line_height)) + 1));
    }

    private static View cell(RecyclerView grid, int theme) {
        // A theme's adapter position is its index in themes plus four; scrolling and idling first
        // binds the holder, since findViewHolderForAdapterPosition returns null for positions not
        // laid out.
        grid.scrollToPosition(theme + 4);
        idle();
        return grid.findViewHolderForAdapterPosition(theme + 4).itemView;
    }

    @Test
    public void aFreeAccountFindsPrivacyAndAdvancedLockedBehindTheSubscription() {
        signIn();
        wm_Tablet_SettingsActivity settings = openSettings();
        // Both pages are checked the same way; only the id of their row list differs.
        for (int title : new int[]{R.string.settings_privacy, R.string.settings_adv}) {
            clickRow(list(settings), settings.getString(title));
            View root = page(settings).getView();
            RecyclerView rows = root.findViewById(title == R.string.settings_privacy ? R.id.privacy_view : R.id.show_view);
            int locked = 0;
            for (int i = 0; i < rows.getChildCount(); i++) {
                View row = rows.getChildAt(i);
                View toggle = row.findViewById(R.id.show_switch_view);
                // A row counts as locked either through a visible switch that is disabled or, with
                // no visible switch, through a title row that is disabled; rows of neither kind
                // are skipped.
                if (toggle != null && toggle.getVisibility() == View.VISIBLE) {
                    assertFalse(texts(row).toString(), toggle.isEnabled());
                    locked++;
                } else if (row.findViewById(R.id.privacy_item_title) != null || row.findViewById(R.id.show_item_title) != null) {
                    assertFalse(texts(row).toString(), row.isEnabled());
                    locked++;
                }
            }
            // Requiring at least one locked row keeps the check from passing on an empty list.
            assertTrue(locked > 0);
            // The subscribe button sits in the last adapter row, so the list is scrolled there to
            // bind it; the last visible match wins, and if none is found the click below throws.
            rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
            idle();
            View subscribe = null;
            for (int i = 0; i < rows.getChildCount(); i++) {
                View button = rows.getChildAt(i).findViewById(R.id.subscribe_title);
                if (button != null && button.getVisibility() == View.VISIBLE) {
                    subscribe = button;
                }
            }
            subscribe.performClick();
            assertEquals(wm_Tablet_SettingsSubscribeActivity.class.getName(), nextStarted().getComponent().getClassName());
            back(settings);
        }
    }

    @Test
    public void signingOutFromTheAccountPageEndsTheSessionAndAsksForALogin() {
        signIn();
        // The main screen is kept so the panel's result can be delivered to it later.
        wm_Tablet_MainActivity main = startMain();
        wm_Tablet_SettingsActivity settings = openSettings(main);
        clickRow(list(settings), settings.getString(R.string.settings_account));
        RecyclerView rows = page(settings).getView().findViewById(R.id.account_view);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (texts(rows.getChildAt(i)).contains(settings.getString(R.string.signout))) {
                rows.getChildAt(i).findViewById(R.id.button).performClick();
            }
        }
        idle();
        // The panel reports the sign-out as its result: RESULT_OK with a true "logout" extra.
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertTrue(shadowOf(settings).getResultIntent().getBooleanExtra("logout", false));
        // Robolectric does not pass results between activities, so the test delivers the panel's
        // result to the main screen as the system would; only after that is the account signed out
        // and the login screen started.
        shadowOf(main).receiveResult(new Intent(main, wm_Tablet_SettingsActivity.class), android.app.Activity.RESULT_OK, shadowOf(settings).getResultIntent());
        idle();
        assertFalse(app.sync.AccountManager.getInstance().isLoggedIn());
        assertEquals(co.renbevio.android.activities.wm_LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void theFolderPasswordPanelChecksTheInputAndKeepsNoPasswordWhenTheServerFails() {
        signIn();
        wm_Tablet_SettingsLockPasswordActivity panel = start(wm_Tablet_SettingsLockPasswordActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), wm_Tablet_SettingsLockPasswordActivity.class));
        app.ui2.LockPasswordFragment page = (app.ui2.LockPasswordFragment) panel.getSupportFragmentManager().findFragmentById(R.id.content_layout);
        assertEquals(panel.getString(R.string.set_lock_password), page.titleView.getText().toString());
        // With no lock password stored, the old-password field is hidden and the title is the one
        // for setting a password.
        assertEquals(View.GONE, page.oldPasswordLayout.getVisibility());

        // A three-letter password is rejected with the lock_password_hint text on the password
        // field.
        page.passwordLayout.getEditText().setText("abc");
        page.verificationLayout.getEditText().setText("abc");
        page.commitButton.performClick();
        assertEquals(panel.getString(R.string.lock_password_hint), String.valueOf(page.passwordLayout.getHelperText()));

        // A password and a verification that differ by one character are rejected with
        // password_error on the verification field.
        page.passwordLayout.getEditText().setText("secret12");
        page.verificationLayout.getEditText().setText("secret13");
        page.commitButton.performClick();
        assertEquals(panel.getString(R.string.password_error), String.valueOf(page.verificationLayout.getHelperText()));

        // The server cannot be reached: an error is shown and no password is kept.
        page.verificationLayout.getEditText().setText("secret12");
        // Matching input goes to the server; while loadingView is visible the loop idles up to 20
        // rounds, each sleeping 400 ms of real time and moving the main looper 8 seconds.
        page.commitButton.performClick();
        for (int i = 0; i < 20 && page.loadingView.getVisibility() == View.VISIBLE; i++) {
            idle();
        }
        android.app.Dialog alert = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals(panel.getString(R.string.set_lock_password_err),
                message(alert));
        // An empty stored digest shows that the failed request kept no password.
        assertTrue(android.text.TextUtils.isEmpty(app.sync.AccountManager.getInstance().getLockPasswordMd5()));
    }

    @Test
    public void theSubscribePanelFitsTheScreenAndLoadsThePayPageForTheAccount() {
        signIn();
        wm_Tablet_SettingsSubscribeActivity panel = start(wm_Tablet_SettingsSubscribeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), wm_Tablet_SettingsSubscribeActivity.class));
        android.view.ViewGroup.LayoutParams size = panel.containerLayout.getLayoutParams();
        View screen = panel.getWindow().getDecorView();
        // On the 1280x800 configuration the container's layout size must fit inside the decor
        // view; the message shows the size as width x height.
        assertTrue(size.width + "x" + size.height, size.width <= screen.getWidth() && size.height <= screen.getHeight());

        String url = shadowOf(panel.payWebView).getLastLoadedUrl();
        // The address carries the light theme, the English locale, the "token-1" token stored by
        // signIn() and a v parameter.
        assertTrue(url, url.startsWith("https://") && url.contains("/pay/?theme=light&locale=en&tk=token-1&v="));
        // The bundled copy the page falls back to is unpacked with the account state filled in.
        String script = app.sync.FileHolder.readText(new java.io.File(panel.indexFile.getParentFile(), "assets/index-legacy.js"));
        assertTrue(panel.indexFile.exists());
        // The unpacked script must contain neither placeholder fragment, so both were replaced
        // with the account state.
        assertFalse(script.contains("{*renbevio_subscription*}") || script.contains("e.locale;"));
    }
}
