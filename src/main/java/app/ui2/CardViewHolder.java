/*
 * Caches the views of a card row. It looks each one up once by id, so binding code can set the
 * card's number, name, QR image, avatar, price, link and button texts without searching the layout
 * again.
 */
package app.ui2;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import pro.renbevio.android.R;

public final class CardViewHolder extends RecyclerView.ViewHolder {
    public final TextView numberView, nameView, downloadButton, copyButton, rewardButton, urlView, priceView;
    public final ImageView qrView, avatarView, backgroundView, maskView;
    public final View textLayout;
    /**
     * All twelve fields are final and assigned only here. An id missing from the inflated layout
     * leaves its field null, so binders can rely on a field only when the layout contains that id.
     */
    public CardViewHolder(View itemView) {
        super(itemView);
        numberView = itemView.findViewById(R.id.card_number_view);
        nameView = itemView.findViewById(R.id.card_name);
        qrView = itemView.findViewById(R.id.card_qr_view);
        avatarView = itemView.findViewById(R.id.card_avatar);
        maskView = itemView.findViewById(R.id.card_mask_view);
        downloadButton = itemView.findViewById(R.id.card_download_btn);
        copyButton = itemView.findViewById(R.id.card_copy_btn);
        rewardButton = itemView.findViewById(R.id.card_reward_btn);
        urlView = itemView.findViewById(R.id.card_url_view);
        priceView = itemView.findViewById(R.id.card_price_view);
        backgroundView = itemView.findViewById(R.id.card_view_bg);
        textLayout = itemView.findViewById(R.id.card_text_layout);
    }
}
