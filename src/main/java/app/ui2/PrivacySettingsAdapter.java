/*
 * Supplies the rows of the privacy settings list, whose shape depends on whether AccountManager
 * reports a subscription. A subscriber sees a single lock-folder row. Others see four rows: the
 * lock-folder row, a divider, a header showing settings_pay_hint and a subscribe button.
 * getItemViewType maps each position to one of four type numbers, onCreateViewHolder picks a
 * layout for each type, and onBindViewHolder fills a PrivacyItemViewHolder according to the same
 * type. Taps on the lock-folder row and on the subscribe button go to SettingsOpenListener with
 * codes 0 and 1.
 */
package app.ui2;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import app.sync.DisplayUtils;
import app.sync.AccountManager;
import app.theme.ThemeManager;

import pro.renbevio.android.R;

public final class PrivacySettingsAdapter extends RecyclerView.Adapter {
    public final PrivacySettingsFragment fragment;

    public PrivacySettingsAdapter(PrivacySettingsFragment target) {
        fragment = target;
    }

    @Override
    public final int getItemCount() {
        // Subscription status is read on every call, so a status change alters the count. The list
        // must then be rebuilt with notifyDataSetChanged, as PrivacySettingsFragment does on its
        // events, to keep count and types consistent.
        boolean d = AccountManager.getInstance().isSubscribed();
        if (d) {
            return 1;
        }
        return 4;
    }

    @Override
    public final int getItemViewType(int position) {
        boolean d = AccountManager.getInstance().isSubscribed();
        if (d) {
            return 1;
        }
        // The unsubscribed layout maps position 0 to type 1, 1 to type 3, 2 to type 4 and 3 to
        // type 2.
        if (position == 1) {
            return 3;
        }
        if (position == 2) {
            return 4;
        }
        if (position == 3) {
            return 2;
        }
        return 1;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PrivacyItemViewHolder vh = (PrivacyItemViewHolder) holder;
        int type = getItemViewType(position);
        PrivacySettingsFragment fragment = this.fragment;
        if (type == 1) {
            // A non-empty value from getLockPasswordMd5 selects modify_email_password as the
            // detail text; otherwise notset is shown.
            boolean g = !TextUtils.isEmpty(AccountManager.getInstance().getLockPasswordMd5());
            if (g) {
                vh.detailView.setText(fragment.getString(R.string.modify_email_password));
            } else {
                vh.detailView.setText(fragment.getString(R.string.notset));
            }
            TextView titleText = vh.titleView;
            TextView detailText = vh.detailView;
            titleText.setText(fragment.getString(R.string.lock_folder));
            boolean f = AccountManager.getInstance().isSubscribed();
            // The row is enabled and given normal colours only for subscribers. In the four-row
            // unsubscribed list it stays disabled and both lines use the disabled text colour.
            vh.itemView.setEnabled(f);
            f = AccountManager.getInstance().isSubscribed();
            if (f) {
                int textColor = ThemeManager.getInstance().defaultTheme.getTextColor();
                int detailColor = ThemeManager.getInstance().defaultTheme.getSecondaryTextColor();
                titleText.setTextColor(textColor);
                detailText.setTextColor(detailColor);
            } else {
                int textColor = ThemeManager.getInstance().defaultTheme.disabledTextColor();
                int detailColor = ThemeManager.getInstance().defaultTheme.disabledTextColor();
                titleText.setTextColor(textColor);
                detailText.setTextColor(detailColor);
            }
            // A new listener is attached on every bind, replacing whatever a previous row left on
            // this recycled holder.
            vh.itemView.setOnClickListener(new SettingsOpenListener(this, 0));
        } else if (type == 2) {
            String str = fragment.getString(R.string.lang);
            // When the lang resource equals "zh" the button gets a fixed 130 dp width; otherwise
            // its width comes from the -2 layout value. Both cases use a 60 dp height.
            boolean en = str.equals("zh");
            android.widget.LinearLayout.LayoutParams lp;
            if (en) {
                lp = new android.widget.LinearLayout.LayoutParams(DisplayUtils.dpToPx(130.0f, true), DisplayUtils.dpToPx(60.0f, true));
            } else {
                lp = new android.widget.LinearLayout.LayoutParams(-2, DisplayUtils.dpToPx(60.0f, true));
            }
            MaterialButton btn = vh.subscribeButton;
            btn.setLayoutParams(lp);
            btn.setOnClickListener(new SettingsOpenListener(this, 1));
            // The two state sets are paired in order with the two colours, and ColorStateList
            // picks the first set that matches the button's current state.
            int[][] states = new int[][]{{-16842910}, {16842910}};
            int disabledColor = ThemeManager.getInstance().defaultTheme.getButtonDisabledColor();
            int enabledColor = ThemeManager.getInstance().defaultTheme.getButtonColor();
            int[] colors = new int[]{disabledColor, enabledColor};
            ColorStateList csl = new ColorStateList(states, colors);
            btn.setBackgroundTintList(csl);
        } else if (type == 4) {
            TextView headerText = vh.headerView;
            Resources resources = fragment.getResources();
            String string2 = resources.getString(R.string.settings_pay_hint);
            headerText.setText(string2);
            int headerColor = ThemeManager.getInstance().defaultTheme.getHeaderTextColor();
            headerText.setTextColor(headerColor);
        } else if (type == 3) {
            View divider = vh.dividerView;
            int color = ThemeManager.getInstance().defaultTheme.separatorColor();
            divider.setBackgroundColor(color);
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == 2) {
            // Types 2, 3 and 4 each have their own layout, and type 1 or any other value falls
            // back to the privacy item layout. All types share PrivacyItemViewHolder, so
            // onBindViewHolder touches only the views that belong to each type.
            view = androidx.savedstate.UiHelpers.inflate(parent, R.layout.wm_layout_subscriber_item, parent, false);
        } else if (viewType == 3) {
            view = androidx.savedstate.UiHelpers.inflate(parent, R.layout.wm_layout_sep_item, parent, false);
        } else if (viewType == 4) {
            view = androidx.savedstate.UiHelpers.inflate(parent, R.layout.wm_layout_header_item, parent, false);
        } else {
            view = androidx.savedstate.UiHelpers.inflate(parent, R.layout.wm_layout_settings_privacy_item, parent, false);
        }
        return new PrivacyItemViewHolder(view);
    }
}
