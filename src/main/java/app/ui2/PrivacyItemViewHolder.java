/*
 * Holds the views of one privacy-settings row: title, detail text, subscribe button, header title
 * and divider. They are looked up once by ID at construction so binding can reuse them. A field
 * stays null if its ID is missing from the inflated layout.
 */
package app.ui2;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import pro.renbevio.android.R;

public final class PrivacyItemViewHolder extends RecyclerView.ViewHolder {
   public final MaterialButton subscribeButton;
   public final TextView detailView;
   public final TextView headerView;
   public final TextView titleView;
   public final View dividerView;

   public PrivacyItemViewHolder(View view) {
      super(view);
      this.titleView = (TextView)view.findViewById(R.id.privacy_item_title);
      this.detailView = (TextView)view.findViewById(R.id.privacy_item_detail);
      this.subscribeButton = (MaterialButton)view.findViewById(R.id.subscribe_title);
      this.headerView = (TextView)view.findViewById(R.id.header_title);
      this.dividerView = view.findViewById(R.id.diver_view);
   }
}
