/*
 * Lays out a RecyclerView's rows as a linear list, like LinearLayoutManager, except that an
 * IndexOutOfBoundsException from the base layout pass is dropped rather than thrown. The three
 * constructors only forward to the matching superclass ones.
 */
package co.renbevio.android.classes;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class wm_LinearLayoutManager extends LinearLayoutManager {

    public wm_LinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Final, so a subclass cannot override it and skip the catch. Only that one exception type is
     * caught, and a pass it interrupts simply ends early.
     */
    @Override
    public final void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Swallow index errors raised when the adapter data changes during layout
        try{
            super.onLayoutChildren(recycler, state);
        }
        catch (IndexOutOfBoundsException ignored) {}
    }

    public wm_LinearLayoutManager(Context context) {
        super(context);
    }

    public wm_LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }
}
