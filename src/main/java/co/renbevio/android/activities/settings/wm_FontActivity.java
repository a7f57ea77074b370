/*
 * Lists the available reading fonts in a vertical RecyclerView with themed dividers, backed by
 * FontAdapter. initViews builds the list and the adapter. onPostSetup then copies the current font
 * names from ReadingSettings into fonts and rebinds. refreshTheme repaints the list background and
 * rebinds the rows so they pick up new theme colours.
 */
package co.renbevio.android.activities.settings;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.settings.FontAdapter;
import app.sync.ReadingSettings;
import app.theme.ThemeManager;
import app.ui.ThemedActivity;

import java.util.ArrayList;

import pro.renbevio.android.R;

public class wm_FontActivity extends ThemedActivity {
    /**
     * Raw list rebuilt from ReadingSettings.fontNames on each onPostSetup. The adapter is
     * constructed with this activity, not with the list itself.
     */
    public final ArrayList fonts = new ArrayList();
    public RecyclerView fontList;
    public FontAdapter adapter;

    @Override
    public final String getScreenTitle() {
        return getString(R.string.font);
    }

    @Override
    public final int getLayoutResId() {
        return R.layout.wm_activity_font;
    }

    @Override
    public final boolean isAccountScreen() {
        return true;
    }

    @Override
    public final void initViews(Bundle savedInstanceState) {
        fontList = findViewById(R.id.font_view);
        fontList.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        fontList.setLayoutManager(layoutManager);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(this, LinearLayoutManager.VERTICAL);
        // The divider colour is read once here. refreshTheme does not replace the decoration, so
        // the dividers keep the colour of the theme that was active at setup.
        itemDecoration.setDrawable(new ColorDrawable(ThemeManager.getInstance().defaultTheme.dividerColor()));
        fontList.addItemDecoration(itemDecoration);
        adapter = new FontAdapter(this);
        fontList.setAdapter(adapter);
    }

    @Override
    public final void onPostSetup() {
        // Clearing first keeps the list from doubling if onPostSetup runs again; for example,
        // three names loaded twice still give three rows.
        fonts.clear();
        fonts.addAll(ReadingSettings.getInstance().fontNames);
        adapter.notifyDataSetChanged();
    }

    @Override
    public final void refreshTheme() {
        super.refreshTheme();
        fontList.setBackgroundColor(ThemeManager.getInstance().defaultTheme.getBackgroundColor());
        // adapter is only assigned in initViews, so this check skips the rebind if the theme is
        // refreshed before the views exist.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
