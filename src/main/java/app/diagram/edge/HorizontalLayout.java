/*
 * Lays out a tree top-down with each node's children in a row below it. measureSubtree sizes every
 * subtree bottom-up, placeChild sets positions with siblings side by side, and centerChildren then
 * centers each parent over its children. minLeft is reset by layout, lowered during centering, and
 * used at the end to shift the tree right when anything lies left of zero.
 */
package app.diagram.edge;

import android.graphics.RectF;
import android.util.SizeF;

public final class HorizontalLayout extends LayoutBase {
  public float minLeft;

  @Override
  public final void layout(TreeNode root) {
    minLeft = 0f;
    SizeF childrenBounds = new SizeF(0f, 0f);
    if (root.children != null && !root.children.isEmpty()) {
      for (TreeNode child : root.children) {
        measureSubtree(child);
        // Root children use topSpacing rather than verticalSpacing; the row width is the sum of
        // subtree widths.
        childrenBounds = new SizeF(childrenBounds.getWidth() + child.size.getWidth(), Math.max(child.size.getHeight() + topSpacing, childrenBounds.getHeight()));
      }
    }
    root.bounds = new RectF(0f, 0f, root.bounds.width(), root.bounds.height());
    float width = Math.max(childrenBounds.getWidth(), root.bounds.width());
    float height = root.bounds.height() + topSpacing + childrenBounds.getHeight();
    root.size = new SizeF(width, height);
    root.size = applyDecoration(root);
    if (root.children != null && !root.children.isEmpty()) {
      TreeNode prev = null;
      for (TreeNode child : root.children) {
        placeChild(child, prev, root);
        prev = child;
      }
    }
    centerChildren(root);
    // Tracking is off here, so this final shift leaves minLeft unchanged.
    if (minLeft < 0) {
      shiftSubtree(root, -minLeft, false);
    }
  }

  /**
   * Moves a subtree horizontally by dx, keeping widths; with doTrackMin set it also lowers
   * minLeft.
   */
  public final void shiftSubtree(TreeNode node, float dx, boolean doTrackMin) {
    float w = node.bounds.width();
    node.bounds.left += dx;
    node.bounds.right = node.bounds.left + w;
    if (doTrackMin && node.bounds.left < minLeft) {
      minLeft = node.bounds.left;
    }
    if (node.children != null && !node.children.isEmpty()) {
      for (TreeNode child : node.children) {
        shiftSubtree(child, dx, doTrackMin);
      }
    }
  }

  /**
   * The first child starts at the parent's left, below its bottom by topSpacing for orientation 1
   * or by twice verticalSpacing otherwise. Later siblings share its top and start after the
   * previous sibling's measured subtree width, so subtrees do not overlap sideways. Example: a
   * previous left of 10 and a width of 150 give x = 160.
   */
  public final void placeChild(TreeNode child, TreeNode prev, TreeNode parent) {
    float width = child.bounds.width();
    float height = child.bounds.height();
    float x, y;
    if (prev == null) {
      x = parent.bounds.left;
      if (child.orientation == 1) {
        y = parent.bounds.bottom + topSpacing;
      } else {
        y = parent.bounds.bottom + verticalSpacing * 2f;
      }
    } else {
      x = prev.bounds.left + prev.size.getWidth();
      y = prev.bounds.top;
    }
    child.bounds = new RectF(x, y, x + width, y + height);
    if (child.children != null && !child.children.isEmpty()) {
      TreeNode prev2 = null;
      for (TreeNode grandChild : child.children) {
        placeChild(grandChild, prev2, child);
        prev2 = grandChild;
      }
    }
  }

  public final void measureSubtree(TreeNode node) {
    SizeF childrenBounds = new SizeF(0f, 0f);
    if (node.children != null && !node.children.isEmpty()) {
      for (TreeNode child : node.children) {
        measureSubtree(child);
        childrenBounds = new SizeF(childrenBounds.getWidth() + child.size.getWidth(), Math.max(child.size.getHeight() + verticalSpacing, childrenBounds.getHeight()));
      }
    }
    // Width is the wider of the children's row and the node plus horizontalSpacing.
    float width = Math.max(childrenBounds.getWidth(), node.bounds.width() + horizontalSpacing);
    float height = node.bounds.height() + verticalSpacing + childrenBounds.getHeight();
    node.size = new SizeF(width, height);
    node.size = applyDecoration(node);
  }

  /**
   * Works bottom-up, so children are final before the parent is centered over the span from the
   * first child's left to the last child's right. Example: a span of 0 to 300 and a width of 100
   * give left 100.
   */
  public final void centerChildren(TreeNode node) {
    if (node.children != null && !node.children.isEmpty()) {
      float minX = 0f, maxX = 0f;
      for (int i = 0; i < node.children.size(); i++) {
        TreeNode child = node.children.get(i);
        centerChildren(child);
        if (i == 0) minX = child.bounds.left;
        if (i == node.children.size() - 1) maxX = child.bounds.right;
      }
      float origLeft = node.bounds.left;
      float width = node.bounds.width();
      float center = (minX + (maxX - minX - width) / 2f);
      node.bounds.left = center;
      node.bounds.right = center + width;
      // keep the node where it was and move its children right instead
      if (center < origLeft) {
        float dx = origLeft - center;
        node.bounds.left = origLeft;
        node.bounds.right = origLeft + width;
        for (TreeNode child : node.children) {
          shiftSubtree(child, dx, true);
        }
      }
    }
    // Every node, leaf or not, feeds minLeft.
    float nodeLeft = node.bounds.left;
    if (nodeLeft < minLeft) {
      minLeft = nodeLeft;
    }
  }
}
