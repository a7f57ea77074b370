/*
 * Holds two string suppliers, a click listener and an integer type for one style option. The
 * create factory always sets type 2.
 */
package app.ui2;

import android.view.View;

public final class StyleOptionPair {
    public final StringSupplier first;
    public final StringSupplier second;
    public final View.OnClickListener listener;
    public final int type;

    public StyleOptionPair(int type, StringSupplier first, StringSupplier second,
            View.OnClickListener listener) {
        this.type = type;
        this.first = first;
        this.second = second;
        this.listener = listener;
    }

    public static StyleOptionPair create(
            StringSupplier first,
            StringSupplier second,
            View.OnClickListener listener) {
        return new StyleOptionPair(2, first, second, listener);
    }
}
