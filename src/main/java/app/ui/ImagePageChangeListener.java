/*
 * Keeps the image preview's position label in step with the pager. The pager reports a zero-based
 * position, and the label shows it one-based against the total number of image keys.
 */
package app.ui;

import androidx.viewpager.widget.ViewPager;

import co.renbevio.android.activities.wm_ImagePreviewActivity;

public final class ImagePageChangeListener implements ViewPager.OnPageChangeListener {
    public final wm_ImagePreviewActivity activity;

    public ImagePageChangeListener(wm_ImagePreviewActivity wm_imagepreviewactivity) {
        this.activity = wm_imagepreviewactivity;
    }

    @Override
    public final void onPageScrollStateChanged(int i) {
    }

    @Override
    public final void onPageScrolled(int i, float f, int offsetPixels) {
        wm_ImagePreviewActivity wm_imagepreviewactivity = this.activity;
        // For example, position 2 of 5 keys gives "(3/5)". The text is rebuilt on every scroll
        // callback, not only when a page is selected.
        wm_imagepreviewactivity.imageCountView.setText("(" + (i + 1) + "/" + wm_imagepreviewactivity.imageKeys.size() + ")");
    }

    @Override
    public final void onPageSelected(int i) {
    }
}
