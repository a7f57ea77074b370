/*
 * Positions a tree of TreeNode boxes by rewriting each node's bounds and size, in one of two ways
 * chosen by mode. Mode 0 runs layoutHorizontal, which computes sizes bottom-up and sets each left
 * edge and contentSize, and then arrangeVertical, which uses those values to set tops, so the two
 * must run in that order. Other modes measure the root's children, place them relative to the root
 * and earlier siblings with placeSibling, then centre the root over them and shift everything
 * right if it would start left of zero. Spacing values and applyDecoration come from LayoutBase,
 * and each node's starting bounds width and height are read as its own box.
 */
package app.diagram.edge;

import android.graphics.RectF;
import android.util.SizeF;

import java.util.ArrayList;

public final class TreeLayout extends LayoutBase {

    /**
     * Chooses the algorithm in layout: 0 runs the horizontal pass then the vertical pass, and
     * every other value takes the side-by-side path.
     */
    public final int mode;

    public TreeLayout(int mode) {
        this.mode = mode;
    }

    /**
     * Moves a node and its whole subtree sideways by deltaX, editing each bounds RectF in place
     * while tops and bottoms stay. The width is read before left changes so right can be rebuilt
     * as the new left plus the old width.
     */
    public static void shiftSubtree(TreeNode node, float deltaX) {
        // shift this node
        RectF b = node.bounds;
        float w = b.width();
        b.left += deltaX;
        b.right = b.left + w;

        // shift all children
        if (node.children != null && !node.children.isEmpty()) {
            for (TreeNode kid : node.children) {
                shiftSubtree(kid, deltaX);
            }
        }
    }

    /**
     * Sets each node's top from deltaY, the top of the vertical slot it gets inside its parent,
     * and recurses so children stack in slots as tall as their size heights. It needs size and
     * contentSize from layoutHorizontal, and it keeps left, right and height unchanged.
     */
    public static void arrangeVertical(TreeNode node, float deltaY, TreeNode parent) {
        float newTop;

        // check for exception: if parent only has one kid,
        // center it relative to parent height
        if (parent != null && parent.children != null && parent.children.size() == 1) {
            // align vertical center of node with vertical center of parent
            float parentCenterY = parent.bounds.top + (parent.bounds.height() / 2.0f);
            // An only child is centred on the parent's bounds, which are already updated because a
            // parent sets its own bounds before recursing. Example: parent top 100 and height 40
            // with child height 20 give a top of 110.
            newTop = parentCenterY - (node.bounds.height() / 2.0f);
        } else {
            // Otherwise the node's box is centred in its slot: deltaY 10, size height 100 and
            // bounds height 40 give a top of 10 + 30 = 40.
            newTop = deltaY + ((node.size.getHeight() - node.bounds.height()) / 2.0f);
        }

        node.bounds = new RectF(
                node.bounds.left,
                newTop,
                node.bounds.right,
                newTop + node.bounds.height()
        );

        // now position children
        if(node.children != null && !node.children.isEmpty()) {
            float currentY = deltaY;

            // if size is bigger than content, center content within the node's size
            if(node.size.getHeight() > node.contentSize.getHeight()) {
                // contentSize holds the summed heights of the children, so this centres the whole
                // stack of children within the node's size height.
                currentY += ((node.size.getHeight() - node.contentSize.getHeight()) / 2.0f);
            }

            for(TreeNode kid : node.children) {
                // recurse
                arrangeVertical(kid, currentY, node);
                // Each following child starts where the previous child's slot ends.
                currentY += kid.size.getHeight();
            }
        }
    }

    @Override
    public final void layout(TreeNode root) {
        switch (mode) {
            case 0:
                // phase 1: assign horizontal positions
                layoutHorizontal(root, 0);
                // phase 2: assign vertical positions
                arrangeVertical(root, 0, null);
                return;
            // Side-by-side path: the children are measured, laid out below the root by
            // placeSibling, and the root is then centred over them.
            default: {
                // children side by side: widths add up, height is the tallest
                SizeF sizeRecord = new SizeF(0, 0);

                if(root.children != null && !root.children.isEmpty()) {
                    for (TreeNode kid : root.children) {
                        measure(kid);
                        // Each child adds its width plus one horizontalSpacing, and the height
                        // kept is the tallest child plus topSpacing. Example: children 50 and 70
                        // wide with spacing 10 give a width of 140.
                        sizeRecord = new SizeF(
                                sizeRecord.getWidth() + kid.size.getWidth() + horizontalSpacing,
                                Math.max(kid.size.getHeight() + topSpacing, sizeRecord.getHeight()));
                    }
                }

                float width = root.bounds.width();
                float height = root.bounds.height();
                // The root moves to the origin with its width and height kept, and placeSibling
                // places the first child relative to these bounds.
                root.bounds = new RectF(0, 0, width, height);
                root.size = new SizeF(
                        Math.max(sizeRecord.getWidth(), root.bounds.width()),
                        root.bounds.height() + topSpacing + sizeRecord.getHeight());
                root.size = applyDecoration(root);

                // With no children the root's own right edge stays, so the centring below leaves
                // left at 0.
                float right = root.bounds.right;
                if(root.children != null && !root.children.isEmpty()) {
                    TreeNode siblingNode = null;
                    for (int i = 0; i < root.children.size(); i++) {
                        TreeNode kid = root.children.get(i);
                        placeSibling ( kid, siblingNode, root );
                        if (i == root.children.size() - 1) {
                            // right keeps the last child's right edge, which is the span the root
                            // is centred over.
                            right = kid.bounds.right;
                        }
                        siblingNode = kid;
                    }
                }

                // center the root over its children
                root.bounds.left = (right - root.bounds.width()) / 2.0f;
                // left is half of right minus the root's width, so right 300 and width 100 give
                // left 100. right is rebuilt from the width captured earlier, because
                // bounds.width() changed when left moved.
                float left = root.bounds.left;
                root.bounds.right = width + left;
                // A negative left occurs when right is smaller than the root's width, and the
                // whole subtree then moves right so the root starts at 0.
                if (left < 0) {
                    shiftSubtree(root, -left);
                }

                // widen the size if the first child starts right of the root
                if(root.children != null && !root.children.isEmpty()) {
                    TreeNode first = root.children.get(0);
                    // If the first child starts to the right of the root's left edge, that gap is
                    // added to the size width and decoration is applied again.
                    if (root.bounds.left < first.bounds.left) {
                        root.size = new SizeF(
                                root.size.getWidth() + first.bounds.left - root.bounds.left,
                                root.size.getHeight());
                        root.size = applyDecoration(root);
                    }
                }
                return;
            }
        }
    }

    /**
     * Computes sizes bottom-up and sets each node's left edge. Children start at deltaX plus the
     * node's width plus an orientation-dependent inset, so each deeper level sits further right.
     * Top is set to 0 here and fixed later by arrangeVertical.
     */
    public void layoutHorizontal(TreeNode node, float deltaX) {
        // node size plus the gaps that depend on its orientation
        SizeF startCurrent;

        // Orientation 0 adds startInset and topSpacing, 1 adds endInset and verticalSpacing, and
        // any other value adds horizontalSpacing and bottomSpacing.
        if ( node.orientation == 0 ) {
            startCurrent = new SizeF(
                    node.bounds.width() + startInset,
                    node.bounds.height() + topSpacing);
        }

        else if ( node.orientation == 1 ) {
            startCurrent = new SizeF(
                    node.bounds.width() + endInset,
                    node.bounds.height() + verticalSpacing);
        }

        else {
            startCurrent = new SizeF(
                    node.bounds.width() + horizontalSpacing,
                    node.bounds.height() + bottomSpacing);
        }

        // width & height of total children
        SizeF kidSize = new SizeF(0, 0);

        if(node.children != null && !node.children.isEmpty()) {
            for (TreeNode kid : node.children) {
                // node.bounds.left here still holds the value from before this call, because
                // bounds is only reset at the end, so children start from deltaX instead.
                layoutHorizontal(kid, deltaX + startCurrent.getWidth());
                // Children stack vertically here: heights add up and the width is the widest
                // child. Example: children of 30x20 and 40x25 give 40x45.
                kidSize = new SizeF(
                        kidSize.getWidth(),
                        kidSize.getHeight() + kid.size.getHeight() );

                if ( kid.size.getWidth() > kidSize.getWidth() ) {
                    kidSize = new SizeF(
                        kid.size.getWidth(),
                            kidSize.getHeight() );
                }
            }
        }

        // contentSize keeps only the children's extent, which arrangeVertical uses to centre the
        // stack of children.
        node.contentSize = kidSize;

        // The padded box sits beside its children, so the widths add and the height is the larger
        // of the two.
        node.size = new SizeF(
                (startCurrent.getWidth() + kidSize.getWidth()),
                Math.max(startCurrent.getHeight(), kidSize.getHeight()) );
        node.size = applyDecoration(node);

        node.bounds = new RectF(deltaX, 0,
                deltaX + node.bounds.width(),
                node.bounds.height());

    }

    /**
     * Sets a node's bounds from its parent or its previous sibling, then places its own children
     * recursively with this node as their parent. The width and height of bounds are kept, and
     * size must already be measured because sibling offsets use it.
     */
    public void placeSibling ( TreeNode node, TreeNode prevSibling,
                               TreeNode parent ) {

        float distanceFromLeft = node.bounds.width();
        float distanceFromTop  = node.bounds.height();

        if ( node.orientation == 1 ) {
            // Orientation 1 lays children in a row: the first child starts at x 0, not at the
            // parent's left, and topSpacing below the parent.
            if ( prevSibling == null ) {
                // first child
                float newTop = parent.bounds.bottom + topSpacing;
                node.bounds = new RectF(0,
                        newTop,
                        0 + distanceFromLeft,
                        newTop + distanceFromTop);

            } else {
                // NEXT SIBLING
                // placed right of previous sibling, plus spacing; top matches
                float newLeft = prevSibling.bounds.left +
                        prevSibling.size.getWidth() + horizontalSpacing;
                // Siblings share the first sibling's top, and each starts after the previous
                // sibling's full size width plus horizontalSpacing.
                float newTop  = prevSibling.bounds.top;
                node.bounds = new RectF(newLeft,
                        newTop,
                        newLeft + distanceFromLeft,
                        newTop + distanceFromTop);

            }

        } else {
            // children stacked downward
            if ( prevSibling == null ) {
                // FIRST CHILD
                // left matches parent plus spacing, below the parent
                float newLeft = parent.bounds.left + horizontalSpacing;
                // Other orientations stack children in a column indented by horizontalSpacing,
                // starting verticalSpacing below the parent.
                float newTop  = parent.bounds.bottom + verticalSpacing;
                node.bounds = new RectF(newLeft,
                        newTop,
                        newLeft + distanceFromLeft,
                        newTop + distanceFromTop);

            } else {
                // NEXT SIBLING
                // left matches previous sibling, top is bottom of previous
                float newLeft = prevSibling.bounds.left;
                // The next sibling starts below the previous sibling's whole subtree height, not
                // just below its box.
                float newTop  = prevSibling.bounds.top + prevSibling.size.getHeight();
                node.bounds = new RectF(newLeft,
                        newTop,
                        newLeft + distanceFromLeft,
                        newTop + distanceFromTop);

            }
        }

        if ( node.children != null && !node.children.isEmpty() ) {
            TreeNode kidSibling = null;
            for ( TreeNode kid : node.children ) {
                // kidSibling carries the previous child, so each child is placed after the one
                // before it.
                placeSibling ( kid, kidSibling, node );
                kidSibling = kid;
            }
        }

    }


    // measure all nodes bottom-up
    public void measure(TreeNode node) {
        SizeF contentSize = new SizeF(0,0);
        ArrayList<TreeNode> kids = node.children;
        // lane is the node's orientation and chooses the width rule below.
        int lane = node.orientation;

        // measure kids: width is max, height is summed
        if (kids != null && !kids.isEmpty()) {
            for (TreeNode kid : kids) {
                // Children are measured first, so their size values are ready before they are
                // summed.
                measure(kid);
                contentSize = new SizeF(
                        Math.max(contentSize.getWidth(), kid.size.getWidth()),
                        contentSize.getHeight() + kid.size.getHeight() );
            }
        }

        // calculate own size & ensure kids fit under me
        if ( lane == 1 ) {
            // Width is at least the node's box plus one horizontalSpacing, and height is the box
            // plus verticalSpacing plus the heights of all children.
            contentSize = new SizeF(
                    Math.max(contentSize.getWidth(), node.bounds.width() + horizontalSpacing),
                    node.bounds.height() + verticalSpacing + contentSize.getHeight() );

        } else {
            // The extra width here is (lane - 1) spacings: for orientation 0 that is the box width
            // minus horizontalSpacing, and for 2 the box width plus one spacing.
            contentSize = new SizeF(
                    Math.max(contentSize.getWidth(), (lane - 1)*horizontalSpacing + node.bounds.width()),
                    node.bounds.height() + verticalSpacing + contentSize.getHeight() );
        }

        // apply decoration to size
        node.size = contentSize;
        node.size = applyDecoration(node);
    }

}
