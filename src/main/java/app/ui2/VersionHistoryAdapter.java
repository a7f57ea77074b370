/*
 * Adapter listing a sheet's saved versions for the history fragment. Rows are laid out as a tip
 * header, a blank spacer, then alternating version and separator rows. getItemCount and
 * getItemViewType encode that layout as arithmetic on positions, and onBindViewHolder maps a
 * version row back to its index in fragment.sheets. Version rows show either a formatted date or a
 * current-version label, plus a locale-formatted word count. Each version row also gets a click
 * listener carrying its SheetInfo.
 */
package app.ui2;

import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.sheet.SheetInfo;
import app.sync.DisplayUtils;
import app.theme.ThemeManager;
import app.ui.ActionClickListener;

import co.renbevio.android.activities.controls.wm_SepView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;

import pro.renbevio.android.R;

public final class VersionHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final HistoryFragment fragment;
    public VersionHistoryAdapter(HistoryFragment fragment) {
		this.fragment = fragment;
	}

    @Override
    public final int getItemCount() {
		// One header plus two rows per version, the last separator replaced by the spacer after
		// the header. For example, 3 versions give 7 rows: header, spacer, version 0, separator,
		// version 1, separator, version 2. With no versions only the header remains.
		return 1 + 2 * fragment.sheets.size();
	}

    @Override
    public final int getItemViewType(int position) {
        // Position 1 is odd, so it must be tested before the parity check to get spacer type 4
        // instead of a separator.
        if (position == 0) {
            return 3;
        } else if (position == 1) {
            return 4;
        } else if ((position & 1) != 0) {
            return 1;
        } else {
            return 2;
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        HistoryViewHolder historyViewHolder = (HistoryViewHolder) holder;
        int viewType = getItemViewType(position);
        // The header text comes from a string resource with a link filled in and parsed as HTML.
        // LinkMovementMethod makes that link tappable.
        if (viewType == 3) {
			TextView headerView = historyViewHolder.headerView;
			String tipFormat = fragment.getString(R.string.version_history_tip);
			Object[] formatArgs = {"https://www.notes-app.example/blog/revision_history_feature/"};
			String tipHtml = String.format(tipFormat, formatArgs);
			Spanned tipText = Html.fromHtml(tipHtml, 0);

			headerView.setText(tipText);
			int tipColor = ThemeManager.getInstance().defaultTheme.getSecondaryTextColor();
			headerView.setTextColor(tipColor);
			android.text.method.MovementMethod movementMethod = LinkMovementMethod.getInstance();
			headerView.setMovementMethod(movementMethod);
			return;
		}
		// Types 1 and 4 are blank rows and need no binding.
		if (viewType == 2) {
            // Inverts the row layout: position 2 gives index 0, position 6 gives index 2.
            SheetInfo textStats = (SheetInfo)fragment.sheets.get((position - 2) / 2);
            // Flagged entries show their saved date; an unflagged entry is labeled as the current
            // version.
            if (textStats.flagged) {
				String timeText = fragment.dateFormat.format(textStats.date);

                historyViewHolder.timeView.setText(timeText);
            } else {
                historyViewHolder.timeView.setText(fragment.getString(R.string.current_version));
            }
			// NumberFormat.getInstance is locale-aware, so 12345 words may read 12,345 in an
			// English locale. The cast requires the default locale's format to be a DecimalFormat.
			java.text.NumberFormat numberFormat = NumberFormat.getInstance();
			DecimalFormat decimalFormat = (DecimalFormat)numberFormat;
			DecimalFormatSymbols decimalFormatSymbols = decimalFormat.getDecimalFormatSymbols();
			decimalFormat.setDecimalFormatSymbols(decimalFormatSymbols);
			int wordCount = textStats.count;
            String stringtatus;
            // Only exactly 1 takes the singular label; 0 and every other count use the plural one.
            if (wordCount == 1) {
                stringtatus = fragment.getString(R.string.statistics_1_word);
            } else {
                stringtatus = fragment.getString(R.string.statistics_words);
            }
			String countText = decimalFormat.format(wordCount);
			String wordsText = countText + " " + stringtatus;

            historyViewHolder.wordsView.setText(wordsText);
            // Built with the position, kind 9, this adapter and the row's SheetInfo, so a tap
            // knows which version it came from.
            app.ui.ActionClickListener listener = new app.ui.ActionClickListener(position, 9, this, textStats);
			historyViewHolder.itemView.setOnClickListener(listener);
			int timeColor = ThemeManager.getInstance().defaultTheme.getTextColor();

			historyViewHolder.timeView.setTextColor(timeColor);
			int wordsColor = ThemeManager.getInstance().defaultTheme.getSecondaryTextColor();
            historyViewHolder.wordsView.setTextColor(wordsColor);
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // Type 4 reuses the separator layout but hides its line and sets its height to 20 dp,
        // turning it into a blank spacer under the header.
        if (viewType == 3) {
            view = androidx.savedstate.UiHelpers.inflate(parent, R.layout.wm_layout_header_item, parent, false);
        } else if (viewType == 4) {
            view = androidx.savedstate.UiHelpers.inflate(parent, R.layout.wm_layout_sep_item, parent, false);
            wm_SepView sepView = view.findViewById(R.id.diver_view);
            if (sepView != null) {
                sepView.set_draw_line(false);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) sepView.getLayoutParams();
                layoutParams.height = DisplayUtils.dpToPx(20.0F, true);
                sepView.setLayoutParams(layoutParams);
            }
        } else if (viewType == 2) {
            view = androidx.savedstate.UiHelpers.inflate(parent, R.layout.wm_layout_history_item, parent, false);
        } else {
            view = androidx.savedstate.UiHelpers.inflate(parent, R.layout.wm_layout_sep_item, parent, false);
        }
        // All types share HistoryViewHolder. Fields absent from a layout are null and are never
        // touched for that type.
        return new HistoryViewHolder(view);
    }
}
