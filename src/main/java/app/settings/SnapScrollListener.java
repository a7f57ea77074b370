/*
 * Scroll listener tied to one SnapCalculator. It clears the calculator's pending-snap flag as soon
 * as the list enters the settling state; reaching the idle state leaves the flag as it is.
 */
package app.settings;

import androidx.recyclerview.widget.RecyclerView;

public final class SnapScrollListener extends RecyclerView.OnScrollListener {
    public final SnapCalculator calculator;

    public SnapScrollListener(SnapCalculator snapCalculator) {
        calculator = snapCalculator;
    }

    @Override
    public final void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);

        if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
            calculator.snapPending = false;
        }
        if (newState == RecyclerView.SCROLL_STATE_IDLE && calculator.snapPending) {
            // idle with a snap still pending: nothing further is done here
        }
    }
}
