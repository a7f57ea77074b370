/*
 * Shows a "what's new" screen: one image and up to two buttons, where the image, button text,
 * width, height and top margin come from intent extras. initViews binds the views and attaches a
 * WhatsNewClickListener to the more button, the close button and the background. onPostSetup then
 * applies the extras. Phones are fixed to portrait; tablets leave orientation unspecified.
 */
package co.renbevio.android.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.ThemedActivity;
import app.ui.WhatsNewClickListener;

import app.sync.DisplayUtils;

import pro.renbevio.android.R;

public class wm_WhatsNewActivity extends ThemedActivity {
    public static final int DEFAULT_INDEX = 0;
    public ImageView whatsNewImage;
    public TextView moreButton;
    public TextView closeButton;

    @Override
    public final int getLayoutResId() {
        return R.layout.wm_activity_whats_new;
    }

    @Override
    public final boolean isAccountScreen() {
        return false;
    }

    @Override
    public final int getToolbarId() {
        return 0;
    }

    @Override
    public final int preferredOrientation() {
        if (DisplayUtils.isTablet()) {
            return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        } else {
            return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
    }

    @Override
    public final void initViews(Bundle savedInstanceState) {
        this.moreButton = this.findViewById(R.id.more_btn);
        this.closeButton = this.findViewById(R.id.close_btn);
        this.whatsNewImage = this.findViewById(R.id.whats_new_image);
        // Each view gets its own listener index (0, 1 or 2), so a single listener class serves all
        // three views.
        this.moreButton.setOnClickListener(new WhatsNewClickListener(this, 0));
        this.closeButton.setOnClickListener(new WhatsNewClickListener(this, 1));
        LinearLayout backgroundview = this.findViewById(R.id.background_view);
        backgroundview.setOnClickListener(new WhatsNewClickListener(this, 2));
    }

    @Override
    public final void onPostSetup() {
        // Without extras the image and buttons stay as the layout defines them.
        Bundle extra = this.getIntent().getExtras();
        if (extra != null) {
            // getInt returns 0 for a missing key, so an absent height hides that button; for
            // example, no more_btn_h gives 0 and the more button becomes GONE.
            int imageResId = extra.getInt("image_id");
            int buttonWidth = extra.getInt("btn_w");
            int moreBtnH = extra.getInt("more_btn_h");
            int moreBtnTop = extra.getInt("more_btn_top");
            int closeBtnH = extra.getInt("close_btn_h");
            int closeBtnTop = extra.getInt("close_btn_top");
            String val = extra.getString("more_btn_title");
            String closeBtnTitle = extra.getString("close_btn_title");

            this.whatsNewImage.setImageResource(imageResId);

            if (moreBtnH <= 0) {
                this.moreButton.setVisibility(View.GONE);
            } else {
                this.moreButton.setVisibility(View.VISIBLE);
                this.moreButton.setText(val);
                // Both buttons share the btn_w width and are centered horizontally, each pushed
                // down by its own top margin.
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(buttonWidth, moreBtnH);
                layoutParams.topMargin = moreBtnTop;
                layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                this.moreButton.setLayoutParams(layoutParams);
            }

            // This early return skips only the close button's setup, because the more button has
            // already been configured above.
            if (closeBtnH <= 0) {
                this.closeButton.setVisibility(View.GONE);
                return;
            }
            this.closeButton.setVisibility(View.VISIBLE);
            this.closeButton.setText(closeBtnTitle);
            FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(buttonWidth, closeBtnH);
            layoutParams2.topMargin = closeBtnTop;
            layoutParams2.gravity = Gravity.CENTER_HORIZONTAL;
            this.closeButton.setLayoutParams(layoutParams2);
        }
    }
}
