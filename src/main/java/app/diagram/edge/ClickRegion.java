package app.diagram.edge;

import android.graphics.RectF;

/**
 * Holds a key, its bounds and an index. The references are final, but the RectF stays mutable.
 */
public final class ClickRegion
{
    public final String key;
    public final RectF bounds;
    public final int index;

    public ClickRegion(String key, RectF bounds, int index) {
        this.key = key;
        this.bounds = bounds;
        this.index = index;
    }
}
