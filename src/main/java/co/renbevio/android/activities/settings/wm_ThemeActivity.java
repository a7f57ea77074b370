/*
 * Lists reading themes in a grid and applies the one the user picks as the light or dark theme.
 * onPostSetup refills the themes list from ThemeManager according to ReadingSettings.themeMode and
 * refreshes the adapter, and setThemeMode changes that mode and refills the list. handleThemeClick
 * sends users without a subscription to the subscribe screen when the chosen theme uses a subclass
 * style; otherwise it stores the theme as the light or dark choice.
 */
package co.renbevio.android.activities.settings;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.settings.ThemeAdapter;
import app.sync.ReadingSettings;
import app.sync.AccountManager;
import app.theme.ThemeManager;
import app.theme.ThemePalette;
import app.ui.ThemedActivity;

import java.util.ArrayList;

import pro.renbevio.android.R;

public class wm_ThemeActivity extends ThemedActivity {
    public static final int DEFAULT_FLAG = 0;
    /**
     * Cleared and rebuilt on each onPostSetup call, so a mode change never mixes lists.
     */
    public final ArrayList themes = new ArrayList();
    public ThemeAdapter themeAdapter;
    public RecyclerView themeList;
    public int spanCount;

    /**
     * Only themeMode 1 and 2 store a choice; for any other mode, such as 0, a click that passes
     * the subscription check changes nothing.
     */
    public static void handleThemeClick(wm_ThemeActivity themeActivity, ThemePalette selected, int themeMode) {
        if (selected.usesSubclassStyle() && !AccountManager.getInstance().isSubscribed()) {
            themeActivity.launchActivity(themeActivity, wm_SubscribeActivity.class, DEFAULT_FLAG);
            return;
        }

        if (themeMode == 1) {
            ReadingSettings.getInstance().setLightTheme(selected.getName());
            themeActivity.themeAdapter.notifyDataSetChanged();
        } else if (themeMode == 2) {
            ReadingSettings.getInstance().setDarkTheme(selected.getName());
            themeActivity.themeAdapter.notifyDataSetChanged();
        }
    }

    public static void setThemeMode(wm_ThemeActivity themeActivity, int themeMode) {
        // An unchanged mode is skipped, so the setting is not rewritten and the list is not
        // reloaded.
        if (ReadingSettings.getInstance().themeMode != themeMode) {
            ReadingSettings.getInstance().setThemeMode(themeMode);
            themeActivity.onPostSetup();
        }
    }

    @Override
    public final String getScreenTitle() {
        return getString(R.string.appearance);
    }

    @Override
    public final int getLayoutResId() {
        return R.layout.wm_activity_theme;
    }

    @Override
    public final void initViews(Bundle savedInstanceState) {
        themeList = findViewById(R.id.theme_view);
        themeList.setHasFixedSize(true);
        int orientation = getResources().getConfiguration().orientation;
        // Two columns in portrait and four otherwise; the value is read once, when the views are
        // built.
        spanCount = orientation == Configuration.ORIENTATION_PORTRAIT ? 2 : 4;
        GridLayoutManager layoutManager = new GridLayoutManager(this, spanCount);
        themeList.setLayoutManager(layoutManager);
        themeAdapter = new ThemeAdapter(this);
        themeList.setAdapter(themeAdapter);
    }

    @Override
    public final void onPostSetup() {
        int themeMode = ReadingSettings.getInstance().themeMode;
        themes.clear();
        // Mode 0 shows every theme, 1 the light themes, and any other value the dark themes.
        if (themeMode == 0) {
            themes.addAll(new ArrayList(ThemeManager.getInstance().allThemes));
        } else if (themeMode == 1) {
            themes.addAll(new ArrayList(ThemeManager.getInstance().lightThemes));
        } else {
            themes.addAll(new ArrayList(ThemeManager.getInstance().darkThemes));
        }

        // Guarded because the adapter only exists after initViews.
        if (themeAdapter != null) {
            themeAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public final void refreshTheme() {
        super.refreshTheme();
        themeList.setBackgroundColor(ThemeManager.getInstance().defaultTheme.surfaceColor());
        if (themeAdapter != null) {
            themeAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public final boolean isAccountScreen() {
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
