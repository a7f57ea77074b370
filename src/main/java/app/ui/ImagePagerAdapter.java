/*
 * Supplies the image preview ViewPager with one ZoomableView per entry in the activity's imageKeys
 * list. Each page loads its original image file from AttachmentCache by key; if the cache has no
 * original, the page is left blank. Each page returns the view itself as its page object, so
 * isViewFromObject compares by identity and destroyItem removes that same view. setPrimaryItem
 * records the page currently in front in currentView, which can be read from outside.
 */
package app.ui;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import co.renbevio.android.activities.wm_ImagePreviewActivity;

import java.io.File;

import app.sync.AttachmentCache;
import app.widget.ZoomableView;

public final class ImagePagerAdapter extends PagerAdapter {
    /**
     * Holds the last page the pager reported as primary. It is null until the pager first calls
     * setPrimaryItem.
     */
    public ZoomableView currentView;
    public final wm_ImagePreviewActivity activity;

    public ImagePagerAdapter(wm_ImagePreviewActivity wm_imagepreviewactivity) {
        this.activity = wm_imagepreviewactivity;
    }

    @Override
    public final void destroyItem(ViewGroup viewGroup, int i, Object obj) {
        ((ViewPager) viewGroup).removeView((ZoomableView) obj);
    }

    @Override
    public final int getCount() {
        // The count is read live from the activity's list, so changes to imageKeys must be
        // followed by notifyDataSetChanged to keep the pager consistent.
        return this.activity.imageKeys.size();
    }

    @Override
    public final Object instantiateItem(ViewGroup viewGroup, int i) {
        wm_ImagePreviewActivity wm_imagepreviewactivity = this.activity;
        // Index i comes from the pager and is within 0 to getCount()-1. The key is cast to String,
        // so non-string entries would fail here.
        File original = AttachmentCache.getInstance().getOriginal((String) wm_imagepreviewactivity.imageKeys.get(i));
        ZoomableView zoomableView = new ZoomableView(wm_imagepreviewactivity);
        if (original != null) {
            zoomableView.setImageURI(Uri.fromFile(original));
        }
        zoomableView.setOnViewTapListener(new androidx.fragment.app.ServerResponseCallback(14, this));
        viewGroup.addView(zoomableView);
        return zoomableView;
    }

    @Override
    public final boolean isViewFromObject(View view, Object obj) {
        return view == obj;
    }

    @Override
    public final void setPrimaryItem(ViewGroup viewGroup, int i, Object obj) {
        this.currentView = (ZoomableView) obj;
    }
}
