/*
 * Fills a privacy settings list whose shape depends on subscription status. Subscribers get a
 * single lock-folder row, and everyone else gets four rows: the lock-folder row, a divider, a
 * header hint and a subscribe button. getItemCount, getItemViewType and onCreateViewHolder share
 * the type numbers 1 row, 2 subscribe button, 3 divider and 4 header.
 * AccountManager.isSubscribed() is read again on each call, so count and types follow the current
 * status when the list is rebound. Clicks go to the activity's showDialog and showSubscribe.
 */
package app.settings;

import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.activities.settings.wm_SettingsPrivacyActivity;

import app.sync.DisplayUtils;
import app.sync.AccountManager;
import app.theme.ThemeManager;

import pro.renbevio.android.R;

public final class PrivacySettingsAdapter extends RecyclerView.Adapter<PrivacyViewHolder> {

    public final wm_SettingsPrivacyActivity activity;


    public PrivacySettingsAdapter(wm_SettingsPrivacyActivity activity) {

        this.activity = activity;



    }

    @Override
    public int getItemViewType(int position) {
        // For subscribers every position is type 1, and with a count of 1 that means only position
        // 0. For non-subscribers the mapping is 0→1, 1→3 (divider), 2→4 (header) and 3→2 (button).
        if (AccountManager.getInstance().isSubscribed()) {
            return 1;
        } else if (position == 1) {
            return 3;
        } else if (position == 2) {
            return 4;
        } else if (position == 3) {
            return 2;
        } else {
            return 1;
        }
    }




    @Override
    public void onBindViewHolder(@NonNull PrivacyViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        if (viewType==1){
            // The detail shows the "modify" text when a lock password hash is stored, and the "not
            // set" text when the hash is null or empty.
            String password = AccountManager.getInstance().getLockPasswordMd5();
            if (!TextUtils.isEmpty(password)){
                holder.privacyItemDetail.setText(activity.getString(R.string.modify_email_password));
            }else{
                holder.privacyItemDetail.setText(activity.getString(R.string.notset));
            }
            holder.privacyItemTitle.setText(activity.getString(R.string.lock_folder));

           // For non-subscribers the row stays visible but is disabled and drawn with the disabled
           // text color.
           var enabled = AccountManager.getInstance().isSubscribed();
            holder.itemView.setEnabled(enabled);
            if (enabled){
                holder.privacyItemTitle.setTextColor(ThemeManager.getInstance().defaultTheme.titleTextColor());
                holder.privacyItemDetail.setTextColor(ThemeManager.getInstance().defaultTheme.getSecondaryTextColor());
            }else{
                holder.privacyItemTitle.setTextColor(ThemeManager.getInstance().defaultTheme.disabledTextColor());
                holder.privacyItemDetail.setTextColor(ThemeManager.getInstance().defaultTheme.disabledTextColor());

            }
           holder.itemView.setOnClickListener((v) -> activity.showDialog());

        }else if (viewType==2){
            // When the lang string is "zh", the button gets a fixed width of 130 dp. Other
            // languages wrap the content width. The height is 60 dp in both cases.
            LinearLayout.LayoutParams buttonParams = activity.getString(R.string.lang).equals("zh")? new LinearLayout.LayoutParams(DisplayUtils.dpToPx(130.0F, true),
                        DisplayUtils.dpToPx(60.0F, true)) :
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, DisplayUtils.dpToPx(60.0F, true));

            holder.subscribeButton.setLayoutParams(buttonParams);
            holder.subscribeButton.setOnClickListener((v) -> activity.showSubscribe());
            // A disabled button maps to the disabled color and an enabled one to the button color;
            // the first matching state set wins.
            ColorStateList btnBgColorStateList = new ColorStateList(
                    new int[][]{
                            new int[]{-android.R.attr.state_enabled},
                            new int[]{android.R.attr.state_enabled}
                    },
                    new int[]{ThemeManager.getInstance().defaultTheme.getButtonDisabledColor(),ThemeManager.getInstance().defaultTheme.getButtonColor()});
            holder.subscribeButton.setBackgroundTintList(btnBgColorStateList);

        }else if (viewType==4){
            holder.headerTitle.setText(activity.getResources().getString(R.string.settings_pay_hint));
            holder.headerTitle.setTextColor(ThemeManager.getInstance().defaultTheme.getHeaderTextColor());




        }else if(viewType==3){
            holder.divider.setBackgroundColor(ThemeManager.getInstance().defaultTheme.dividerColor());
        }

    }

    @Override
    public int getItemCount() {
        // Returns one row for subscribers and four otherwise, matching the positions handled in
        // getItemViewType.
        return AccountManager.getInstance().isSubscribed()? 1:4;
    }

    @NonNull
    @Override
    public PrivacyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView;
        // Each type gets its own layout. Type 1, and any other unknown type, falls through to the
        // privacy item layout.
        if (viewType==2){
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.wm_layout_subscriber_item, parent, false);
        }else if (viewType==3){
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.wm_layout_sep_item, parent, false);

        }
        else if (viewType==4){
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.wm_layout_header_item, parent, false);

        }
        else{

            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.wm_layout_settings_privacy_item, parent, false);


        }

        return new PrivacyViewHolder(itemView);
    }
}
