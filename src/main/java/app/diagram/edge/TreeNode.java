/*
 * Holds one node of the tree that TreeLayout arranges: links to its parent and children, its own
 * box in bounds, and the size and contentSize that the layout writes. The layout reads the width
 * and height of bounds as input and replaces the position.
 */
package app.diagram.edge;

import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.SizeF;

import java.util.ArrayList;

public class TreeNode {
    public TreeNode parent = null;
    /**
     * A null list and an empty list both mean no children, and the layout code checks for both.
     */
    public ArrayList<TreeNode> children = null;

    public final ArrayList<Object> incomingEdges = new ArrayList<>();
    /**
     * The element type is ImageEntry.
     */
    public final ArrayList<ImageEntry> outgoingEdges = new ArrayList<>();

    public final String tag;

    public final String title;
    public final int end;
    public final String label;

    /**
     * Full extent of the node together with its subtree, written by TreeLayout's measure or
     * layoutHorizontal and read for sibling and slot offsets.
     */
    public SizeF size = null;
    /**
     * Extent of the children only, set by layoutHorizontal and read by arrangeVertical.
     */
    public SizeF contentSize = null;
    public final int start;

    public RectF bounds = null;
    public RectF tempBounds = null;

    /**
     * Chooses the spacing rule in TreeLayout's layoutHorizontal, placeSibling and measure.
     */
    public final int orientation;
    public final boolean enabled;
    public final boolean red;
    public boolean hidden = false;

    public int depth = 0;


    public boolean marked = false;
    public boolean laidOut = false;
    public int rank = 0;
    public int order = 0;

    public TreeNode(String title, int start, int end, String label, String tag, int orientation, boolean enabled, boolean red) {
        this.title = title;
        this.start = start;
        this.end = end;
        this.label = label;
        this.tag = tag;
        this.orientation = orientation;
        this.enabled = enabled;
        this.red = red;
    }

    public Path buildPath() { return null; }
    public PointF getStartPoint() { return new PointF(0,0); }
    public PointF getEndPoint() { return new PointF(0,0); }

}
