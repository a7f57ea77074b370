/*
 * Holds a list row's radio button and delete button, looked up once by their ids in the
 * constructor so that binding does not search the row again. A field is null if the row layout
 * lacks its id.
 */
package app.ui2;

import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;

import pro.renbevio.android.R;

public final class RadioItemViewHolder extends RecyclerView.ViewHolder {

    public final RadioButton radioView;
    public final Button deleteButton;

    public RadioItemViewHolder(View itemView) {
        super(itemView);
        radioView = itemView.findViewById(R.id.radio_view);
        deleteButton = itemView.findViewById(R.id.delete_btn);
    }

}
