/*
 * Lists the saved versions of one sheet, whose guid comes from the history_sheet_guid extra, and
 * shows a tip instead when there are none. When a result with request code 1 and data comes back,
 * the chosen guid is passed on to this activity's caller and the screen closes.
 */
package co.renbevio.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.sync.SheetDatabase;
import app.theme.ThemeManager;
import app.ui.HistoryAdapter;
import app.ui.ThemedActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import pro.renbevio.android.R;

public class wm_HistoryActivity extends ThemedActivity {
    /**
     * Replaced, not filled, by the database's list for the sheet; it starts empty so a launch
     * without a guid still shows the tip.
     */
    public ArrayList historyItems = new ArrayList();
    public HistoryAdapter adapter;
    public RecyclerView historyList;
    public final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
    public TextView tipView;

    @Override
    public final String getScreenTitle() {
        return getString(R.string.version_history);
    }

    @Override
    public final int getLayoutResId() {
        return R.layout.wm_activity_history;
    }

    @Override
    public final void initViews(Bundle savedInstanceState) {
        historyList = (RecyclerView) findViewById(R.id.history_view);
        historyList.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        historyList.setLayoutManager(layoutManager);
        tipView = (TextView) findViewById(R.id.tip_view);
    }

    @Override
    public final void onPostSetup() {
        // Clearing first matters when setup runs again, since without a guid the old entries would
        // otherwise stay.
        historyItems.clear();
        Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null) {
            String sheetGuid = intent.getExtras().getString("history_sheet_guid");
            if (!TextUtils.isEmpty(sheetGuid)) {
                SheetDatabase db = SheetDatabase.getInstance();
                historyItems = db.getSheetHistory(sheetGuid);
            }
        }
        // The adapter is created after historyItems has its final value for this setup.
        adapter = new HistoryAdapter(this);
        historyList.setAdapter(adapter);
        // An empty list shows the tip and returns early; otherwise the tip is hidden.
        if (historyItems.isEmpty()) {
            tipView.setVisibility(View.VISIBLE);
            return;
        }
        tipView.setVisibility(View.GONE);
    }

    @Override
    public final void refreshTheme() {
        super.refreshTheme();
        historyList.setBackgroundColor(ThemeManager.getInstance().defaultTheme.getListBackgroundColor());
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public final boolean isAccountScreen() {
        return true;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code -1 for request code 1 with data is relayed; anything else leaves this
        // screen open.
        if (resultCode == -1 && requestCode == 1 && data != null) {
            Bundle extras = data.getExtras();
            if (extras != null) {
                String selectedGuid = extras.getString("guid");
                // A new intent carries just the guid, so other extras in the returned data are
                // dropped; a null guid is passed on as null.
                Intent responseIntent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("guid", selectedGuid);
                responseIntent.putExtras(bundle);
                setResult(-1, responseIntent);
                finish();
            }
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 16908332) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
