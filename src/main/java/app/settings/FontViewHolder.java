/*
 * Looks up the title text and check-mark image of one font row once, when the row view is created,
 * so binding code can reuse them for recycled views.
 */
package app.settings;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import pro.renbevio.android.R;

public final class FontViewHolder extends RecyclerView.ViewHolder {
    public final TextView title;
    public final ImageView check;

    public FontViewHolder(@NonNull View itemView) {
        super(itemView);
       title = itemView.findViewById(R.id.font_item_title);
        check = itemView.findViewById(R.id.font_check);
    }
}
