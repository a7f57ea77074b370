/*
 * Holds the views for every display-settings row layout in a single holder: header, switch row,
 * title and detail row, subscribe button and divider. Each lookup returns null when the inflated
 * layout lacks that id. Binding code must therefore touch only the fields that exist in the row's
 * own layout.
 */
package app.settings;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;

import pro.renbevio.android.R;

public final class ShowViewHolder extends RecyclerView.ViewHolder {
    public final TextView headerTitle;
    public final TextView switchItemTitle;
    public final TextView showItemTitle;
    public final TextView showItemDetail;
    public final SwitchMaterial showSwitch;
    public final MaterialButton subscribeButton;
    public final View divider;



    public ShowViewHolder(@NonNull View itemView) {
        super(itemView);
        headerTitle = itemView.findViewById(R.id.header_title);
        switchItemTitle = itemView.findViewById(R.id.show_switch_item_title);
        showSwitch = itemView.findViewById(R.id.show_switch_view);
        showItemTitle = itemView.findViewById(R.id.show_item_title);
        showItemDetail = itemView.findViewById(R.id.show_item_detail);
        subscribeButton = itemView.findViewById(R.id.subscribe_title);
        divider = itemView.findViewById(R.id.diver_view);


    }


}
