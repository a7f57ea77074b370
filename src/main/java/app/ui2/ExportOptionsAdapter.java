/*
 * Lists export options on a settings screen: a switch for showing the avatar on export and one for
 * ignoring empty lines, both usable only by subscribers. Non-subscribers also see a separator, a
 * pay-hint header and a subscribe button. getItemCount and getItemViewType both branch on the
 * AccountManager subscription flag and must agree. A change to either switch goes to a
 * SwitchListener built with the fragment and the row index.
 */
package app.ui2;

import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.switchmaterial.SwitchMaterial;

import app.sync.DisplayUtils;
import app.sync.ReadingSettings;
import app.sync.AccountManager;
import app.theme.ThemeManager;
import co.renbevio.android.tablet.wm_Tablet_SettingsSubscribeActivity;
import pro.renbevio.android.R;

public final class ExportOptionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public final ExportSettingsFragment fragment;

    public ExportOptionsAdapter(ExportSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public int getItemCount() {
        // Five rows for non-subscribers (positions 0 to 4) and two for subscribers, matching the
        // types getItemViewType returns.
        if (!AccountManager.getInstance().isSubscribed()) return 5;
        else return 2;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // Every layout is wrapped in a SwitchItemHolder; type 3 and any unknown type get the
        // subscriber layout.
        if (viewType == 2) view = androidx.savedstate.UiHelpers.inflate(parent, R.layout.wm_layout_header_item, parent, false);
        else if (viewType == 1) view = androidx.savedstate.UiHelpers.inflate(parent, R.layout.wm_layout_show_switch_item, parent, false);
        else if (viewType == 4) view = androidx.savedstate.UiHelpers.inflate(parent, R.layout.wm_layout_sep_item, parent, false);
        else view = androidx.savedstate.UiHelpers.inflate(parent, R.layout.wm_layout_subscriber_item, parent, false);

        return new SwitchItemHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        SwitchItemHolder h = (SwitchItemHolder) holder;
        int viewType = getItemViewType(position);
        if (viewType == 2) {
            h.headerTitle.setText(fragment.getString(R.string.settings_pay_hint));
            return;
        }

        // Non-switch rows end here. The separator (type 4) binds nothing, and the subscribe row
        // (type 3) only gets a size and a click handler.
        if (viewType != 1) {
            if (viewType == 3) {
                LinearLayout.LayoutParams lp;
                String lang = fragment.getString(R.string.lang);
                // When the lang string is zh, the button gets a fixed box of 130 by 60 dp.
                // Otherwise its width wraps its content (-2 is WRAP_CONTENT) and only the height
                // is fixed at 60 dp.
                if (lang.equals("zh")) lp = new LinearLayout.LayoutParams(DisplayUtils.dpToPx(130, true), DisplayUtils.dpToPx(60, true));
                else lp = new LinearLayout.LayoutParams(-2, DisplayUtils.dpToPx(60, true));
                h.subscribeTitle.setLayoutParams(lp);
                h.subscribeTitle.setOnClickListener(view -> {
                    // The subscribe button opens the tablet subscription panel.
                    BaseTabletActivity activity = (BaseTabletActivity) fragment.requireActivity();
                    activity.startActivityWithClass(activity, wm_Tablet_SettingsSubscribeActivity.class, 0);
                });
                return;
            }
            return;
        }

        View itemView = h.itemView;
        TextView title = h.switchItemTitle;
        SwitchMaterial showSwitch = h.showSwitch;
        // Non-subscribers still see both switch rows, but the row and the switch are disabled and
        // the title uses the disabled text color.
        itemView.setEnabled(AccountManager.getInstance().isSubscribed());
        // Each ColorStateList lists the checked state before the empty state set. The first
        // matching entry wins and an empty set matches every state, so reversing the order would
        // show the unchecked colors at all times.
        ColorStateList thumbStates = new ColorStateList(new int[][]{{android.R.attr.state_checked}, {}}, new int[]{ThemeManager.getInstance().defaultTheme.accentColor(), ThemeManager.getInstance().defaultTheme.neutralGrayColor()});
        ColorStateList trackTintList = new ColorStateList(new int[][]{{android.R.attr.state_checked}, {}}, new int[]{ThemeManager.getInstance().defaultTheme.progressFillColor(), ThemeManager.getInstance().defaultTheme.switchTrackColor()});
        showSwitch.setThumbTintList(thumbStates);
        showSwitch.setTrackTintList(trackTintList);
        showSwitch.setEnabled(AccountManager.getInstance().isSubscribed());
        if (AccountManager.getInstance().isSubscribed()) {
            title.setTextColor(fragment.getResources().getColor(R.color.text_normal, null));
        }
        else {
            title.setTextColor(fragment.getResources().getColor(R.color.text_normal_disable, null));
        }

        if (position == 0) {
            title.setText(fragment.getString(R.string.show_avatar_export2));
        }
        else {
            title.setText(fragment.getString(R.string.export_ignore_empty));
        }

        if (position == 0) {
            // The avatar switch is on for every avatarWhenExport value except 2.
            showSwitch.setChecked(ReadingSettings.getInstance().avatarWhenExport != 2);
            showSwitch.setOnCheckedChangeListener(new SwitchListener(this.fragment, 0));
        }
        else if (position == 1) {
            showSwitch.setChecked(ReadingSettings.getInstance().exportIgnoreEmptyLine);
            showSwitch.setOnCheckedChangeListener(new SwitchListener(this.fragment, 1));
        }
    }

    // Subscribers only get the two switches; others also get a separator, the pay hint and the subscribe button.
    @Override
    public int getItemViewType(int position) {
        if (AccountManager.getInstance().isSubscribed()) return 1;
        if (position == 0 || position == 1) return 1;
        if (position == 2) return 4;
        if (position == 3) return 2;
        return  3;
    }
}
