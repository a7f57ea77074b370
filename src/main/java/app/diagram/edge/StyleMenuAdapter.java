/*
 * Binds the popup's entry maps to text rows, each showing its title with a 20dp icon on the left.
 * Entries of type 0 are dimmed. Every row gets a click listener that carries its type and
 * position.
 */
package app.diagram.edge;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.ColorUtils;
import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.sync.DisplayUtils;

import app.theme.ThemeManager;

import java.util.HashMap;

import pro.renbevio.android.R;

public final class StyleMenuAdapter extends RecyclerView.Adapter {
    public final AiMenuPopup menu;

    public StyleMenuAdapter(AiMenuPopup menu) {
        this.menu = menu;
    }

    @Override
    public int getItemCount() {
        // The count follows the popup's list directly; the adapter keeps no copy of it.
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
        HashMap<String, Integer> item = menu.items.get(position);
        // Unboxing a missing key would throw a NullPointerException, so each map needs its title,
        // icon and type keys.
        int titleResId = item.get("title");
        int iconResId = item.get("icon");
        int optionType = item.get("type");
        Context context = menu.context;
        Drawable d = AppCompatResources.getDrawable(context, iconResId);
        if (d != null) {
            // setCompoundDrawables draws with the drawable's own bounds, so the bounds are set
            // first, to a 20dp square.
            d.setBounds(0,0,
                    DisplayUtils.dpToPx(20, true),
                    DisplayUtils.dpToPx(20, true));
            viewHolder.titleView.setCompoundDrawables(d, null, null, null);
        }
        viewHolder.titleView.setText(context.getResources().getString(titleResId));
        int alpha = 255;
        // Type 0 entries use alpha 92 of 255, about 36% opacity, for both the icon tint and the
        // text; all other entries are fully opaque.
        if (optionType == 0) alpha = 92;

        TextViewCompat.setCompoundDrawableTintList(viewHolder.titleView, ColorStateList.valueOf(
                ColorUtils.setAlphaComponent(ThemeManager.getInstance().defaultTheme.getIconColor(), alpha)));

        viewHolder.titleView.setTextColor(ColorStateList.valueOf(
                ColorUtils.setAlphaComponent(ThemeManager.getInstance().defaultTheme.getTextColor(),
                        alpha)));

        // A new listener is attached on every bind because a recycled row may now show a different
        // position and type.
        viewHolder.itemView.setOnClickListener(new StyleItemClickListener(this, optionType, position));
    }
}
