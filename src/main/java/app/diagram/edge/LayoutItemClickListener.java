package app.diagram.edge;

import android.view.View;

/**
 * Forwards a click on a row of the layout popup to the popup.
 */
public final class LayoutItemClickListener implements View.OnClickListener {
    public final MindMapMenuPopup menu;
    public final int position;

    public LayoutItemClickListener(MindMapMenuPopup menu, int position) {
        this.menu = menu;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        menu.select(position);
    }
}
