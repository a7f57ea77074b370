/*
 * Immutable row model: a kind tag, two text suppliers read on demand, and a click listener.
 */
package app.settings;

import android.view.View;

public final class ActionRow {
    public final TextSupplier first;
    public final TextSupplier second;
    public final View.OnClickListener listener;
    public final int kind;
    /**
     * The create factory always builds rows of this kind, passing text and info as first and
     * second.
     */
    static final int TOGGLE = 2;

    public static ActionRow create(TextSupplier text, TextSupplier info, View.OnClickListener f) {
        return new ActionRow(TOGGLE, text, info, f);
    }

    public ActionRow(int kind, TextSupplier text, TextSupplier info, View.OnClickListener f) {
        this.kind = kind;
        first = text;
        second = info;
        listener = f;
    }
}
