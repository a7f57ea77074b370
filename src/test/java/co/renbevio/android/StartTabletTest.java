package co.renbevio.android;

import co.renbevio.android.tablet.wm_Tablet_MainActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** Tablet qualifiers (600dp and up): the launcher opens wm_Tablet_MainActivity. */
public class StartTabletTest extends StartTest {
    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land-mdpi")
    public void tabletOpensTheTabletMainScreen() throws Exception {
        start(wm_Tablet_MainActivity.class, "tablet");
    }
}
