/*
 * Tells a GridLayoutManager how many columns each adapter position occupies, so the leading items
 * each fill a row and the rest share rows.
 */
package app.ui2;

import androidx.recyclerview.widget.GridLayoutManager;

public final class GridSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
    public final GridLayoutManager layoutManager;

    public GridSpanSizeLookup(GridLayoutManager target) {
        layoutManager = target;
    }

    @Override
    public final int getSpanSize(int position) {
        // the first four rows take the full width
        boolean fullSpan = true;
        if (position != 0) {
            if (position != 1) {
                fullSpan = position == 2;
                if (!fullSpan) {
                    fullSpan = position == 3;
                }
            }
        }

        int spanCount;
        // Example with a span count of 3: positions 0 to 3 return 3 and each fill a row, while
        // position 4 onward returns 1, giving three items per row.
        if (fullSpan) {
            GridLayoutManager manager = layoutManager;
            spanCount = manager.getSpanCount();
        } else {
            spanCount = 1;
        }
        return spanCount;
    }
}
