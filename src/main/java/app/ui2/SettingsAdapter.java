/*
 * Backs the settings screen list. It builds a list of RowConfig rows from the account's
 * subscription and team state, maps each row type to a layout, and binds text, icon, colours and
 * click handling per row. getItemCount rebuilds the list on every call, so account changes appear
 * on the next layout pass. getItemViewType and onBindViewHolder rebuild only when the list is
 * empty. Each row carries supplier objects for its text and icon and a SettingsClickListener
 * chosen by an action number.
 */
package app.ui2;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.settings.SettingsHandler;
import app.settings.TextProvider;
import app.sync.DisplayUtils;
import app.sync.AccountManager;
import app.theme.ThemeManager;

import java.util.ArrayList;
import java.util.Locale;

import pro.renbevio.android.R;

/**
 * 设置页面的适配器，决定了设置页面各类型行的布局、内容以及点击事件处理。
 * 显示的设置项取决于用户的订阅状态。
 */
public final class SettingsAdapter extends RecyclerView.Adapter {
    // 所有的列表行
    public final ArrayList items = new ArrayList();
    /**
     * Used for string lookups in the footer and passed to the CloudStatusText suppliers.
     */
    public final SettingsFragment host;
    // 点击的监听器
    public final SettingsClickListener itemClickListener = new SettingsClickListener(this, 14);

    public SettingsAdapter(SettingsFragment settingsFragment) {
        host = settingsFragment;
    }

    /**
     * 清空并根据订阅状态重新填充各类型行及其点击事件。
     */
    public final void buildItems() {
        // Clearing first keeps repeated calls from duplicating rows, since getItemCount calls this
        // each time.
        items.clear();

        boolean upgraded = AccountManager.getInstance().isSubscribed();
        // Teams count only when the list is non-null and non-empty. This guards the team row added
        // under a subscription.
        boolean hasTeams = AccountManager.getInstance().getItemList() != null
                && !AccountManager.getInstance().getItemList().isEmpty();
        if (upgraded) {
            items.add(RowConfig.create(101,
                    new SettingsTitleSupplier(this, 0),
                    new SettingsTitleSupplier(this, 1),
                    new SettingsHandler(27),
                    new SettingsClickListener(this, 7)));

            items.add(RowConfig.create(102,
                    new SettingsTitleSupplier(this, 17),
                    new SettingsTitleSupplier(this, 21),
                    new SettingsHandler(28),
                    new SettingsClickListener(this, 13)));

            items.add(
                    RowConfig.create(105, new SettingsTitleSupplier(this, 25), new CloudStatusText(host, 0), new SettingsHandler(26), new SettingsClickListener(this, 6)));

            items.add(RowConfig.create(103,
                    new SettingsTitleSupplier(this, 18),
                    new SettingsTitleSupplier(this, 24),
                    new SettingsItemValue(2),
                    new SettingsClickListener(this, 15)));

            items.add(
                    RowConfig.create(106, new SettingsTitleSupplier(this, 26), new CloudStatusText(host, 1), new SettingsItemValue(3), new SettingsClickListener(this, 0)));

            items.add(RowConfig.create(104,
                    new SettingsTitleSupplier(this, 2),
                    new SettingsTitleSupplier(this, 3),
                    new SettingsHandler(24),
                    new SettingsClickListener(this, 1)));
            // A bare separator row of type 2 with no suppliers or listener, closing the account
            // group.
            items.add(new RowConfig(2, 113, null, null, null, null, false));

            if (hasTeams) {
                items.add(RowConfig.create(107,
                        new SettingsTitleSupplier(this, 4),
                        new SettingsTitleSupplier(this, 5),
                        new SettingsHandler(25),
                        new SettingsClickListener(this, 2)));
            }

        } else {
            // Unsubscribed users see code 112 first. onBindViewHolder colours its title and icon
            // red.
            items.add(RowConfig.create(112, new SettingsTitleSupplier(this, 6), new CloudStatusText(host, 1), new SettingsItemValue(3), new SettingsClickListener(this, 3)));

            items.add(RowConfig.create(101, new SettingsTitleSupplier(this, 7), new SettingsTitleSupplier(this, 8), new SettingsHandler(27), new SettingsClickListener(this, 4)));
            items.add(RowConfig.create(102, new SettingsTitleSupplier(this, 9), new SettingsTitleSupplier(this, 10), new SettingsHandler(28), new SettingsClickListener(this, 5)));

            items.add(RowConfig.create(103,
                    new SettingsTitleSupplier(this, 11),
                    new SettingsTitleSupplier(this, 12),
                    new SettingsItemValue(2),
                    new SettingsClickListener(this, 8)));

            items.add(RowConfig.create(104,
                    new SettingsTitleSupplier(this, 13),
                    new SettingsTitleSupplier(this, 14),
                    new SettingsHandler(24),
                    new SettingsClickListener(this, 9)));

            items.add(new RowConfig(2, 113, null, null, null, null, false));
        }

        // The rows from here to the end are appended in both branches, after that branch's
        // separator.
        items.add(RowConfig.create(108, new SettingsTitleSupplier(this, 15), new SettingsTitleSupplier(this, 16), new SettingsHandler(29), new SettingsClickListener(this, 10)));
        items.add(
                RowConfig.create(110, new SettingsTitleSupplier(this, 19), new SettingsTitleSupplier(this, 20), new SettingsItemValue(0), new SettingsClickListener(this, 11)));

        items.add(new RowConfig(0,
                111,
                new SettingsTitleSupplier(this, 22),
                new SettingsTitleSupplier(this, 23),
                new SettingsItemValue(1),
                new SettingsClickListener(this, 12),
                true));
        // Type 1 has no case of its own in onCreateViewHolder, so it gets the version footer
        // layout.
        items.add(new RowConfig(1, 114, null, null, null, null, false));
    }

    @Override
    public int getItemCount() {
        // Rebuilding here creates new supplier and listener objects on each call and picks up
        // subscription or team changes.
        buildItems();
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Uses the list from the last build. An empty list is rebuilt so lookups by position still
        // have rows.
        if (items.isEmpty()) buildItems();
        return ((RowConfig) items.get(position)).type;
    }

    // Inflates the layout for the given view type.
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        switch (viewType) {
            case 0:
                v = androidx.savedstate.UiHelpers.inflate(parent, R.layout.wm_tablet_layout_settings_item, parent, false);
                break;

            case 2:
                v = androidx.savedstate.UiHelpers.inflate(parent, R.layout.wm_layout_sep_item, parent, false);
                break;

            default:
                // Every type other than 0 and 2, including the footer's type 1, inflates the
                // version layout.
                v = androidx.savedstate.UiHelpers.inflate(parent, R.layout.wm_layout_settings_version_item, parent, false);
        }

        // One holder class serves all three layouts, so onBindViewHolder null-checks each view
        // field it uses.
        return new SettingsViewHolder(v);
    }

    /**
     * 按行的类型绑定单项视图：设置项、分隔线或版本信息。
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        SettingsViewHolder holder = (SettingsViewHolder) viewHolder;

        if (items.isEmpty()) buildItems();
        RowConfig row = (RowConfig) this.items.get(position);
        int type = row.type;
        // This row code is what the 107 and 112 checks below compare against.
        int code = row.titleRes;
        if (type == 0) {
            TextView title = holder.title;
            TextView detail = holder.detail;
            ImageView img = holder.image;

            // 设置标题文本（if any）
            if (title != null) {
                TextProvider supplier = row.primaryText;
                // A row without a primary supplier shows an empty title.
                String text = "";
                if (supplier != null) {
                    text = supplier.get();
                }
                title.setText(text);
            }

            // 设置次级文本，可能不可见
            if (detail != null) {
                TextProvider supplier = row.secondaryText;
                // The detail line shows only when the row is not enabled and has a secondary
                // supplier. In every other case it is GONE. Its colour is set either way.
                if (!row.enabled && supplier != null) {
                    detail.setVisibility(View.VISIBLE);
                    detail.setText(supplier.get());
                } else {
                    detail.setVisibility(View.GONE);
                }
                detail.setTextColor(ThemeManager.getInstance().defaultTheme.getSecondaryTextColor());
            }

            // 设置图标（if any）
            if (img != null) {
                IntValueProvider provider = row.valueProvider;

                // The team row with teams present gets a red invite icon when anything is unread
                // or pending. Otherwise it gets the plain icon with the idle tint.
                if (code == 107 && AccountManager.getInstance().getItemList() != null
                        && !AccountManager.getInstance().getItemList().isEmpty()) {
                    AccountManager account = AccountManager.getInstance();
                    if (account.hasUnread || account.hasPending) {
                        if (ThemeManager.getInstance().defaultTheme.isDarkTheme()) {
                            img.setImageResource(R.drawable.ic_settings_invite_red_night);
                        } else {
                            img.setImageResource(R.drawable.ic_settings_invite_red);
                        }

                        // Colour 0 is transparent, so this filter leaves the red drawable's own
                        // colours visible.
                        img.setColorFilter(0);
                    } else {
                        img.setImageResource(R.drawable.ic_settings_invite);
                        img.setColorFilter(ThemeManager.getInstance().defaultTheme.idleIconColor());
                    }
                } else if (provider != null) {
                    img.setImageResource(provider.getIconResId());

                    img.setColorFilter(ThemeManager.getInstance().defaultTheme.idleIconColor());
                } else {
                    // With no provider the image from the layout or an earlier bind stays; only
                    // the tint is applied.
                    img.setColorFilter(ThemeManager.getInstance().defaultTheme.idleIconColor());
                }
            }

            // 未订阅时，112 项的标题与图标使用高亮颜色
            if (!AccountManager.getInstance().isSubscribed() && code == 112) {
                if (title != null) {
                    title.setTextColor(ThemeManager.getInstance().getRedColor());
                }

                if (img != null) {
                    img.setColorFilter(ThemeManager.getInstance().getRedColor());
                }
            } else {
                // The default colour is restored on every other row because holders are reused,
                // and a red title would otherwise carry over. The icon filter needs no reset here
                // since the block above always sets it.
                if (title != null) {
                    title.setTextColor(ThemeManager.getInstance().defaultTheme.getTextColor());
                }
            }

            holder.itemView.setOnClickListener(row.clickListener);
        } else if (type == 2) {
            View divRoot = holder.itemView.findViewById(R.id.diver_view);
            if (divRoot != null) {
                // Separators take their colour from the current theme on each bind.
                divRoot.setBackgroundColor(ThemeManager.getInstance().defaultTheme.dividerColor());
            }
        } else {
            ImageView logo = holder.versionLogo;
            TextView cpRight = holder.copyRightText;
            TextView version = holder.versionText;

            // LOGO 的上边距取决于订阅状态
            if (logo != null) {
                logo.setImageResource(ThemeManager.getInstance().settingsLogoRes);
                // New params copy only width and height, then set the top margin: 15 dp when
                // subscribed, 55 dp otherwise. Any other margins the layout gave the logo are
                // dropped.
                LinearLayout.LayoutParams oldParam = (LinearLayout.LayoutParams) logo.getLayoutParams();
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(oldParam.width, oldParam.height);
                if (AccountManager.getInstance().isSubscribed()) {
                    param.setMargins(0, DisplayUtils.dpToPx(15, true), 0, 0);
                } else {
                    param.setMargins(0, DisplayUtils.dpToPx(55, true), 0, 0);
                }
                logo.setLayoutParams(param);
            }

            // Version text, copyright text and logo share one click listener.
            if (version != null) {
                Locale locale = Locale.getDefault();
                // The app name is followed by a fixed version suffix.
                String codeStr = host.getString(R.string.app_name) + " 5.1.1 ";
                version.setText(codeStr);
                version.setOnClickListener(itemClickListener);
            }

            if (cpRight != null) {
                cpRight.setText(host.getString(R.string.pro_copyright));
                cpRight.setOnClickListener(itemClickListener);
            }

            if (logo != null) {
                logo.setOnClickListener(itemClickListener);
            }
        }
    }
}
