/*
 * Shrinks the main activity's extended floating button as soon as the list scrolls vertically. It
 * extends the button again only once scrolling stops with the list back at its very top.
 */
package app.ui;

import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.activities.wm_MainActivity;

public final class FabScrollListener extends RecyclerView.OnScrollListener {
    public final wm_MainActivity activity;

    public FabScrollListener(wm_MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            if (!activity.floatingButton.isExtended() &&
                    recyclerView.computeVerticalScrollOffset() == 0) {
                activity.floatingButton.extend();
            }
        }
        super.onScrollStateChanged(recyclerView, newState);
    }

    @Override
    public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (dy != 0 && activity.floatingButton.isExtended()) {
            activity.floatingButton.shrink();
        }
        super.onScrolled(recyclerView, dx, dy);
    }
}
