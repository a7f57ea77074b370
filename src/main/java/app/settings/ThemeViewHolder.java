/*
 * Caches the views of a theme settings row, looked up once when the holder is built. They cover a
 * header, three checked options for system, light and dark appearance, and a palette preview with
 * border, image, sun and moon icons, a badge and a divider. An id missing from the inflated layout
 * leaves its field null, so binding code must only use what its row layout provides.
 */
package app.settings;

import android.view.View;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.imageview.ShapeableImageView;

import pro.renbevio.android.R;

public final class ThemeViewHolder extends RecyclerView.ViewHolder {
    public final TextView headerView;
    public final CheckedTextView systemOption;
    public final CheckedTextView lightOption;
    public final CheckedTextView darkOption;
    public final FrameLayout borderView;
    public final ShapeableImageView imageView;
    public final ImageView sunView;
    public final ImageView moonView;
    public final TextView badgeView;
    public final View dividerView;

    public ThemeViewHolder(View view) {
        super(view);
        this.headerView = (TextView) this.itemView.findViewById(R.id.header_title);
        this.systemOption = (CheckedTextView) this.itemView.findViewById(R.id.system_apparence);
        this.lightOption = (CheckedTextView) this.itemView.findViewById(R.id.light_apparence);
        this.darkOption = (CheckedTextView) this.itemView.findViewById(R.id.dark_apparence);
        this.borderView = (FrameLayout) this.itemView.findViewById(R.id.theme_border_item);
        this.imageView = (ShapeableImageView) this.itemView.findViewById(R.id.theme_image_item);
        this.sunView = (ImageView) this.itemView.findViewById(R.id.theme_sun);
        this.moonView = (ImageView) this.itemView.findViewById(R.id.theme_moon);
        this.badgeView = (TextView) this.itemView.findViewById(R.id.theme_badge_item);
        // The divider is looked up on the passed view, which is the same view the superclass
        // stores as itemView.
        this.dividerView = view.findViewById(R.id.diver_view);
    }
}
