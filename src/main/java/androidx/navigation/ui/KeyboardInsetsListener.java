package androidx.navigation.ui;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import app.ui2.KeyboardInsetsHandler;

/**
 * Decor view insets listener of the tablet screen: every insets change passes the keyboard height
 * on through the activity.
 */
public final class KeyboardInsetsListener implements OnApplyWindowInsetsListener {
    public final KeyboardInsetsHandler handler;
    public final boolean hardwareKeyboard;

    public KeyboardInsetsListener(KeyboardInsetsHandler handler, boolean hardwareKeyboard) {
        this.handler = handler;
        this.hardwareKeyboard = hardwareKeyboard;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        handler.activity.updateKeyboardInsets();
        return insets;
    }
}
