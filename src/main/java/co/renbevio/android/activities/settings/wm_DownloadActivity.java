/*
 * Shows the desktop-download settings screen: a title, subtitle, tips text and two buttons, all
 * bound from wm_activity_download in initViews. Both buttons get a ShareClickListener built with
 * this activity, and the two listeners differ only in the integer code, 0 for copy and 1 for
 * share. refreshTheme recolours every bound view from the ThemeManager default theme, so it
 * depends on initViews having run first. The toolbar home item closes the screen.
 */
package co.renbevio.android.activities.settings;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import app.settings.ShareClickListener;
import app.theme.ThemeManager;
import app.ui.ThemedActivity;

import pro.renbevio.android.R;

public class wm_DownloadActivity extends ThemedActivity {
    public LinearLayout rootView;
    public TextView titleView;
    public TextView subTitleView;
    public TextView tipsView;
    public MaterialButton copyButton;
    public MaterialButton shareButton;
    /**
     * Code handed to the copy button's listener; the share button passes the literal 1 instead.
     */
    public static final int DEFAULT_CODE = 0;

    @Override
    public final String getScreenTitle() {
        return getResources().getString(R.string.settings_desktop);
    }

    @Override
    public final int getLayoutResId() {
        return R.layout.wm_activity_download;
    }

    @Override
    public final boolean isAccountScreen() {
        return true;
    }

    @Override
    public final void initViews(Bundle savedInstanceState) {
        rootView = findViewById(R.id.root_view);
        titleView = findViewById(R.id.download_title);
        subTitleView = findViewById(R.id.download_sub_title);
        tipsView = findViewById(R.id.download_tips);
        copyButton = findViewById(R.id.copy_btn);
        shareButton = findViewById(R.id.share_btn);

        copyButton.setOnClickListener(new ShareClickListener(this, DEFAULT_CODE));
        shareButton.setOnClickListener(new ShareClickListener(this, 1));
    }

    @Override
    public final void refreshTheme() {
        super.refreshTheme();

        // The views are used without null checks, so this must run only after initViews has bound
        // them. Title and tips take the main text colour, and the subtitle takes the secondary
        // one.
        rootView.setBackgroundColor(ThemeManager.getInstance().defaultTheme.getBackgroundColor());
        tipsView.setTextColor(ThemeManager.getInstance().defaultTheme.getTextColor());
        titleView.setTextColor(ThemeManager.getInstance().defaultTheme.getTextColor());
        subTitleView.setTextColor(ThemeManager.getInstance().defaultTheme.getSecondaryTextColor());

        copyButton.setBackgroundColor(ThemeManager.getInstance().defaultTheme.getButtonColor());
        copyButton.setTextColor(ThemeManager.getInstance().defaultTheme.getButtonTextColor());

        shareButton.setBackgroundColor(ThemeManager.getInstance().defaultTheme.getButtonColor());
        shareButton.setTextColor(ThemeManager.getInstance().defaultTheme.getButtonTextColor());
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow finishes this activity and consumes the event; any other item
        // falls through to ThemedActivity.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
