/*
 * Lays out a tree in which orientation-0 nodes split their children to both sides. measure sizes
 * each subtree bottom-up and sets x positions, centerVertically sets y positions top-down, and
 * shiftHorizontally moves the tree so its leftmost node starts at zero. The three fields are
 * scratch state that layout resets and measure fills, so these steps must run in this order before
 * layout balances the two sides.
 */
package app.diagram.edge;

import android.graphics.RectF;
import android.util.SizeF;

public final class CenteredLayout extends LayoutBase {
  /**
   * Smallest bounds.left seen by measure; it starts at zero and only decreases.
   */
  public float horizontalShift;
  /**
   * Sum of the measured heights of the second-half children of every orientation-0 node measured
   * during one layout call.
   */
  public float rightColumnHeight;
  /**
   * The same sum for first-half children.
   */
  public float leftColumnHeight;

  @Override
  public final void layout(TreeNode root) {
    horizontalShift = 0;
    rightColumnHeight = 0f;
    leftColumnHeight = 0f;
    // Puts the root at the origin with its current width and height, which measure reads to size
    // it.
    root.bounds = new RectF(0f, 0f, root.bounds.width(), root.bounds.height());
    measure(root, 0f);
    centerVertically(root, 0f, null);
    shiftHorizontally(root);
    // The shorter side moves down by half the height difference, and the root is centered on the
    // taller side, replacing the top that centerVertically gave it. Example: heights 300 and 200
    // with a root height of 40 give an offset of 50 and a root top of 130.
    if (leftColumnHeight > rightColumnHeight) {
      float offset = (leftColumnHeight - rightColumnHeight) / 2f;
      if (root.children != null && !root.children.isEmpty()) {
        for (TreeNode child : root.children) {
          if (child.depth == 0) continue;
          shiftVertically(child, offset);
        }
      }
      float h = root.bounds.height();
      root.bounds.top = Math.round((leftColumnHeight - h) / 2f);
      root.bounds.bottom = root.bounds.top + h;
    } else {
      // Equal heights also land here, with an offset of zero.
      float offset = (rightColumnHeight - leftColumnHeight) / 2f;
      if (root.children != null && !root.children.isEmpty()) {
        for (TreeNode child : root.children) {
          if (child.depth != 0) continue;
          shiftVertically(child, offset);
        }
      }
      float h = root.bounds.height();
      root.bounds.top =
          Math.round((rightColumnHeight - h) / 2f);
      root.bounds.bottom = root.bounds.top + h;
    }
  }

  /**
   * Moves a whole subtree down by dy, keeping each node's height.
   */
  public static void shiftVertically(TreeNode node, float dy) {
    float h = node.bounds.height();
    node.bounds.top += dy;
    node.bounds.bottom = node.bounds.top + h;
    if (node.children != null && !node.children.isEmpty()) {
      for (TreeNode child : node.children) {
        shiftVertically(child, dy);
      }
    }
  }

  /**
   * startY is the top of the slot that the node's measured size reserves. The node is centered in
   * that slot, or on its parent's vertical middle when it is an only child. Example: startY 100,
   * size height 80 and bounds height 20 give y = 130.
   */
  public static void centerVertically(TreeNode node, float startY, TreeNode parent) {
    float y = startY;
    if (parent != null && parent.children != null && parent.children.size() == 1) {
      y = parent.bounds.top + parent.bounds.height() / 2f - node.bounds.height() / 2f;
    } else {
      y = y + (node.size.getHeight() - node.bounds.height()) / 2f;
    }
    node.bounds = new RectF(node.bounds.left, y, node.bounds.right, y + node.bounds.height());
    if (node.children == null || node.children.isEmpty()) {
      // leaf: no children to place
    } else if (node.orientation == 0) {
      int total = node.children.size();
      // The first half gets the extra child when the count is odd: 5 children give 3 and 2, the
      // same split that measure made.
      int leftCount = total - (total / 2);
      float leftY = startY;
      // When the node's size is taller than its children's content, the stack starts half the spare
      // height lower.
      if (node.size.getHeight() > node.contentSize.getHeight()) {
        leftY += (node.size.getHeight() - node.contentSize.getHeight()) / 2f;
      }
      for (int i = 0; i < leftCount; i++) {
        TreeNode child = node.children.get(i);
        centerVertically(child, leftY, node);
        leftY += child.size.getHeight();
      }

      // The second stack restarts at the same top, because the two halves sit on opposite sides of
      // the node.
      float rightY = startY;
      if (node.size.getHeight() > node.contentSize.getHeight()) {
        rightY += (node.size.getHeight() - node.contentSize.getHeight()) / 2f;
      }
      for (int i = leftCount; i < total; i++) {
        TreeNode child = node.children.get(i);
        centerVertically(child, rightY, node);
        rightY += child.size.getHeight();
      }
    } else {
      float childY = startY;
      if (node.size.getHeight() > node.contentSize.getHeight()) {
        childY += (node.size.getHeight() - node.contentSize.getHeight()) / 2f;
      }
      for (TreeNode child : node.children) {
        centerVertically(child, childY, node);
        childY += child.size.getHeight();
      }
    }
  }

  /**
   * horizontalShift is zero or negative, so a tree whose leftmost node sat at -120 moves 120
   * right.
   */
  public final void shiftHorizontally(TreeNode node) {
    float w = node.bounds.width();
    node.bounds.left -= horizontalShift;
    node.bounds.right = node.bounds.left + w;
    if (node.children != null && !node.children.isEmpty()) {
      for (TreeNode child : node.children) {
        shiftHorizontally(child);
      }
    }
  }

  /**
   * Sets bounds with top 0, where left is the x edge the node grows from. Orientation-0 and
   * depth-0 nodes extend right from left, and other nodes end at left.
   */
  public final void measure(TreeNode node, float left) {
    SizeF contentSize = new SizeF(0f, 0f);
    SizeF baseSize;
    // The first half of the children gets depth 0 and is measured from past the node's right edge
    // plus startInset; the rest get depth 1 and are measured from startInset left of the node's
    // left edge.
    if (node.orientation == 0) {
      baseSize = new SizeF(node.bounds.width() + startInset, node.bounds.height() + topSpacing);
      if (node.children != null && !node.children.isEmpty()) {
        float leftMax = 0f, rightMax = 0f;
        int total = node.children.size();
        int leftCount = total - (total / 2);
        for (int i = 0; i < leftCount; i++) {
          TreeNode child = node.children.get(i);
          child.depth = 0;
          measure(child, node.bounds.width() + left + startInset);
          leftColumnHeight += child.size.getHeight();
          if (child.size.getWidth() > leftMax) {
            leftMax = child.size.getWidth();
          }
        }
        for (int i = leftCount; i < total; i++) {
          TreeNode child = node.children.get(i);
          child.depth = 1;
          measure(child, left - startInset);
          rightColumnHeight += child.size.getHeight();
          if (child.size.getWidth() > rightMax) {
            rightMax = child.size.getWidth();
          }
        }
        float height = Math.max(rightColumnHeight, leftColumnHeight);
        contentSize = new SizeF(leftMax + rightMax, height);
      }
    } else if (node.orientation == 1) {
      // Children stack in one column and inherit depth, so the branch grows one way; orientation 1
      // and the rest differ only in their inset and spacing.
      baseSize = new SizeF(node.bounds.width() + endInset, node.bounds.height() + verticalSpacing);
      if (node.children != null && !node.children.isEmpty()) {
        for (TreeNode child : node.children) {
          child.depth = node.depth;
          if (node.depth == 0) {
            measure(child, left + baseSize.getWidth());
          } else {
            measure(child, left - baseSize.getWidth());
          }
          contentSize = new SizeF(contentSize.getWidth(), contentSize.getHeight() + child.size.getHeight());
          if (child.size.getWidth() > contentSize.getWidth()) {
            contentSize = new SizeF(child.size.getWidth(), contentSize.getHeight());
          }
        }
      }
    } else {
      baseSize = new SizeF(node.bounds.width() + horizontalSpacing, node.bounds.height() + bottomSpacing);
      if (node.children != null && !node.children.isEmpty()) {
        for (TreeNode child : node.children) {
          child.depth = node.depth;
          if (node.depth == 0) {
            measure(child, left + baseSize.getWidth());
          } else {
            measure(child, left - baseSize.getWidth());
          }
          contentSize = new SizeF(contentSize.getWidth(), contentSize.getHeight() + child.size.getHeight());
          if (child.size.getWidth() > contentSize.getWidth()) {
            contentSize = new SizeF(child.size.getWidth(), contentSize.getHeight());
          }
        }
      }
    }
    node.contentSize = contentSize;
    // Example: a base of 120x40 with content of 200x300 gives 320x300 before decoration.
    float totalWidth = baseSize.getWidth() + contentSize.getWidth();
    float totalHeight = Math.max(baseSize.getHeight(), contentSize.getHeight());
    node.size = new SizeF(totalWidth, totalHeight);
    node.size = applyDecoration(node);
    float w = node.bounds.width();
    float h = node.bounds.height();
    if (node.orientation == 0) {
      node.bounds = new RectF(left, 0f, left + w, h);
    } else {
      if (node.depth == 0) {
        node.bounds = new RectF(left, 0f, left + w, h);
      } else {
        node.bounds = new RectF(left - w, 0f, left, h);
      }
    }
    if (node.bounds.left < horizontalShift) {
      horizontalShift = node.bounds.left;
    }
  }
}
