/*
 * Shows the stored version history of one sheet as a vertical list, with a tip view shown when
 * that history is empty. initViews finds the list and tip views and gives the list a linear layout
 * manager. setupListeners must run after that: it loads the history for the "sheet_guid" argument,
 * attaches a new VersionHistoryAdapter built on this fragment, and picks the tip's visibility.
 * updateViews recolours the list background from the current theme and rebinds the rows.
 */
package app.ui2;

import android.os.BaseBundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import app.sync.SheetDatabase;
import app.theme.ThemeManager;
import pro.renbevio.android.R;

public class HistoryFragment extends BaseFragment {

    public RecyclerView historyView;
    public VersionHistoryAdapter adapter;
    /**
     * Raw list of history entries; setupListeners replaces the object with the database's list
     * when a key is present, otherwise it stays cleared and empty.
     */
    public ArrayList sheets = new ArrayList();
    public TextView tipView;
    /**
     * Formats as year-month-day and 24-hour hours:minutes, with names and digits following the
     * device's default locale.
     */
    public final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

    @Override
    public final int getLayoutResId() {
        return R.layout.wm_tablet_fragment_history;
    }

    @Override
    public final void initViews(View rootView) {
        historyView = rootView.findViewById(R.id.history_view);
        // Fixed size tells RecyclerView that adapter changes don't change the list view's own
        // size, so it can skip re-measuring on updates.
        historyView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(requireContext());
        historyView.setLayoutManager(layoutManager);
        tipView = rootView.findViewById(R.id.tip_view);
        tipView.setTextColor(ThemeManager.getInstance().defaultTheme.getSecondaryTextColor());

    }

    @Override
    public final void setupListeners() {

        // Clearing first means a missing bundle or an empty guid leaves the list empty, so the tip
        // is shown.
        sheets.clear();
        BaseBundle arguments = getArguments();
        if (arguments != null) {
            String key = arguments.getString("sheet_guid");
            if (!TextUtils.isEmpty(key)) {
                // This assigns a new list object instead of filling the old one, so any reference
                // taken to the previous list does not see the loaded entries.
                sheets = SheetDatabase.getInstance().getSheetHistory(key);
            }
        }
        // The adapter is created only after sheets holds its final list.
        adapter = new VersionHistoryAdapter(this);
        historyView.setAdapter(adapter);

        // Visibility is decided only here; updateViews rebinds the rows but does not recheck
        // whether the list is empty.
        if (sheets.isEmpty()) {
            tipView.setVisibility(View.VISIBLE);
        } else {
            tipView.setVisibility(View.GONE);
        }
    }

    @Override
    public final void updateViews() {
        historyView.setBackgroundColor(ThemeManager.getInstance().defaultTheme.getBackgroundColor());
        // adapter stays null until setupListeners has run, so the check lets a theme refresh
        // before that point pass without error.
        RecyclerView.Adapter vhAdapter = adapter;
        if (vhAdapter != null) {
            vhAdapter.notifyDataSetChanged();
        }

    }

}
