/*
 * Backs the style settings list. A fixed sequence of rows is built once in the constructor, and
 * each row's kind serves both as the RecyclerView view type and as the switch in binding. Kind 2
 * rows show a title and detail text and may be tapped, kind 3 is a single reset button, kind 4 is
 * a header title and kind 5 is a separator line. Text comes from suppliers evaluated at bind time
 * and colours from ThemeManager's default theme, so every rebind picks up current values.
 */
package app.settings;

import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.activities.settings.wm_StyleActivity;

import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;

import pro.renbevio.android.R;

import app.theme.ThemeManager;

public final class StyleSettingsAdapter extends RecyclerView.Adapter {
    /**
     * Row order here is display order; adapter positions index straight into this list in
     * getItemViewType and onBindViewHolder.
     */
    public final ArrayList<ActionRow> items = new ArrayList<>();
    public final wm_StyleActivity activity;

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the row kind makes RecyclerView create and reuse holders per kind, so
        // onCreateViewHolder can inflate the matching layout.
        return items.get(position).kind;
    }

    public StyleSettingsAdapter(wm_StyleActivity activity) {
        this.activity = activity;
        // Clearing first keeps the list to exactly the rows added below, fourteen in all.
        items.clear();
        // The StyleItemCheckListener number does not follow the row position. For example, the row
        // at position 10 uses listener 0, so the number cannot be derived from the index.
        items.add(ActionRow.create(new ActivityHolder(this, 0), new ActivityHolder(this, 2), new StyleItemCheckListener(this, 4)));
        items.add(new ActionRow(5, null, null, null));
        items.add(ActionRow.create(new ActivityHolder(this, 5), new SettingsHandler(8), new StyleItemCheckListener(this, 5)));
        items.add(new ActionRow(5, null, null, null));
        items.add(ActionRow.create(new ActivityHolder(this, 6), new SettingsHandler(9), new StyleItemCheckListener(this, 6)));
        items.add(ActionRow.create(new ActivityHolder(this, 7), new SettingsHandler(7), new StyleItemCheckListener(this, 7)));
        items.add(new ActionRow(5, null, null, null));
        // Header row: it carries only a title supplier, with no detail text or click handler.
        ActivityHolder styleTitleSupplier = new ActivityHolder(this, 8);
        items.add(new ActionRow(4, styleTitleSupplier, null, null));
        items.add(ActionRow.create(new ActivityHolder(this, 9), new SettingsHandler(10), new StyleItemCheckListener(this, 8)));
        items.add(ActionRow.create(new ActivityHolder(this, 10), new SettingsHandler(11), new StyleItemCheckListener(this, 9)));
        items.add(ActionRow.create(new ActivityHolder(this, 1), new SettingsHandler(4), new StyleItemCheckListener(this, 0)));
        items.add(ActionRow.create(new ActivityHolder(this, 3), new SettingsHandler(5), new StyleItemCheckListener(this, 1)));
        items.add(ActionRow.create(new ActivityHolder(this, 4), new SettingsHandler(6), new StyleItemCheckListener(this, 2)));
        // The last row is the reset button. It carries only a listener, which binding attaches to
        // the button itself rather than to the row view.
        StyleItemCheckListener styleItemCheckListener = new StyleItemCheckListener(this, 3);
        items.add(new ActionRow(3, null, null, styleItemCheckListener));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View inflate;
        // Kind 3 and any unknown kind use the bottom button layout. Every layout is wrapped in the
        // same holder class, and the null checks in binding cover views that a layout does not
        // contain.
        if (viewType == 2) {
            inflate = androidx.savedstate.UiHelpers.inflate(parent, R.layout.wm_layout_show_item, parent, false);
        } else if (viewType == 5) {
            inflate = androidx.savedstate.UiHelpers.inflate(parent, R.layout.wm_layout_sep_item, parent, false);
        } else if (viewType == 4) {
            inflate = androidx.savedstate.UiHelpers.inflate(parent, R.layout.wm_layout_header_item, parent, false);
        } else {
            inflate = androidx.savedstate.UiHelpers.inflate(parent, R.layout.wm_layout_settings_bottom_button_item, parent, false);
        }
        return new ShowItemViewHolder(inflate);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ShowItemViewHolder showItemViewHolder = (ShowItemViewHolder) holder;
        ActionRow actionRow = items.get(position);
        int i = actionRow.kind;
        View.OnClickListener onClickListener = actionRow.listener;
        TextSupplier textSupplier = actionRow.first;
        View view = showItemViewHolder.itemView;
        TextView textView = showItemViewHolder.headerTitleView;
        TextView textView2 = showItemViewHolder.itemDetailView;
        TextView textView3 = showItemViewHolder.itemTitleView;
        // Recycled holders keep the listeners of the row they last showed, so both are cleared
        // before the new row sets its own. Without this step, a kind 2 row with no listener could
        // keep the handler of a previous row.
        view.setOnClickListener(null);
        MaterialButton materialButton = showItemViewHolder.switchView;
        if (materialButton != null) {
            materialButton.setOnClickListener(null);
        }
        if (i == 2) {
            if (textView3 != null) {
                // A missing supplier shows empty text rather than leaving the previous row's text
                // in place.
                textView3.setText(textSupplier != null ? textSupplier.get() : "");
                textView3.setTextColor(ThemeManager.getInstance().defaultTheme.getTextColor());
            }
            if (textView2 != null) {
                TextSupplier textSupplier2 = actionRow.second;
                textView2.setText(textSupplier2 != null ? textSupplier2.get() : "");
                textView2.setTextColor(ThemeManager.getInstance().defaultTheme.getSecondaryTextColor());
            }
            if (onClickListener != null) {
                showItemViewHolder.itemView.setOnClickListener(onClickListener);
            }
        } else if (i == 3) {
            // Each colour pairs with the state set at the same position, and the sets are checked
            // in order. The first entry takes the theme's disabled colours and the second its
            // normal button colours.
            ColorStateList colorStateList = new ColorStateList(new int[][]{new int[]{-16842910}, new int[]{16842910}}, new int[]{ThemeManager.getInstance().defaultTheme.getButtonDisabledColor(), ThemeManager.getInstance().defaultTheme.getButtonColor()});
            ColorStateList colorStateList2 = new ColorStateList(new int[][]{new int[]{-16842910}, new int[]{16842910}}, new int[]{ThemeManager.getInstance().defaultTheme.disabledTextColor(), ThemeManager.getInstance().defaultTheme.getButtonTextColor()});
            if (materialButton != null) {
                materialButton.setBackgroundTintList(colorStateList);
                materialButton.setTextColor(colorStateList2);
                materialButton.setText(R.string.reset_settings);
                materialButton.setOnClickListener(onClickListener);
            }
        } else if (i == 4) {
            if (textView != null) {
                textView.setText(textSupplier != null ? textSupplier.get() : "");
                textView.setTextColor(ThemeManager.getInstance().defaultTheme.getHeaderTextColor());
            }
        } else if (i == 5) {
            // Separator rows only recolour their line view from the theme; they get no text and no
            // listener.
            View view2 = showItemViewHolder.downIconView;
            if (view2 != null) {
                view2.setBackgroundColor(ThemeManager.getInstance().defaultTheme.separatorColor());
            }
        }
    }
}
