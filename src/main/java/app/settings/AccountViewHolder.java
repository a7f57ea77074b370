/*
 * Holds the views of an account settings list row, looked up once by id when the holder is built
 * so binding code can reuse them without searching again. The fields cover a header, avatar and
 * name area, initials, type labels, binding text, tips, a divider and an action button. An id
 * missing from the inflated layout leaves its field null, so binding code must only use the fields
 * present in that row's layout.
 */
package app.settings;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.makeramen.roundedimageview.RoundedImageView;

import pro.renbevio.android.R;

public final class AccountViewHolder extends RecyclerView.ViewHolder {
    public final MaterialButton actionButton;
    public final RoundedImageView avatarView;
    public final TextView bindDetailView;
    public final TextView bindTextView;
    public final View dividerView;
    public final TextView headerView;
    public final TextView initialView;
    public final RelativeLayout nameArea;
    public final TextView nameView;
    public final TextView tipsView;
    public final TextView typeLabel;
    public final TextView typeView;
    public final TextView defaultView;

    /**
     * Each lookup is cast to its widget type, so a layout whose id names a different widget class
     * fails here with ClassCastException.
     */
    public AccountViewHolder(View view) {
        super(view);
        this.avatarView = (RoundedImageView) this.itemView.findViewById(R.id.account_avatar);
        this.nameView = (TextView) this.itemView.findViewById(R.id.account_name);
        this.typeView = (TextView) this.itemView.findViewById(R.id.account_type);
        this.defaultView = (TextView) this.itemView.findViewById(R.id.account_default_item);
        this.headerView = (TextView) this.itemView.findViewById(R.id.header_title);
        this.actionButton = (MaterialButton) this.itemView.findViewById(R.id.button);
        this.typeLabel = (TextView) this.itemView.findViewById(R.id.type);
        this.tipsView = (TextView) this.itemView.findViewById(R.id.account_tips);
        this.dividerView = this.itemView.findViewById(R.id.diver_view);
        this.bindTextView = (TextView) this.itemView.findViewById(R.id.accunt_bind_text);
        this.bindDetailView = (TextView) this.itemView.findViewById(R.id.accunt_bind_detail);
        this.nameArea = (RelativeLayout) this.itemView.findViewById(R.id.account_name_area);
        this.initialView = (TextView) this.itemView.findViewById(R.id.init_user);
    }
}
