/*
 * Each card is bound from one string map in the owner's cards list. The status field decides
 * whether the card shows its code with copy and download buttons, or a used mask with a reward
 * button whose state depends on is_receive. Every card also shows the current account's name and
 * avatar, plus a QR bitmap made on each bind. Layout height and text margin are then adjusted for
 * screen density. Clicks go to InviteClickListener and ScreenButtonClickListener.
 */
package app.ui2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.sync.BitmapUtils;
import app.sync.DisplayUtils;
import app.sync.ReadingSettings;
import app.sync.AccountManager;

import co.renbevio.android.wm_Application;

import java.util.HashMap;

import pro.renbevio.android.R;

/**
 * Adapter for invite card RecyclerView in InviteFragment.
 */
public final class InviteCardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final InviteFragment owner;

    public InviteCardAdapter(InviteFragment owner) {
        this.owner = owner;
    }

    @Override
    public int getItemCount() {
        return owner.cards.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder cast, int position) {
        CardViewHolder holder = (CardViewHolder) cast;

        HashMap<String, String> map = owner.cards.get(position);
        String code = map.get("code");
        String isReceive = map.get("is_receive");
        // A missing (null) or non-numeric value makes parseInt throw. The exception is swallowed
        // and the value stays 0, so a card without the field counts as not yet received.
        int isReceiveInt = 0;
        try {
            isReceiveInt = Integer.parseInt(isReceive);
        } catch (Exception ignored) {
        }

        String status = map.get("status");
        // The same fallback applies here: a missing or bad status reads as 0, which is the unused
        // layout.
        int useValueInt = 0;
        try {
            useValueInt = Integer.parseInt(status);
        } catch (Exception ignored) {
        }

        Bitmap avatarMap = AccountManager.getInstance().getAvatar();
        // The QR content is a fixed string with no card code, so every card shows the same QR
        // image.
        Bitmap qrMap = BitmapUtils.createQrCode(300, 10, "https://www.notes.example/invited/");

        TextView numbertv = holder.numberView;
        ImageView maskView = holder.maskView;
        View btn = holder.copyButton;
        TextView btn2 = holder.downloadButton;
        TextView rewardBtn = holder.rewardButton;

        numbertv.setText(code);
        Typeface face;
        face = ReadingSettings.getInstance().monoTypeface;
        numbertv.setTypeface(face);

        holder.nameView.setText(AccountManager.getInstance().getUsername());
        holder.avatarView.setImageBitmap(avatarMap);
        holder.qrView.setImageBitmap(qrMap);

        // If status is 0, the code is shown with download and copy buttons and no mask or reward
        // button. Any other status hides the code behind the used text and the mask and shows the
        // reward button instead.
        if (useValueInt == 0) {
            numbertv.setText(code);
            maskView.setVisibility(View.GONE);
            btn2.setVisibility(View.VISIBLE);
            btn.setVisibility(View.VISIBLE);
            rewardBtn.setVisibility(View.GONE);
        } else {
            numbertv.setText(owner.getString(R.string.card_used));
            maskView.setVisibility(View.VISIBLE);
            btn2.setVisibility(View.GONE);
            btn.setVisibility(View.GONE);
            rewardBtn.setVisibility(View.VISIBLE);

            // Not received (0) gives an enabled "get award" button; any other value gives a
            // disabled "already received" button.
            if (isReceiveInt == 0) {
                rewardBtn.setText(owner.getString(R.string.get_award));
                rewardBtn.setEnabled(true);
            } else {
                rewardBtn.setText(owner.getString(R.string.have_get_reward));
                rewardBtn.setEnabled(false);
            }
        }

        // The download button gets 2dp side padding when the lang string is "en", and 15dp for
        // every other language.
        if (owner.getString(R.string.lang).equals("en")) {
            btn2.setPadding(DisplayUtils.dpToPx(2.0f, true), 0, DisplayUtils.dpToPx(2.0f, true), 0);
        } else {
            btn2.setPadding(DisplayUtils.dpToPx(15.0f, true), 0, DisplayUtils.dpToPx(15.0f, true), 0);
        }

        holder.priceView.setText(owner.getString(R.string.pro_invites_you));
        holder.urlView.setText(String.format(owner.getString(R.string.card_home_url), "notes.example"));

        // Both buttons carry this card's code; mode 0 is download and mode 1 is copy.
        btn2.setOnClickListener(new InviteClickListener(this, code, 0));
        btn.setOnClickListener(new InviteClickListener(this, code, 1));
        rewardBtn.setOnClickListener(new androidx.navigation.ScreenButtonClickListener(24, this));

        View mid = holder.backgroundView;
        View tv = holder.textLayout;

        WindowManager wm = (WindowManager) wm_Application.instance.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        RelativeLayout.LayoutParams param_mid = (RelativeLayout.LayoutParams) mid.getLayoutParams();
        RelativeLayout.LayoutParams param_tv = (RelativeLayout.LayoutParams) tv.getLayoutParams();

        // Density in dpi selects the layout. For example, a 320dpi screen gets a 390dp background
        // and 180dp text margin, while a 420dpi screen gets 350dp and 150dp.
        if (metrics.densityDpi < 400) {
            param_mid.height = DisplayUtils.dpToPx(390.0f, true);
            param_tv.topMargin = DisplayUtils.dpToPx(180.0f, true);
        } else {
            param_mid.height = DisplayUtils.dpToPx(350.0f, true);
            param_tv.topMargin = DisplayUtils.dpToPx(150.0f, true);
        }

        mid.setLayoutParams(param_mid);
        tv.setLayoutParams(param_tv);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches item views itself.
        View view = androidx.savedstate.UiHelpers.inflate(parent, R.layout.wm_tablet_layout_invite_card, parent, false);
        return new CardViewHolder(view);
    }
}
