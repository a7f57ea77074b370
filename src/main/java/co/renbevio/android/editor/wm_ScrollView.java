/*
 * Scrolls vertically like NestedScrollView but can be switched off: while scrollingEnabled is
 * false it neither intercepts child touches nor handles its own, so events pass to children or
 * back to parents.
 */
package co.renbevio.android.editor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.core.widget.NestedScrollView;

public class wm_ScrollView extends NestedScrollView {

    public boolean scrollingEnabled = true;

    public wm_ScrollView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent ev) {
        return this.scrollingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent ev) {
        return this.scrollingEnabled && super.onTouchEvent(ev);
    }

    /**
     * Takes effect from the next touch event.
     */
    public void set_scrolling_enabled(boolean enabled) {
        this.scrollingEnabled = enabled;
    }
}
