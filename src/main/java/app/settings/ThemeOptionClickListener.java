/*
 * Handles taps on theme palettes in the theme list. Mode 0 writes the tapped palette into the
 * light or dark slot of ReadingSettings, refreshes the list and opens the subscribe screen for
 * users without a subscription when the palette uses a subclass style. Mode 1 and any other mode
 * pass the palette to the activity's handleThemeClick with 1 or 2.
 */
package app.settings;

import android.view.View;

import co.renbevio.android.activities.settings.wm_SubscribeActivity;
import co.renbevio.android.activities.settings.wm_ThemeActivity;

import app.sync.ReadingSettings;
import app.sync.AccountManager;
import app.theme.ThemePalette;

public final class ThemeOptionClickListener implements View.OnClickListener {
    public final ThemeAdapter host;
    public final int mode;
    public final ThemePalette option;

    public ThemeOptionClickListener(ThemeAdapter themeAdapter, ThemePalette themePalette, int i) {
        this.mode = i;
        this.host = themeAdapter;
        this.option = themePalette;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = this.mode;
        ThemePalette themePalette = this.option;
        ThemeAdapter themeAdapter = this.host;
        switch (i) {
            case 0:
                wm_ThemeActivity wm_themeactivity = themeAdapter.activity;
                int i2 = wm_ThemeActivity.DEFAULT_FLAG;
                int themeMode = ReadingSettings.getInstance().themeMode;
                String darkTheme = ReadingSettings.getInstance().darkTheme;
                String lightTheme = ReadingSettings.getInstance().lightTheme;
                // Nothing happens only when the palette already fills both the light and the dark
                // slot; if it matches just one, the assignment still runs.
                if (!darkTheme.equals(themePalette.getName()) || !lightTheme.equals(themePalette.getName())) {
                    // Theme mode 1 writes the light slot and 2 the dark slot; any other mode picks
                    // the slot that matches the current system dark setting.
                    if (themeMode == 1) {
                        ReadingSettings.getInstance().setLightTheme(themePalette.getName());
                    } else if (themeMode == 2) {
                        ReadingSettings.getInstance().setDarkTheme(themePalette.getName());
                    } else {
                        ReadingSettings.getInstance();
                        if (ReadingSettings.isSystemDarkMode()) {
                            ReadingSettings.getInstance().setDarkTheme(themePalette.getName());
                        } else {
                            ReadingSettings.getInstance().setLightTheme(themePalette.getName());
                        }
                    }
                    // The list is refreshed before the subscription check, so the new selection is
                    // redrawn even when the subscribe screen opens next.
                    wm_themeactivity.themeAdapter.notifyDataSetChanged();
                    if (themePalette.usesSubclassStyle() && !AccountManager.getInstance().isSubscribed()) {
                        wm_themeactivity.launchActivity(wm_themeactivity, wm_SubscribeActivity.class, 0);
                        return;
                    }
                    return;
                }
                return;
            case 1:
                wm_ThemeActivity.handleThemeClick(themeAdapter.activity, themePalette, 1);
                return;
            default:
                wm_ThemeActivity.handleThemeClick(themeAdapter.activity, themePalette, 2);
                return;
        }
    }
}
