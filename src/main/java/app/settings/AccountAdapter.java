/*
 * Turns the signed-in account held by AccountManager into a list of SettingsRow entries and shows
 * them in a RecyclerView. buildItems chooses rows from the login type and from whether an email
 * and a mobile number are present. Each row carries a kind, an optional LabelProvider and an
 * optional click listener. The kind doubles as the view type, so onCreateViewHolder picks a layout
 * from it and onBindViewHolder fills the holder to match. getItemViewType and onBindViewHolder
 * rebuild the list only when it is still empty, and the profile row at position 0 reads its name,
 * avatar, subscription text and login channel straight from AccountManager rather than from a
 * provider.
 */
package app.settings;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.sync.AccountManager;
import app.theme.ThemeManager;
import app.ui.ActionClickListener;

import co.renbevio.android.activities.settings.wm_AccountActivity;

import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;

import pro.renbevio.android.R;

/**
 * Adapter for the account screen. Its rows are rebuilt from AccountManager on every count query.
 */
public final class AccountAdapter extends RecyclerView.Adapter {

    /**
     * Hosting activity; the profile row resolves its string resources through it.
     */
    public final wm_AccountActivity activity;

    public AccountAdapter(wm_AccountActivity activity){
        this.activity = activity;
        items = new ArrayList<>();
    }

    /**
     * Raw list that only ever holds SettingsRow objects, so readers cast each element; buildItems
     * clears and refills it in place.
     */
    public final ArrayList items;

    /**
     * Rebuilds items from scratch in display order. Login types 1, 2 and 4 share one layout and
     * type 3 has another. Any other value gets only the profile row, a separator, an optional
     * mobile row and sign-out. Example: type 1 with an email and no mobile yields profile,
     * separator, email header, two text rows and sign-out, six rows in all.
     */
    public final void buildItems() {
        items.clear();
        int type = AccountManager.getInstance().loginType;
        String email = AccountManager.getInstance().email;

        // A null email becomes empty, so the header provider below always gets a string.
        if(email == null) email = "";
        boolean noEmail = TextUtils.isEmpty(email);
        boolean noMobile = TextUtils.isEmpty(AccountManager.getInstance().mobile);

        // The profile row is always first, and onBindViewHolder binds kind 1 from AccountManager
        // instead of from a provider.
        items.add(new SettingsRow(1, null, null));
        if(type == 1 || type == 2 || type == 4) {
            items.add(new SettingsRow(2, null, null));
            items.add(new SettingsRow(5, new androidx.navigation.ui.EmailLabelProvider(this, !noEmail, email), null));
            // With an email, two clickable text rows (listener actions 0 and 1); without one, a
            // single bind row of kind 4 with action 2.
            if(!noEmail){
                items.add(new SettingsRow(6, new AccountTextProvider(this, 3), new AccountClickListener(this, 0)));
                items.add(new SettingsRow(6, new AccountTextProvider(this, 0), new AccountClickListener(this, 1)));
            }
            else {
                items.add(new SettingsRow(4, null, new AccountClickListener(this, 2)));
            }
            // Example: with an email and no mobile this is false || false, so sign-out follows the
            // text rows with no separator; a missing email always adds one after the bind row.
            if(!noMobile || noEmail) {
                items.add(new SettingsRow(2, null, null));
            }
            if(!noMobile) {
                items.add(new SettingsRow(7, new AccountTextProvider(this, 2), null));
            }
            // A sign-out row of kind 3 ends every branch; only its listener action differs: 3
            // here, 6 for type 3 and 7 otherwise.
            items.add(new SettingsRow(3, null, new AccountClickListener(this, 3)));
        }
        else {
            if(type == 3){
                items.add(new SettingsRow(2, null, null));
                items.add(new SettingsRow(5, new androidx.navigation.ui.EmailLabelProvider(this, !noEmail, email), null));
                // Type 3 shows one text row whether or not an email is set; the header above still
                // reflects whether one is present.
                items.add(new SettingsRow(6, new AccountTextProvider(this, 1), new AccountClickListener(this, 5)));
                if(!noMobile) {
                    items.add(new SettingsRow(2, null, null));
                    items.add(new SettingsRow(7, new AccountTextProvider(this, 2), null));
                }
                items.add(new SettingsRow(3, null, new AccountClickListener(this, 6)));
            }
            else {
                // The remaining login types have no email section at all.
                items.add(new SettingsRow(2, null, null));
                if(!noMobile) {
                    items.add(new SettingsRow(7, new AccountTextProvider(this, 2), null));
                }
                items.add(new SettingsRow(3, null, new AccountClickListener(this, 7)));
            }
        }
    }

    @Override
    public int getItemCount() {
        // Because the list is rebuilt on each count query, positions handed out earlier refer to
        // the new list; getItemViewType and onBindViewHolder then read it without rebuilding.
        buildItems();
        return items.size();
    }

    @Override
    public int getItemViewType(int i) {
        // Guard for a call that arrives before any count query has filled the list.
        if(items.isEmpty()){
            buildItems();
        }
        SettingsRow option = (SettingsRow)items.get(i);
        return option.kind;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        View view;
        // Kinds 5 and 7 share the header layout; kind 3 and any unmatched kind fall to the bottom
        // button layout.
        if (type == 2) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.wm_layout_sep_item, viewGroup, false);
        } else if (type == 1) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.wm_layout_account_item, viewGroup, false);
        } else if (type == 4) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.wm_layout_account_bind_item, viewGroup, false);
        } else if (type == 5) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.wm_layout_header_item, viewGroup, false);
        } else if (type == 6) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.wm_layout_account_text_item, viewGroup, false);
        } else if (type == 7) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.wm_layout_header_item, viewGroup, false);
        } else {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.wm_layout_settings_bottom_button_item, viewGroup, false);
        }

        return new AccountViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        AccountViewHolder holder = (AccountViewHolder)viewHolder;
        if(items.isEmpty()){
            buildItems();
        }
        SettingsRow option = (SettingsRow)items.get(i);
        int type = option.kind;
        LabelProvider p = option.provider;
        View.OnClickListener clickListener = option.listener;

        // Profile row: everything comes from AccountManager and ThemeManager, and the row's
        // provider and listener go unused.
        if(type == 1) {
            TextView title = holder.nameView;
            View indicator = holder.initialView;
            TextView sub = holder.typeLabel;
            TextView txt = holder.typeView;
            RoundedImageView img = holder.avatarView;
            title.setText(AccountManager.getInstance().getUsername());
            img.setImageBitmap(AccountManager.getInstance().getAvatar());

            String typeTxt = "";

            // Subscribed and AI gives the Pro AI label, AI alone the AI label, subscribed alone
            // the Pro label, and neither the trial string.
            boolean logined = AccountManager.getInstance().isSubscribed();
            boolean ai = AccountManager.getInstance().isAiActive();
            if(logined && ai){
                typeTxt = activity.getString(R.string.subscribed) + ": Renbevio Pro AI";
            }
            else if(ai){
                typeTxt = activity.getString(R.string.subscribed) + ": Renbevio AI";
            }
            else if(logined){
                typeTxt = activity.getString(R.string.subscribed) + ": Renbevio Pro";
            }
            else {
                typeTxt = activity.getString(R.string.trial_user);

            }

            int channel = AccountManager.getInstance().loginType;
            String typeLabel = "";
            // Login types outside 1 to 4 leave the channel label empty.
            switch (channel){
                case 1:{
                    typeLabel = activity.getString(R.string.login_type_wechat);
                    break;
                }

                case 2:{
                    typeLabel = activity.getString(R.string.login_type_apple);
                    break;
                }

                case 3:{
                    typeLabel = activity.getString(R.string.login_type_email);
                    break;
                }

                case 4:{
                    typeLabel = activity.getString(R.string.login_type_google);
                    break;
                }
            }

            txt.setText(typeTxt);
            holder.tipsView.setTextColor(ThemeManager.getInstance().defaultTheme.idleIconColor());
            sub.setText(typeLabel);
            sub.setTextColor(ThemeManager.getInstance().defaultTheme.idleIconColor());
            title.setTextColor(ThemeManager.getInstance().defaultTheme.sheetColor());
            txt.setTextColor(ThemeManager.getInstance().defaultTheme.sheetColor());
            // The indicator shows only while initialContributed is set; both states are set
            // explicitly because holders are recycled.
            if(AccountManager.getInstance().initialContributed){
                indicator.setVisibility(View.VISIBLE);
            }
            else {
                indicator.setVisibility(View.GONE);
            }
            // Avatar taps use action 4; the name area gets an ActionClickListener that also
            // receives the position and this holder.
            img.setOnClickListener(new AccountClickListener(this, 4));
            holder.nameArea.setOnClickListener(new ActionClickListener(i, this, 5, holder));
        }
        else if(type == 3){
            // The sign-out text is fixed; only the listener comes from the row.
            holder.actionButton.setText(R.string.signout);
            holder.actionButton.setOnClickListener(clickListener);
            holder.actionButton.setBackgroundColor(ThemeManager.getInstance().defaultTheme.gridLineColor());
            holder.actionButton.setTextColor(ThemeManager.getInstance().defaultTheme.getTextColor());
        }
        else if(type == 2){
            View line = holder.dividerView;
            line.setBackgroundColor(ThemeManager.getInstance().defaultTheme.borderStrongColor());
        }

        else if(type == 5 || type == 7) {
            TextView subTxtLabel = holder.headerView;
            String subTxt = "";
            // Header and mobile rows show the provider's text, or nothing when the row has no
            // provider.
            if (p != null) {
                subTxt = p.get();
            }
            subTxtLabel.setText(subTxt);
            subTxtLabel.setTextColor(ThemeManager.getInstance().defaultTheme.getButtonColor());
        }

        else if(type == 6 || type == 8) {
            TextView top = holder.defaultView;

            String name = "";
            if (p != null) {
                name = p.get();
            }
            top.setText(name);
            top.setTextColor(ThemeManager.getInstance().defaultTheme.sheetColor());
            // The whole row is the touch target and uses the row's listener.
            holder.itemView.setOnClickListener(clickListener);
        }
        else if(type == 4) {
            // The bind row's text comes from its layout; binding only colors it and sets the row's
            // listener.
            holder.bindTextView.setTextColor(ThemeManager.getInstance().defaultTheme.sheetColor());
            holder.bindDetailView.setTextColor(ThemeManager.getInstance().defaultTheme.idleIconColor());
            holder.itemView.setOnClickListener(clickListener);
        }
    }
}
