/*
 * Shows the account's cloud storage usage: the total space, a progress bar of used space against
 * total, and the used amount with its unit. onPostSetup reads space and usedSpace from
 * AccountManager once and formats them through DisplayUtils. After the base-class step,
 * refreshTheme recolours the views bound in initViews.
 */
package co.renbevio.android.activities.settings;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.StringConcatUtils;

import com.google.android.material.progressindicator.LinearProgressIndicator;

import app.sync.DisplayUtils;
import app.sync.AccountManager;
import app.theme.ThemeManager;
import app.ui.ThemedActivity;

import java.util.HashMap;

import pro.renbevio.android.R;

public class wm_StorageActivity extends ThemedActivity {
    public LinearLayout storageRoot;
    public TextView usedSpaceView;
    public TextView totalSpaceView;
    public LinearProgressIndicator usageProgress;
    public TextView subTitleView;

    @Override
    public final String getScreenTitle() {
        return getResources().getString(R.string.settings_space);
    }

    @Override
    public final int getLayoutResId() {
        return R.layout.wm_activity_storage;
    }

    @Override
    public final boolean isAccountScreen() {
        return true;
    }

    @Override
    public final void initViews(Bundle savedInstanceState) {
        storageRoot = findViewById(R.id.storage_root);
        usedSpaceView = findViewById(R.id.used_space);
        totalSpaceView = findViewById(R.id.total_space);
        usageProgress = findViewById(R.id.storage_progress);
        subTitleView = findViewById(R.id.storage_sub_title);
    }

    @Override
    public final void onPostSetup() {
        Object[] args2 = {DisplayUtils.formatSize(AccountManager.getInstance().space)};
        totalSpaceView.setText(String.format(getString(R.string.cloud_space_unused), args2));
        // Multiplying by 1.0 forces floating-point division; for example, 250 used of 1000 gives
        // 0.25, shown as 25. When space is 0 the result is NaN or Infinity, which the int cast
        // turns into 0 or Integer.MAX_VALUE.
        double userProgress = AccountManager.getInstance().usedSpace * 1.0 / AccountManager.getInstance().space;
        usageProgress.setProgress((int) (userProgress * 100));
        // splitSize returns a map keyed by "value" and "unit". A missing key reads as null, which
        // TextUtils.isEmpty treats like an empty string, so each part falls back to "0" or "B".
        HashMap result = DisplayUtils.splitSize(AccountManager.getInstance().usedSpace);
        String value = (String) result.get("value");
        String unit = (String) result.get("unit");
        if (TextUtils.isEmpty(value)) {
            value = "0";
        }
        if (TextUtils.isEmpty(unit)) {
            unit = "B";
        }
        // The number, a space and the unit go to StringConcatUtils.D, and its result fills the
        // cloud_space_used template.
        value = StringConcatUtils.D(value, " ", unit);

        Object[] args = {value};
        usedSpaceView.setText(String.format(getString(R.string.cloud_space_used), args));
    }

    @Override
    public final void refreshTheme() {
        super.refreshTheme();

        storageRoot.setBackgroundColor(ThemeManager.getInstance().defaultTheme.getBackgroundColor());
        totalSpaceView.setTextColor(ThemeManager.getInstance().defaultTheme.getTextColor());
        usedSpaceView.setTextColor(ThemeManager.getInstance().defaultTheme.getTextColor());
        usageProgress.setTrackColor(ThemeManager.getInstance().defaultTheme.switchTrackColor());
        usageProgress.setIndicatorColor(ThemeManager.getInstance().defaultTheme.getProgressColor());
        subTitleView.setTextColor(ThemeManager.getInstance().defaultTheme.getSecondaryTextColor());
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
