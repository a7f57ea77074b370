/*
 * Feeds a RecyclerView listing saved versions of a sheet, reading entries from the host activity's
 * historyItems list on every count and bind. getItemCount and getItemViewType together fix the row
 * layout: a header, a blank spacer, then entries with separators between them. onCreateViewHolder
 * inflates a layout for each view type, and onBindViewHolder fills only header and entry rows, so
 * spacer and separator rows keep whatever their layouts show.
 */
package app.ui;

import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.sheet.SheetInfo;
import app.sync.DisplayUtils;
import app.theme.ThemeManager;

import co.renbevio.android.activities.controls.wm_SepView;
import co.renbevio.android.activities.wm_HistoryActivity;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import pro.renbevio.android.R;

public final class HistoryAdapter extends RecyclerView.Adapter {
    public final wm_HistoryActivity activity;

    public HistoryAdapter(wm_HistoryActivity historyActivity) {
        this.activity = historyActivity;
    }

    @Override
    public final int getItemCount() {
        // Header and spacer take two rows, then n entries with n-1 separators between them, giving
        // 2n+1. For n = 3 that is 7 positions: entry indexes 0, 1 and 2 sit at positions 2, 4 and
        // 6, with separators at 3 and 5. With no items only the header shows.
        return (this.activity.historyItems.size() * 2) + 1;
    }

    // 3: header, 4: top spacer, odd positions: separators, even positions: history entries
    @Override
    public final int getItemViewType(int i) {
        if (i == 0) {
            return 3;
        }
        if (i == 1) {
            return 4;
        }
        // This check runs after the first two, so position 1 becomes the spacer rather than a
        // separator.
        return (i & 1) != 0 ? 1 : 2;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // The cast holds because onCreateViewHolder returns a HistoryViewHolder for every view
        // type.
        HistoryViewHolder historyViewHolder = (HistoryViewHolder) viewHolder;
        int itemViewType = getItemViewType(i);
        wm_HistoryActivity historyActivity = this.activity;
        if (itemViewType == 3) {
            TextView textView = historyViewHolder.titleView;
            // The tip text is formatted with a link and parsed as HTML; the movement method set
            // below makes that link respond to taps.
            textView.setText(Html.fromHtml(String.format(historyActivity.getString(R.string.version_history_tip), new Object[]{"https://www.notes.example/blog/revision_history_feature/"}), 0));
            textView.setTextColor(ThemeManager.getInstance().defaultTheme.getSecondaryTextColor());
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        } else if (itemViewType == 2) {
            // Reverses the position mapping: position 2 gives index 0, and position 6 gives index
            // 2.
            SheetInfo sheetInfo = (SheetInfo) historyActivity.historyItems.get((i - 2) / 2);
            int wordCount = sheetInfo.count;
            // Flagged entries show their saved date, while an unflagged entry is labelled as the
            // current version.
            if (sheetInfo.flagged) {
                historyViewHolder.timeView.setText(historyActivity.dateFormat.format(sheetInfo.date));
            } else {
                historyViewHolder.timeView.setText(historyActivity.getString(R.string.current_version));
            }
            DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getInstance();
            decimalFormat.setDecimalFormatSymbols(decimalFormat.getDecimalFormatSymbols());
            // The count is formatted for the default locale, and the singular string is chosen
            // only when the count is exactly 1.
            historyViewHolder.wordsView.setText(decimalFormat.format(wordCount) + " " + historyActivity.getString(wordCount == 1 ? R.string.statistics_1_word : R.string.statistics_words));
            historyViewHolder.itemView.setOnClickListener(new ActionClickListener(i, 2, this, sheetInfo));
            // Colors are set on each bind, so rows pick up the theme that is current at bind time.
            historyViewHolder.timeView.setTextColor(ThemeManager.getInstance().defaultTheme.getTextColor());
            historyViewHolder.wordsView.setTextColor(ThemeManager.getInstance().defaultTheme.getSecondaryTextColor());
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view;
        if (i == 3) {
            view = androidx.savedstate.UiHelpers.inflate(viewGroup, R.layout.wm_layout_header_item, viewGroup, false);
        } else if (i == 4) {
            View sepItemView = androidx.savedstate.UiHelpers.inflate(viewGroup, R.layout.wm_layout_sep_item, viewGroup, false);
            wm_SepView sepView = (wm_SepView) sepItemView.findViewById(R.id.diver_view);
            if (sepView != null) {
                sepView.set_draw_line(false);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) sepView.getLayoutParams();
                // The spacer reuses the separator layout with its line turned off and a fixed
                // height of 20 dp; if the divider view is absent, the plain layout is used
                // unchanged.
                layoutParams.height = DisplayUtils.dpToPx(20.0f, true);
                sepView.setLayoutParams(layoutParams);
            }
            view = sepItemView;
        } else if (i == 2) {
            view = androidx.savedstate.UiHelpers.inflate(viewGroup, R.layout.wm_layout_history_item, viewGroup, false);
        } else {
            // Type 1, the separator rows, falls through to here.
            view = androidx.savedstate.UiHelpers.inflate(viewGroup, R.layout.wm_layout_sep_item, viewGroup, false);
        }
        return new HistoryViewHolder(view);
    }
}
