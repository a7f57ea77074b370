/*
 * Keeps three matrices: baseMatrix fits the drawable into the padded view, zoomMatrix holds the
 * user's zoom and pan on top of it, and drawMatrix is their product that the view draws with.
 * Gestures edit zoomMatrix and then call applyMatrix, which corrects the pan and installs
 * drawMatrix; a new image or view size goes through updateBaseMatrix, which refits and clears
 * zoomMatrix. Every touch is fed to both detectors.
 */
package app.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view that fits its image, zooms with a pinch or a double tap and pans while zoomed.
 * getScale() is the zoom over the fitted size: 1 when fitted, below 1 while pinched smaller.
 */
public class ZoomableView extends AppCompatImageView {
    public interface OnViewTapListener {
        void onViewTap(View view, float x, float y);
    }

    /**
     * A pinch may shrink to a quarter of the fitted size, but releasing below 1 snaps back, so
     * such scales only last during the gesture.
     */
    public static final float MIN_SCALE = 0.25f;
    public static final float MAX_SCALE = 4.0f;
    public static final float DOUBLE_TAP_SCALE = 2.0f;

    public final Matrix baseMatrix = new Matrix();
    public final Matrix zoomMatrix = new Matrix();
    public final Matrix drawMatrix = new Matrix();
    public final float[] matrixValues = new float[9];
    public final ScaleGestureDetector scaleDetector;
    public final GestureDetector gestureDetector;
    public OnViewTapListener viewTapListener;

    public ZoomableView(Context context) {
        super(context);
        // MATRIX scale type is required, otherwise the ImageView ignores setImageMatrix and lays
        // out the drawable itself.
        setScaleType(ScaleType.MATRIX);
        this.scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = getScale();
                float factor = detector.getScaleFactor();
                // Clamps the resulting scale and rescales the step to reach it: at scale 3 a
                // factor of 1.5 would give 4.5, so target is 4 and the applied factor is 4/3.
                float target = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * factor));
                factor = target / scale;
                // Scaling about the focus point keeps the spot between the fingers under them.
                zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        this.gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Confirmed taps arrive only once no second tap follows, so a double tap never
                // also reports a single tap.
                if (viewTapListener != null) {
                    viewTapListener.onViewTap(ZoomableView.this, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A zoomed image returns to its fitted size; a fitted one zooms in on the tap.
                if (getScale() > 1.0f) {
                    zoomMatrix.reset();
                } else {
                    // setScale replaces any earlier pan with a plain 2x about the tap, which
                    // applyMatrix then pulls back inside the view.
                    zoomMatrix.setScale(DOUBLE_TAP_SCALE, DOUBLE_TAP_SCALE, e.getX(), e.getY());
                }
                applyMatrix();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (getScale() <= 1.0f) {
                    // At fitted size or below the image does not pan.
                    return false;
                }
                // Scroll distances are the old position minus the new one, so they are negated to
                // move the image with the finger.
                zoomMatrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                return true;
            }
        });
    }

    public void setOnViewTapListener(OnViewTapListener listener) {
        this.viewTapListener = listener;
    }

    public float getScale() {
        this.zoomMatrix.getValues(this.matrixValues);
        // Only the x scale is read; every zoom step scales x and y equally and applyMatrix only
        // translates, so it equals the y scale.
        return this.matrixValues[Matrix.MSCALE_X];
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Each way of setting an image refits it and discards the current zoom.
        updateBaseMatrix();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        updateBaseMatrix();
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        updateBaseMatrix();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        updateBaseMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateBaseMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        this.scaleDetector.onTouchEvent(event);
        this.gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        ViewParent parent = getParent();
        if (parent != null) {
            // While zoomed or pinching, the pager must not take the gesture as a page swipe.
            parent.requestDisallowInterceptTouchEvent(getScale() > 1.0f || event.getPointerCount() > 1);
        }
        // Example: pinched to 0.6 and released, zoomMatrix is reset to identity and the image
        // shows at its fitted size again.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && getScale() < 1.0f) {
            // Released below the fitted size, the image springs back.
            this.zoomMatrix.reset();
            applyMatrix();
        }
        // Always consuming the event keeps the rest of the gesture coming to this view.
        return true;
    }

    /**
     * Fits the image inside the view, centred, and drops any zoom.
     */
    public void updateBaseMatrix() {
        // ImageView's constructor can set an image before this class's fields exist.
        if (this.baseMatrix == null) {
            return;
        }
        Drawable drawable = getDrawable();
        this.baseMatrix.reset();
        this.zoomMatrix.reset();
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // Without a drawable, a laid-out size or an intrinsic size, baseMatrix stays identity and
        // the drawable is drawn at its own coordinates.
        if (drawable != null && viewWidth > 0 && viewHeight > 0
                && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            RectF source = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            RectF target = new RectF(getPaddingLeft(), getPaddingTop(),
                    getPaddingLeft() + viewWidth, getPaddingTop() + viewHeight);
            // CENTER scales uniformly and centres: a 400 by 200 image in a 200 by 200 area is
            // halved to 200 by 100 and placed 50 px below the top padding.
            this.baseMatrix.setRectToRect(source, target, Matrix.ScaleToFit.CENTER);
        }
        applyMatrix();
    }

    /**
     * Keeps a zoomed image covering the view where it is larger than it, and centred where it is
     * smaller, then shows it.
     */
    public void applyMatrix() {
        Drawable drawable = getDrawable();
        if (drawable != null) {
            this.drawMatrix.set(this.baseMatrix);
            this.drawMatrix.postConcat(this.zoomMatrix);
            RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            this.drawMatrix.mapRect(rect);
            float width = getWidth();
            float height = getHeight();
            float dx = 0;
            float dy = 0;
            // Uses the full view width, not the padded one; an image 300 wide in a 200 wide view
            // with left at 20 gets dx of -20.
            if (rect.width() <= width) {
                dx = (width - rect.width()) / 2 - rect.left;
            } else if (rect.left > 0) {
                dx = -rect.left;
            } else if (rect.right < width) {
                dx = width - rect.right;
            }
            if (rect.height() <= height) {
                dy = (height - rect.height()) / 2 - rect.top;
            } else if (rect.top > 0) {
                dy = -rect.top;
            } else if (rect.bottom < height) {
                dy = height - rect.bottom;
            }
            // The correction goes into zoomMatrix so the next gesture starts from the corrected
            // position, and drawMatrix is rebuilt to include it.
            this.zoomMatrix.postTranslate(dx, dy);
            this.drawMatrix.set(this.baseMatrix);
            this.drawMatrix.postConcat(this.zoomMatrix);
        } else {
            this.drawMatrix.reset();
        }
        setImageMatrix(this.drawMatrix);
    }
}
