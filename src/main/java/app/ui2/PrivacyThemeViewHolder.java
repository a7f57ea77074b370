/*
 * Looks up the views of a theme appearance row once, at construction. The row holds a header,
 * three CheckedTextView options, a border frame, a ShapeableImageView, sun and moon icons, a badge
 * text and a divider. Each lookup is cast to its field's type, so a layout with a different widget
 * class under one of these ids fails with ClassCastException when the holder is created. A missing
 * id leaves that field null.
 */
package app.ui2;

import android.view.View;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.imageview.ShapeableImageView;

import pro.renbevio.android.R;

public final class PrivacyThemeViewHolder extends RecyclerView.ViewHolder {
    public final FrameLayout borderFrame;
    public final TextView badgeText;
    public final TextView headerTitle;
    public final CheckedTextView darkOption;
    public final CheckedTextView lightOption;
    public final ImageView moonIcon;
    public final View divider;

    public final CheckedTextView systemOption;
    public final ImageView sunIcon;
    public final ShapeableImageView themeImage;

    public PrivacyThemeViewHolder(View itemView) {
        super(itemView);
        View v = itemView.findViewById(R.id.header_title);
        headerTitle = (TextView) v;
        v = itemView.findViewById(R.id.system_apparence);
        systemOption = (CheckedTextView) v;
        v = itemView.findViewById(R.id.light_apparence);
        lightOption = (CheckedTextView) v;
        v = itemView.findViewById(R.id.dark_apparence);
        darkOption = (CheckedTextView) v;
        v = itemView.findViewById(R.id.theme_border_item);
        borderFrame = (FrameLayout) v;
        v = itemView.findViewById(R.id.theme_image_item);
        themeImage = (ShapeableImageView) v;
        v = itemView.findViewById(R.id.theme_sun);
        sunIcon = (ImageView) v;
        v = itemView.findViewById(R.id.theme_moon);
        moonIcon = (ImageView) v;
        v = itemView.findViewById(R.id.theme_badge_item);
        badgeText = (TextView) v;
        divider = itemView.findViewById(R.id.diver_view);
    }
}
