/*
 * Works out the geometry for snapping a RecyclerView to an item. It picks a target child, either
 * the one nearest the centre or the next one toward the start or the end, and measures how far
 * that child's edge lies from the list's padded edge. Each method takes an OrientationHelper, so
 * one code path serves both axes; the helpers are created on first use and then cached. The rtl
 * flag mirrors the arithmetic, and snapPending is a flag shared with SnapScrollListener.
 */
package app.settings;

import android.view.Gravity;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

public final class SnapCalculator {
    public final int gravity;
    /**
     * When true, start and end measurements are taken from the opposite edge, and distanceToStart
     * and distanceToEnd swap roles.
     */
    public boolean rtl;

    public OrientationHelper verticalHelper;
    public OrientationHelper horizontalHelper;

    /**
     * Cleared by SnapScrollListener once the list starts settling.
     */
    public boolean snapPending;

    public SnapCalculator() {
        new SnapScrollListener(this);
        gravity = Gravity.START;
    }

    /**
     * The offset is the position's remainder within its span row, divided by the span count, times
     * the helper's total space; a plain linear manager uses a span count of 1. The result is the
     * snap view's decorated start minus that offset. In RTL it is the view's decorated end minus
     * the total space less the offset.
     */
    public final int calculateOffset(RecyclerView.LayoutManager layoutManager, View snapView, OrientationHelper helper) {
        int childTotalSpace = helper.getTotalSpace();
        int pos = layoutManager.getPosition(snapView);
        int spanCount = (layoutManager instanceof GridLayoutManager) ? ((GridLayoutManager) layoutManager).getSpanCount() : 1;
        int offset = ((pos - pos / spanCount * spanCount) / spanCount) * childTotalSpace;
        return rtl ?
                helper.getDecoratedEnd(snapView) - (helper.getTotalSpace() - offset) :
                helper.getDecoratedStart(snapView) - offset;
    }

    /**
     * In RTL with gravityEnd false, this forwards to distanceToStart with gravityEnd true, and
     * that call takes its direct branch, so the pair recurses at most once. A positive result
     * means the child's end runs past the padded end.
     */
    public final int distanceToEnd(View targetView, OrientationHelper helper, boolean gravityEnd) {
        if (rtl && !gravityEnd) {
            return distanceToStart(targetView, helper, true);
        } else {
            return helper.getDecoratedEnd(targetView) - helper.getEndAfterPadding();
        }
    }

    /**
     * Mirror of distanceToEnd. A positive result means the child starts after the padded start: a
     * start of 120 with 16 of padding gives 104.
     */
    public final int distanceToStart(View targetView, OrientationHelper helper, boolean gravityEnd) {
        if (rtl && !gravityEnd) {
            return distanceToEnd(targetView, helper, true);
        } else {
            return helper.getDecoratedStart(targetView) - helper.getStartAfterPadding();
        }
    }

    /**
     * Anchors on the last visible position, or the first in reverse layout. In LTR the anchor
     * counts as in view when more than half its size lies inside the total space. With total 1000,
     * start 900 and size 150, 100/150 ≈ 0.67, so the anchor is returned; with start 950 the ratio
     * is 0.33, so the view one span row back is returned. Returns null when nothing is visible or
     * when the first item (the last in reverse) is fully visible.
     */
    public final View findEndView(LinearLayoutManager layoutManager, OrientationHelper helper) {
        boolean reverseLayout = layoutManager.getReverseLayout();

        int pos;
        if (reverseLayout) {
            pos = layoutManager.findFirstVisibleItemPosition();
        } else {
            pos = layoutManager.findLastVisibleItemPosition();
        }

        // Steps by the span count, so a grid moves a whole row at a time.
        int visibleCount = (layoutManager instanceof GridLayoutManager) ? ((GridLayoutManager) layoutManager).getSpanCount() : 1;

        if (pos == RecyclerView.NO_POSITION) return null;

        View anchor = layoutManager.findViewByPosition(pos);
        boolean atEnd = rtl ? (((float) helper.getDecoratedEnd(anchor) / (float) helper.getDecoratedMeasurement(anchor)) > 0.5f) :
                (((float) (helper.getTotalSpace() - helper.getDecoratedStart(anchor)) / (float) helper.getDecoratedMeasurement(anchor)) > 0.5f);

        boolean atLimit = reverseLayout ? layoutManager.findLastCompletelyVisibleItemPosition() == layoutManager.getItemCount() - 1 :
                layoutManager.findFirstCompletelyVisibleItemPosition() == 0;

        if (atEnd && !atLimit) {
            return anchor;
        } else if (!atLimit) {
            return layoutManager.findViewByPosition(reverseLayout ? pos + visibleCount : pos - visibleCount);
        } else {
            return null;
        }
    }

    /**
     * Mirror of findEndView toward the start. Layout managers that are not linear always get
     * null.
     */
    public final View findStartView(RecyclerView.LayoutManager layoutManager, OrientationHelper helper) {
        if (layoutManager instanceof LinearLayoutManager) {
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;

            final boolean reverseLayout = linearLayoutManager.getReverseLayout();

            int pos;
            if (reverseLayout) {
                pos = linearLayoutManager.findLastVisibleItemPosition();
            } else {
                pos = linearLayoutManager.findFirstVisibleItemPosition();
            }

            final int visibleCount = (layoutManager instanceof GridLayoutManager) ? ((GridLayoutManager) layoutManager).getSpanCount() : 1;

            if (pos == RecyclerView.NO_POSITION) return null;

            View anchor = layoutManager.findViewByPosition(pos);
            final boolean atEnd = rtl ? ((float) (helper.getTotalSpace() - helper.getDecoratedStart(anchor)) / (float) helper.getDecoratedMeasurement(anchor)) > 0.5f :
                    ((float) helper.getDecoratedEnd(anchor) / (float) helper.getDecoratedMeasurement(anchor)) > 0.5f;

            final boolean atLimit = reverseLayout ? linearLayoutManager.findFirstCompletelyVisibleItemPosition() == 0 :
                    linearLayoutManager.findLastCompletelyVisibleItemPosition() ==
                            layoutManager.getItemCount() - 1;

            if (atEnd && !atLimit) {
                return anchor;
            } else if (!atLimit) {
                return layoutManager.findViewByPosition(
                        reverseLayout ? pos - visibleCount : pos + visibleCount);
            } else {
                return null;
            }
        }
        return null;
    }

    /**
     * Scans every attached child and keeps the one whose decorated centre is nearest the list
     * centre; on a tie the earlier child stays, because the comparison is strict. With clipped
     * padding the centre is the start padding plus half the total space: 20 + 1000/2 = 520. A
     * child starting at 400 and 200 wide then has its centre at 500, 20 away. Without clipping,
     * the centre is half the helper's end.
     */
    public final View findCenterView(RecyclerView.LayoutManager layoutManager, OrientationHelper helper) {
        int childCount = layoutManager.getChildCount();
        if (childCount == 0) return null;

        View closestChild = null;
        int center;
        if (layoutManager.getClipToPadding()) {
            center = rtl ? ((helper.getTotalSpace() - helper.getEndAfterPadding()) + (helper.getTotalSpace() / 2)) :
                    helper.getStartAfterPadding() + (helper.getTotalSpace() / 2);
        } else {
            center = helper.getEnd() / 2;
        }
        int absClosest = Integer.MAX_VALUE;

        for (int i = 0; i < childCount; i++) {
            final View child = layoutManager.getChildAt(i);
            int childCenter = rtl ? ((helper.getTotalSpace() - helper.getDecoratedEnd(child)) + (helper.getDecoratedMeasurement(child) / 2)) :
                    helper.getDecoratedStart(child) + (helper.getDecoratedMeasurement(child) / 2);
            int absDistance = Math.abs(childCenter - center);

            if (absDistance < absClosest) {
                absClosest = absDistance;
                closestChild = child;
            }
        }
        return closestChild;
    }

    /**
     * Created on the first call and reused after that, so later calls get the helper bound to the
     * first layout manager passed in.
     */
    public final OrientationHelper getVerticalHelper(RecyclerView.LayoutManager layoutManager) {
        if (verticalHelper == null) {
            verticalHelper = OrientationHelper.createVerticalHelper(layoutManager);
        }
        return verticalHelper;
    }

    /**
     * Same caching as the vertical helper, for the horizontal axis.
     */
    public final OrientationHelper getHorizontalHelper(RecyclerView.LayoutManager layoutManager) {
        if (horizontalHelper == null) {
            horizontalHelper = OrientationHelper.createHorizontalHelper(layoutManager);
        }
        return horizontalHelper;
    }
}
