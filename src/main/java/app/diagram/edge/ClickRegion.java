package app.diagram.edge;

import android.graphics.RectF;

/**
 * A tappable button over a heading group: the group's key, the button's rect and its action (2 for
 * the button drawn with the AI icon, 1 for the one beside it). The references are final, but the
 * RectF stays mutable.
 */
public final class ClickRegion
{
    public final String text;
    public final RectF rect;
    public final int action;

    public ClickRegion(String text, RectF rect, int action) {
        this.text = text;
        this.rect = rect;
        this.action = action;
    }
}
