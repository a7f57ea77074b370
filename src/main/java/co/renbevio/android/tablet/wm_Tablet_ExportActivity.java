/*
 * Shows a floating, centered panel that hosts ExportImageFragment for the sheet guids passed in
 * the "export_sheet_guids" extra. initViews sizes the panel as a fraction of the screen, hides it,
 * posts UiActionTask 4 for 100 ms later and routes root-layout clicks to listener 12. initData
 * reuses the fragment found by its title tag or creates one from a copy of the guids. The back key
 * is redirected to exitWithAnimation, whose listeners take over from there.
 */
package co.renbevio.android.tablet;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.navigation.ScreenButtonClickListener;

import app.sheet.UiActionTask;
import app.sync.MainHandler;
import app.theme.ThemeManager;
import app.ui2.BaseTabletActivity;
import app.ui2.ExportAnimatorListener;
import app.ui2.ExportAnimatorListener2;
import app.ui2.ExportImageFragment;

import co.renbevio.android.wm_Application;

import java.util.ArrayList;

import pro.renbevio.android.R;

public class wm_Tablet_ExportActivity extends BaseTabletActivity {
  public static final int ZERO_VALUE = 0;
  public FragmentManager fragmentManager;
  public FrameLayout container;

  /**
   * Raw list read from the intent; it stays null when the intent carries no extras or no list
   * under that key.
   */
  public ArrayList guids;

  @Override
  public final int getLayoutId() {
    return R.layout.wm_tablet_activity_export;
  }

  @Override
  public final void initViews(Bundle savedInstanceState) {
    this.container = findViewById(R.id.container_layout);
    // The panel starts GONE; UiActionTask 4 is posted to run 100 ms after setup.
    container.setVisibility(View.GONE);
    int height;
    int width;
    // The ratios swap with orientation so the panel keeps its size: on a 2560 x 1600 landscape
    // screen it is 1254 wide and 1232 tall, and on the same screen in portrait, 1600 x 2560, it is
    // 1232 wide and 1254 tall.
    if (this.isLandscape) {
      height = (int) (wm_Application.getScreenHeight() * 0.77);
      width = (int) (wm_Application.getScreenWidth() * 0.49);
    } else {
      height = (int) (wm_Application.getScreenHeight() * 0.49);
      width = (int) (wm_Application.getScreenWidth() * 0.77);
    }
    FrameLayout.LayoutParams paramsForContainer = (FrameLayout.LayoutParams) container.getLayoutParams();
    paramsForContainer.width = width;
    paramsForContainer.height = height;
    paramsForContainer.gravity = Gravity.CENTER;
    container.setLayoutParams(paramsForContainer);
    MainHandler.postDelayed(new UiActionTask(4, this), 100L);

    findViewById(R.id.root_layout).setOnClickListener(new ScreenButtonClickListener
      (12,this));
  }

  @Override
  public final void initData() {
    Bundle extras = getIntent().getExtras();
    if (null != extras) {
      this.guids = extras.getStringArrayList("export_sheet_guids");
    }
    this.fragmentManager = getSupportFragmentManager();
    // With no guids, or an empty list, no fragment is added and the panel has no content.
    if (this.guids != null && this.guids.size() > ZERO_VALUE) {
      // The fragment gets its own copy, so its arguments don't share the activity's list.
      ArrayList guids = new ArrayList(this.guids);
      ExportImageFragment exportImageFragment = (ExportImageFragment) fragmentManager.
        findFragmentByTag(getString(R.string.export_image_title));
      // A fragment already under the title tag, as after the activity is recreated, is only shown;
      // a new one is added to the back stack under that same tag.
      if (null == exportImageFragment) {
        exportImageFragment = new ExportImageFragment();
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("export_sheet_guids", guids);
        exportImageFragment.setArguments(bundle);
        this.fragmentManager.beginTransaction()
        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
        .replace(R.id.content_layout, exportImageFragment, this.getString(R.string.export_image_title))
        .addToBackStack(this.getString(R.string.export_image_title)).commit();
      } else {
        this.fragmentManager.beginTransaction()
          .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
          .show(exportImageFragment).commit();
      }
    }
  }

  @Override
  public final void applyWindowStyle() {
    super.applyWindowStyle();
    // Reads container, so it relies on initViews having run first; the panel background takes the
    // default theme's panel color.
    GradientDrawable drawable = (GradientDrawable) this.container.getBackground();
    if (drawable != null) {
      drawable.setColor(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.getPanelBackgroundColor()));
    }
  }

  public final void exitWithAnimation() {
    // Produces ints from 0 up to the screen height over 100 ms with accelerate-decelerate timing;
    // the update listener is tagged 0 and the lifecycle listener 1.
    ValueAnimator valueAnimator = ValueAnimator.ofInt(new int[]{ZERO_VALUE, wm_Application.getScreenHeight()}).setDuration(100);
    valueAnimator.addUpdateListener(new ExportAnimatorListener
      (this,ZERO_VALUE));
    valueAnimator.addListener(new ExportAnimatorListener2
      (this,1));
    AnimatorSet animatorSet = new AnimatorSet();
    animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
    animatorSet.play(valueAnimator);
    animatorSet.start();
  }

  @Override
  public final boolean onKeyDown(int keyCode, KeyEvent event) {
    // Returning true consumes the back key, so the superclass's back handling never runs and the
    // animation's listeners take over.
    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
      this.exitWithAnimation();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }
}
