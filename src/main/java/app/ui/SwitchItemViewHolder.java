/*
 * Holds one settings row, found once by id in the item view: a header title, a switch with its
 * label and a subscribe button. findViewById returns null for any of these ids the inflated layout
 * lacks.
 */
package app.ui;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;

import pro.renbevio.android.R;

public final class SwitchItemViewHolder extends RecyclerView.ViewHolder {
    public final TextView headerTitle;
    public final TextView switchTitle;
    public final SwitchMaterial switchView;
    public final MaterialButton subscribeButton;

    public SwitchItemViewHolder(View view) {
        super(view);
        this.headerTitle = view.findViewById(R.id.header_title);
        this.switchTitle = view.findViewById(R.id.show_switch_item_title);
        this.switchView = view.findViewById(R.id.show_switch_view);
        this.subscribeButton = view.findViewById(R.id.subscribe_title);
    }
}
