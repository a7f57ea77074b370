/*
 * Uses one holder for all four privacy row layouts. Each lookup returns null when its id is absent
 * from the inflated layout. The adapter reads only the fields for the row's type: header title,
 * item title and detail, subscribe button, or divider.
 */
package app.settings;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import pro.renbevio.android.R;

public final class PrivacyViewHolder extends RecyclerView.ViewHolder {
    public final TextView headerTitle;
    public final TextView privacyItemTitle;
    public final TextView privacyItemDetail;
    public final MaterialButton subscribeButton;
    public final View divider;



    public PrivacyViewHolder(@NonNull View itemView) {
        super(itemView);
        headerTitle = itemView.findViewById(R.id.header_title);
        privacyItemTitle = itemView.findViewById(R.id.privacy_item_title);
        privacyItemDetail = itemView.findViewById(R.id.privacy_item_detail);
        subscribeButton = itemView.findViewById(R.id.subscribe_title);
        divider = itemView.findViewById(R.id.diver_view);


    }


}
