/*
 * Opens the lock-password screen by itself in a floating, centered panel, outside the settings
 * stack. initViews hides and sizes the panel, posts UiActionTask 8 for 100 ms later and sends
 * root-layout clicks to listener 25. initData shows the LockPasswordFragment already under its
 * tag, or adds a new one flagged with "from_main" set to true. Back presses run exitWithAnimation.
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
import app.ui2.LockPasswordAnimatorListener;
import app.ui2.LockPasswordAnimatorUpdateListener;
import app.ui2.LockPasswordFragment;

import co.renbevio.android.wm_Application;

import pro.renbevio.android.R;

public class wm_Tablet_SettingsLockPasswordActivity extends BaseTabletActivity {
  public static final int ZERO_VALUE = 0;
  public FragmentManager fragmentManager;
  public FrameLayout container;
  @Override
  public final boolean isTabletActivity() {
    return true;
  }
  @Override
  public final int getLayoutId() {
    return R.layout.wm_tablet_activity_lock_password;
  }

  @Override
  public final void initViews(Bundle savedInstanceState) {
    this.container = findViewById(R.id.container_layout);
    // The panel starts hidden; UiActionTask 8 is posted to run 100 ms after layout setup.
    container.setVisibility(View.GONE);
    int height, paramsWidth;

    // The fractions swap with orientation: a 2560 x 1600 landscape screen gives a 1254-wide,
    // 1232-tall panel, and portrait gives the mirror image.
    if (this.isLandscape) {
      height = (int) (wm_Application.getScreenHeight() * 0.77);
      paramsWidth = (int) (wm_Application.getScreenWidth() * 0.49);
    } else {
      height = (int) (wm_Application.getScreenHeight() * 0.49);
      paramsWidth = (int) (wm_Application.getScreenWidth() * 0.77);
    }
    FrameLayout.LayoutParams paramsForContainer = (FrameLayout.LayoutParams) container.getLayoutParams();
    paramsForContainer.width = paramsWidth ;
    paramsForContainer.height = height;
    paramsForContainer.gravity = Gravity.CENTER;
    container.setLayoutParams(paramsForContainer);
    MainHandler.postDelayed(new UiActionTask(8, this), 100L);

    findViewById(R.id.root_layout).setOnClickListener(new ScreenButtonClickListener
      (25,this));
  }

  @Override
  public final void initData() {
    this.fragmentManager = getSupportFragmentManager();
    LockPasswordFragment helpFragment = (LockPasswordFragment)
      this.fragmentManager.findFragmentByTag(this.getString(R.string.set_lock_password));
    // A new fragment gets "from_main" true and slides in with the custom right/left animations,
    // which reverse when it is popped; an existing one under the tag is only shown.
    if (null == helpFragment) {
      helpFragment = new LockPasswordFragment();
      Bundle bundle = new Bundle();
      bundle.putBoolean("from_main",true);
      helpFragment.setArguments(bundle);
      this.fragmentManager.beginTransaction()
        .setCustomAnimations(R.anim.wm_tablet_anim_rightin, R.anim.wm_tablet_anim_leftout,
          R.anim.wm_tablet_anim_leftin, R.anim.wm_tablet_anim_rightout)
        .replace(R.id.content_layout, helpFragment, this.getString(R.string.set_lock_password))
        .addToBackStack(this.getString(R.string.set_lock_password)).commit();
    } else {
      this.fragmentManager.beginTransaction()
        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
        .show(helpFragment).commit();
    }
  }

  @Override
  public final void applyWindowStyle() {
    super.applyWindowStyle();
    // Reads container, so initViews must have run; the panel background takes the default theme's
    // panel color.
    GradientDrawable drawable = (GradientDrawable) this.container.getBackground();
    if (drawable != null) {
      drawable.setColor(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.getPanelBackgroundColor()));
    }
  }

  public final void exitWithAnimation() {
    // The values run from 0 to the screen height over 100 ms; the update listener is tagged 0 and
    // the lifecycle listener 1.
    ValueAnimator valueAnimator = ValueAnimator.ofInt(new int[]{ZERO_VALUE, wm_Application.getScreenHeight()}).setDuration(100);
    valueAnimator.addUpdateListener(new LockPasswordAnimatorUpdateListener
      (this,ZERO_VALUE));
    valueAnimator.addListener(new LockPasswordAnimatorListener
      (this,1));
    AnimatorSet animatorSet = new AnimatorSet();
    animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
    animatorSet.play(valueAnimator);
    animatorSet.start();
  }
  @Override
  public final boolean onKeyDown(int keyCode, KeyEvent event) {
    // Consuming back keeps the superclass from handling it, so the animation's listeners take
    // over.
    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
      exitWithAnimation();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }
}
