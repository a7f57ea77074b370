package app.settings;

import android.view.View;

import app.sync.ReadingSettings;

import co.renbevio.android.activities.settings.wm_FontActivity;
import co.renbevio.android.activities.settings.wm_StyleActivity;
import co.renbevio.android.activities.settings.wm_ThemeActivity;

import pro.renbevio.android.R;

/**
 * One listener class serves every row of the style list, and action picks the behavior. Actions
 * 0, 1, 2, 6, 7, 8 and the default open the preview for types 5, 6, 7, 1, 2, 3 and 4, each with
 * its row title; 3 resets the settings, 4 opens the theme screen and 5 the font screen.
 */
public final class StyleItemCheckListener implements View.OnClickListener {
    public final StyleSettingsAdapter adapter;
    public final int action;

    public StyleItemCheckListener(StyleSettingsAdapter adapter, int action) {
        this.action = action;
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        wm_StyleActivity activity = adapter.activity;
        switch (action) {
            case 0:
                activity.openPreview(5, activity.getString(R.string.heading3));
                break;
            case 1:
                activity.openPreview(6, activity.getString(R.string.normal_text));
                break;
            case 2:
                activity.openPreview(7, activity.getString(R.string.table_text));
                break;
            case 3:
                // Restores every reading setting and the theme to fixed defaults, then redraws the
                // rows so they show the new values.
                ReadingSettings.getInstance().setFontName("");
                ReadingSettings.getInstance().setBodySize(18);
                ReadingSettings.getInstance().setHeading1Size(20);
                ReadingSettings.getInstance().setHeading2Size(19);
                ReadingSettings.getInstance().setHeading3Size(18);
                ReadingSettings.getInstance().setTableSize(18);
                ReadingSettings.getInstance().setLineHeight(1.4f);
                ReadingSettings.getInstance().setShowIntro(true);
                ReadingSettings.getInstance().setAutoIndent(0);
                ReadingSettings.getInstance().resetTheme();
                adapter.notifyDataSetChanged();
                break;
            case 4:
                activity.launchActivity(activity, wm_ThemeActivity.class, 0);
                break;
            case 5:
                activity.launchActivity(activity, wm_FontActivity.class, 0);
                break;
            case 6:
                activity.openPreview(1, activity.getString(R.string.line_height));
                break;
            case 7:
                activity.openPreview(2, activity.getString(R.string.firstline_indent));
                break;
            case 8:
                activity.openPreview(3, activity.getString(R.string.heading1));
                break;
            default:
                activity.openPreview(4, activity.getString(R.string.heading2));
                break;
        }
    }
}
