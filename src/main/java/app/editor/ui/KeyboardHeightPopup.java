/*
 * Measures the soft keyboard height with an invisible, zero-width, full-height popup whose window
 * resizes when the keyboard appears. On each layout of the popup it compares the activity's
 * visible frame with the popup's and reports the difference to heightListener. Nothing is reported
 * in multi-window mode. showPopup posts a DispatchRunnable on the decor view, and only when the
 * popup is not showing and the activity has window focus.
 */
package app.editor.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.PopupWindow;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.ui.ThemedActivity;

public final class KeyboardHeightPopup extends PopupWindow implements ViewTreeObserver.OnGlobalLayoutListener {

    public KeyboardHeightListener heightListener;

    public final ThemedActivity activity;
    public final View probeView;

    public KeyboardHeightPopup(ThemedActivity activity) {
        super(activity);

        this.activity = activity;
        this.probeView = new View(activity);

        setContentView(probeView);
        // Listening on the probe view makes onGlobalLayout fire whenever the popup's content is
        // laid out again, for example after the window resizes.
        probeView.getViewTreeObserver().addOnGlobalLayoutListener(this);

        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Zero width keeps the popup from covering content, while MATCH_PARENT height with
        // SOFT_INPUT_ADJUST_RESIZE lets the keyboard shrink it.
        setWidth(0);
        setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
    }

    public void showPopup() {
        if (!isShowing()) {
            Activity activity = this.activity;
            View el = activity.getWindow().getDecorView();
            // Without window focus nothing is posted; a later call is needed to show the popup.
            if (activity.hasWindowFocus()) {
                el.post(new androidx.browser.trusted.DispatchRunnable(24, this, el));
            }
        }
    }

    @Override
    public void onGlobalLayout() {
        Rect r = new Rect();
        Rect rNaked = new Rect();
        View parentView = this.probeView;

        boolean isHardwareKeyboard = parentView.getContext().getResources().getConfiguration().keyboard == Configuration.KEYBOARD_QWERTY;
        Activity activity = this.activity;
        View rootView = activity.getWindow().getDecorView();

        rootView.getWindowVisibleDisplayFrame(r);
        parentView.getWindowVisibleDisplayFrame(rNaked);

        // Example: a decor frame bottom of 2200 and a probe frame bottom of 1400 give a keyboard
        // height of 800.
        int kbHeightFromRect = r.bottom - rNaked.bottom;

        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(parentView);
        boolean isImeVisible = insets != null && insets.isVisible(WindowInsetsCompat.Type.ime());
        // When the insets report the IME as visible but the frames show no difference, 5 is
        // reported instead of 0, so the listener still receives a non-zero height.
        int finalHeight = (isImeVisible && kbHeightFromRect == 0) ? 5 : kbHeightFromRect;

        boolean isInMultiWindowMode = activity.isInMultiWindowMode();

        KeyboardHeightListener listener = this.heightListener;
        // Negative differences are clamped to 0, and no callback is made without a listener or in
        // multi-window mode.
        if (listener != null && !isInMultiWindowMode) {
            listener.onKeyboardHeightChanged(Math.max(0, finalHeight), isHardwareKeyboard);
        }
    }
}
