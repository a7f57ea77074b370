/*
 * Feeds the advanced settings list from a flat list of row models that is rebuilt on each item
 * count. Dividers split the rows into sections, each opened by a label row and holding switch rows
 * with a click handler and detail rows with a SettingRowSpec tied to the parent fragment. Binding
 * reads the subscription state on each call: without a subscription, switch and detail rows are
 * greyed out and take no input, and the list ends in a subscribe button; with one, it ends in a
 * single label row instead.
 */
package app.ui2;

import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import bus.InsetsCallback;

import app.settings.LabelProvider;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;

import app.ui.ActionClickListener;

import java.util.ArrayList;

import pro.renbevio.android.R;
import app.theme.ThemeManager;
import app.identity.IdentityProvider;
import app.sync.AccountManager;
import util.DensityUtil;

public final class SettingsAdapter2 extends RecyclerView.Adapter<SettingsSwitchViewHolder> {
    public final AdvancedSettingsFragment parentFragment;
    /**
     * Rebuilt by buildRows; positions given to the RecyclerView index into this list.
     */
    public final ArrayList<SettingsRowModel> rows = new ArrayList<>();

    public SettingsAdapter2(AdvancedSettingsFragment parent) {
        super();
        this.parentFragment = parent;
    }

    public final void buildRows() {
        // Cleared first, so repeated calls replace the list instead of appending to it.
        rows.clear();

        // The subscription state picks the ending. Counting the adds below gives 21 rows every
        // time, then 1 more when subscribed (22) or a divider, a label and a subscribe button when
        // not (24).
        boolean hasSub = AccountManager.getInstance().isSubscribed();

        rows.add(SettingsRowModel.ofLabel(new SettingsLabelProvider(this, 16)));
        // Switch row (type 1): label provider, no detail or row spec, and the last argument as its
        // click handler.
        rows.add(new SettingsRowModel(1,
                new SettingsLabelProvider(this, 4),
                null, null,
                new IdentityProvider(24)));
        rows.add(new SettingsRowModel(1,
                new SettingsLabelProvider(this, 9),
                null, null,
                new IdentityProvider(25)));
        rows.add(SettingsRowModel.divider());

        rows.add(SettingsRowModel.ofLabel(new SettingsLabelProvider(this, 10)));
        // Detail row (type 4): title provider, detail provider and a SettingRowSpec whose code (0
        // to 4 across the list) is passed along with the parent fragment.
        rows.add(new SettingsRowModel(4,
                new SettingsLabelProvider(this, 11),
                new SettingsLabelProvider(this, 12),
                new SettingRowSpec(this.parentFragment, 2), null));
        rows.add(SettingsRowModel.divider());

        rows.add(SettingsRowModel.ofLabel(new SettingsLabelProvider(this, 13)));
        rows.add(new SettingsRowModel(4,
                new SettingsLabelProvider(this, 14),
                new SettingsLabelProvider(this, 15),
                new SettingRowSpec(this.parentFragment, 3), null));
        rows.add(new SettingsRowModel(4,
                new SettingsLabelProvider(this, 17),
                new SettingsLabelProvider(this, 18),
                new SettingRowSpec(this.parentFragment, 4), null));
        rows.add(SettingsRowModel.divider());

        rows.add(SettingsRowModel.ofLabel(new SettingsLabelProvider(this, 19)));
        rows.add(new SettingsRowModel(1,
                new SettingsLabelProvider(this, 20),
                null, null,
                new IdentityProvider(26)));
        rows.add(SettingsRowModel.divider());

        rows.add(SettingsRowModel.ofLabel(new SettingsLabelProvider(this, 0)));
        // The only switch whose handler is an InsetsCallback bound to this adapter rather than an
        // IdentityProvider.
        rows.add(new SettingsRowModel(1,
                new SettingsLabelProvider(this, 1),
                null, null,
                new InsetsCallback(this)));
        rows.add(new SettingsRowModel(1,
                new SettingsLabelProvider(this, 2),
                null, null,
                new IdentityProvider(27)));
        rows.add(SettingsRowModel.divider());

        rows.add(new SettingsRowModel(4,
                new SettingsLabelProvider(this, 3),
                new SettingsLabelProvider(this, 5),
                new SettingRowSpec(this.parentFragment, 0 ), null));
        rows.add(SettingsRowModel.divider());
        rows.add(new SettingsRowModel(4,
                new SettingsLabelProvider(this, 6),
                new SettingsLabelProvider(this, 7),
                new SettingRowSpec(this.parentFragment, 1), null));

        if (hasSub) {
            rows.add(SettingsRowModel.ofLabel(new SettingsItemValue(5)));
        } else {
            rows.add(SettingsRowModel.divider());
            rows.add(SettingsRowModel.ofLabel(new SettingsLabelProvider(this, 8)));
            // Subscribe-button row with no providers; its button gets its look and click listener
            // in onBindViewHolder.
            rows.add(new SettingsRowModel(6, null, null, null, null));
        }
    }

    @Override
    public final int getItemCount() {
        // Rebuilds on every count query, so a change in subscription between layouts changes the
        // length, for example from 24 to 22 rows.
        buildRows();
        return rows.size();
    }

    @Override
    public final int getItemViewType(int position) {
        // Rebuilt only when empty, relying on getItemCount having run before positions are
        // requested.
        if (rows.isEmpty()) {
            buildRows();
        }
        return rows.get(position).type;
    }

    // View types: 2 header, 1 switch, 4 item with detail, 6 subscribe button, 3 separator.
    @Override
    public final void onBindViewHolder(@NonNull SettingsSwitchViewHolder holder, int position) {
        if (rows.isEmpty()) {
            buildRows();
        }
        SettingsRowModel row = rows.get(position);

        AccountManager session = AccountManager.getInstance();
        // Read on every bind rather than cached, so a rebind reflects the current subscription.
        boolean enabled = session.isSubscribed();
        final int itemViewType = row.type;
        final CheckableItem clickHandler = row.clickHandler;
        final LabelProvider label = row.labelProvider;

        if (itemViewType == 2) {
            // A missing provider shows an empty header instead of failing.
            holder.headerTitle.setText(label != null ? label.get() : "");
            holder.headerTitle.setTextColor(ThemeManager.getInstance().defaultTheme.getHeaderTextColor());
        } else if (itemViewType == 1) {
            final SwitchMaterial sw = holder.switchView;
            final TextView textView = holder.switchTitle;
            sw.setEnabled(enabled);
            holder.itemView.setEnabled(enabled);
            if (enabled) {
                textView.setTextColor(ThemeManager.getInstance().defaultTheme.getTextColor());
            } else {
                textView.setTextColor(ThemeManager.getInstance().defaultTheme.disabledTextColor());
            }

            // The first matching state wins: checked switches use the accent and progress-fill
            // colors, all others the neutral gray and track colors.
            ColorStateList colorStateList = new ColorStateList(new int[][]{
                    new int[]{android.R.attr.state_checked},
                    new int[]{}
            }, new int[]{
                    ThemeManager.getInstance().defaultTheme.accentColor(),
                    ThemeManager.getInstance().defaultTheme.neutralGrayColor()
            });

            ColorStateList colorTrackList = new ColorStateList(new int[][]{
                    new int[]{android.R.attr.state_checked},
                    new int[]{}
            }, new int[]{
                    ThemeManager.getInstance().defaultTheme.progressFillColor(),
                    ThemeManager.getInstance().defaultTheme.switchTrackColor()
            });

            sw.setThumbTintList(colorStateList);
            sw.setTrackTintList(colorTrackList);

            textView.setText(label != null ? label.get() : "");
            if (null != clickHandler) {
                // The listener is removed before setChecked so a recycled holder's previous
                // listener does not fire for this programmatic change; the new one is attached
                // only after the state is set.
                sw.setOnCheckedChangeListener(null);
                sw.setChecked(clickHandler.isChecked());
                sw.setOnCheckedChangeListener(new com.google.android.material.chip.OptionSwitchListener(4, row));
            } else {
                // Without a handler the switch is shown off and has no listener.
                sw.setOnCheckedChangeListener(null);
                sw.setChecked(false);
            }
        } else if (itemViewType == 4) {
            final TextView title = holder.itemTitle;
            final TextView detail = holder.itemDetail;

            title.setText(label != null ? label.get() : "");
            SettingsLabelProvider detailSupplier = row.valueProvider;
            detail.setText(detailSupplier != null ? detailSupplier.get() : "");

            holder.itemView.setEnabled(enabled);
            if (enabled) {
                title.setTextColor(ThemeManager.getInstance().defaultTheme.getTextColor());
                detail.setTextColor(ThemeManager.getInstance().defaultTheme.getSecondaryTextColor());

                // Clicks are wired only for enabled rows with a row spec; the bound position,
                // holder and row go to ActionClickListener with code 10.
                if (null != row.rowSpec) {
                    holder.itemView.setOnClickListener(new ActionClickListener(position, holder, 10, row));
                } else {
                    holder.itemView.setOnClickListener(null);
                }
            } else {
                title.setTextColor(ThemeManager.getInstance().defaultTheme.disabledTextColor());
                detail.setTextColor(ThemeManager.getInstance().defaultTheme.disabledTextColor());

                // Disabled rows drop any listener a recycled holder may still carry.
                holder.itemView.setOnClickListener(null);
            }
        } else if (itemViewType == 6) {
            LinearLayout.LayoutParams param;
            // When the lang string resource is "zh" the button is fixed at 130 wide; otherwise it
            // wraps its text. The height is 60 in both cases, converted with DensityUtil.toPx.
            if (parentFragment.getString(R.string.lang).equals("zh")) {
                param = new LinearLayout.LayoutParams(
                        DensityUtil.toPx(130.0F, true), DensityUtil.toPx(60.0F, true));
            }
            else {
                param = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, DensityUtil.toPx(60.0F, true));
            }
            MaterialButton mb = holder.subscribeButton;
            mb.setLayoutParams(param);
            mb.setOnClickListener(new FragmentCloseListener(2, this));
            // The disabled state (negative attribute) is listed first so it matches before the
            // enabled entry.
            mb.setBackgroundTintList(new ColorStateList(
                    new int[][]{
                            new int[]{-android.R.attr.state_enabled},
                            new int[]{android.R.attr.state_enabled}
                    },
                    new int[]{
                            ThemeManager.getInstance().defaultTheme.getButtonDisabledColor(),
                            ThemeManager.getInstance().defaultTheme.getButtonColor()
                    }
            ));
        } else if (itemViewType == 3) {
            holder.divider.setBackgroundColor(ThemeManager.getInstance().defaultTheme.separatorColor());
        }
    }

    @NonNull
    @Override
    public final SettingsSwitchViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View root;
        // Type 4 and any unlisted type get the plain item layout; every type is wrapped in the
        // same holder class.
        if (viewType == 2) {
            root = androidx.savedstate.UiHelpers.inflate(parent, R.layout.wm_layout_header_item, parent, false);
        } else if (viewType == 1) {
            root = androidx.savedstate.UiHelpers.inflate(parent, R.layout.wm_layout_show_switch_item, parent, false);
        } else if (viewType == 3) {
            root = androidx.savedstate.UiHelpers.inflate(parent, R.layout.wm_layout_sep_item, parent, false);
        } else if (viewType == 6) {
            root = androidx.savedstate.UiHelpers.inflate(parent, R.layout.wm_layout_subscriber_item, parent, false);
        } else {
            root = androidx.savedstate.UiHelpers.inflate(parent, R.layout.wm_layout_show_item, parent, false);
        }

        return new SettingsSwitchViewHolder(root);
    }
}
