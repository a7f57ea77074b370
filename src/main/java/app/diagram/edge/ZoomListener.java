/*
 * Turns pinch gestures into zoom changes on the mind map view. Each step multiplies the current
 * scale by the gesture's factor and clamps the result to the range 0.25 to 4.0.
 */
package app.diagram.edge;

import android.view.ScaleGestureDetector;

import app.sync.TaskRunner;

import co.renbevio.android.mindmap.wm_MindMapView;

public final class ZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    public final wm_MindMapView view;

    public ZoomListener(wm_MindMapView view) {
        this.view = view;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float oldScale = view.scale;
        float factor = detector.getScaleFactor();
        float newScale = oldScale * factor;
        double ns = newScale;
        // For example, 3.5 times 1.2 gives 4.2, which is clamped to 4.0.
        if (ns < 0.25) {
            newScale = 0.25f;
        } else if (ns > 4.0) {
            newScale = 4.0f;
        }

        // At a limit, further pinching in that direction posts nothing; otherwise a ZoomTask
        // applies the new value through TaskRunner.
        if (newScale != view.scale) {
            TaskRunner.execute("main", new ZoomTask(this, newScale));
            view.invalidate();
        }
        return true;
    }
}
