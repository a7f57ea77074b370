/*
 * Shows a consent screen for an AI feature whose agree button works only after the user has ticked
 * the check row. The agreed flag drives updateCheckBox, which switches the button's enabled state
 * and the check icon. refreshTheme gives the button a two-state tint, so that switch also changes
 * its colors. onPostSetup reads the launch extras into runningType, needShowInput and muse, then
 * calls updateCheckBox once so the first frame matches the flag. Taps on the check row, agree
 * button, privacy link and close icon all go to PrivacyTipClickListener, which gets an index from
 * 0 to 3.
 */
package co.renbevio.android.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import app.sync.DisplayUtils;
import app.theme.ThemeManager;
import app.theme.ThemePalette;
import app.ui.PrivacyTipClickListener;
import app.ui.ThemedActivity;

import pro.renbevio.android.R;

public class wm_AIPrivacyActivity extends ThemedActivity {
    public static final int defaultValue = 0;

    public RelativeLayout background;
    public ImageView logo;
    public TextView titleView;
    public TextView privacyMsg1;
    public TextView privacyMsg2;
    public TextView privacyMsg3;
    public TextView privacyMsg4;
    public TextView tipsView;
    public TextView checkBox;
    public TextView privacyLink;
    public TextView agreeButton;
    public ProgressBar loadingView;
    public ImageView closeButton;

    /**
     * Only updateCheckBox reads this flag. It starts false, so the agree button stays disabled and
     * the box shows unchecked until the flag is set and updateCheckBox runs again.
     */
    public boolean agreed;

    /**
     * These three are filled in onPostSetup only when the intent carries extras. Otherwise they
     * keep their Java defaults: null and false.
     */
    public String runningType;
    public boolean needShowInput;
    public boolean muse;

    @Override
    public final int getLayoutResId() {
        return R.layout.wm_activity_aiprivacy;
    }

    @Override
    public final void initViews(Bundle savedInstanceState) {
        background = (RelativeLayout) findViewById(R.id.ai_privacy_background);
        loadingView = (ProgressBar)findViewById(R.id.loading_view);
        logo = (ImageView) findViewById(R.id.logo_image);
        titleView = (TextView) findViewById(R.id.ai_title_view);
        privacyMsg1 = (TextView)findViewById(R.id.ai_privacy_msg1);
        privacyMsg2 = (TextView)findViewById(R.id.ai_privacy_msg2);
        privacyMsg3 = (TextView)findViewById(R.id.ai_privacy_msg3);
        privacyMsg4 = (TextView)findViewById(R.id.ai_privacy_msg4);
        tipsView = (TextView)findViewById(R.id.ai_privacy_tips);
        checkBox = (TextView)findViewById(R.id.ai_privacy_check);
        privacyLink = (TextView)findViewById(R.id.ai_privacy);
        agreeButton = (TextView)findViewById(R.id.ai_agree_btn);
        closeButton = (ImageView)findViewById(R.id.ai_privacy_colse);
        // The same listener class serves all four views. The second argument, 0 to 3, is the only
        // thing that tells the taps apart.
        this.checkBox.setOnClickListener(
                new PrivacyTipClickListener(this, 0)
        );
        this.agreeButton.setOnClickListener(
                new PrivacyTipClickListener(this, 1)
        );
        this.privacyLink.setOnClickListener(
                new PrivacyTipClickListener(this, 2)
        );
        this.closeButton.setOnClickListener(
                new PrivacyTipClickListener(this, 3)
        );
    }

    @Override
    public final int preferredOrientation() {
        // Tablets may rotate freely. Every other device is locked to portrait.
        return DisplayUtils.isTablet() ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    @Override
    public final int getToolbarId() {
        return 0;
    }

    @Override
    public final void onPostSetup() {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // "chat" is used when the extras exist but have no running-type key.
            this.runningType = extras.getString("ai_running_type", "chat");
            this.needShowInput = extras.getBoolean("need_show_ai_input", false);
            this.muse = extras.getBoolean("muse", false);
        }
        // This runs after the extras are read, so the agree button's enabled state and icon are
        // set before the user can interact.
        this.updateCheckBox();
    }

    @Override
    public final void refreshTheme() {
        super.refreshTheme();
        // The layout's background must be a GradientDrawable for this cast. Recoloring it keeps
        // its shape and only swaps the fill color.
        GradientDrawable backgroundDrawable = (GradientDrawable) background.getBackground();
        if (backgroundDrawable != null) {
            backgroundDrawable.setColor(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.menuBackgroundColor()));
        }
        loadingView.setIndeterminateTintList(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.getTitleColor()));
        titleView.setTextColor(ThemeManager.getInstance().defaultTheme.getTextColor());
        privacyMsg1.setTextColor(ThemeManager.getInstance().defaultTheme.getTextColor());
        privacyMsg2.setTextColor(ThemeManager.getInstance().defaultTheme.getSecondaryTextColor());
        privacyMsg3.setTextColor(ThemeManager.getInstance().defaultTheme.getTextColor());
        privacyMsg4.setTextColor(ThemeManager.getInstance().defaultTheme.getSecondaryTextColor());
        tipsView.setTextColor(ThemeManager.getInstance().defaultTheme.getTextColor());
        checkBox.setTextColor(ThemeManager.getInstance().defaultTheme.getTextColor());
        privacyLink.setTextColor(ThemePalette.systemBlue());
        logo.setImageResource(ThemeManager.getInstance().aiPrivacyLogoRes);
        // ColorStateList uses the first row that matches. The negated enabled state is listed
        // first, so a disabled button picks index 0 in each color array.
        int[][] states = new int[][] {
                new int[] { -android.R.attr.state_enabled }, // 禁用状态
                new int[] { android.R.attr.state_enabled } // 启用状态
        };
        int[] colors = new int[] {
                ThemeManager.getInstance().defaultTheme.getButtonDisabledColor(),
                ThemePalette.systemBlue()
        };
        ColorStateList bgTintList = new ColorStateList(states, colors);
        // The same state rows are reused with text colors, so the text and background of the
        // button change together when setEnabled flips.
        colors = new int[] {
                ThemeManager.getInstance().defaultTheme.disabledColor(),
                ThemeManager.getInstance().getWhiteColor()
        };
        ColorStateList textTintList = new ColorStateList(states, colors);
        agreeButton.setBackgroundTintList(bgTintList);
        agreeButton.setTextColor(textTintList);
        closeButton.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.getTextColor()));
    }

    public final void updateCheckBox() {
        final Drawable drawable;
        // The button's enabled state is the only thing that ties the flag to the tint lists built
        // in refreshTheme.
        if (agreed) {
            this.agreeButton.setEnabled(true);
            drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_check_box, null);
        } else {
            this.agreeButton.setEnabled(false);
            drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_uncheck_box, null);
        }
        // If the drawable resource cannot be loaded, the old compound drawable stays in place.
        if (drawable != null) {
            int size = DisplayUtils.dpToPx(20f, true);
            // setCompoundDrawables draws with the drawable's current bounds, so the icon needs a
            // 20dp square here or it may not appear.
            drawable.setBounds(0, 0, size, size);
            checkBox.setCompoundDrawables(drawable, null, null, null);
        }
    }

}
