/*
 * Tests the theme screen with a signed-in account that has no subscription. Switching to dark mode
 * must recolour a settings screen that is already open and save the choice. A premium palette
 * tapped by a free account is applied for a trial, then restored to "light" about a minute later.
 * Every screen opened through open() is recorded, so that closeScreens can tear it down after the
 * test.
 */
package app.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;

import app.settings.ThemeViewHolder;
import app.sync.AccountManager;
import app.sync.ReadingSettings;
import app.sync.SheetDatabase;

import co.renbevio.android.activities.settings.wm_SettingsActivity;
import co.renbevio.android.activities.settings.wm_SubscribeActivity;
import co.renbevio.android.activities.settings.wm_ThemeActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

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

/** Job 57: the theme screen switches palettes; premium palettes stay a subscriber's. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp-xhdpi")
public class ThemeManagerTest {
    /**
     * Holds each controller opened in a test, so closeScreens can destroy them in turn.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void signedInFreeAccount() {
        // what the login code keeps; no subscription
        AccountManager.getInstance().onLogin("token-1", "user-1");
        // Runs the looper after the login and the theme reset, so their posted work is done before
        // any screen opens.
        ReadingSettings.getInstance().resetTheme();
        idle();
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> controller : opened) {
            // Runs the remaining lifecycle steps in the reverse order of setup.
            controller.pause().stop().destroy();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T extends Activity> T open(Class<T> type) {
        // Uses an explicit intent for the screen, and setup takes it through to resumed.
        ActivityController<T> controller = Robolectric.buildActivity(type, new Intent(RuntimeEnvironment.getApplication(), type)).setup();
        opened.add(controller);
        idle();
        return controller.get();
    }

    private static String started() {
        // getNextStartedActivity removes the intent it returns, so each call reports a start not
        // yet seen, or null when none is left.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private static ThemeViewHolder cell(wm_ThemeActivity screen, String name) {
        // The palette at index i is looked up at adapter position i + 4; for example, palette 0
        // sits at position 4. findViewHolderForAdapterPosition gives null for a row that is not
        // laid out.
        for (int i = 0; i < screen.themes.size(); i++) {
            if (((ThemePalette) screen.themes.get(i)).getName().equals(name)) {
                return (ThemeViewHolder) screen.themeList.findViewHolderForAdapterPosition(i + 4);
            }
        }
        throw new AssertionError(name + " not listed");
    }

    @Test
    public void darkModeRecoloursTheOpenScreens() {
        wm_SettingsActivity hub = open(wm_SettingsActivity.class);
        wm_ThemeActivity screen = open(wm_ThemeActivity.class);
        // There are ten palettes before the switch and five after it, and all five are dark.
        assertEquals(10, screen.themes.size());
        // The hub's background is read before the switch, so the later check can show that it
        // changed.
        int lightBackground = ((ColorDrawable) hub.settingsView.getBackground()).getColor();

        screen.findViewById(R.id.dark_apparence).performClick();
        idle();
        // Tapping dark sets themeMode to 2 and stores "dark" under the "theme" key.
        assertEquals(2, ReadingSettings.getInstance().themeMode);
        assertEquals("dark", SheetDatabase.getInstance().getInfo("theme"));
        ThemeManager themes = ThemeManager.getInstance();
        assertEquals("dark", themes.defaultTheme.getName());
        assertEquals(5, screen.themes.size());
        for (Object palette : screen.themes) {
            assertTrue(((ThemePalette) palette).isDarkTheme());
        }
        // The dark background must differ from the old one and must already be on the hub, which
        // shows the open screen was recoloured without being reopened.
        int darkBackground = ((ThemePalette) themes.themesByName.get("dark")).getBackgroundColor();
        assertNotEquals(lightBackground, darkBackground);
        assertEquals(darkBackground, ((ColorDrawable) hub.settingsView.getBackground()).getColor());
    }

    @Test
    public void freeAccountLosesAPremiumThemeAfterAMinute() {
        ReadingSettings settings = ReadingSettings.getInstance();
        // The mode is set and the looper run before the screen opens, so the list is built for
        // that mode.
        settings.setThemeMode(1);
        idle();
        wm_ThemeActivity screen = open(wm_ThemeActivity.class);

        // the sun mark of a premium palette only offers the subscription
        cell(screen, "summer_rain").sunView.performClick();
        // Only the subscription screen starts, and the saved light theme is unchanged.
        assertEquals(wm_SubscribeActivity.class.getName(), started());
        assertEquals("light", settings.lightTheme);

        // a tap on the tile lets the user try it, then offers the subscription
        cell(screen, "summer_rain").itemView.performClick();
        idle();
        assertEquals(wm_SubscribeActivity.class.getName(), started());
        // The trial applies the palette and saves it at once.
        assertEquals("summer_rain", ThemeManager.getInstance().defaultTheme.getName());
        assertEquals("summer_rain", SheetDatabase.getInstance().getInfo("light_theme"));

        // idleFor moves the main looper's clock forward. After 59 s the palette is still in place;
        // after 2 s more (61 s in all) the settings, the database and the manager are all back to
        // "light".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertEquals("summer_rain", ThemeManager.getInstance().defaultTheme.getName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("light", settings.lightTheme);
        assertEquals("light", SheetDatabase.getInstance().getInfo("light_theme"));
        assertEquals("light", ThemeManager.getInstance().defaultTheme.getName());
    }
}
