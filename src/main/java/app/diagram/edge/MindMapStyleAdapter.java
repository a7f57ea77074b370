/*
 * Rows come from the popup's own state: the count and titles from menu.items, and the highlight
 * from menu.selectedIndex. A tap travels back through a LayoutItemClickListener to menu.select,
 * which turns the row position into a layout index for the listener.
 */
package app.diagram.edge;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.theme.ThemeManager;

import pro.renbevio.android.R;

/**
 * Binds the layout popup's title ids to rows; the selected layout is drawn in the accent colour.
 */
public final class MindMapStyleAdapter extends RecyclerView.Adapter {
    public final MindMapMenuPopup menu;

    public MindMapStyleAdapter(MindMapMenuPopup menu) {
        this.menu = menu;
    }

    @Override
    public int getItemCount() {
        return menu.items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.wm_layout_mindmap_ai_menu_item, viewGroup, false);
        return new TitleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TitleViewHolder viewHolder = (TitleViewHolder) holder;
        // items holds string resource ids, which are resolved through the popup's context.
        viewHolder.titleView.setText(menu.context.getResources().getString(menu.items.get(position)));
        // selectedIndex is a row position, not a layout index, so it is compared to position
        // directly. With five items, layout index 4 is row 0.
        viewHolder.titleView.setTextColor(position == menu.selectedIndex
                ? ThemeManager.getInstance().defaultTheme.accentColor()
                : ThemeManager.getInstance().defaultTheme.getTextColor());
        // The listener keeps the bound position, and select maps it to items.size() - 1 -
        // position. For example, row 1 of 5 reports layout 3.
        viewHolder.itemView.setOnClickListener(new LayoutItemClickListener(menu, position));
    }
}
