/*
 * Fills a grid of style cells from parallel lists of resource ids held by the keyboard view. The
 * icon and label lists are indexed by the same position, and isAiInputActive picks which pair
 * supplies both the count and the ids. Each bind sizes the cell and applies theme colours to the
 * icon, the text and the chip background. It then attaches a click listener that carries the
 * adapter and the position.
 */
package app.editor.ui;

import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.editor.wm_KeyboardView;

import app.theme.ThemeManager;

import pro.renbevio.android.R;

/**
 * Adapter for the RecyclerView-based keyboard style grid.
 */
public final class KeyboardStyleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final wm_KeyboardView keyboard;

    public KeyboardStyleAdapter(wm_KeyboardView keyboard) {
        this.keyboard = keyboard;
    }

    @Override
    public int getItemCount() {
        return keyboard.isAiInputActive
                ? keyboard.landscapeHeadingIconIds.size()
                : keyboard.primaryIconIds.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        KeyboardStyleViewHolder vh = (KeyboardStyleViewHolder) holder;
        View itemView = vh.itemView;
        TextView title = vh.title;
        ImageView image = vh.icon;
        final GridLayoutManager.LayoutParams params = (GridLayoutManager.LayoutParams) itemView.getLayoutParams();
        // Height is set to gridItemWidth, so each cell is as tall as the grid's item width.
        params.height = keyboard.gridItemWidth;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;

        // The lists hold boxed Integer resource ids. The primary pair is read first and replaced
        // when AI input is active.
        int iconId = (Integer) keyboard.primaryIconIds.get(position);
        int labelId = (Integer) keyboard.secondaryIconIds.get(position);
        if (keyboard.isAiInputActive) {
            iconId = (Integer) keyboard.landscapeHeadingIconIds.get(position);
            labelId = (Integer) keyboard.landscapeSmallHeadingIconIds.get(position);
        }

        image.setImageResource(iconId);
        image.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.barIconColor()));

        title.setText(keyboard.getResources().getString(labelId));
        // The statement after this recolours the chip background. It needs the background to be a
        // RippleDrawable with a GradientDrawable layer under keyboard_item_shape, or the casts
        // fail.
        title.setTextColor(ThemeManager.getInstance().defaultTheme.getTextColor());

        ((GradientDrawable) ((RippleDrawable) vh.background.getBackground()).findDrawableByLayerId(R.id.keyboard_item_shape)).setColor(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.backgroundChipColor()));

        // The listener is created anew on each bind, so it carries the position of the current
        // binding.
        vh.itemView.setOnClickListener(new androidx.navigation.AdapterRowClickListener(this, position, 6));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates the style item layout into the parent without attaching it.
        View v = androidx.savedstate.UiHelpers.inflate(parent, R.layout.wm_layout_keyboard_style_item, parent, false);
        return new KeyboardStyleViewHolder(v);
    }
}
