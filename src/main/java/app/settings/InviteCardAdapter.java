/*
 * Fills invite cards in a RecyclerView from the activity's list of string maps, one card per map.
 * Each bind reads the code, status and is_receive entries, shows the current account's name and
 * avatar plus a QR image, and switches the card between showing the code with download and copy
 * buttons and showing a used mask with a reward button. The choice between portrait and landscape
 * cards is made when a holder is created.
 */
package app.settings;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.activities.settings.wm_InviteActivity;

import java.util.HashMap;

import app.sync.BitmapUtils;
import app.sync.DisplayUtils;
import app.sync.ReadingSettings;
import app.sync.SheetDatabase;
import app.sync.AccountManager;

import pro.renbevio.android.R;

public final class InviteCardAdapter extends RecyclerView.Adapter<InviteCardViewHolder> {
    public final wm_InviteActivity activity;

    public InviteCardAdapter(@NonNull wm_InviteActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        // The activity's list is read directly, so the count and bound items follow whatever it
        // currently holds.
        return activity.items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull InviteCardViewHolder holder, int position) {
        wm_InviteActivity activity = this.activity;
        final HashMap<String, String> item = activity.items.get(position);
        final String code = item.get("code");
        boolean isReceive = false;
        final String s = SheetDatabase.databaseKey;
        try {
            // A missing or non-numeric is_receive throws inside parseInt and leaves false; any
            // nonzero number, e.g. "2", counts as received. status is parsed the same way.
            isReceive = Integer.parseInt(item.get("is_receive")) == 0 ? false : true;
        } catch (Exception ignored) {
        }
        boolean status = false;
        try {
            status = Integer.parseInt(item.get("status")) == 0 ? false : true;
        } catch (Exception ignored) {
        }
        final boolean isValid = status;
        Bitmap bitmap = AccountManager.getInstance().getAvatar();
        // The QR bitmap is regenerated on every bind and its content does not depend on the item.
        final Bitmap qrCode = BitmapUtils.createQrCode(300, 10, "https://www.sample-notes.example/invited/");

        final TextView cardNumberView = holder.cardNumberView;
        final ImageView maskView = holder.maskView;
        final View copyButton = holder.copyButton;
        final TextView dlButton = holder.downloadButton;
        final TextView rewardButton = holder.rewardButton;

        cardNumberView.setText(code);
        cardNumberView.setTypeface(ReadingSettings.getInstance().monoTypeface);
        holder.cardNameView.setText(AccountManager.getInstance().getUsername());
        holder.avatarView.setImageBitmap(bitmap);
        holder.qrCodeView.setImageBitmap(qrCode);

        // status 0 shows the code with download and copy buttons; any other status replaces the
        // code with the card_used text and shows the mask and a reward button that stays enabled
        // only while is_receive is 0.
        if (!isValid) {
            cardNumberView.setText(code);
            maskView.setVisibility(View.GONE);
            dlButton.setVisibility(View.VISIBLE);
            copyButton.setVisibility(View.VISIBLE);
            rewardButton.setVisibility(View.GONE);
        } else {
            cardNumberView.setText(activity.getString(R.string.card_used));
            maskView.setVisibility(View.VISIBLE);
            dlButton.setVisibility(View.GONE);
            copyButton.setVisibility(View.GONE);
            rewardButton.setVisibility(View.VISIBLE);
            if (!isReceive) {
                rewardButton.setText(activity.getString(R.string.get_award));
                rewardButton.setEnabled(true);
            } else {
                rewardButton.setText(activity.getString(R.string.have_get_reward));
                rewardButton.setEnabled(false);
            }
        }
        // The download button gets 2 dp side padding when the lang resource is "en" and 15 dp
        // otherwise.
        if (activity.getString(R.string.lang).equals("en")) {
            dlButton.setPadding(DisplayUtils.dpToPx(2f, true), 0, DisplayUtils.dpToPx(2f, true), 0);
        } else {
            dlButton.setPadding(DisplayUtils.dpToPx(15f, true), 0, DisplayUtils.dpToPx(15f, true), 0);
        }

        holder.priceView.setText(activity.getString(R.string.pro_invites_you));
        holder.urlView.setText(String.format(activity.getString(R.string.card_home_url), "sample-notes.example"));

        // Listeners are recreated on each bind so they capture this row's code; kinds 0 and 1 pick
        // the two InviteCodeClickListener actions.
        dlButton.setOnClickListener(new InviteCodeClickListener(this, code, 0));
        copyButton.setOnClickListener(new InviteCodeClickListener(this, code, 1));
        rewardButton.setOnClickListener(new androidx.navigation.ScreenButtonClickListener(7, this));
    }

    @NonNull
    @Override
    public InviteCardViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Any orientation other than portrait, including undefined, inflates the landscape card;
        // both layouts must contain the ids InviteCardViewHolder looks up.
        View view = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
            ? androidx.savedstate.UiHelpers.inflate(parent, R.layout.wm_layout_invite_card, parent, false)
            : androidx.savedstate.UiHelpers.inflate(parent, R.layout.wm_layout_invite_card_landspace, parent, false);
        return new InviteCardViewHolder(view);
    }
}
