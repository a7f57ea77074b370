/*
 * Makes a RecyclerView snap its items to the edge or center chosen by the SnapCalculator's
 * gravity, delegating measurements to that calculator. attachToRecyclerView clears any fling
 * listener and records right-to-left mode before the base class hooks in. findSnapView picks the
 * view to settle on and calculateDistanceToFinalSnap turns it into x and y scroll distances. With
 * snapEnabled set, flings move exactly one row from the current anchor instead of using the
 * LinearSnapHelper estimate.
 */
package app.settings;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Locale;

/**
 * A SnapHelper which enables snapping to Top, Bottom, Start, End or Center.
 * Only one of these positions will be snapped to at a time.
 */
public final class GravitySnapHelper extends LinearSnapHelper {
    /**
     * Holds gravity, the rtl flag and snapPending, and does the distance and view lookups for
     * every override below.
     */
    public final SnapCalculator helper;
    /**
     * When false, fling targeting falls back to LinearSnapHelper's own algorithm.
     */
    public boolean snapEnabled;

    public GravitySnapHelper() {
        this.helper = new SnapCalculator();
    }

    @Override
    public int[] calculateDistanceToFinalSnap(RecyclerView.LayoutManager manager, View view) {
        final SnapCalculator helper = this.helper;
        int gravity = helper.gravity;
        final int[] result = new int[2];
        if (manager.canScrollHorizontally()) {
            // Any horizontal gravity other than START or CENTER, including END, TOP and BOTTOM,
            // measures to the end edge; the vertical axis below treats everything but TOP and
            // CENTER the same way.
            if (gravity == Gravity.START)
                result[0] = helper.distanceToStart(view, helper.getHorizontalHelper(manager), false);
            else if (gravity == Gravity.CENTER)
                result[0] = helper.calculateOffset(manager, view, helper.getHorizontalHelper(manager));
            else
                result[0] = helper.distanceToEnd(view, helper.getHorizontalHelper(manager), false);
        } else {
            // An axis the layout cannot scroll gets zero distance.
            result[0] = 0;
        }
        if (manager.canScrollVertically()) {
            if (gravity == Gravity.TOP) {
                result[1] = helper.distanceToStart(view, helper.getVerticalHelper(manager), false);
            } else if (gravity == Gravity.CENTER)
                result[1] = helper.calculateOffset(manager, view, helper.getVerticalHelper(manager));
            else
                result[1] = helper.distanceToEnd(view, helper.getVerticalHelper(manager), false);
        } else {
            result[1] = 0;
        }
        return result;
    }

    @Override
    public void attachToRecyclerView(@Nullable RecyclerView rv) {
        final SnapCalculator helper = this.helper;
        if (rv != null) {
            // SnapHelper refuses to attach when an OnFlingListener is already set, so it is
            // cleared first.
            rv.setOnFlingListener(null);
            int gravity = helper.gravity;
            // TOP and BOTTOM leave rtl at its previous value; a null RecyclerView skips this and
            // only detaches via the base class.
            if (gravity == Gravity.START || gravity == Gravity.END || gravity == Gravity.CENTER) {
                // Start/end snapping is mirrored for right-to-left layouts
                helper.rtl = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
            }
        }
        super.attachToRecyclerView(rv);
    }

    @Nullable
    @Override
    public View findSnapView(RecyclerView.LayoutManager manager) {
        final SnapCalculator helper = this.helper;
        View view;
        // Only LinearLayoutManager and its subclasses such as GridLayoutManager can snap; other
        // managers get null.
        if (manager instanceof LinearLayoutManager) {
            int gravity = helper.gravity;
            if (gravity == Gravity.CENTER) {
                if (manager.canScrollVertically()) {
                    view = helper.findCenterView(manager, helper.getVerticalHelper(manager));
                } else {
                    view = helper.findCenterView(manager, helper.getHorizontalHelper(manager));
                }
            } else if (gravity == Gravity.TOP) {
                view = helper.findStartView(manager, helper.getVerticalHelper(manager));
            } else if (gravity == Gravity.BOTTOM) {
                OrientationHelper orientationHelper = helper.getVerticalHelper(manager);
                view = helper.findEndView((LinearLayoutManager) manager, orientationHelper);
            } else if (gravity == Gravity.START) {
                view = helper.findStartView(manager, helper.getHorizontalHelper(manager));
            } else if (gravity == Gravity.END) {
                OrientationHelper orientationHelper = helper.getHorizontalHelper(manager);
                view = helper.findEndView((LinearLayoutManager) manager, orientationHelper);
            } else {
                view = null;
            }
        } else {
            view = null;
        }
        // snapPending records whether the last search found a view to snap to.
        helper.snapPending = view != null;
        return view;
    }

    @Override
    public int findTargetSnapPosition(RecyclerView.LayoutManager manager, int i, int i2) {
        if (!snapEnabled) {
            return super.findTargetSnapPosition(manager, i, i2);
        }
        final SnapCalculator helper = this.helper;
        int gravity = helper.gravity;
        int itemCount = manager.getItemCount();
        int previous = -1;
        // Empty lists and managers that scroll neither way return -1, RecyclerView.NO_POSITION.
        if (itemCount != 0) {
            View view;
            if (manager.canScrollVertically()) {
                // The anchor is the center view only for CENTER gravity in left-to-right mode;
                // otherwise the start view is used. Vertical scrolling wins when both axes scroll.
                if (gravity == Gravity.CENTER && !helper.rtl) {
                    view = helper.findCenterView(manager, helper.getVerticalHelper(manager));
                } else {
                    view = helper.findStartView(manager, helper.getVerticalHelper(manager));
                }
            } else if (manager.canScrollHorizontally()) {
                if (gravity == Gravity.CENTER && !helper.rtl) {
                    view = helper.findCenterView(manager, helper.getHorizontalHelper(manager));
                } else {
                    view = helper.findStartView(manager, helper.getHorizontalHelper(manager));
                }
            } else {
                view = null;
            }
            if (view != null) {
                int position = manager.getPosition(view);
                if (position != -1) {
                    int spanCount;
                    if (manager instanceof GridLayoutManager) {
                        spanCount = ((GridLayoutManager) manager).getSpanCount();
                    } else {
                        spanCount = 1;
                    }
                    int row = position / spanCount;
                    // Move one row forward or back depending on fling direction and layout direction
                    int horizontalTarget = manager.canScrollHorizontally() ? ((i > 0 ? !helper.rtl : helper.rtl) ? 1 : -1) + row : 0;
                    // Vertical flings go forward only when velocityY is positive; zero or negative
                    // steps back one row via previous.
                    int target = manager.canScrollVertically() ? row + (i2 > 0 ? 1 : previous) : horizontalTarget;
                    // Clamps to the first and last row and returns that row's first position: span
                    // 3, 10 items, anchor 7 gives row 2; a downward fling targets row 3, capped at
                    // (10-1)/3 = 3, returning 9; an upward fling returns 3.
                    return Math.min((manager.getItemCount() - 1) / spanCount, Math.max(target, 0)) * spanCount;
                }
            }
        }
        return -1;
    }
}
