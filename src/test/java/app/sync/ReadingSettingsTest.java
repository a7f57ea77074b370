/*
 * Checks how ReadingSettings clamps its values, stores each under a def_ key in the info table of
 * SheetDatabase, and reads them back when a new instance is built. On loading, stored values that
 * are out of range, unreadable or name a font that is not there are replaced, and an old font
 * choice is carried over from an older key. The last test logs an account in first and shows that
 * the setters then keep the default image size and launch folder.
 */
package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The ReadingSettings rules the style, font and advanced settings screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class ReadingSettingsTest {

    private static SheetDatabase db() {
        return SheetDatabase.getInstance();
    }

    @Test
    public void sizesAreClampedStoredAndReadBackAtStart() {
        ReadingSettings settings = ReadingSettings.getInstance();
        settings.setBodySize(40);
        settings.setLineHeight(2.5f);
        settings.setAutoIndent(20);
        // 40 is above the largest size allowed, so both the field and the stored value become 30.
        assertEquals(30, settings.bodySize);
        assertEquals("30", db().getInfo("def_fontsize"));
        // The line height is stored times ten, so 2.5 is kept as "25"; the auto-indent of 20 is
        // clamped to 15 before it is stored.
        assertEquals("25", db().getInfo("def_lineheight"));
        assertEquals("15", db().getInfo("def_autoindent"));

        db().setInfo("9", "def_fontsize_heading1");
        db().setInfo("x", "def_fontsize_table");
        ReadingSettings loaded = new ReadingSettings();
        assertEquals(30, loaded.bodySize);
        assertEquals(2.5f, loaded.lineHeight, 0f);
        assertEquals(15, loaded.autoIndent);
        // The stored heading size 9 and the unreadable table size "x" are not taken as they are:
        // loading gives 14 and 18 instead.
        assertEquals(14, loaded.heading1Size);
        assertEquals(18, loaded.tableSize);
    }

    @Test
    public void oldInterChoiceAndMissingFontsFallBackToLora() {
        db().setInfo("", "def_fontname2");
        db().setInfo("Inter-Regular.ttf", "def_fontname");
        db().setInfo("26", "def_fontsize");
        ReadingSettings loaded = new ReadingSettings();
        // With def_fontname2 empty, the older def_fontname key is read, and its Inter choice is
        // turned into Lora.
        assertEquals("Lora-Regular.ttf", loaded.fontName);
        assertEquals(18, loaded.bodySize);
        assertNotNull(loaded.italicTypeface);

        loaded.setFontName("Merriweather-Regular.ttf");
        assertEquals("Merriweather-Regular.ttf", db().getInfo("def_fontname2"));
        // A font that cannot be found is replaced by Lora, both in the field and in the stored
        // key.
        loaded.setFontName("Gone-Regular.ttf");
        assertEquals("Lora-Regular.ttf", loaded.fontName);
        assertEquals("Lora-Regular.ttf", db().getInfo("def_fontname2"));
    }

    @Test
    public void freeAccountKeepsTheDefaultChoices() {
        AccountManager.getInstance().onLogin("token-1", "user-1");
        ReadingSettings settings = ReadingSettings.getInstance();
        settings.setImageSize("large");
        assertEquals("small", settings.getImageSize());
        settings.setLaunchFolder("other_folder");
        assertEquals("muse_folder", settings.launchFolder);
        assertEquals("muse_folder", db().getInfo("launch_folder"));

        // unknown palettes are ignored; an empty footer is kept empty over a restart
        settings.setDarkTheme("no_such_theme");
        assertEquals("dark", settings.darkTheme);
        settings.setCustomFooter("");
        assertEquals("", new ReadingSettings().customFooter);
    }
}
