/*
 * Holds the title text and image views of one list row, looked up once by id when the holder is
 * created so that binding code can reuse them.
 */
package app.editor.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import pro.renbevio.android.R;

public final class ItemViewHolder extends RecyclerView.ViewHolder {

    public final TextView title;
    public final ImageView image;

    public ItemViewHolder(@NonNull final View view) {
        super(view);

        title = view.findViewById(R.id.item_title);
        image = view.findViewById(R.id.item_image_view);
    }
}
