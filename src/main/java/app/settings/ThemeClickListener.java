/*
 * Sets the theme mode on the theme activity when an appearance option is tapped. Index 0 and 1
 * pass their own value as the mode, and 2 or any other index passes 2. The index is fixed at
 * construction, so each option needs its own listener.
 */
package app.settings;

import android.view.View;

import co.renbevio.android.activities.settings.wm_ThemeActivity;

public final class ThemeClickListener implements View.OnClickListener {
    public final ThemeAdapter host;
    public final int index;

    public ThemeClickListener(ThemeAdapter themeAdapter, int i) {
        this.index = i;
        this.host = themeAdapter;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = this.index;
        ThemeAdapter themeAdapter = this.host;
        switch (i) {
            case 0:
                wm_ThemeActivity.setThemeMode(themeAdapter.activity, 0);
                return;
            case 1:
                wm_ThemeActivity.setThemeMode(themeAdapter.activity, 1);
                return;
            default:
                wm_ThemeActivity.setThemeMode(themeAdapter.activity, 2);
                return;
        }
    }
}
