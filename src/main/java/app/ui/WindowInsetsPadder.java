/*
 * Window insets listener that pads a view so its content clears the status bar at the top and the
 * navigation bar at the bottom, setting left and right padding to 0.
 */
package app.ui;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

public final class WindowInsetsPadder implements OnApplyWindowInsetsListener {
    @Override
    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat windowInsets) {
        Insets insetsStatusBar = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
        Insets insetsNavBar = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars());
        // 设置内边距
        v.setPadding(0, insetsStatusBar.top, 0, insetsNavBar.bottom);
        // The insets are returned unconsumed, so child views still receive them.
        return windowInsets;
    }
}
