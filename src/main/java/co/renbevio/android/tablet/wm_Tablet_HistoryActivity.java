/*
 * Presents the version history of one sheet in a floating, centered panel whose guid comes from
 * the "history_sheet_guid" extra. initViews hides and sizes the panel, posts UiActionTask 6 for
 * 100 ms later and sends root-layout clicks to listener 18. initData always shows a
 * HistoryFragment, either one found under the version-history tag or a new one that is handed the
 * guid. Back presses play exitWithAnimation instead of the default handling.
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
import app.ui2.HistoryAnimationListener;
import app.ui2.ActivityAnimatorListener;
import app.ui2.HistoryFragment;

import co.renbevio.android.wm_Application;

import pro.renbevio.android.R;

public class wm_Tablet_HistoryActivity extends BaseTabletActivity {
  public static final int ZERO_VALUE = 0;
  public FragmentManager fragmentManager;
  public FrameLayout container;

  public String sheetGuid;

  @Override
  public final int getLayoutId() {
    return R.layout.wm_tablet_activity_history;
  }

  @Override
  public final void initViews(Bundle savedInstanceState) {
    this.container = findViewById(R.id.container_layout);
    // Kept GONE at first; UiActionTask 6 is posted to run 100 ms after these views are set up.
    container.setVisibility(View.GONE);
    int height;
    int width;
    // Landscape uses 77% of the height and 49% of the width, and portrait swaps them; on a 2560 x
    // 1600 landscape screen that is 1254 by 1232, both rounded down by the int cast.
    if (this.isLandscape) {

      height = (int) (wm_Application.getScreenHeight() * 0.77);
      width = (int) (wm_Application.getScreenWidth() * 0.49);
    } else {
      height = (int) (wm_Application.getScreenHeight() * 0.49);
      width = (int) (wm_Application.getScreenWidth() * 0.77);
    }
    FrameLayout.LayoutParams paramsForContainer = (FrameLayout.LayoutParams) container.getLayoutParams();
    paramsForContainer.width = width ;
    paramsForContainer.height = height;
    paramsForContainer.gravity = Gravity.CENTER;
    container.setLayoutParams(paramsForContainer);
    MainHandler.postDelayed(new UiActionTask(6, this), 100L);
    findViewById(R.id.root_layout).setOnClickListener(new ScreenButtonClickListener
      (18,this));
  }


  @Override
  public final boolean isTabletActivity() {
    return true;
  }

  @Override
  public final void initData() {
    // Defaults to an empty string, but getString returns null when extras exist without this key,
    // so the fragment can receive null.
    this.sheetGuid = "";
    Bundle extras = getIntent().getExtras();
    if (null != extras) {
      this.sheetGuid = extras.getString("history_sheet_guid");
    }
    this.fragmentManager = getSupportFragmentManager();
    HistoryFragment historyFragment = (HistoryFragment)
      this.fragmentManager.findFragmentByTag(getString(R.string.version_history));
    // Unlike export, no input is required: a fragment is created or shown even with an empty guid,
    // and a new one is added to the back stack under the version-history tag.
    if (null == historyFragment) {
      historyFragment = new HistoryFragment();
      Bundle bundle = new Bundle();
      bundle.putString("sheet_guid", this.sheetGuid);
      historyFragment.setArguments(bundle);
      this.fragmentManager.beginTransaction()
        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
        .replace(R.id.content_layout, historyFragment, this.getString(R.string.version_history))
        .addToBackStack(this.getString(R.string.version_history)).commit();
    } else {
      this.fragmentManager.beginTransaction()
        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
        .show(historyFragment).commit();
    }
  }



  @Override
  public final void applyWindowStyle() {
    super.applyWindowStyle();
    // Depends on container from initViews; the background is recolored with the default theme's
    // panel color when one is set.
    GradientDrawable drawable = (GradientDrawable) this.container.getBackground();
    if (drawable != null) {
      drawable.setColor(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.getPanelBackgroundColor()));
    }

  }

  public final void exitWithAnimation() {
    // The values go from 0 to the screen height in 100 ms; the update listener is tagged 0 and the
    // lifecycle listener 1.
    ValueAnimator valueAnimator = ValueAnimator.ofInt(new int[]{ZERO_VALUE, wm_Application.getScreenHeight()}).setDuration(100);
    valueAnimator.addUpdateListener(new HistoryAnimationListener
      (this,ZERO_VALUE));
    valueAnimator.addListener(new ActivityAnimatorListener
      (this,1));
    AnimatorSet animatorSet = new AnimatorSet();
    animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
    animatorSet.play(valueAnimator);
    animatorSet.start();
  }

  @Override
  public final boolean onKeyDown(int keyCode, KeyEvent event) {
    // The key is consumed so the superclass's back handling is skipped in favor of the animation.
    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
      exitWithAnimation();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }
}
