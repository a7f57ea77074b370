/*
 * Scroll listener for the sheet list that reports scrolling back to its SheetsFragment. Large
 * vertical steps notify the fragment each time they occur, and the start of a user drag calls its
 * search hook. Reaching idle, or sitting at the top of the list, refreshes the lock icon on
 * wm_SheetsActivity when the fragment is in neither selection nor sort mode.
 */
package app.ui;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.activities.wm_SheetsActivity;

public final class SheetScrollListener extends RecyclerView.OnScrollListener {
    public final SheetsFragment fragment;

    public SheetScrollListener(SheetsFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        // 纵向滑动超过 50 像素时
        if (Math.abs(dy) > 50) {
            fragment.notifySheetsActivity();
        }
    }

    @Override
    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
        // 停止滚动或回到顶部，且不是多选模式、不是搜索模式
        if ((newState == RecyclerView.SCROLL_STATE_IDLE || recyclerView.computeVerticalScrollOffset() == 0) &&
                !fragment.selectionMode && !fragment.sortMode && fragment.getActivity() instanceof wm_SheetsActivity) {
            ((wm_SheetsActivity) fragment.getActivity()).updateLockIcon();
        }
        if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
            fragment.notifySearchActivity();
        }
        super.onScrollStateChanged(recyclerView, newState);
    }
}
