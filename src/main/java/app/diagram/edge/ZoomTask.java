/*
 * Applies one clamped zoom level, computed by ZoomListener, to that listener's mind map view when
 * run.
 */
package app.diagram.edge;

public final class ZoomTask implements Runnable {
    public final ZoomListener listener;
    public final float scale;

    public ZoomTask(ZoomListener listener, float scale) {
        this.listener = listener;
        this.scale = scale;
    }

    @Override
    public void run() {
        float s = scale;
        listener.view.setZoom(s);
    }
}
