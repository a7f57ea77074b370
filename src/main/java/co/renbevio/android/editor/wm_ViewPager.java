/*
 * Pages images for the preview screen and closes the preview when a gesture finishes with the
 * current image shrunk too far. The listener must carry the preview activity and the pager adapter
 * as the first and second values of a TwoValueCallback, and the adapter's currentView supplies the
 * scale. Both touch overrides turn an IllegalArgumentException from ViewPager into "not handled",
 * so that event is dropped rather than crashing.
 */
package co.renbevio.android.editor;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.ui.TwoValueCallback;
import androidx.viewpager.widget.ViewPager;

import co.renbevio.android.activities.wm_ImagePreviewActivity;

import app.ui.ImagePagerAdapter;

import app.editor.ui.ViewPagerListener;

import app.widget.ZoomableView;

public class wm_ViewPager extends ViewPager {

    public ViewPagerListener listener;

    public wm_ViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent ev) {
        // Close the preview when the touch ends with the image zoomed out below half size
        if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
            ViewPagerListener listener = this.listener;
            if (listener != null) {
                // Requires the listener to be a TwoValueCallback whose first is a wm_ImagePreviewActivity
                // and whose second is an ImagePagerAdapter; otherwise this throws ClassCastException.
                TwoValueCallback callback = (TwoValueCallback) listener;
                Activity activity = (wm_ImagePreviewActivity) callback.first;
                ImagePagerAdapter page = (ImagePagerAdapter) callback.second;
                ZoomableView zoomableView = page.currentView;
                // The test is strictly below 0.5: a scale of 0.4 finishes the activity and 0.5
                // keeps it open. With no current view, nothing happens.
                if (zoomableView != null && zoomableView.getScale() < 0.5) {
                    activity.finish();
                }
            }
        }

        // The event still goes on to normal paging after a finish request.
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public void set_listener(ViewPagerListener listener) {
        this.listener = listener;
    }
}
