package co.renbevio.android;

import co.renbevio.android.activities.wm_MainActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** Phone qualifiers: the launcher opens wm_MainActivity (or the login prompt it shows first). */
public class StartPhoneTest extends StartTest {
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void phoneOpensTheMainScreen() throws Exception {
        start(wm_MainActivity.class, "phone");
    }
}
