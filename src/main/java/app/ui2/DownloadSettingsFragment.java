/*
 * Shows the download settings screen with a title, back button, explanatory texts and copy and
 * share buttons. initViews finds the views and gives each button a DownloadActionListener whose
 * code selects its job: 0 for back, 1 for copy, 2 for share. updateViews then colors each text and
 * button from the default theme, skipping any view that was not found.
 */
package app.ui2;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import pro.renbevio.android.R;
import app.theme.ThemeManager;

public class DownloadSettingsFragment extends BaseFragment {

    public ImageView backButton;
    public TextView tipsView;
    public TextView subTitle;
    public TextView titleView;
    public TextView downloadTitle;

    public MaterialButton copyButton;
    public MaterialButton shareButton;

    @Override
    public final int getLayoutResId() {
        return R.layout.wm_tablet_fragment_settings_download;
    }

    @Override
    public final void initViews(View parent) {
        titleView = parent.findViewById(R.id.title_view);

        backButton = parent.findViewById(R.id.back_btn);
        // Code 0 makes the listener pop this fragment off its parent's back stack.
        backButton.setOnClickListener(new DownloadActionListener(this, 0));

        downloadTitle = parent.findViewById(R.id.download_title);
        subTitle = parent.findViewById(R.id.download_sub_title);
        tipsView = parent.findViewById(R.id.download_tips);

        copyButton = parent.findViewById(R.id.copy_btn);
        shareButton = parent.findViewById(R.id.share_btn);

        // Codes 1 and 2 select the copy and share branches of DownloadActionListener, so swapping
        // them swaps the two buttons' jobs.
        copyButton.setOnClickListener(new DownloadActionListener(this, 1));
        shareButton.setOnClickListener(new DownloadActionListener(this, 2));
    }

    @Override
    public final void updateViews() {
        if (titleView != null) {
            titleView.setTextColor(ThemeManager.getInstance().defaultTheme.getTitleColor());
        }

        if (backButton != null) {
            androidx.savedstate.UiHelpers.tintBarIcon(ThemeManager.getInstance().defaultTheme, backButton);
        }

        // tipsView and downloadTitle share the secondary text color, while subTitle uses the
        // tertiary one.
        if (tipsView != null) {
            tipsView.setTextColor(ThemeManager.getInstance().defaultTheme.getSecondaryTextColor());
        }

        if (downloadTitle != null) {
            downloadTitle.setTextColor(ThemeManager.getInstance().defaultTheme.getSecondaryTextColor());
        }

        if (subTitle != null) {
            subTitle.setTextColor(ThemeManager.getInstance().defaultTheme.tertiaryTextColor());
        }

        // Both buttons take their background and text color from the same theme, so the pair
        // always matches the current theme.
        if (copyButton != null) {
            copyButton.setBackgroundColor(ThemeManager.getInstance().defaultTheme.getButtonColor());
            copyButton.setTextColor(ThemeManager.getInstance().defaultTheme.getButtonTextColor());
        }

        if (shareButton != null) {
            shareButton.setBackgroundColor(ThemeManager.getInstance().defaultTheme.getButtonColor());
            shareButton.setTextColor(ThemeManager.getInstance().defaultTheme.getButtonTextColor());
        }
    }
}
