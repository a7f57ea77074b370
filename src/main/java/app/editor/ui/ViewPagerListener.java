package app.editor.ui;

/**
 * Set on wm_ViewPager by the image preview, so a lifted touch can close the preview when the image
 * is zoomed out.
 */
public interface ViewPagerListener {
}
