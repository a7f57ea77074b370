package app.ui2;

import androidx.recyclerview.widget.RecyclerView;

public final class ListScrollListener extends RecyclerView.OnScrollListener {
    public final SheetFragment host;

    public ListScrollListener(SheetFragment host) {
        this.host = host;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        // The keyboard is dropped as soon as the user begins dragging, rather than on each scroll
        // offset.
        if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
            this.host.postLoad();
        }

        super.onScrollStateChanged(recyclerView, newState);
    }
}
