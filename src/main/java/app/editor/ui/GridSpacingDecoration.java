/*
 * RecyclerView decoration that spaces grid items by column. The constructor always sets reversed
 * to true, so the branch that gives outer edges the full spacing is the one taken.
 */
package app.editor.ui;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    public final int spanCount;
    public final int spacing;
    public final boolean reversed;

    public GridSpacingDecoration(int spanCount, int spacing) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.reversed = true;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // getChildAdapterPosition returns RecyclerView.NO_POSITION (-1) for views without an
        // adapter position; those views get zero offsets.
        if (position >= 0) {
            int column = position % this.spanCount;
            if (this.reversed) {
                // Neighbouring gaps add up to spacing and the outer edges get the full spacing.
                // Example with spanCount 3 and spacing 30: column 0 gets left 30 and right 10,
                // column 1 gets 20 and 20, column 2 gets 10 and 30.
                outRect.left = this.spacing - (column * this.spacing) / this.spanCount;
                outRect.right = ((column + 1) * this.spacing) / this.spanCount;
                // Only the first row gets top spacing, but every item gets bottom spacing, so rows
                // are separated by exactly spacing.
                if (position < this.spanCount) {
                    outRect.top = this.spacing;
                }
                outRect.bottom = this.spacing;
            } else {
                outRect.left = (column * this.spacing) / this.spanCount;
                outRect.right = this.spacing - ((column + 1) * this.spacing) / this.spanCount;
                if (position >= this.spanCount) {
                    outRect.top = this.spacing;
                }
            }
        } else {
            outRect.left = 0;
            outRect.right = 0;
            outRect.top = 0;
            outRect.bottom = 0;
        }
    }
}
