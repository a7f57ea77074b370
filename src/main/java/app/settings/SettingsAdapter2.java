/*
 * Shows the display-options screen as a flat list of headers, switches, two-line option rows,
 * dividers and, without a subscription, a subscribe button. buildItems fills the items list from
 * scratch. getItemCount calls it on every count, while the view-type and bind methods call it only
 * when the list is empty. The list therefore follows the account's subscription state each time
 * the RecyclerView recounts. The row type number picks both the layout in onCreateViewHolder and
 * the branch in onBindViewHolder. Without a subscription, switch and option rows are drawn
 * disabled.
 */
package app.settings;

import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.identity.IdentityProvider;
import app.sync.DisplayUtils;
import app.sync.FileHolder;
import app.sync.AccountManager;
import app.theme.ThemeManager;
import app.ui.ActionClickListener;

import co.renbevio.android.activities.settings.wm_ShowActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;

import java.util.ArrayList;

import pro.renbevio.android.R;

public final class SettingsAdapter2 extends RecyclerView.Adapter {
    /**
     * Refilled in place by buildItems; positions from the RecyclerView index straight into it.
     */
    public final ArrayList items = new ArrayList();
    public final wm_ShowActivity activity;

    public SettingsAdapter2(wm_ShowActivity wm_ShowActivity0) {
        super();
        this.activity = wm_ShowActivity0;
    }

    /**
     * Clears the list first, so repeated calls never duplicate rows. Rows are added in section
     * order: a header opens each section and a divider closes it. The integer given to each
     * ShowOptionLabel and ShowOption is passed through as it stands.
     */
    public final void buildItems() {
        ArrayList arrayList0 = this.items;
        arrayList0.clear();
        AccountManager userAccount0 = AccountManager.getInstance();
        boolean z = userAccount0.isSubscribed();
        arrayList0.add(ListItem.ofLabel(new ShowOptionLabel(this, 0)));
        ListItem listItem0 = new ListItem(1, new ShowOptionLabel(this, 2), null, null, new IdentityProvider(11));
        arrayList0.add(listItem0);
        ListItem listItem1 = new ListItem(1, new ShowOptionLabel(this, 4), null, null, new IdentityProvider(12));
        arrayList0.add(listItem1);
        arrayList0.add(ListItem.ofDivider());
        arrayList0.add(ListItem.ofLabel(new ShowOptionLabel(this, 5)));
        ListItem listItem2 = new ListItem(4, new ShowOptionLabel(this, 6), new ShowOptionLabel(this, 7), new ShowOption(this.activity, 1), null);
        arrayList0.add(listItem2);
        ListItem listItem3 = new ListItem(4, new ShowOptionLabel(this, 9), new ShowOptionLabel(this, 10), new ShowOption(this.activity, 2), null);
        arrayList0.add(listItem3);
        arrayList0.add(ListItem.ofDivider());
        arrayList0.add(ListItem.ofLabel(new ShowOptionLabel(this, 8)));
        ListItem listItem4 = new ListItem(1, new ShowOptionLabel(this, 11), null, null, new IdentityProvider(13));
        arrayList0.add(listItem4);
        arrayList0.add(ListItem.ofDivider());
        arrayList0.add(ListItem.ofLabel(new ShowOptionLabel(this, 12)));
        ListItem listItem5 = new ListItem(1, new ShowOptionLabel(this, 13), null, null, new FileHolder(this));
        arrayList0.add(listItem5);
        ListItem listItem6 = new ListItem(1, new ShowOptionLabel(this, 14), null, null, new IdentityProvider(14));
        arrayList0.add(listItem6);
        arrayList0.add(ListItem.ofDivider());
        ListItem listItem7 = new ListItem(4, new ShowOptionLabel(this, 15), new ShowOptionLabel(this, 16), new ShowOption(this.activity, 3), null);
        arrayList0.add(listItem7);
        arrayList0.add(ListItem.ofDivider());
        ListItem listItem8 = new ListItem(4, new ShowOptionLabel(this, 17), new ShowOptionLabel(this, 1), new ShowOption(this.activity, 0), null);
        arrayList0.add(listItem8);
        // Subscribed accounts end with one header row from SettingsHandler. Other accounts get a
        // divider, a header and a type 6 row, which binds as the subscribe button.
        if(z) {
            arrayList0.add(ListItem.ofLabel(new SettingsHandler(3)));
            return;
        }

        arrayList0.add(ListItem.ofDivider());
        arrayList0.add(ListItem.ofLabel(new ShowOptionLabel(this, 3)));
        arrayList0.add(new ListItem(6, null, null, null, null));
    }

    /**
     * Calling buildItems here keeps the count and the list in step. Each count rebuilds the rows,
     * so a change in subscription shows on the next layout pass.
     */
    @Override
    public final int getItemCount() {
        this.buildItems();
        return this.items.size();
    }

    /**
     * Rebuilds only when the list is empty, in case this is called before any count; otherwise it
     * uses the list from the latest count.
     */
    @Override
    public final int getItemViewType(int v) {
        ArrayList arrayList0 = this.items;
        if(arrayList0.isEmpty()) {
            this.buildItems();
        }

        return ((ListItem)arrayList0.get(v)).type;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder recyclerView$ViewHolder0, int v) {
        // Starts as an empty string, so a missing label or detail supplier shows blank text rather
        // than null.
        String s = "";
        ShowViewHolder showViewHolder0 = (ShowViewHolder)recyclerView$ViewHolder0;
        ArrayList arrayList0 = this.items;
        if(arrayList0.isEmpty()) {
            this.buildItems();
        }

        ListItem listItem0 = (ListItem)arrayList0.get(v);
        // Read fresh on each bind rather than when the list was built, so the enabled state
        // follows the account at bind time.
        boolean z = AccountManager.getInstance().isSubscribed();
        int v1 = listItem0.type;
        Toggle toggle0 = listItem0.account;
        TextSupplier2 textSupplier20 = listItem0.label;
        if(v1 == 2) {
            if(textSupplier20 != null) {
                s = textSupplier20.get();
            }

            showViewHolder0.headerTitle.setText(s);
            showViewHolder0.headerTitle.setTextColor(ThemeManager.getInstance().defaultTheme.getHeaderTextColor());
            return;
        }

        // Switch row: the switch and the whole row are disabled without a subscription, and the
        // title turns to the disabled color.
        if(v1 == 1) {
            SwitchMaterial switchMaterial0 = showViewHolder0.showSwitch;
            TextView textView0 = showViewHolder0.switchItemTitle;
            switchMaterial0.setEnabled(z);
            showViewHolder0.itemView.setEnabled(z);
            if(z) {
                textView0.setTextColor(ThemeManager.getInstance().defaultTheme.getTextColor());
            }
            else {
                textView0.setTextColor(ThemeManager.getInstance().defaultTheme.disabledTextColor());
            }

            // In each ColorStateList the checked state comes first and the empty state set last.
            // The first matching entry wins, so the empty set acts as the fallback for unchecked.
            int[][] arr2 = new int[][]{{android.R.attr.state_checked}, {}};
            ColorStateList colorStateList0 = new ColorStateList(arr2, new int[]{ThemeManager.getInstance().defaultTheme.accentColor(), ThemeManager.getInstance().defaultTheme.neutralGrayColor()});
            int[][] arr3 = new int[][]{{android.R.attr.state_checked}, {}};
            ColorStateList colorStateList1 = new ColorStateList(arr3, new int[]{ThemeManager.getInstance().defaultTheme.progressFillColor(), ThemeManager.getInstance().defaultTheme.switchTrackColor()});
            switchMaterial0.setThumbTintList(colorStateList0);
            switchMaterial0.setTrackTintList(colorStateList1);
            if(textSupplier20 != null) {
                s = textSupplier20.get();
            }

            textView0.setText(s);
            if(toggle0 != null) {
                // The old listener is removed before setChecked, because a recycled view may still
                // hold the previous row's listener, which would report this programmatic change to
                // the wrong item. A listener for this row is attached afterwards.
                switchMaterial0.setOnCheckedChangeListener(null);
                switchMaterial0.setChecked(toggle0.isChecked());
                switchMaterial0.setOnCheckedChangeListener(new com.google.android.material.chip.OptionSwitchListener(1, listItem0));
                return;
            }

            // A row with no toggle shows unchecked and has no listener.
            switchMaterial0.setOnCheckedChangeListener(null);
            switchMaterial0.setChecked(false);
            return;
        }

        // Option row: the title comes from the label supplier and the detail from the option
        // supplier. The row is clickable only when subscribed and a choice is set; otherwise the
        // click listener is cleared, so a recycled view drops an earlier row's action.
        if(v1 == 4) {
            TextView textView1 = showViewHolder0.showItemTitle;
            TextView textView2 = showViewHolder0.showItemDetail;
            textView1.setText((textSupplier20 == null ? "" : textSupplier20.get()));
            ShowOptionLabel showOptionLabel0 = listItem0.option;
            if(showOptionLabel0 != null) {
                s = showOptionLabel0.get();
            }

            textView2.setText(s);
            showViewHolder0.itemView.setEnabled(z);
            if(z) {
                textView1.setTextColor(ThemeManager.getInstance().defaultTheme.getTextColor());
                textView2.setTextColor(ThemeManager.getInstance().defaultTheme.getSecondaryTextColor());
                if(listItem0.choice != null) {
                    showViewHolder0.itemView.setOnClickListener(new ActionClickListener(v, showViewHolder0, 6, listItem0));
                    return;
                }

                showViewHolder0.itemView.setOnClickListener(null);
                return;
            }

            textView1.setTextColor(ThemeManager.getInstance().defaultTheme.disabledTextColor());
            textView2.setTextColor(ThemeManager.getInstance().defaultTheme.disabledTextColor());
            showViewHolder0.itemView.setOnClickListener(null);
            return;
        }

        if(v1 == 6) {
            // When the lang string is "zh", the button gets a fixed size of 130 by 60 dp.
            // Otherwise its width is WRAP_CONTENT (-2), with the same 60 dp height.
            LinearLayout.LayoutParams linearLayout$LayoutParams0 = this.activity.getString(R.string.lang).equals("zh") ? new LinearLayout.LayoutParams(DisplayUtils.dpToPx(130.0f, true), DisplayUtils.dpToPx(60.0f, true)) : new LinearLayout.LayoutParams(-2, DisplayUtils.dpToPx(60.0f, true));
            MaterialButton materialButton0 = showViewHolder0.subscribeButton;
            materialButton0.setLayoutParams(linearLayout$LayoutParams0);
            materialButton0.setOnClickListener(new androidx.navigation.ScreenButtonClickListener(8, this));
            // A negated attribute matches "not enabled", so the first color applies to a disabled
            // button and the second to an enabled one.
            int[][] arr = {{-android.R.attr.state_enabled}, {android.R.attr.state_enabled}};
            materialButton0.setBackgroundTintList(new ColorStateList(arr, new int[]{ThemeManager.getInstance().defaultTheme.getButtonDisabledColor(), ThemeManager.getInstance().defaultTheme.getButtonColor()}));
            return;
        }

        // A divider row only gets the separator color.
        if(v1 == 3) {
            showViewHolder0.divider.setBackgroundColor(ThemeManager.getInstance().defaultTheme.separatorColor());
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup0, int v) {
        View view0 = null;
        if(v == 2) {
            view0 = androidx.savedstate.UiHelpers.inflate(viewGroup0, R.layout.wm_layout_header_item, viewGroup0, false);
        }
        else if(v == 1) {
            view0 = androidx.savedstate.UiHelpers.inflate(viewGroup0, R.layout.wm_layout_show_switch_item, viewGroup0, false);
        }
        else if(v == 3) {
            view0 = androidx.savedstate.UiHelpers.inflate(viewGroup0, R.layout.wm_layout_sep_item, viewGroup0, false);
        }
        else if(v == 6) {
            view0 = androidx.savedstate.UiHelpers.inflate(viewGroup0, R.layout.wm_layout_subscriber_item, viewGroup0, false);
        }

        // Any type without its own layout, including 4, uses the show-item layout.
        if(view0 == null) {
            view0 = androidx.savedstate.UiHelpers.inflate(viewGroup0, R.layout.wm_layout_show_item, viewGroup0, false);
        }

        return new ShowViewHolder(view0);
    }
}
