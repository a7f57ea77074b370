package app.gesture;

import android.view.View;

/**
 * The view a gesture listener serves and the long-click listener a long press is passed to.
 */
public final class GestureHelper {
    public final View view;
    public View.OnLongClickListener longClickListener;

    public GestureHelper(View view) {
        this.view = view;
    }
}
