/*
 * Shows the subscription pay page in a WebView panel centred on the screen. initViews sizes and
 * hides the panel, configures the WebView and wires the click listeners, then posts
 * SubscribeStartRunnable. initData unpacks the bundled pay page into a new cache folder and
 * patches its script with subscription dates, theme name and locale. It then loads the remote pay
 * page URL through loadPageUrl. applyWindowStyle re-tints the controls and reloads the page when
 * the theme name no longer matches the one in the last URL. onDestroy stops the timer and deletes
 * the unpacked folder.
 */
package co.renbevio.android.tablet;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.renbevio.android.wm_Application;

import app.webview.DispatchWebViewClient;
import app.io.FileCopier;
import app.webview.PageChromeClient;
import app.webview.WebPageHost;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Timer;

import app.sync.DisplayUtils;
import app.sync.FileHolder;
import app.sync.MainHandler;
import app.sync.AccountManager;

import pro.renbevio.android.R;

import app.ui2.BaseTabletActivity;
import app.ui2.SubscribeClickListener;
import app.ui2.SubscribeStartRunnable;
import app.ui2.TopMarginUpdateListener;
import app.ui2.SettingsAnimatorListener2;

import app.theme.ThemeManager;

public class wm_Tablet_SettingsSubscribeActivity extends BaseTabletActivity implements WebPageHost {
   /**
    * Set to 0, like initialHeight, by the static block near the end of the class.
    */
   public static final int defaultValue;

   public static final int initialHeight;

   /**
    * Both web clients receive this activity as their WebPageHost, which lets them reach the
    * WebView and progress bar through getWebView and getProgressBar.
    */
   public final PageChromeClient webChromeClient = new PageChromeClient(this, 3);

   public final DispatchWebViewClient webViewClient = new DispatchWebViewClient(7, this);

   public FrameLayout containerLayout;

   public ProgressBar progressBar;

   public WebView payWebView;

   public LinearLayout privacyLayout;

   public ImageView privacyCheck;

   public ImageView backButton;

   public File indexFile;

   /**
    * Folder for this instance's unpacked pay page; initData creates it and onDestroy deletes it
    * with its contents.
    */
   private File pageDirectory;

   public int pageIndex;

   public HashSet pendingKeys;

   public Timer timer;

   public int counter;

   public String pendingUrl;

   public boolean loaded;

   /**
    * Theme name placed in the last loaded URL; applyWindowStyle compares the current theme name
    * against it to decide whether to reload.
    */
   public String currentTheme;

   @Override
   public final int getLayoutId() {
      return R.layout.wm_tablet_activity_subscribe;
   }

   @Override
   public final void initViews(Bundle savedInstanceState) {
      this.containerLayout = (FrameLayout)this.findViewById(R.id.container_layout);
      int height;
      int width;
      // Same sizing as the other tablet panels: landscape takes 77% of the screen height and 49%
      // of its width, and portrait swaps the factors. For example, a 2560 by 1600 landscape
      // screen gives 1232 high by 1254 wide, truncated by the casts.
      if (this.isLandscape) {
         height = (int)((double)wm_Application.getScreenHeight() * 0.77);
         width = (int)((double)wm_Application.getScreenWidth() * 0.49);
      } else {
         height = (int)((double)wm_Application.getScreenHeight() * 0.49);
         width = (int)((double)wm_Application.getScreenWidth() * 0.77);
      }

      FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)this.containerLayout.getLayoutParams();
      layoutParams.width = width;
      layoutParams.height = height;
      // 17 is Gravity.CENTER, so the sized panel sits in the middle of the root layout.
      layoutParams.gravity = 17;
      this.containerLayout.setLayoutParams(layoutParams);
      this.progressBar = (ProgressBar)this.findViewById(R.id.progree);
      this.payWebView = (WebView)this.findViewById(R.id.pay_webview);
      this.privacyLayout = (LinearLayout)this.findViewById(R.id.pay_privacy_layout);
      this.privacyCheck = (ImageView)this.findViewById(R.id.pay_privacy_check);
      TextView privacyText = (TextView)this.findViewById(R.id.pay_privacy_text);
      WebSettings settings = this.payWebView.getSettings();
      settings.setJavaScriptEnabled(true);
      settings.setUseWideViewPort(true);
      settings.setLoadWithOverviewMode(true);
      // 2 is LOAD_NO_CACHE; together with clearCache below, the WebView does not reuse earlier
      // cached responses for the pay page.
      settings.setCacheMode(2);
      settings.setAllowFileAccess(true);
      settings.setJavaScriptCanOpenWindowsAutomatically(true);
      settings.setLoadsImagesAutomatically(true);
      settings.setDefaultTextEncodingName("utf-8");
      this.payWebView.clearCache(true);
      this.payWebView.setWebChromeClient(this.webChromeClient);
      this.payWebView.setWebViewClient(this.webViewClient);
      this.backButton = (ImageView)this.findViewById(R.id.back);
      // One listener class serves three views, told apart by its index: 0 for back, 1 for the root
      // layout and 2 for the privacy check.
      this.backButton.setOnClickListener(new SubscribeClickListener(this, 0));
      // The panel stays GONE until SubscribeStartRunnable runs on the main handler 100 ms later.
      this.containerLayout.setVisibility(8);
      MainHandler.postDelayed(new SubscribeStartRunnable(this, 0), 100L);
      this.findViewById(R.id.root_layout).setOnClickListener(new SubscribeClickListener(this, 1));
      this.privacyCheck.setOnClickListener(new SubscribeClickListener(this, 2));
      this.privacyLayout.setVisibility(8);
   }

   @Override
   public final void initData() {
      this.pendingKeys = new HashSet();
      this.pageIndex = 0;
      File cacheDir = FileHolder.getCacheDirectory();
      // A subfolder named by DisplayUtils.generateId() keeps this instance's unpacked files apart
      // from the zip copy in the cache root.
      File pageDir = new File(cacheDir, DisplayUtils.generateId());
      this.pageDirectory = pageDir;
      pageDir.mkdirs();
      // The asset bytes are written to a real file first because unzip takes a File as its source.
      byte[] zipBytes = wm_Application.readAsset("paypage_tablet.zip");
      File zipFile = new File(cacheDir, "paypage_tablet.zip");
      FileHolder.writeBytes(zipFile, zipBytes);
      // If unzipping fails, no substitution is done, but the remote page is still loaded at the
      // end.
      if (DisplayUtils.unzip(zipFile, pageDir, null)) {
         this.indexFile = new File(pageDir, "index.html");
         File assetsDir = new File(pageDir, "assets");
         File scriptFile = new File(assetsDir, "index-legacy.js");
         String script = FileHolder.readText(scriptFile);
         // A missing or empty script skips every substitution, and nothing is written back.
         if (!TextUtils.isEmpty(script)) {
            // Fill the placeholders of the bundled pay page script
            Configuration configuration = new Configuration(this.getResources().getConfiguration());
            configuration.setLocale(Locale.ENGLISH);
            String subscriptionText;
            // Without a subscription the placeholder is replaced with an empty string, so no
            // placeholder text is left in the script.
            if (AccountManager.getInstance().isSubscribed()) {
               subscriptionText = String.format(this.createConfigurationContext(configuration).getString(R.string.subscription_date), AccountManager.getInstance().getSubscriptionInfo());
            } else {
               subscriptionText = "";
            }

            String aiText;
            if (!TextUtils.isEmpty(AccountManager.getInstance().aiEndAt)) {
               aiText = String.format(this.createConfigurationContext(configuration).getString(R.string.subscription_date), AccountManager.getInstance().aiEndAt);
            } else {
               aiText = "";
            }

            if (script.contains("{*renbevio_subscription*}")) {
               script = script.replace("{*renbevio_subscription*}", subscriptionText);
            }

            if (script.contains("{*effie_ai*}")) {
               script = script.replace("{*effie_ai*}", aiText);
            }

            // The theme and locale expressions become quoted literals fixed at unpack time; for
            // example, "e.theme;" becomes the default theme's name in quotes followed by a
            // semicolon.
            if (script.contains("e.theme;")) {
               script = script.replace("e.theme;", "\"" + ThemeManager.getInstance().defaultTheme.getName() + "\";");
            }

            if (script.contains("e.locale;")) {
               String lang = this.getString(R.string.lang);
               String locale = lang;
               // Only the resource value eng is rewritten, to en; any other lang value is used
               // unchanged, the same mapping loadPageUrl applies.
               if (lang.equals("eng")) {
                  locale = "en";
               }

               script = script.replaceAll("e.locale;", "\"" + locale + "\";");
            }

            // The patched script overwrites the unpacked file on disk.
            FileHolder.writeText(scriptFile, script);
         }
      }

      // Runs whether or not unzipping succeeded, and records the theme it uses in currentTheme.
      this.loadPageUrl();
   }

   @Override
   public final void applyWindowStyle() {
      super.applyWindowStyle();
      ImageView backButton = this.backButton;
      // The back icon and spinner are re-tinted from the default theme on every call, but the page
      // reloads only when the theme name differs from currentTheme.
      androidx.savedstate.UiHelpers.tintBarIcon(ThemeManager.getInstance().defaultTheme, backButton);
      this.progressBar.setIndeterminateTintList(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.accentColor()));
      if (!ThemeManager.getInstance().getThemeName().equals(this.currentTheme)) {
         this.loadPageUrl();
      }

   }

   /**
    * Animates an int from 0 to the screen width over 100 ms with accelerate-decelerate easing;
    * TopMarginUpdateListener gets each value and SettingsAnimatorListener2 gets the animation's
    * lifecycle callbacks.
    */
   public final void animateReveal() {
      ValueAnimator animator = ValueAnimator.ofInt(0, wm_Application.getScreenWidth()).setDuration(100L);
      animator.addUpdateListener(new TopMarginUpdateListener(this, 1));
      animator.addListener(new SettingsAnimatorListener2(this, 1));
      AnimatorSet animatorSet = new AnimatorSet();
      animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
      animatorSet.play(animator);
      animatorSet.start();
   }

   /**
    * Builds base?theme=…&locale=…&tk=…&v=… and loads it; with lang eng the query reads
    * theme=<name>&locale=en&tk=<token>&v=<current millis>, and the timestamp gives each load a
    * different URL.
    */
   public final void loadPageUrl() {
      StringBuilder url = new StringBuilder();
      url.append(DisplayUtils.getPayPageBaseUrl());
      url.append("?");
      String lang = this.getString(R.string.lang);
      String locale = lang;
      if (lang.equals("eng")) {
         locale = "en";
      }

      this.currentTheme = ThemeManager.getInstance().defaultTheme.getName();
      url.append("theme=" + this.currentTheme + "&locale=" + locale + "&tk=" + AccountManager.getInstance().getToken() + "&v="
              + System.currentTimeMillis());
      this.payWebView.loadUrl(url.toString());
   }

   /**
    * Visibility 0 is VISIBLE and 8 is GONE, so a hidden bar also gives up its layout space.
    */
   public final void setLoadingVisible(boolean visible) {
      if (visible) {
         this.progressBar.setVisibility(0);
      } else {
         this.progressBar.setVisibility(8);
      }

   }

   @Override
   public final void onDestroy() {
      // Pending keys, URL and timer are released before super.onDestroy; the timer field is nulled
      // after cancel so it is not cancelled twice.
      this.pendingKeys.clear();
      this.pendingUrl = null;
      Timer timer = this.timer;
      if (timer != null) {
         timer.cancel();
         this.timer = null;
      }

      // This removes the patched script holding the account's dates; a failed delete is only
      // logged, and the field is cleared either way so a repeat call skips it.
      if (this.pageDirectory != null) {
         try {
            FileCopier.deleteRecursively(this.pageDirectory);
         } catch (IOException e) {
            FileCopier.logError(e);
         }
         this.pageDirectory = null;
      }

      super.onDestroy();
   }

   @Override
   public final boolean onKeyDown(int keyCode, KeyEvent event) {
      // Key code 4 is KEYCODE_BACK: back closes the screen directly and is consumed, and other
      // keys go to the superclass.
      if (event.getKeyCode() == 4) {
         this.finish();
         return true;
      }
      return super.onKeyDown(keyCode, event);
   }

   static {
      defaultValue = 0;
      initialHeight = 0;
   }

   @Override
   public final WebView getWebView() {
      // Implements WebPageHost so the page clients reach this WebView; getProgressBar below does
      // the same for the spinner.
      return payWebView;
   }

   @Override
   public final ProgressBar getProgressBar() {
      return progressBar;
   }
}
