/*
 * Shows the slider bar's items as inflated rows. Each item is a HashMap with a title and an int
 * level, and the level, turned into a string, is the key into the bar's bitmap cache. The adapter
 * holds no data of its own, so the count and every row read sliderBar.items directly.
 */
package app.editor.ui;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.editor.wm_SliderBar;

import java.util.HashMap;

import app.theme.ThemeManager;
import pro.renbevio.android.R;

public final class SliderBarAdapter extends RecyclerView.Adapter
{
    public final wm_SliderBar sliderBar;
    
    public SliderBarAdapter (wm_SliderBar view)
    {
        super();
        this.sliderBar = view;
    }
    
    @Override
    public final int getItemCount ()
    {
        return sliderBar.items.size();
    }
    
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder (ViewGroup parent, int view_type) 
    {
        final LayoutInflater layout_inflater = android.view.LayoutInflater.from(parent.getContext());
        final View item_view = layout_inflater.inflate(R.layout.wm_layout_silder_bar_item, parent, false);
        return new ItemViewHolder(item_view);
    }
    
    @Override
    public final void onBindViewHolder (RecyclerView.ViewHolder vholder, int list_index)
    {
        final ItemViewHolder view_holder = (ItemViewHolder)vholder;
        final HashMap list_item = (HashMap)sliderBar.items.get(list_index);
        final String body_title = (String)list_item.get("title");
        // The cast unboxes an Integer, so a missing or non-integer "level" throws here.
        final int body_location = (int)list_item.get("level");
        // For example, level 3 looks up the key "3"; a level with no cached bitmap passes null.
        view_holder.image.setImageBitmap((Bitmap)sliderBar.bitmapCache.get(body_location + ""));
        view_holder.title.setText(body_title);
        // The text colour is set on every bind so that recycled rows take the current default
        // theme.
        view_holder.title.setTextColor(ThemeManager.getInstance().defaultTheme.getTextColor());
        // A new listener is created on each bind and carries this adapter and the row's map.
        view_holder.itemView.setOnClickListener(new com.google.android.material.snackbar.RowItemClickListener(3, this, list_item));
    }
}
