/*
 * Base for the layouts, holding the spacing values they read and two shared helpers.
 */
package app.diagram.edge;

import android.util.SizeF;

import app.sync.DisplayUtils;

public abstract class LayoutBase {
  public float startInset;
  public float endInset;
  public float topSpacing;
  public float verticalSpacing;
  public float horizontalSpacing;
  public float bottomSpacing;

  // Nodes whose tag holds an "![aic:" marker get extra room beside them.
  public static SizeF applyDecoration(TreeNode item) {
    // Adds 86dp of width and raises the height to at least 43dp, converted with
    // DisplayUtils.dpToPx; other tags keep the size.
    SizeF size = item.size;
    if (item.tag.contains("![aic:")) {
      float w = size.getWidth() + DisplayUtils.dpToPx(86f, true);
      float[] arr = new float[2];
      arr[0] = size.getHeight();
      arr[1] = DisplayUtils.dpToPx(43f, true);
      float maxH = Math.max(arr[0], arr[1]);
      return new SizeF(w, maxH);
    } else {
      return size;
    }
  }

  /**
   * Counts 0 through 4 up by one; any other value wraps to 1.
   */
  public static int nextLevel(int cur) {
    if (cur == 0) return 1;
    if (cur == 1) return 2;
    if (cur == 2) return 3;
    if (cur == 3) return 4;
    if (cur == 4) return 5;
    return 1;
  }

  public abstract void layout(TreeNode root);
}
