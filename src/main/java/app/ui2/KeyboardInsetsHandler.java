/*
 * Listens for window-inset changes on the activity's decor view. It hands a KeyboardInsetsListener
 * this handler and whether the device configuration reports a QWERTY hardware keyboard. The
 * callback field is not set here.
 */
package app.ui2;

import androidx.core.view.ViewCompat;

import bus.InsetsCallback;

import co.renbevio.android.tablet.wm_Tablet_MainActivity;

public final class KeyboardInsetsHandler {

    public final wm_Tablet_MainActivity activity;
    public InsetsCallback callback;

    public KeyboardInsetsHandler(wm_Tablet_MainActivity activity) {
        this.activity = activity;
        // 2 is Configuration.KEYBOARD_QWERTY
        boolean hardwareKeyboard = activity.getResources()
                .getConfiguration().keyboard == 2;

        ViewCompat.setOnApplyWindowInsetsListener(activity.getWindow().getDecorView(),
                new androidx.navigation.ui.KeyboardInsetsListener(this, hardwareKeyboard));
    }
}
