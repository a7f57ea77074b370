/*
 * Holds direct references to the views of one account row so a RecyclerView adapter can fill a
 * recycled row without searching its hierarchy again. The constructor resolves every view once, by
 * id, from the inflated item view, and the public final fields then stay fixed for the holder's
 * life.
 */
package app.ui2;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.makeramen.roundedimageview.RoundedImageView;

import pro.renbevio.android.R;

public final class AccountViewHolder extends RecyclerView.ViewHolder {
    public final RoundedImageView avatar;
    public final TextView nameText;
    public final TextView typeText;
    public final TextView defaultItemText;
    public final TextView headerTitle;
    public final MaterialButton actionButton;
    public final TextView typeLabel;
    public final TextView tipsText;
    public final View dividerView;
    public final TextView bindText;
    public final TextView bindDetail;
    public final RelativeLayout nameArea;
    public final TextView initUserText;

    /**
     * Each lookup searches only inside itemView, and findViewById yields null for any id the
     * inflated layout lacks, so code binding this holder should null-check fields whose view may
     * be absent.
     */
    public AccountViewHolder(View itemView) {
        super(itemView);
        this.avatar = itemView.findViewById(R.id.account_avatar);
        this.nameText = itemView.findViewById(R.id.account_name);
        this.typeText = itemView.findViewById(R.id.account_type);

        this.defaultItemText = itemView.findViewById(R.id.account_default_item);
        this.headerTitle = itemView.findViewById(R.id.header_title);
        this.actionButton = itemView.findViewById(R.id.button);
        this.typeLabel = itemView.findViewById(R.id.type);
        this.tipsText = itemView.findViewById(R.id.account_tips);

        this.dividerView = itemView.findViewById(R.id.diver_view);
        this.bindText = itemView.findViewById(R.id.accunt_bind_text);
        this.bindDetail = itemView.findViewById(R.id.accunt_bind_detail);

        this.nameArea = itemView.findViewById(R.id.account_name_area);
        this.initUserText = itemView.findViewById(R.id.init_user);
    }
}
