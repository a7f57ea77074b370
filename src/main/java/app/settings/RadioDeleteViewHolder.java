/*
 * Holds the radio button and delete button of one list row, each looked up once from the row view
 * by id.
 */
package app.settings;

import android.view.View;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import pro.renbevio.android.R;

public final class RadioDeleteViewHolder extends RecyclerView.ViewHolder {

    public final RadioButton radioButton;
    public final MaterialButton button;

    public RadioDeleteViewHolder(View v){
        super(v);
        // findViewById returns null when the layout has no view with that id.
        radioButton = (RadioButton) v.findViewById(R.id.radio_view);
        button = (MaterialButton) v.findViewById(R.id.delete_btn);
    }
}
