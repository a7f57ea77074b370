/*
 * Draws a thumb image on a vertical strip at a height that mirrors how far an attached
 * NestedScrollView has scrolled, and routes touches on that thumb to a GestureDetector. Each
 * onDraw computes the thumb rectangle from the scroll view's offset, range and extent, stores it
 * in touchRegion for onTouchEvent to hit-test, makes the bar opaque and restarts a 2000 ms delayed
 * hideRunnable. updateVisibility shows the bar only while the scroll view can move in some
 * direction. Callers set scrollView directly and register a listener through set_delegate.
 */
package co.renbevio.android.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.helper.widget.TargetActionRunnable;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.NestedScrollView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

import app.sync.MainHandler;
import app.sync.DisplayUtils;

import app.editor.ui.EditorGestureListener;
import app.editor.ui.ScrollEventListener;

import app.theme.ThemeManager;

public class wm_ScrollBar extends View {

    /**
     * Comes from the theme's drag-bar drawable and stays null when that drawable is missing, in
     * which case onDraw still sets the touch region but draws nothing.
     */
    public Bitmap thumbBitmap;
    /**
     * Thumb size in pixels, first taken from the bitmap; onDraw replaces a zero or negative value
     * with 40dp, and the same holds for thumbWidth.
     */
    public float thumbHeight;
    public float offset = 0;
    public NestedScrollView scrollView;
    public float thumbWidth;
    public String label = null;
    /**
     * Cancelled and posted again on every draw, so it runs only after the bar has gone 2000 ms
     * without being redrawn.
     */
    public final TargetActionRunnable hideRunnable = new TargetActionRunnable(25, this);
    /**
     * Receives only the touches that onTouchEvent lets through; long press is turned off, so a
     * held finger does not produce a long-press event.
     */
    public final GestureDetector gestureDetector;
    public final Paint paint = new Paint();
    /**
     * Held weakly, so the bar does not keep the listener from being garbage collected.
     */
    public WeakReference<ScrollEventListener> delegate;
    /**
     * Integer bounds of the thumb as last drawn; empty until the first onDraw.
     */
    public final Region touchRegion = new Region();

    public wm_ScrollBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setColor(Color.WHITE);

        // Thumb
        BitmapDrawable drawable = (BitmapDrawable) ResourcesCompat.getDrawable(getResources(), ThemeManager.getInstance().dragBarIconRes, null);
        if (drawable != null) {
            this.thumbBitmap = drawable.getBitmap();
            this.thumbWidth = this.thumbBitmap.getWidth();
            this.thumbHeight = this.thumbBitmap.getHeight();
        }

        // Gesture Detector
        this.gestureDetector = new GestureDetector(context, new EditorGestureListener(0, this));
        this.gestureDetector.setIsLongpressEnabled(false);

        // Set GestureDetector's mTouchSlopSquare to 0
        Field f;
        // With the squared touch slop at zero, any movement at all counts as a scroll rather than
        // a possible tap. If the private field is absent or inaccessible, the default slop is kept
        // silently.
        try {
            f = GestureDetector.class.getDeclaredField("mTouchSlopSquare");
            f.setAccessible(true);
            f.set(this.gestureDetector, 0);
        } catch (NoSuchFieldException | IllegalAccessException ignored) {}
    }

    /**
     * canScrollVertically(1) tests downward and (-1) upward. With no scroll view, or content that
     * fits the viewport, the bar is removed from layout.
     */
    public final void updateVisibility() {
        if (((this.scrollView == null) || (!this.scrollView.canScrollVertically(1)
                && !this.scrollView.canScrollVertically(-1)))) {
            this.setVisibility(View.GONE);
        } else {
            this.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (this.thumbWidth <= 0) {
            this.thumbWidth = DisplayUtils.dpToPx(40, true);
        }

        if (this.thumbHeight <= 0) {
            this.thumbHeight = DisplayUtils.dpToPx(40, true);
        }

        // top = offset / (range - extent) * (height - thumbHeight). For example, offset 300, range
        // 1300, extent 300, height 500 and thumb 40 give 0.3 * 460 = 138.
        final float top;
        if ((this.scrollView != null) && ((this.scrollView == null ? 0 : this.scrollView.computeVerticalScrollRange()) != 0)) {
            float verticalScrollOffset = (this.scrollView == null ? 0 : this.scrollView.computeVerticalScrollOffset());
            float verticalScrollRange = ((this.scrollView == null ? 0 : this.scrollView.computeVerticalScrollRange()) - (this.scrollView == null ? 0 : this.scrollView.computeVerticalScrollExtent()));
            float y = verticalScrollOffset / verticalScrollRange;
            top = (y * (getHeight() - this.thumbHeight));
        } else {
            top = 0;
        }

        // A thumb at exactly 0 is moved down 4px to keep a gap at the top edge.
        float initialValue_top = (top == 0 ? 4 : top);

        float initialValue_bottom = initialValue_top + thumbHeight;
        // Near the bottom the thumb is pinned: with height 500 and thumb 40 it spans 460 to 496,
        // so the bitmap is squeezed into 36px to keep a 4px bottom gap.
        if (initialValue_bottom >= getHeight()) {
            initialValue_top = getHeight() - thumbHeight;
            initialValue_bottom = getHeight() - 4;
        }

        RectF rectF = new RectF(0, initialValue_top, thumbWidth, initialValue_bottom);

        // Truncating the float edges to ints can make the hit area up to one pixel smaller than
        // the drawn thumb.
        int initialValue_left = (int) rectF.left;

        int initialValue_right = (int) rectF.right;

        Rect rect = new Rect(initialValue_left, (int) rectF.top, initialValue_right, (int) rectF.bottom);
        this.touchRegion.set(rect);

        if ((this.thumbBitmap != null) && (this.paint != null)) {
            Rect rect_bitmap = new Rect(0, 0, this.thumbBitmap.getWidth(), this.thumbBitmap.getHeight());
            canvas.drawBitmap(this.thumbBitmap, rect_bitmap, rectF, this.paint);
        }

        // Every redraw, including one caused by scrolling, brings the bar back to full opacity and
        // restarts the delay.
        this.setAlpha(1);

        MainHandler.cancel(this.hideRunnable);
        MainHandler.postDelayed(this.hideRunnable,2000);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        float xAxis = event.getX();
        float yAxis = event.getY();
        Rect rect = this.touchRegion.getBounds();
        boolean touched = (xAxis >= rect.left) && (xAxis <= rect.right) && (yAxis >= rect.top) && (yAxis <= rect.bottom);
        if ((touched) || (event.getAction() == MotionEvent.ACTION_MOVE)) {
            return this.gestureDetector.onTouchEvent(event);
        } else {
            return super.onTouchEvent(event);
        }
    }

    /**
     * Replaces any earlier listener.
     */
    public void set_delegate(@NonNull ScrollEventListener scrollEventListener) {
        this.delegate = new WeakReference<>(scrollEventListener);
    }
}
