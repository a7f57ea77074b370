/*
 * Shows the theme grid in three columns and lets the user choose light and dark themes. initViews
 * builds the RecyclerView and ThemeAdapter. setupListeners fills the shared themes list for the
 * saved theme mode. updateViews recolors the title and back icon from the default theme. The
 * static helpers take the fragment as an argument: selectTab switches the mode and reloads the
 * list, and selectPalette saves a theme name for one slot.
 */
package app.ui2;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.sync.ReadingSettings;
import app.sync.AccountManager;
import app.theme.ThemeManager;
import app.theme.ThemePalette;

import co.renbevio.android.tablet.wm_Tablet_SettingsActivity;
import co.renbevio.android.tablet.wm_Tablet_SettingsSubscribeActivity;

import java.util.ArrayList;

import pro.renbevio.android.R;

public class ThemeSettingsFragment extends BaseFragment {
    public ImageView backButton;
    public TextView titleView;
    public ThemeAdapter themeAdapter;
    /**
     * Backing list for the grid. It is cleared and refilled in place, never replaced, so any
     * holder of this reference sees the new contents.
     */
    public final ArrayList themes = new ArrayList();

    // which: 1 = light theme slot, 2 = dark theme slot
    public static void selectPalette(ThemeSettingsFragment fragment, final ThemePalette theme, final int which) {
        // Subscriber-only styles open the subscribe screen for non-subscribers and are not saved;
        // the host must be wm_Tablet_SettingsActivity or the cast fails.
        if (theme.usesSubclassStyle() && !AccountManager.getInstance().isSubscribed()) {
            if (fragment.isAdded()) {
                final BaseTabletActivity baseTabletActivity = (wm_Tablet_SettingsActivity) fragment.requireActivity();
                baseTabletActivity.startActivityWithClass(baseTabletActivity, wm_Tablet_SettingsSubscribeActivity.class, 0);
            }
            return;
        }
        // Values of which other than 1 or 2 change nothing.
        if (which == 1) {
            ReadingSettings.getInstance().setLightTheme(theme.getName());
            // The adapter is refreshed only after a theme name is actually saved.
            fragment.themeAdapter.notifyDataSetChanged();
        } else if (which == 2) {
            ReadingSettings.getInstance().setDarkTheme(theme.getName());
            fragment.themeAdapter.notifyDataSetChanged();
        }
    }

    public static void selectTab(ThemeSettingsFragment fragment, final int mode) {
        // Choosing the current mode again does nothing. Otherwise the mode is saved and
        // setupListeners rebuilds the list.
        if (ReadingSettings.getInstance().themeMode != mode) {
            ReadingSettings.getInstance().setThemeMode(mode);
            fragment.setupListeners();
        }
    }

    @Override
    public final int getLayoutResId() {
        return R.layout.wm_tablet_fragmnet_theme;
    }

    @Override
    public final void initViews(View view) {
        this.titleView = (TextView) view.findViewById(R.id.title_view);
        this.backButton = (ImageView) view.findViewById(R.id.back_btn);
        this.backButton.setOnClickListener(new FragmentCloseListener(5, this));
        final RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.theme_view);
        recyclerView.setHasFixedSize(true);
        // Three columns per row. setHasFixedSize above assumes that content changes do not resize
        // the RecyclerView.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        this.themeAdapter = new ThemeAdapter(this);
        recyclerView.setAdapter(this.themeAdapter);
    }

    // Reloads the theme list for the current mode: 0 = all, 1 = light, otherwise dark
    @Override
    public final void setupListeners() {
        final int themeMode = ReadingSettings.getInstance().themeMode;
        final ArrayList arrayList = this.themes;
        // Clearing first makes a mode switch replace the list rather than append to it. Each
        // ThemeManager list is copied before its items are added.
        arrayList.clear();
        if (themeMode == 0) {
            ThemeManager themeManager = ThemeManager.getInstance();
            themeManager.getClass();
            arrayList.addAll(new ArrayList(themeManager.allThemes));
        } else if (themeMode == 1) {
            ThemeManager themeManager2 = ThemeManager.getInstance();
            themeManager2.getClass();
            arrayList.addAll(new ArrayList(themeManager2.lightThemes));
        } else {
            ThemeManager themeManager3 = ThemeManager.getInstance();
            themeManager3.getClass();
            arrayList.addAll(new ArrayList(themeManager3.darkThemes));
        }
        RecyclerView.Adapter adapter = this.themeAdapter;
        // The null check covers a call made before initViews has created the adapter.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public final void updateViews() {
        // Each view is null-checked because this can run before initViews. The title takes the
        // default theme's shadow color, and the back icon is tinted from the same theme.
        TextView textView = this.titleView;
        if (textView != null) {
            ThemeManager themeManager = ThemeManager.getInstance();
            themeManager.getClass();
            textView.setTextColor(themeManager.defaultTheme.shadowColor());
        }
        if (this.backButton != null) {
            ThemeManager themeManager2 = ThemeManager.getInstance();
            themeManager2.getClass();
            androidx.savedstate.UiHelpers.tintBarIcon(themeManager2.defaultTheme, this.backButton);
        }
        RecyclerView.Adapter adapter = this.themeAdapter;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
