package app.settings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.sync.DisplayUtils;
import app.sync.AccountManager;
import app.theme.ThemeManager;

import co.renbevio.android.activities.settings.wm_SettingsActivity;

import java.util.ArrayList;

import pro.renbevio.android.R;

public final class SettingsAdapter extends RecyclerView.Adapter {

    public final ArrayList items;
    public final wm_SettingsActivity activity;
    public final ClickRouter itemClickListener;

    public SettingsAdapter(wm_SettingsActivity activity){
        items = new ArrayList<>();
        itemClickListener = new ClickRouter(this, 0);
        this.activity = activity;
    }

    /**
     * Subscribed users get rows 201, 202, 205, 203, 206, 204, a separator and, when the item list
     * is non-empty, 207. Others get 212, 201, 202, 203, 204 and a separator. Both then end with
     * 208, 210, 211 and the footer 214. Example: subscribed with an empty list gives 6 + 1 + 4 =
     * 11 rows, and unsubscribed gives 5 + 1 + 4 = 10.
     */
    public final void buildItems() {
        items.clear();
        boolean logined = AccountManager.getInstance().isSubscribed();
        // A null list and an empty list both count as empty.
        boolean emptyFolder = AccountManager.getInstance().getItemList() == null ||AccountManager.getInstance().getItemList().isEmpty();
        if(logined){
            // Ids 201 to 204 appear in both branches but get different title and detail suppliers
            // and router actions in each.
            items.add(SettingsItem.create(201, new SettingsTitleSupplier(this, 5), new SettingsTitleSupplier(this, 0), new androidx.constraintlayout.core.state.ModeOnlyCallback(26), new ClickRouter(this, 7)));
            items.add(SettingsItem.create(202, new SettingsTitleSupplier(this, 17), new SettingsTitleSupplier(this, 20), new androidx.constraintlayout.core.state.ModeOnlyCallback(27), new ClickRouter(this, 14)));
            items.add(SettingsItem.create(205, new SettingsTitleSupplier(this, 24), new AccountSummaryProvider(this.activity, 0), new androidx.constraintlayout.core.state.ModeOnlyCallback(28), new ClickRouter(this, 10)));
            items.add(SettingsItem.create(203, new SettingsTitleSupplier(this, 23), new SettingsTitleSupplier(this, 25), new SettingsHandler(2), new ClickRouter(this, 15)));
            items.add(SettingsItem.create(206, new SettingsTitleSupplier(this, 26), new AccountSummaryProvider(this.activity, 1), new androidx.constraintlayout.core.state.ModeOnlyCallback(23), new ClickRouter(this, 1)));
            items.add(SettingsItem.create(204, new SettingsTitleSupplier(this, 1), new SettingsTitleSupplier(this, 2), new androidx.constraintlayout.core.state.ModeOnlyCallback(24), new ClickRouter(this, 2)));
            // Separators are built with view type 2 and id 213 and carry no text, icon or
            // listener.
            items.add(new SettingsItem(2, 213, null, null, null, null, false));
            if(!emptyFolder) {
                items.add(SettingsItem.create(207, new SettingsTitleSupplier(this, 3), new SettingsTitleSupplier(this, 4), new androidx.constraintlayout.core.state.ModeOnlyCallback(25), new ClickRouter(this, 3)));
            }
        }
        else {
            items.add(SettingsItem.create(212, new SettingsTitleSupplier(this, 6), new AccountSummaryProvider(this.activity, 1), new androidx.constraintlayout.core.state.ModeOnlyCallback(23), new ClickRouter(this, 4)));
            items.add(SettingsItem.create(201, new SettingsTitleSupplier(this, 7), new SettingsTitleSupplier(this, 8), new androidx.constraintlayout.core.state.ModeOnlyCallback(26), new ClickRouter(this, 5)));
            items.add(SettingsItem.create(202, new SettingsTitleSupplier(this, 9), new SettingsTitleSupplier(this, 10), new androidx.constraintlayout.core.state.ModeOnlyCallback(27), new ClickRouter(this, 6)));
            items.add(SettingsItem.create(203, new SettingsTitleSupplier(this, 11), new SettingsTitleSupplier(this, 12), new SettingsHandler(2), new ClickRouter(this, 8)));
            items.add(SettingsItem.create(204, new SettingsTitleSupplier(this, 13), new SettingsTitleSupplier(this, 14), new androidx.constraintlayout.core.state.ModeOnlyCallback(24), new ClickRouter(this, 9)));
            items.add(new SettingsItem(2, 213, null, null, null, null, false));
        }
        items.add(SettingsItem.create(208, new SettingsTitleSupplier(this, 15), new SettingsTitleSupplier(this, 16), new androidx.constraintlayout.core.state.ModeOnlyCallback(29), new ClickRouter(this, 11)));
        items.add(SettingsItem.create(210, new SettingsTitleSupplier(this, 18), new SettingsTitleSupplier(this, 19), new SettingsHandler(0), new ClickRouter(this, 12)));
        // Row 211 is built directly as view type 0 with its final flag set.
        items.add(new SettingsItem(0, 211, new SettingsTitleSupplier(this, 21), new SettingsTitleSupplier(this, 22), new SettingsHandler(1), new ClickRouter(this, 13), true));
        // The footer is the last row; its view type 1 falls to the version layout.
        items.add(new SettingsItem(1, 214, null, null, null, null, false));
    }

    @Override
    public int getItemCount() {
        buildItems();
        return items.size();
    }

    @Override
    public int getItemViewType(int i) {
        if(items.isEmpty()){
            buildItems();
        }
        SettingsItem item = (SettingsItem)items.get(i);
        return item.type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        View view;
        // Type 0 is a settings row and 2 a separator; anything else, including the footer's type
        // 1, gets the version layout.
        if (type == 0) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.wm_layout_settings_item, viewGroup, false);
        } else if (type == 2) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.wm_layout_sep_item, viewGroup, false);
        } else {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.wm_layout_settings_version_item, viewGroup, false);
        }
        return new SettingsItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        SettingsItemViewHolder itemHolder = (SettingsItemViewHolder)viewHolder;
        if(items.isEmpty()){
            buildItems();
        }
        // The position must fall within the list built by the latest count query.
        SettingsItem item = (SettingsItem)items.get(i);
        int type = item.type;
        int resId = item.titleRes;
        TextProvider detailTxtSupplier = item.secondaryText;
        if(type == 0) {
            TextView titleView = itemHolder.titleView;
            TextView detailView = itemHolder.detailView;
            ImageView iconView = itemHolder.iconView;
            // Each view is null-checked, so a layout that lacks one of them still binds.
            if (titleView != null) {
                String res = "";
                TextProvider txtSupplier = item.primaryText;
                if(txtSupplier != null){
                    res = txtSupplier.get();
                }
                titleView.setText(res);
            }

            if (detailView != null) {
                // Detail text is hidden when the item's enabled flag is set or it has no detail
                // supplier; its color is applied either way.
                if(item.enabled || detailTxtSupplier == null){
                    detailView.setVisibility(View.GONE);
                }
                else {
                    detailView.setVisibility(View.VISIBLE);
                    detailView.setText(detailTxtSupplier.get());
                }
                detailView.setTextColor(ThemeManager.getInstance().defaultTheme.idleIconColor());
            }

            // Emptiness is checked again at bind time, so row 207 reflects the item list as it is
            // now.
            boolean emptyFolder = AccountManager.getInstance().getItemList() == null ||AccountManager.getInstance().getItemList().isEmpty();
            if (iconView != null) {
                // Row 207 with a non-empty list gets the invite icon; the red variant picks its
                // night drawable in a dark theme and uses filter color 0 so its own colors show.
                if(resId == 207 && !emptyFolder){
                    // the invite icon turns red while something is waiting for the user
                    if(AccountManager.getInstance().hasUnread || AccountManager.getInstance().hasPending){
                        iconView.setImageResource(ThemeManager.getInstance().defaultTheme.isDarkTheme()? R.drawable.ic_settings_invite_red_night : R.drawable.ic_settings_invite_red);
                        iconView.setColorFilter(0);
                    }
                    else{
                        iconView.setImageResource(R.drawable.ic_settings_invite);
                        iconView.setColorFilter(ThemeManager.getInstance().defaultTheme.errorColor());
                    }
                }
                else {
                    // Other rows take their icon id from the provider's get_2, and the tint is
                    // applied even when there is no provider.
                    IconProvider icon = item.icon;
                    if (icon != null) {
                        int iconId = icon.get_2();
                        iconView.setImageResource(iconId);
                    }
                    iconView.setColorFilter(ThemeManager.getInstance().defaultTheme.errorColor());
                }
            }
            // Runs after the icon tint, so for row 212 while unsubscribed the red color replaces
            // it on both title and icon; every other row gets the normal title color.
            if(!AccountManager.getInstance().isSubscribed() && resId == 212) {
                if (titleView != null) {
                    titleView.setTextColor(ThemeManager.getInstance().getRedColor());
                }
                if(iconView != null){
                    iconView.setColorFilter(ThemeManager.getInstance().getRedColor());
                }
            }
            else{
                if (titleView != null) {
                    titleView.setTextColor(ThemeManager.getInstance().defaultTheme.sheetColor());
                }
            }
            // Set on every bind, because a recycled holder may have served another row.
            itemHolder.itemView.setOnClickListener(item.clickListener);
        }
        else if(type == 2){
            // Separator rows only take the theme's strong border color.
            View line = itemHolder.dividerView;
            if (line != null) {
                line.setBackgroundColor(ThemeManager.getInstance().defaultTheme.borderStrongColor());
            }
        }
        else{
            ImageView logo = itemHolder.logoView;
            TextView copyright = itemHolder.copyrightView;
            TextView versionTxt = itemHolder.versionView;
            if (logo != null) {
                logo.setImageResource(ThemeManager.getInstance().settingsLogoRes);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) logo.getLayoutParams();
                // The fresh params keep only the width and height of the current ones, with a top
                // margin of 15dp when subscribed and 55dp otherwise.
                LinearLayout.LayoutParams lytpm = new LinearLayout.LayoutParams(layoutParams.width, layoutParams.height);
                if(AccountManager.getInstance().isSubscribed()){
                    lytpm.setMargins(0, DisplayUtils.dpToPx(15f, true), 0, 0);
                }
                else {
                    lytpm.setMargins(0, DisplayUtils.dpToPx(55f, true), 0, 0);
                }
                logo.setLayoutParams(lytpm);
            }
            ClickRouter clickListener = itemClickListener;
            if(versionTxt != null) {
                // The version string is the app name followed by a fixed version number.
                versionTxt.setText(activity.getString(R.string.app_name) + " 5.1.1 ");
                versionTxt.setTextColor(ThemeManager.getInstance().defaultTheme.iconMutedColor());
                versionTxt.setOnClickListener(clickListener);
            }
            if(copyright != null) {
                copyright.setText(activity.getResources().getString(R.string.pro_copyright));
                copyright.setTextColor(ThemeManager.getInstance().defaultTheme.iconMutedColor());
                copyright.setOnClickListener(clickListener);
            }

            if(logo != null){
                logo.setOnClickListener(clickListener);
            }
        }
    }
}
