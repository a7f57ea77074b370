/*
 * RecyclerView row holder that looks up the row's icon and check-mark views once, when the holder
 * is created, so binding code can reach them without repeated findViewById calls.
 */
package app.ui;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import pro.renbevio.android.R;

public final class IconViewHolder extends RecyclerView.ViewHolder {
    public final ImageView icon;
    public final ImageView checkIcon;

    public IconViewHolder(@NonNull View itemView) {
        super(itemView);
        icon = itemView.findViewById(R.id.icon_item);
        checkIcon = itemView.findViewById(R.id.icon_check_item);
    }
}
