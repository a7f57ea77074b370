package app.settings;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import pro.renbevio.android.R;

/**
 * Item, version and footer views are all looked up here. findViewById gives null for any id the
 * inflated layout lacks, so fields for absent views stay null.
 */
public final class SettingsItemViewHolder extends RecyclerView.ViewHolder {
    public final TextView copyrightView;
    public final TextView detailView;
    public final View dividerView;
    public final ImageView iconView;
    public final ImageView logoView;
    public final TextView titleView;
    public final TextView versionView;

    public SettingsItemViewHolder(View view) {
        super(view);
        this.iconView = (ImageView) this.itemView.findViewById(R.id.settings_item_image);
        this.titleView = (TextView) this.itemView.findViewById(R.id.settings_item_title);
        this.detailView = (TextView) this.itemView.findViewById(R.id.settings_item_detail);
        this.versionView = (TextView) this.itemView.findViewById(R.id.version_text);
        this.logoView = (ImageView) this.itemView.findViewById(R.id.version_logo);
        this.copyrightView = (TextView) this.itemView.findViewById(R.id.version_copy_right);
        this.dividerView = this.itemView.findViewById(R.id.diver_view);
    }
}
