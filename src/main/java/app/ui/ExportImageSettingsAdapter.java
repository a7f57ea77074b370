/*
 * Fills the export-image settings list. Its shape depends on the subscription state, which is read
 * on every call. Subscribers get two enabled switch rows. Everyone else gets five rows: the same
 * two switches disabled, a separator, a header hint, and a subscribe button. `getItemViewType`
 * maps positions to type codes; `onCreateViewHolder` uses them to pick a layout and
 * `onBindViewHolder` to fill it. Toggling a switch reaches a SwitchCheckListener bound to the
 * activity with row index 0 or 1.
 */
package app.ui;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.sync.DisplayUtils;
import app.sync.ReadingSettings;
import app.sync.AccountManager;
import app.theme.ThemeManager;

import co.renbevio.android.activities.wm_ExportImageSettingsActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;

import pro.renbevio.android.R;

public final class ExportImageSettingsAdapter extends RecyclerView.Adapter {

    public final wm_ExportImageSettingsActivity activity;

    public ExportImageSettingsAdapter(final wm_ExportImageSettingsActivity activity) {

        super();
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        // The count is computed on each query and not cached. If the subscription changes while
        // the list is shown, the list has to be refreshed for its rows to match the new count.
        if (AccountManager.getInstance().isSubscribed()) {
            return 2;
        }
        return 5;
    }

    /**
     * Type codes: 1 is a switch, 2 the header, 3 the subscribe button and 4 the separator. For
     * non-subscribers, positions 0 to 4 map to 1, 1, 4, 2, 3.
     */
    @Override
    public int getItemViewType(int position) {
        if (AccountManager.getInstance().isSubscribed()) {
            return 1;
        }
        if (position == 0 || position == 1) {
            return 1;
        }
        if (position == 2) {
            return 4;
        }
        if (position == 3) {
            return 2;
        }
        // Position 4, and any position past it, resolves to the subscribe button type.
        return 3;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // The cast always holds because every layout is wrapped in SwitchItemViewHolder. Type 4
        // separator rows match no branch below and bind nothing.
        SwitchItemViewHolder sh = (SwitchItemViewHolder) holder;
        int itemType = getItemViewType(position);
        final wm_ExportImageSettingsActivity act = activity;

        if (itemType == 2) {
            sh.headerTitle.setText(act.getString(R.string.settings_pay_hint));
            sh.headerTitle.setTextColor(ThemeManager.getInstance().defaultTheme.getHeaderTextColor());
        } else if (itemType == 1) {
            // A ColorStateList takes the first state set that matches, so the checked entry must
            // come before the empty set, which matches every state. Checked thumbs use the accent
            // color; all others use neutral gray.
            ColorStateList states = new ColorStateList(new int[][]{
                    new int[]{android.R.attr.state_checked},
                    new int[]{}
            }, new int[]{
                    ThemeManager.getInstance().defaultTheme.accentColor(),
                    ThemeManager.getInstance().defaultTheme.neutralGrayColor()
            });
            // The track follows the same first-match order: the progress fill color when checked,
            // the switch track color otherwise.
            ColorStateList trackColors = new ColorStateList(new int[][]{
                    new int[]{android.R.attr.state_checked},
                    new int[]{}
            }, new int[]{
                    ThemeManager.getInstance().defaultTheme.progressFillColor(),
                    ThemeManager.getInstance().defaultTheme.switchTrackColor()
            });


            SwitchMaterial swc = sh.switchView;
            SwitchMaterial swp = swc;
            TextView tv = sh.switchTitle;
            swc.setThumbTintList(states);
            swc.setTrackTintList(trackColors);
            // Both the switch and its row are disabled for non-subscribers, and the title switches
            // to the disabled text color, so the rows show but can't be toggled.
            swc.setEnabled(AccountManager.getInstance().isSubscribed());
            sh.itemView.setEnabled(AccountManager.getInstance().isSubscribed());
            if (AccountManager.getInstance().isSubscribed()) {
                tv.setTextColor(ThemeManager.getInstance().defaultTheme.getTextColor());
            } else {
                tv.setTextColor(ThemeManager.getInstance().defaultTheme.disabledTextColor());
            }


            // Only positions 0 and 1 carry switches, so the else branch labels position 1.
            if (position == 0) {
                tv.setText(act.getString(R.string.show_avatar_export2));
            } else {

                tv.setText(act.getString(R.string.export_ignore_empty));
            }


            // A recycled switch still holds its earlier row's listener: it goes before setChecked.
            swp.setOnCheckedChangeListener(null);
            if (position == 0) {
                // The switch shows off only when `avatarWhenExport` equals 2; any other value
                // shows it on.
                swp.setChecked(ReadingSettings.getInstance().avatarWhenExport == 2 ? false : true);


                // The listener is attached after `setChecked`, so the state set by binding is not
                // reported as a user toggle.
                swp.setOnCheckedChangeListener(new SwitchCheckListener(act, 0));
            } else if (position == 1) {

                // This reads the boolean setting directly, unlike the avatar row's int comparison.
                swp.setChecked(ReadingSettings.getInstance().exportIgnoreEmptyLine);
                swp.setOnCheckedChangeListener(new SwitchCheckListener(act, 1));
            }


        } else if (itemType == 3) {
            LinearLayout.LayoutParams params;
            // Compares the "lang" string resource to "zh". A match gets a fixed 130 dp width;
            // other languages wrap the content. Height is 60 dp either way.
            if (act.getString(R.string.lang).equals("zh")) {
                params = new LinearLayout.LayoutParams(DisplayUtils.dpToPx(130f, true), DisplayUtils.dpToPx(60f, true));

            } else {
                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, DisplayUtils.dpToPx(60f, true));
            }
            MaterialButton btn = sh.subscribeButton;
            btn.setLayoutParams(params);
            // A new click listener is set on each bind and replaces whatever a recycled button
            // held.
            btn.setOnClickListener(new androidx.navigation.ScreenButtonClickListener(1, this));


            // A negative attribute in a state set means "state absent", so the first entry matches
            // disabled buttons and the second enabled ones.
            ColorStateList states = new ColorStateList(new int[][]{
                    new int[]{-android.R.attr.state_enabled},
                    new int[]{android.R.attr.state_enabled}
            }, new int[]{
                    ThemeManager.getInstance().defaultTheme.getButtonDisabledColor(),
                    ThemeManager.getInstance().defaultTheme.getButtonColor()
            });
            btn.setBackgroundTintList(states);
        }

    }

    /**
     * Picks a layout from the type code returned by `getItemViewType`.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        if (viewType == 2) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wm_layout_header_item, parent, false);
        } else if (viewType == 1) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wm_layout_show_switch_item, parent, false);
        } else if (viewType == 4) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wm_layout_sep_item, parent, false);
        } else {
            // Any other code, which here is only 3, gets the subscriber layout with the subscribe
            // button.
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wm_layout_subscriber_item, parent, false);
        }

        // One holder class serves all four layouts; `onBindViewHolder` reads only the fields that
        // belong to each type's layout.
        SwitchItemViewHolder vh = new SwitchItemViewHolder(view);
        return vh;
    }
}
