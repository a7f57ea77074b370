package co.renbevio.android.activities.settings;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.ThemedActivity;

import app.settings.DeleteAccountAdapter;

import java.util.ArrayList;

import pro.renbevio.android.R;

import app.theme.ThemeManager;

public class wm_AccountDeleteActivity extends ThemedActivity {

    public RecyclerView recyclerView;
    public DeleteAccountAdapter adapter;
    public ProgressBar progressBar;
    public ArrayList<String> items;

    public static final int defaultCode;

    static {
        defaultCode = 0;
    }

    @Override
    public final String getScreenTitle() {
        return getString(R.string.delete_account);
    }

    @Override
    public final int getLayoutResId() {
        return R.layout.wm_activity_delete_account;
    }

    @Override
    public final void initViews(Bundle savedInstanceState) {
        progressBar = findViewById(R.id.loading_view);
        recyclerView = findViewById(R.id.delete_view);
        recyclerView.setHasFixedSize(true);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
    }

    @Override
    public final void onPostSetup() {
        items = new ArrayList<>();
        items.add("0");
        items.add("0");
        items.add("0");
        adapter = new DeleteAccountAdapter(this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public final void refreshTheme() {
        super.refreshTheme();
        recyclerView.setBackgroundColor(ThemeManager.getInstance().defaultTheme.getBackgroundColor());
        progressBar.setIndeterminateTintList(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.accentColor()));
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public final boolean isAccountScreen() {
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // app icon in action bar clicked; go home
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
