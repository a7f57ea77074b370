/*
 * Hosts the settings screens in a floating, centered panel and keeps references to the
 * sub-fragments it opens so a style change can reach all of them. initViews hides and sizes the
 * panel, stores its width in panelWidth and posts SettingsActionRunnable 0 for 100 ms later.
 * initData puts the SettingsFragment in place and, when the "open_theme" extra is true, pushes the
 * appearance screen on top. confirmSignOut checks three sources of unsynced local data and asks
 * before going on, and onActivityResult reruns it for request 500.
 */
package co.renbevio.android.tablet;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.navigation.ScreenButtonClickListener;

import app.sync.SheetDatabase;
import app.sync.TaskRunner;
import app.sync.MainHandler;
import app.theme.ThemeManager;
import app.ui2.AccountFragment;
import app.ui2.AdvancedSettingsFragment;
import app.ui2.BaseTabletActivity;
import app.ui2.DeleteAccountFragment;
import app.ui2.DialogCloseListener;
import app.ui2.DownloadSettingsFragment;
import app.ui2.FontFragment;
import app.ui2.InviteFragment;
import app.ui2.LockPasswordFragment;
import app.ui2.MoreFragment;
import app.ui2.PrivacySettingsFragment;
import app.ui2.SettingsActionRunnable;
import app.ui2.SettingsAnimatorListener;
import app.ui2.SettingsAnimatorUpdateListener;
import app.ui2.SettingsDialogClickListener;
import app.ui2.SettingsFragment;
import app.ui2.StorageFragment;
import app.ui2.StyleFragment;
import app.ui2.StylePreviewFragment;
import app.ui2.ThemeSettingsFragment;

import co.renbevio.android.wm_Application;

import java.util.ArrayList;

import pro.renbevio.android.R;

public class wm_Tablet_SettingsActivity extends BaseTabletActivity {
  public static final int ZERO_VALUE = 0;
  public static final int requestCode = 0;
  /**
   * Each fragment field stays null until that screen is created and stored; applyWindowStyle skips
   * the null ones.
   */
  public FragmentManager fragmentManager;
  public RelativeLayout container;
  public SettingsFragment settingsFragment;
  public StylePreviewFragment aboutFragment;
  public AccountFragment listFragment;
  public ThemeSettingsFragment appearanceFragment;
  public StorageFragment privacyFragment;
  public DownloadSettingsFragment languageFragment;
  public StyleFragment notifyFragment;
  public PrivacySettingsFragment storageFragment;
  public DeleteAccountFragment dataFragment;
  public AdvancedSettingsFragment syncFragment;
  public LockPasswordFragment helpFragment;
  public FontFragment backupFragment;
  public InviteFragment passwordFragment;
  public MoreFragment accountFragment;
  /**
   * Kept as a field, unlike height, and set to 49% of the screen width in landscape or 77% in
   * portrait.
   */
  public int panelWidth;

  @Override
  public final boolean isTabletActivity() {
    return true;
  }

  @Override
  public final int getLayoutId() {
    return R.layout.wm_tablet_activity_settings;
  }

  @Override
  public final void initViews(Bundle savedInstanceState) {
    this.container = findViewById(R.id.container_layout);
    container.setVisibility(View.GONE);
    int height;
    // Example: on a 2560 x 1600 landscape screen, height is 1232 and panelWidth is 1254; in
    // portrait the two values swap roles.
    if (this.isLandscape) {

      height = (int) (wm_Application.getScreenHeight() * 0.77);
      panelWidth = (int) (wm_Application.getScreenWidth() * 0.49);
    } else {
      height = (int) (wm_Application.getScreenHeight() * 0.49);
      panelWidth = (int) (wm_Application.getScreenWidth() * 0.77);
    }
    FrameLayout.LayoutParams paramsForContainer = (FrameLayout.LayoutParams) container.getLayoutParams();
    paramsForContainer.width = panelWidth ;
    paramsForContainer.height = height;
    paramsForContainer.gravity = Gravity.CENTER;
    container.setLayoutParams(paramsForContainer);
    // The panel stays GONE here; SettingsActionRunnable 0 runs 100 ms later.
    MainHandler.postDelayed(new SettingsActionRunnable
      (this,0), 100L);
    findViewById(R.id.root_layout).setOnClickListener(new ScreenButtonClickListener
      (19,this));
  }



  @Override
  public final void initData() {
    this.fragmentManager = getSupportFragmentManager();
    Bundle extras = getIntent().getExtras();
    boolean openTheme = false;
    if (extras != null) {
      // Missing extras or a missing key both leave openTheme false.
      openTheme = extras.getBoolean("open_theme", false);
    }
    this.settingsFragment = (SettingsFragment)
      this.fragmentManager.findFragmentByTag(this.getString(R.string.settings));
    // A fragment found under the settings tag is reused and shown; otherwise a new one becomes the
    // first back-stack entry.
    if (null == this.settingsFragment) {
      this.settingsFragment = new SettingsFragment();
      this.fragmentManager.beginTransaction()
        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
        .replace(R.id.content_layout, this.settingsFragment, this.getString(R.string.settings))
        .addToBackStack(this.getString(R.string.settings)).commit();
    } else {
      this.fragmentManager.beginTransaction()
        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
        .show(this.settingsFragment).commit();
    }
    // Runs after the settings commit, so the appearance screen goes onto the back stack above the
    // settings root.
    if (openTheme) {
      showAppearance();
    }

  }

  @Override
  public final void applyWindowStyle() {
    super.applyWindowStyle();
    // Needs container from initViews, then recolors the panel and asks each stored fragment to
    // redraw for the current style.
    GradientDrawable drawable = (GradientDrawable) this.container.getBackground();
    if (drawable != null) {

      drawable.setColor(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.getPanelBackgroundColor()));

    }
    if (this.settingsFragment != null) {
      this.settingsFragment.updateViews();
    }

    if (this.privacyFragment != null) {
      this.privacyFragment.updateViews();
    }

    if (this.listFragment != null) {
      this.listFragment.updateViews();
    }

    if (this.accountFragment != null) {
      this.accountFragment.updateViews();
    }
    if (this.dataFragment != null) {
      this.dataFragment.updateViews();
    }

    if (this.notifyFragment != null) {
      this.notifyFragment.updateViews();
    }

    if (this.aboutFragment != null) {
      this.aboutFragment.updateViews();
    }
    if (this.syncFragment != null) {
      this.syncFragment.updateViews();
    }

    if (this.backupFragment != null) {
      this.backupFragment.updateViews();
    }

    if (this.storageFragment != null) {
      this.storageFragment.updateViews();
    }

    if (this.helpFragment != null) {
      this.helpFragment.updateViews();
    }

    if (this.passwordFragment != null) {
      this.passwordFragment.updateViews();
    }
    if (this.appearanceFragment != null) {
      this.appearanceFragment.updateViews();
    }

    if (this.languageFragment != null) {
      this.languageFragment.updateViews();
    }
  }
  public final void exitWithAnimation() {
    // Produces ints from 0 to the screen height in 100 ms with accelerate-decelerate timing; the
    // update listener is tagged 0 and the lifecycle listener 1.
    ValueAnimator valueAnimator = ValueAnimator.ofInt(new int[]{ZERO_VALUE, wm_Application.getScreenHeight()}).setDuration(100);
    valueAnimator.addUpdateListener(new SettingsAnimatorUpdateListener
      (this,ZERO_VALUE));
    valueAnimator.addListener(new SettingsAnimatorListener
      (this,1));
    AnimatorSet animatorSet = new AnimatorSet();
    animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
    animatorSet.play(valueAnimator);
    animatorSet.start();
  }

  /**
   * Reuses an appearance fragment found by tag and just shows it; a new one slides in with the
   * custom right/left animations, which also play in reverse when it is popped.
   */
  public final void showAppearance() {
    this.appearanceFragment = (ThemeSettingsFragment)
      this.fragmentManager.findFragmentByTag(getString(R.string.appearance));
    if (null == this.appearanceFragment) {
      this.appearanceFragment = new ThemeSettingsFragment();
      this.fragmentManager.beginTransaction()
        .setCustomAnimations(R.anim.wm_tablet_anim_rightin, R.anim.wm_tablet_anim_leftout,
          R.anim.wm_tablet_anim_leftin, R.anim.wm_tablet_anim_rightout)
        .replace(R.id.content_layout, this.appearanceFragment, this.getString(R.string.appearance))
        .addToBackStack(this.getString(R.string.appearance)).commit();
    } else {
      this.fragmentManager.beginTransaction()
        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
      .show(this.appearanceFragment).commit();
    }
  }
  public final void confirmSignOut() {
    // Unsynced data is gathered from three sources: the database's sheets-to-sync list, rows whose
    // content sync state is 1 or 4, and rows whose sync state is 3.
    ArrayList sheetList = SheetDatabase.getInstance().getSheetsToSync();
    SheetDatabase sheetDatabase = SheetDatabase.getInstance();
    // Each query runs between lock.enter and lock.leave on the shared database instance.
    sheetDatabase.lock.enter();
    ArrayList<Object> arrayList2 = sheetDatabase.query("SELECT guid, version_content, content, update_time FROM sheets where need_sync_content = 1 or (need_sync_content = 4)" ,
      null);
    sheetDatabase.lock.leave();
    int count = arrayList2.size();

    SheetDatabase sheetDatabase2 = SheetDatabase.getInstance();
    sheetDatabase2.lock.enter();
    ArrayList<Object> arrayList3 = sheetDatabase2.query("SELECT id FROM sheets where need_sync = 3" ,
      null);
    sheetDatabase2.lock.leave();
    boolean zero = arrayList3.isEmpty();
    // warn before signing out while local changes are still unsynced
    if ((sheetList != null && !sheetList.isEmpty()) || count > 0 || ! zero) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.alert_dialog_theme);
      builder.setMessage(R.string.exit_account_warn);
      // The positive button hands control to SettingsDialogClickListener 0; cancel uses
      // DialogCloseListener 4.
      builder.setPositiveButton(R.string.signout, new SettingsDialogClickListener
          (this,ZERO_VALUE));
      builder.setNegativeButton(R.string.cancel, new DialogCloseListener
          (4));
      builder.show();
    } else {
      TaskRunner.runOnMain(new SettingsActionRunnable(this,1));
    }
  }
  @Override
  public final void onActivityResult(int i, int i2, Intent intent) {
    super.onActivityResult(i, i2, intent);
    // Only RESULT_OK is handled: request 500 repeats the sign-out check, and request 600 reloads
    // the list fragment's adapter when that fragment exists.
    if (RESULT_OK == i2) {
      if (i == 500) {
        confirmSignOut();
      } else if (i == 600 && this.listFragment != null) {
        this.listFragment.adapter.notifyDataSetChanged();
      }
    }
  }

  @Override
  public final boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back is consumed and replaced by the exit animation.
    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
      exitWithAnimation();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }
}
