/*
 * Caches the views of one show-settings list row by id, once per inflated row. A layout without
 * one of these ids leaves that field null.
 */
package app.settings;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import pro.renbevio.android.R;

public final class ShowItemViewHolder extends RecyclerView.ViewHolder {
    public final TextView headerTitleView;
    public final TextView itemTitleView;
    public final TextView itemDetailView;
    public final MaterialButton switchView;
    public final View downIconView;

    public ShowItemViewHolder(@NonNull View view) {
        super(view);
        headerTitleView = view.findViewById(R.id.header_title);
        itemTitleView = view.findViewById(R.id.show_item_title);
        itemDetailView = view.findViewById(R.id.show_item_detail);
        // The view with id button must be a MaterialButton, or this assignment throws
        // ClassCastException.
        switchView = view.findViewById(R.id.button);
        downIconView = view.findViewById(R.id.diver_view);
    }
}
