/*
 * Positions a mind map as a horizontal spine. The root sits at the origin and its children follow
 * left to right. Each child's subtree is stacked above it for even positions and below it for odd
 * ones, with deeper levels stepping further right. layout() places the spine and calls
 * layoutUpward or layoutDownward on grandchildren; these recurse, size each subtree and move
 * children relative to their parent through shiftTree. minTop and maxBottom gather the vertical
 * extent of a pass so the tree can finally be moved to start at y = 0.
 */
package app.diagram.edge;

import android.graphics.RectF;
import android.util.SizeF;

import java.util.ArrayList;

public final class TreeLayout2 extends LayoutBase {
  /**
   * Lays out a subtree below the spine, where y is the top of the band it may use. Children are
   * stacked downward from y at x plus the node's width and horizontalSpacing, and node.size
   * becomes the subtree's extent; depth 1 marks every node of such a branch.
   */
  public final void layoutDownward(TreeNode node, float x, float y) {
    node.depth = 1;

    float horizontalSpacingTemp = horizontalSpacing;
    float bottomSpacingTemp = bottomSpacing;
    // The footprint adds horizontalSpacing and bottomSpacing to the node's own box, and children
    // are placed past the widened width.
    SizeF nodeSize = new SizeF(node.bounds.width() + horizontalSpacingTemp, node.bounds.height() +
        bottomSpacingTemp);

    SizeF branchSize = new SizeF(0.0f, 0.0f);
    if (node.children != null && !node.children.isEmpty()) {
      float cumulativeHeight = y;
      int i = 0;
      while (i < node.children.size()) {
        TreeNode child = node.children.get(i);

        // node.bounds still holds its previous rectangle here, because it is only replaced after
        // all children are placed, so the child column is placed from x alone.
        layoutDownward(child, x + nodeSize.getWidth(), cumulativeHeight);
        branchSize = new SizeF(branchSize.getWidth(), branchSize.getHeight() + child.size.getHeight());

        if (child.size.getWidth() > branchSize.getWidth()) {
          branchSize = new SizeF(child.size.getWidth(), branchSize.getHeight());
        }
        cumulativeHeight += child.size.getHeight();
        i++;
      }
    }
    node.contentSize = branchSize;
    // The subtree is as wide as the footprint plus the widest child subtree, and as tall as the
    // taller of the footprint and the stacked children.
    node.size = new SizeF(nodeSize.getWidth() + branchSize.getWidth(),
        Math.max(nodeSize.getHeight(), branchSize.getHeight()));

    node.size = applyDecoration(node);

    float btTop = y;
    float btBottom = node.size.getHeight();
    float c_height = node.bounds.height();

    // The node is centered vertically in its band: with y 100, a band height of 120 and a node
    // height of 40, its top is 140.
    node.bounds = new RectF(x, btTop + (btBottom - c_height) / 2.0f,
        x + node.bounds.width(), btTop + (btBottom - c_height) / 2.0f + node.bounds.height());

    if (node.children != null && node.children.size() == 1) {
      TreeNode firstChild = node.children.get(0);
      // A single child is moved, with its whole subtree, so that its center lines up with the
      // node's center.
      float deltaY = firstChild.bounds.top - (node.bounds.bottom - (node.bounds.height() - firstChild.bounds.height()) / 2.0f - firstChild.bounds.height());
      shiftTree(firstChild, -deltaY);
    } else if (node.children != null && !node.children.isEmpty()) {
      if (node.bounds.height() > node.contentSize.getHeight()) {
        TreeNode lastChild = node.children.get(node.children.size() - 1);
        // When the node is taller than its stacked children, all children move together so the
        // last child's bottom sits at node bottom - (node height + bottomSpacing - content
        // height)/2. With bottom 200, height 100, spacing 10 and content 60, that is 175.
        float deltaY = lastChild.bounds.top - (node.bounds.bottom - (node.bounds.height() + bottomSpacingTemp - node.contentSize.getHeight()) / 2.0f - lastChild.bounds.height());
        for (TreeNode child : node.children) {
          shiftTree(child, -deltaY);
        }
      }
    }

    if (node.bounds.top < minTop) {
      minTop = node.bounds.top;
    }
    if (node.bounds.bottom > maxBottom) {
      maxBottom = node.bounds.bottom;
    }
  }
  /**
   * Mirror of layoutDownward for branches above the spine, setting depth 0, with y as the bottom
   * of the available band. Children are visited last to first, so the last child sits nearest y
   * and earlier ones stack upward.
   */
  public final void layoutUpward(TreeNode node, float x, float y) {

    node.depth = 0;

    float horizontalSpacingTemp = horizontalSpacing;
    float bottomSpacingTemp = bottomSpacing;
    SizeF nodeSize = new SizeF(node.bounds.width() + horizontalSpacingTemp, node.bounds.height() +
        bottomSpacingTemp);

    SizeF branchSize = new SizeF(0.0f, 0.0f);
    if (node.children != null && !node.children.isEmpty()) {
      float cumulativeHeight = y;
      int i = node.children.size() - 1;
      while (i >= 0) {
        TreeNode child = node.children.get(i);

        layoutUpward(child, x + nodeSize.getWidth(), cumulativeHeight);
        branchSize = new SizeF(branchSize.getWidth(), branchSize.getHeight() + child.size.getHeight());

        if (child.size.getWidth() > branchSize.getWidth()) {
          branchSize = new SizeF(child.size.getWidth(), branchSize.getHeight());
        }
        cumulativeHeight -= child.size.getHeight();

        i--;

      }
    }
    node.contentSize = branchSize;
    node.size = new SizeF(nodeSize.getWidth() + branchSize.getWidth(),
        Math.max(nodeSize.getHeight(), branchSize.getHeight()));

    node.size = applyDecoration(node);

    float btTop = y;
    float btBottom = node.size.getHeight();
    float c_height = node.bounds.height();

    // The node sits centered in a band that ends at y: with y 100, a band height of 120 and a node
    // height of 40, it spans from 20 to 60.
    node.bounds = new RectF(x, btTop - (btBottom - c_height) / 2.0f - node.bounds.height(),
        x + node.bounds.width(), btTop - (btBottom - c_height) / 2.0f - node.bounds.height() + node.bounds.height());

    if (node.children != null && node.children.size() == 1) {
      TreeNode firstChild = node.children.get(0);
      float deltaY = firstChild.bounds.top - (node.bounds.bottom - (node.bounds.height() - firstChild.bounds.height()) / 2.0f - firstChild.bounds.height());
      shiftTree(firstChild, -deltaY);
    } else if (node.children != null && !node.children.isEmpty()) {
      if (node.bounds.height() > node.contentSize.getHeight()) {
        TreeNode lastChild = node.children.get(node.children.size() - 1);
        float deltaY = lastChild.bounds.top - (node.bounds.bottom - (node.bounds.height() + bottomSpacingTemp - node.contentSize.getHeight()) / 2.0f - lastChild.bounds.height());
        for (TreeNode child : node.children) {
          shiftTree(child, -deltaY);
        }
      }
    }

    if (node.bounds.top < minTop) {
      minTop = node.bounds.top;
    }
    if (node.bounds.bottom > maxBottom) {
      maxBottom = node.bounds.bottom;
    }
  }

  /**
   * Running vertical extent of the current pass, reset by layout(); calling layoutUpward or
   * layoutDownward alone adds to whatever the last pass left.
   */
  public float minTop;
  public float maxBottom;
  
  /**
   * Moves a node and all its descendants vertically by offset and keeps each height; horizontal
   * edges are not touched.
   */
  public static void shiftTree(TreeNode node, float offset) {
    float height = node.bounds.height();
    node.bounds.top += offset;
    node.bounds.bottom = node.bounds.top + height;
    if (node.children != null && !node.children.isEmpty()) {
      for (TreeNode child : node.children) {
        shiftTree(child, offset);
      }
    }
  }
  @Override
  public final void layout(TreeNode root) {
    // The extent starts as the root's own rectangle, which is placed at the origin below.
    minTop = 0;
    maxBottom = root.bounds.height();

    root.bounds = new RectF(0, 0, root.bounds.width(), root.bounds.height());

    float maxRight = 0.0f;

    if (root.children != null && !root.children.isEmpty()) {
      int childCount = 0;
      TreeNode prevChild = null;
      TreeNode secondPrevChild = null;
      while (childCount < root.children.size()) {
        TreeNode child = root.children.get(childCount);
        // The next sibling branches to the opposite side, and its height is used so this child's
        // subtree clears both spine nodes.
        TreeNode nextChild = childCount < root.children.size() - 1 ? root.children.get(childCount + 1) : null;

        // Even-indexed children branch upward, odd-indexed ones downward.
        if ((childCount & 1) == 0) {
          child.depth = 0;

          float nx = 0;
          float ny = 0;

          if (prevChild == null) {
            // The first child sits startInset to the right of the root and is centered on the root
            // vertically.
            nx = root.bounds.right + startInset;
            ny = root.bounds.top + (root.bounds.height() - child.bounds.height()) / 2.0f;
          } else {
            if (secondPrevChild == null) {
              nx = prevChild.bounds.right + endInset;
              ny = prevChild.bounds.top + (prevChild.bounds.height() - child.bounds.height()) / 2.0f;
            } else {
              // From the third child on, x must also clear the full subtree width of the child two
              // places back, which branched to the same side. With that child's left at 100, width
              // 300 and endInset 20, x is at least 420.
              nx = Math.max(prevChild.bounds.right + endInset, secondPrevChild.bounds.left + secondPrevChild.size.getWidth() + endInset);
              ny = prevChild.bounds.top + (prevChild.bounds.height() - child.bounds.height()) / 2.0f;
            }
          }
          float alignedTop = ny;
          if (nextChild != null) {
            // If the next child is taller, its top is higher: with heights 40 and 60, the stack
            // starts 10 above this child's top.
            alignedTop = Math.min(ny, ny + (child.bounds.height() - nextChild.bounds.height()) / 2.0f);
          }
          child.bounds = new RectF(nx, ny, nx + child.bounds.width(), ny + child.bounds.height());
          // Grandchildren start at this child's horizontal center plus half of endInset, and their
          // stack ends verticalSpacing above the aligned top.
          float ax = nx + child.bounds.width() / 2.0f + endInset / 2.0f;
          float yTop = alignedTop - verticalSpacing;

          if (child.children != null && !child.children.isEmpty()) {
            float cumulativeHeight = yTop;
            float maxLeft = 0.0f;
            // Visited last to first, each grandchild's band ends where the previous one began, so
            // the first grandchild ends up highest.
            for (int j = child.children.size() - 1; j >= 0; j--) {
              TreeNode grandChild = child.children.get(j);
              layoutUpward(grandChild, ax, cumulativeHeight);
              if (grandChild.bounds.left + grandChild.size.getWidth() > maxLeft) {
                maxLeft = grandChild.bounds.left + grandChild.size.getWidth();
              }
              cumulativeHeight -= grandChild.size.getHeight();
            }
              maxLeft = Math.max(maxLeft, child.bounds.right);
            // The width runs to the furthest right edge of any grandchild subtree or of the child
            // itself; the height runs from the top of the stack down to the child's bottom.
            child.size = new SizeF(maxLeft - child.bounds.left,
                child.bounds.height() + (ny - cumulativeHeight));
          } else {
            child.size = new SizeF(child.bounds.width() + endInset, child.bounds.height());
          }
          child.size = applyDecoration(child);
          if (child.bounds.top < minTop) {
            minTop = child.bounds.top;
          }
          if (child.bounds.bottom > maxBottom) {
            maxBottom = child.bounds.bottom;
          }

        } else {
          child.depth = 1;
          float nx = 0;
          float ny = 0;

          if (prevChild == null) {
            nx = root.bounds.right + startInset;
            ny = root.bounds.top + (root.bounds.height() - child.bounds.height()) / 2.0f;
          } else {
            if (secondPrevChild == null) {
              nx = prevChild.bounds.right + endInset;
              ny = prevChild.bounds.top + (prevChild.bounds.height() - child.bounds.height()) / 2.0f;
            } else {
              nx = Math.max(prevChild.bounds.right + endInset,
                  secondPrevChild.bounds.left + secondPrevChild.size.getWidth() + endInset);
              ny = prevChild.bounds.top + (prevChild.bounds.height() - child.bounds.height()) / 2.0f;
            }
          }

          float yBottom = ny + child.bounds.height();

          if (nextChild != null) {
            float nextChildY = ny + (child.bounds.height() - nextChild.bounds.height()) / 2.0f;
            // The stack below starts under the lower of this child's bottom and the next child's
            // bottom, both centered on the same line.
            yBottom = Math.max(yBottom, nextChildY + nextChild.bounds.height());
          }

          child.bounds = new RectF(nx, ny, nx + child.bounds.width(), ny + child.bounds.height());

          float ax = nx + child.bounds.width() / 2.0f + endInset / 2.0f;
          float yTop = yBottom + verticalSpacing;
          if (child.children != null && !child.children.isEmpty()) {
            float cumulativeHeight = yTop;
            float maxChildRight = 0.0f;
            for (int i = 0; i < child.children.size(); i++) {
              TreeNode grandChild = child.children.get(i);
              layoutDownward(grandChild, ax, cumulativeHeight);
              if (grandChild.bounds.left + grandChild.size.getWidth() > maxChildRight) {
                maxChildRight = grandChild.bounds.left + grandChild.size.getWidth();
              }
              cumulativeHeight += grandChild.size.getHeight();
            }
            maxChildRight = Math.max(maxChildRight, child.bounds.right);
            // The height runs from the child's top to the bottom of its grandchild stack.
            child.size = new SizeF(maxChildRight - child.bounds.left, cumulativeHeight - ny);
          } else {
            child.size = new SizeF(child.bounds.width() + endInset, child.bounds.height());
          }

          child.size = applyDecoration(child);

          if (child.bounds.top < minTop) {
            minTop = child.bounds.top;
          }
          if (child.bounds.bottom > maxBottom) {
            maxBottom = child.bounds.bottom;
          }
        }
        if (child.bounds.left + child.size.getWidth() > maxRight) {
          maxRight = child.bounds.left + child.size.getWidth();
        }
        if (prevChild != null) {
          secondPrevChild = prevChild;
        }
        prevChild = child;
        childCount++;
      }
      maxRight = Math.max(maxRight, root.bounds.right);
      // The width is measured from x = 0, the root's left edge, and the height is the whole
      // recorded vertical extent.
      root.size = new SizeF(maxRight, maxBottom - minTop);
    } else {
      root.size = new SizeF(root.bounds.width(), root.bounds.height());
    }
    root.size = applyDecoration(root);
    // Moves the tree so its highest node sits at y = 0; with minTop -150, everything moves down by
    // 150.
    shiftTree(root, -minTop);
  }
}
