/*
 * Fills a storage screen with the account's used and total cloud space from AccountManager.
 * initViews looks up the views and wires the back and root clicks, updateViews tints whichever
 * views are assigned with the current theme, and setupListeners writes the texts and the progress
 * value.
 */
package app.ui2;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.progressindicator.LinearProgressIndicator;

import java.util.HashMap;

import app.sync.DisplayUtils;
import app.sync.AccountManager;
import app.theme.ThemeManager;
import app.ui.EditorClickListener;
import pro.renbevio.android.R;

/**
 * Shows cloud storage use as text plus a progress bar, from the sizes held by AccountManager.
 */
public class StorageFragment extends BaseFragment {

    public TextView usedSpaceText;
    public TextView totalSpaceText;

    public LinearProgressIndicator storageProgress;

    public TextView titleView;
    public TextView subTitleView;

    public ImageView backButton;

    @Override
    public final int getLayoutResId() {
        return R.layout.wm_tablet_fragment_storage;
    }

    @Override
    public final void initViews(View rootView) {
        // setupListeners later dereferences these fields without null checks, so it relies on
        // initViews having found each of them.
        usedSpaceText = rootView.findViewById(R.id.used_space);
        totalSpaceText = rootView.findViewById(R.id.total_space);

        storageProgress = rootView.findViewById(R.id.storage_progress);
        titleView = rootView.findViewById(R.id.title_view);
        backButton = rootView.findViewById(R.id.back_btn);
        backButton.setOnClickListener(new FragmentCloseListener(3, this));

        subTitleView = rootView.findViewById(R.id.storage_sub_title);

        rootView.findViewById(R.id.root_view).setOnClickListener(new EditorClickListener(2));
    }

    @Override
    public final void updateViews() {
        // Each view is null-checked, so theming skips any view that is not assigned.
        if (titleView != null) {
            titleView.setTextColor(ThemeManager.getInstance().defaultTheme.getTitleColor());
        }

        if (backButton != null) {
            androidx.savedstate.UiHelpers.tintBarIcon(ThemeManager.getInstance().defaultTheme, backButton);
        }


        if (totalSpaceText != null) {
            totalSpaceText.setTextColor(ThemeManager.getInstance().defaultTheme.getSecondaryTextColor());
        }

        if (usedSpaceText != null) {
            usedSpaceText.setTextColor(ThemeManager.getInstance().defaultTheme.getSecondaryTextColor());
        }

        if (storageProgress != null) {
            storageProgress.setTrackColor(ThemeManager.getInstance().defaultTheme.switchTrackColor());
            storageProgress.setIndicatorColor(ThemeManager.getInstance().defaultTheme.getProgressColor());
        }

        if (subTitleView != null) {
            subTitleView.setTextColor(ThemeManager.getInstance().defaultTheme.subtitleColor());
        }

    }

    @Override
    public final void setupListeners() {

        // The total quota, formatted by DisplayUtils.formatSize, fills the cloud_space_unused
        // string.
        totalSpaceText.setText(String.format(getString(R.string.cloud_space_unused), DisplayUtils.formatSize(AccountManager.getInstance().space)));
        // Multiplying by 1.0 makes the division floating point: 250 used of 1000 gives 0.25 and
        // progress 25. A zero quota gives NaN or Infinity, which the int cast turns into 0 or
        // Integer.MAX_VALUE.
        double percent = AccountManager.getInstance().usedSpace * 1.0 / AccountManager.getInstance().space;
        storageProgress.setProgress((int) (percent * 100));

        // splitSize returns a map with "value" and "unit" keys; empty or missing entries fall back
        // to "0" and "B", so an unknown size prints as "0 B".
        HashMap usedData = DisplayUtils.splitSize(AccountManager.getInstance().usedSpace);
        String value = (String) usedData.get("value");
        String unit = (String) usedData.get("unit");
        if (TextUtils.isEmpty(value)) {
            value = "0";
        }
        if (TextUtils.isEmpty(unit)) {
            unit = "B";
        }

        String usedStr = String.format(getString(R.string.cloud_space_used), value + " " + unit);
        usedSpaceText.setText(usedStr);
    }

}
