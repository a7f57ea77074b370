/*
 * Caches the header title, item title, switch and button of one list row, each found once by id
 * when the holder is built, so an adapter can bind recycled rows directly.
 */
package app.ui2;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;

import pro.renbevio.android.R;

public final class SwitchItemHolder extends RecyclerView.ViewHolder {
    public final TextView headerTitle;
    public final TextView switchItemTitle;
    public final SwitchMaterial showSwitch;
    public final MaterialButton subscribeTitle;

    /**
     * findViewById yields null for any of these ids absent from the inflated row.
     */
    public SwitchItemHolder(View itemView) {
        super(itemView);
        this.headerTitle = itemView.findViewById(R.id.header_title);
        this.switchItemTitle = itemView.findViewById(R.id.show_switch_item_title);
        this.showSwitch = itemView.findViewById(R.id.show_switch_view);
        this.subscribeTitle = itemView.findViewById(R.id.subscribe_title);
    }
}
