/*
 * Pins down the results of the static DisplayUtils helpers: tablet detection from the smallest
 * screen width, lowercase MD5 hex of UTF-8 bytes, an edit distance capped just above a limit,
 * reversible escaping of link fields, and dp to pixel conversion. The class-wide qualifiers give
 * each test a 360 by 640 dp xhdpi screen to start from, and setQualifiers changes the screen only
 * for the rest of that test.
 */
package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The static helpers the start, folder lock, link and history jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DisplayUtilsTest {
    @Test
    public void tabletMeansSmallestWidthOf600dp() {
        assertFalse(DisplayUtils.isTablet());
        RuntimeEnvironment.setQualifiers("w800dp-h400dp");
        // At 800 by 400 dp the smallest width is 400, under 600, so the wide side alone does not
        // make a tablet.
        assertFalse("a phone on its side stays a phone", DisplayUtils.isTablet());
        RuntimeEnvironment.setQualifiers("sw599dp");
        assertFalse(DisplayUtils.isTablet());
        RuntimeEnvironment.setQualifiers("sw600dp");
        assertTrue(DisplayUtils.isTablet());
    }

    @Test
    public void md5IsLowercaseHexOf32Digits() {
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", DisplayUtils.md5(""));
        // A null input hashes the same as the empty string.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", DisplayUtils.md5(null));
        // leading zero bytes keep their two digits
        assertEquals("0000000018e6137ac2caab16074784a6", DisplayUtils.md5("jk8ssl"));
        assertEquals("e5e86212b9af265ceaa0d65f329d0f32", DisplayUtils.md5("secret1"));
        assertEquals("UTF-8 bytes", "66ddcd97cfdeabb2f6fb8a999b4bc76f", DisplayUtils.md5("\u00e9"));
    }

    @Test
    public void editDistanceIsCappedAboveTheLimit() {
        assertEquals(3, DisplayUtils.editDistance(10, "kitten", "sitting"));
        assertEquals(3, DisplayUtils.editDistance(3, "kitten", "sitting"));
        // Turning kitten into sitting takes 3 edits; with a limit of 2 that is over the limit, so
        // the result is limit + 1, which here also happens to be 3.
        assertEquals("above the limit gives limit + 1", 3, DisplayUtils.editDistance(2, "kitten", "sitting"));
        assertEquals(6, DisplayUtils.editDistance(5, "", "abcdefgh"));
        // A null string is handled like an empty one, so its distance to "" is 0.
        assertEquals(0, DisplayUtils.editDistance(0, null, ""));
        assertEquals(1, DisplayUtils.editDistance(5, "abc", "abxc"));
    }

    @Test
    public void escapedLinkFieldsHoldNoMarkupCharactersAndComeBack() {
        String field = "a?b]c&d e+\u00e9";
        String escaped = DisplayUtils.escape(field);
        // Form-style URL encoding: the space becomes +, a literal + becomes %2B, and é becomes its
        // two UTF-8 bytes %C3%A9.
        assertEquals("a%3Fb%5Dc%26d+e%2B%C3%A9", escaped);
        assertEquals(field, DisplayUtils.unescape(escaped));
        // A % that starts no valid escape is returned as it is instead of making unescape fail.
        assertEquals("not URL encoding: kept", "100%", DisplayUtils.unescape("100%"));
        assertEquals("", DisplayUtils.escape(null));
        assertEquals("", DisplayUtils.unescape(null));
    }

    @Test
    public void dpToPxRoundsOrCutsAtTheScreenDensity() {
        // xhdpi: 2 px per dp
        assertEquals(21, DisplayUtils.dpToPx(10.4f, true));
        // 10.4 dp is 20.8 px at 2 px per dp: rounding gives 21, cutting the fraction gives 20.
        assertEquals(20, DisplayUtils.dpToPx(10.4f, false));
        assertEquals(30, DisplayUtils.dpToPx(15f, true));
    }
}
