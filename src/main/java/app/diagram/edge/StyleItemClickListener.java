/*
 * Handles a tap on one popup entry. A type 1 entry passes its position to the popup's
 * StyleSelectListener if that listener is still referenced; taps on any other type do nothing.
 */
package app.diagram.edge;

import android.view.View;

import java.lang.ref.Reference;

public final class StyleItemClickListener implements View.OnClickListener {
    public final StyleMenuAdapter adapter;
    public final int type;
    public final int position;

    public StyleItemClickListener(StyleMenuAdapter adapter, int type, int position) {
        this.adapter = adapter;
        this.type = type;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        Reference<StyleSelectListener> ref = adapter.menu.listenerRef;
        if (type == 1) {
            StyleSelectListener listener = ref.get();
            if (listener != null) {
                listener.onPositionSelected(position);
            }
        }
    }
}
