/*
 * Tells a GridLayoutManager how many columns each adapter position takes. The span count is read
 * from the manager on every call, so the leading rows stay full width even if the count changes;
 * with 3 columns, position 2 spans 3 and position 4 spans 1.
 */
package app.settings;

import androidx.recyclerview.widget.GridLayoutManager;

public final class HeaderSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
    public final GridLayoutManager manager;

    public HeaderSpanSizeLookup(GridLayoutManager gridLayoutManager) {
        this.manager = gridLayoutManager;
    }

    @Override // androidx.recyclerview.widget.GridLayoutManager.SpanSizeLookup
    public final int getSpanSize(int i) {
        // The first four positions span the full row
        if (i == 0 || i == 1 || i == 2 || i == 3) {
            return this.manager.getSpanCount();
        }
        return 1;
    }
}
