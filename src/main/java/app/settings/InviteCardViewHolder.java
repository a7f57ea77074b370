/*
 * Looks up the invite card's child views once per inflated card so InviteCardAdapter can fill them
 * on every bind without repeated searches. findViewById returns null for an id the layout lacks,
 * and the adapter then fails when it touches that field.
 */
package app.settings;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import pro.renbevio.android.R;

public final class InviteCardViewHolder extends RecyclerView.ViewHolder {
    public final TextView cardNumberView;
    public final ImageView qrCodeView;
    public final ImageView maskView;
    public final TextView downloadButton;
    /**
     * copyButton is typed TextView, so the view with id card_copy_btn must be a TextView or this
     * assignment throws ClassCastException.
     */
    public final TextView copyButton;
    public final TextView rewardButton;
    public final TextView cardNameView;
    public final TextView priceView;
    public final TextView urlView;
    public final ImageView avatarView;

    public InviteCardViewHolder(@NonNull View view) {
        super(view);
        cardNumberView = view.findViewById(R.id.card_number_view);
        cardNameView = view.findViewById(R.id.card_name);
        qrCodeView = view.findViewById(R.id.card_qr_view);
        avatarView = view.findViewById(R.id.card_avatar);
        maskView = view.findViewById(R.id.card_mask_view);
        downloadButton = view.findViewById(R.id.card_download_btn);
        copyButton = view.findViewById(R.id.card_copy_btn);
        rewardButton = view.findViewById(R.id.card_reward_btn);
        urlView = view.findViewById(R.id.card_url_view);
        priceView = view.findViewById(R.id.card_price_view);
    }
}
