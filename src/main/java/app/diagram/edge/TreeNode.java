package app.diagram.edge;

import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.SizeF;

import java.util.ArrayList;

/**
 * Null and empty children are both treated as a leaf. size, contentSize and bounds start null.
 * bounds must be set before TreeLayout runs, and the layout then overwrites all three.
 */
public class TreeNode {
    public TreeNode parent = null;
    public ArrayList<TreeNode> children = null;

    public final ArrayList<Object> incomingEdges = new ArrayList<>();
    public final ArrayList<Object> outgoingEdges = new ArrayList<>();

    public final String tag;

    public final String title;
    public final int weight;
    public final String caption;

    public SizeF size = null;
    public SizeF contentSize = null;
    public final int style;

    public RectF bounds = null;
    public RectF tempBounds = null;

    public final int orientation;
    public final boolean enabled;
    public final boolean editable;
    public boolean hidden = false;

    public int depth = 0;


    public boolean marked = false;
    public boolean laidOut = false;
    public int rank = 0;
    public int order = 0;

    public TreeNode(String title, int style, int weight, String caption, String tag, int orientation, boolean enabled, boolean editable) {
        this.title = title;
        this.style = style;
        this.weight = weight;
        this.caption = caption;
        this.tag = tag;
        this.orientation = orientation;
        this.enabled = enabled;
        this.editable = editable;
    }

    public Path buildPath() { return null; }
    /**
     * Both methods return a new origin point on every call.
     */
    public PointF getStartPoint() { return new PointF(0,0); }
    public PointF getEndPoint() { return new PointF(0,0); }

}
