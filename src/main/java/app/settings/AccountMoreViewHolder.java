/*
 * Holds the views for both account row layouts in one class. findViewById returns null when the
 * inflated layout has no view with that id, so some fields stay null. The adapter reads only the
 * fields that belong to each row type.
 */
package app.settings;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.makeramen.roundedimageview.RoundedImageView;

import pro.renbevio.android.R;

public final class AccountMoreViewHolder extends RecyclerView.ViewHolder {


    public final RoundedImageView avatar;
    public final TextView accountType;
    public final TextView accountName;
    public final TextView initials;

    public final MaterialButton moreItemTitle;
    public AccountMoreViewHolder(@NonNull View itemView) {
        super(itemView);


        moreItemTitle = itemView.findViewById(R.id.more_item_title);
        avatar = itemView.findViewById(R.id.account_avatar);
        accountName = itemView.findViewById(R.id.account_name);
        accountType = itemView.findViewById(R.id.account_type);
        initials =  itemView.findViewById(R.id.init_user);

    }


}
