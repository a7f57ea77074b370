/*
 * Shows the subscription payment page in a WebView and keeps the page's bundled files in a
 * temporary cache folder. onPostSetup unpacks the paypage.zip asset into a new folder and writes
 * the subscription dates, theme name and locale into the bundled script. It then calls
 * loadPaymentUrl, which builds the subscribe URL with theme, locale, account token and a
 * timestamp, and loads it. The chrome and view clients are created with this activity as their
 * WebPageHost, which returns the WebView and progress bar. The options menu opens a dialog for
 * entering a payment code, and onDestroy deletes the unpacked folder.
 */
package co.renbevio.android.activities.settings;

import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.drawable.DrawableCompat;

import app.ui.DialogChoiceListener;
import app.io.FileCopier;
import app.ui.ThemedActivity;
import app.settings.AlertTextWatcher;
import app.settings.DialogShowListener;
import app.settings.DismissClickListener;
import app.sync.AppUtils;
import app.sync.FileHolder;
import app.sync.AccountManager;
import app.theme.ThemeManager;
import app.webview.DispatchWebViewClient;
import app.webview.PageChromeClient;
import app.webview.WebPageHost;

import co.renbevio.android.wm_Application;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Objects;
import java.util.Timer;

import pro.renbevio.android.R;

public class wm_SubscribeActivity extends ThemedActivity implements WebPageHost {
	
	public static final int DEFAULT_FLAG = 0;
	public LinearLayout paymentRoot;
	public WebView payWebView;
	public ProgressBar progressBar;
	public LinearLayout privacyLayout;
	public ImageView privacyCheck;
	public boolean privacyChecked;
	public File indexFile;
	/**
	 * The folder the page is unpacked into. onDestroy deletes it and sets the field to null, so
	 * the deletion runs at most once.
	 */
	private File pageDirectory;
	public int pending;
	public int state;
	public Menu optionsMenu;
	public String lastUrl;
	public Timer refreshTimer;
	public HashSet activeTasks;
	
	/**
	 * Both clients get this activity as their WebPageHost and are attached to the WebView in
	 * initViews.
	 */
	public final PageChromeClient chromeClient = new PageChromeClient(this, 2);
	public final DispatchWebViewClient webClient =
	        new DispatchWebViewClient(3, this);

	@Override
	public final String getScreenTitle() {
		return getResources().getString(R.string.settings_subscribe);
	}

	@Override
	public final int getLayoutResId() {
		return R.layout.wm_activity_subscribe;
	}
	
	@Override
	public final void initViews(Bundle savedInstanceState) {
		paymentRoot = (LinearLayout) findViewById(R.id.payment_root);
		payWebView = findViewById(R.id.pay_webview);
		progressBar = findViewById(R.id.progree);
		privacyLayout = findViewById(R.id.pay_privacy_layout);
		privacyCheck = findViewById(R.id.pay_privacy_check);
		TextView privacyText = findViewById(R.id.pay_privacy_text);
		WebSettings settings = payWebView.getSettings();
		// JavaScript runs and file URLs may read other files. Nothing is cached: LOAD_NO_CACHE
		// together with clearCache(true) makes every load fetch fresh content.
		settings.setJavaScriptEnabled(true);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setAllowFileAccess(true);
		settings.setAllowFileAccessFromFileURLs(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setLoadsImagesAutomatically(true);
		settings.setDefaultTextEncodingName("utf-8");
		payWebView.clearCache(true);
		payWebView.setWebChromeClient(chromeClient);
		payWebView.setWebViewClient(webClient);
		// Each tap flips privacyChecked and reloads the payment page; the privacy row is hidden
		// right after the listener is set.
		privacyCheck.setOnClickListener(v -> {
			privacyChecked = !privacyChecked;
			loadPaymentUrl();
		});
		privacyLayout.setVisibility(View.GONE);
	}

	@Override
	public final void refreshTheme() {
		super.refreshTheme();
		paymentRoot.setBackgroundColor(ThemeManager.getInstance().defaultTheme.surfaceColor());
		progressBar.setIndeterminateTintList(ColorStateList
		        .valueOf(ThemeManager.getInstance().defaultTheme.scrollbarColor()));
		applyMenuIconTint();
		if (privacyCheck != null) {
			privacyCheck.setImageTintList(ColorStateList
			        .valueOf(ThemeManager.getInstance().defaultTheme.highlightBlueColor()));
		}
	}
	
	@Override
	public final boolean isAccountScreen() {
		return true;
	}

	/**
	 * Called from both refreshTheme and onCreateOptionsMenu, because the menu may not exist yet on
	 * the first theme pass; with a null menu it does nothing. Each tinted icon is also set as the
	 * toolbar's overflow icon, so the last menu item that has an icon wins.
	 */
	public final void applyMenuIconTint() {
		if (optionsMenu != null) {
			for (int i = 0; i < optionsMenu.size(); i++) {
				MenuItem item = optionsMenu.getItem(i);
				Drawable icon = item.getIcon();
				if (icon != null) {
					DrawableCompat.setTint(icon, ThemeManager.getInstance().defaultTheme.scrollbarColor());
					if (toolbar != null) {
						toolbar.setOverflowIcon(icon);
					}
				}
			}
		}
	}

	@Override
	public final void onPostSetup() {
		activeTasks = new HashSet();
		state = 0;
		File cacheDir = FileHolder.getCacheDirectory();
		// Each visit unpacks into a newly named folder under the cache directory, and onDestroy
		// removes that folder.
		File pageDir = new File(cacheDir, AppUtils.tempDirName());
		this.pageDirectory = pageDir;
		pageDir.mkdirs();
		// The zip asset is first written out as a file in the cache directory, because unzip takes
		// a File.
		byte[] fileBytes = wm_Application.readAsset("paypage.zip");
		File zipFile = new File(cacheDir, "paypage.zip");
		FileHolder.writeBytes(zipFile, fileBytes);
		// If unpacking fails, the script is not patched, but the payment URL is still loaded
		// below.
		if (AppUtils.unzip(zipFile, pageDir, null)) {
			indexFile = new File(pageDir, "index.html");
			File assetsDir = new File(pageDir, "assets");
			File scriptFile = new File(assetsDir, "index-legacy.js");
			String content = FileHolder.readText(scriptFile);
			if (!TextUtils.isEmpty(content)) {
				// Empty unless the account is subscribed; otherwise it is the subscription info
				// formatted into the subscription_date string.
				String subInfo = AccountManager.getInstance().isSubscribed() ? String.format(getString(R.string.subscription_date), AccountManager.getInstance().getSubscriptionInfo()) : "";
				String aiEndAt = "";
				if (!TextUtils.isEmpty(AccountManager.getInstance().aiEndAt)) {
					aiEndAt = String.format(getString(R.string.subscription_date), AccountManager.getInstance().aiEndAt);
				}
				// Fill the placeholders of the bundled payment page script
				if (content.contains("{*renbevio_subscription*}")) {
					content = content.replace("{*renbevio_subscription*}", subInfo);
				}
				if (content.contains("{*effie_ai*}")) {
					content = content.replace("{*effie_ai*}", aiEndAt);
				}
				// The script's theme lookup is swapped for a quoted literal; for example, a theme
				// named X turns "e.theme;" into "\"X\";".
				if (content.contains("e.theme;")) {
					String theme = ThemeManager.getInstance().defaultTheme.getName();
					content = content.replace("e.theme;", "\"" + theme + "\";");
				}
				if (content.contains("e.locale;")) {
					String localeValue = getString(R.string.lang);
					// The lang resource value "eng" is mapped to "en", and other values pass
					// through unchanged; loadPaymentUrl repeats the same mapping.
					if (localeValue.equals("eng")) {
						localeValue = "en";
					}
					content = content.replaceAll("e.locale;", "\"" + localeValue + "\";");
				}
				// The patched script is written back to the same path inside the unpacked page.
				FileHolder.writeText(scriptFile, content);
			}
		}
		loadPaymentUrl();
	}

	public final void loadPaymentUrl() {
		String subUrl = AppUtils.getSubscribeUrl();
		StringBuilder builder = new StringBuilder();
		builder.append(subUrl);
		builder.append("?");
		String localeValue = getString(R.string.lang);
		if (localeValue.equals("eng")) {
			localeValue = "en";
		}
		// Example result: <subscribe url>?theme=X&locale=en&tk=<token>&v=<millis>. The v value
		// changes on every call, so the same URL is never requested twice.
		builder.append("theme=" + ThemeManager.getInstance().defaultTheme.getName()
				+ "&locale=" + localeValue
				+ "&tk=" + AccountManager.getInstance().getToken()
				+ "&v=" + System.currentTimeMillis());
		subUrl = builder.toString();
		payWebView.loadUrl(subUrl);
	}

	public final void setLoading(boolean isLoading) {
		if (isLoading) {
			progressBar.setVisibility(View.VISIBLE);
		}
		else {
			progressBar.setVisibility(View.GONE);
		}
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The menu is kept so that applyMenuIconTint can tint it again when the theme changes.
		optionsMenu = menu;
		getMenuInflater().inflate(R.menu.wm_subscribe_menu, menu);
		applyMenuIconTint();
		return true;
	}

	@Override
	public final void onDestroy() {
		// Clears the task set created in onPostSetup and cancels any refresh timer before the
		// folder is deleted.
		activeTasks.clear();
		lastUrl = null;
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}
		if (this.pageDirectory != null) {
			try {
				// A failed deletion is only logged, so teardown still reaches super.onDestroy.
				FileCopier.deleteRecursively(this.pageDirectory);
			} catch (IOException e) {
				FileCopier.logError(e);
			}
			this.pageDirectory = null;
		}
		super.onDestroy();
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		if (item.getItemId() == R.id.code_item) {
			// Builds the payment-code dialog: a single-line input, with OK handled by
			// DialogChoiceListener (which receives the input field) and Cancel handled by
			// DismissClickListener.
			MaterialAlertDialogBuilder codeBuilder = new MaterialAlertDialogBuilder(this);
			codeBuilder.setTitle(getResources().getString(R.string.enter_payment_code));
			View dialogLayout = getLayoutInflater().inflate(
			        R.layout.wm_layout_payout_code, null);
			EditText codeInput = dialogLayout.findViewById(R.id.payout_code_value);
			codeInput.setPadding(10, 0, 10, 0);
			codeBuilder.setView(dialogLayout);
			codeInput.setSingleLine();
			codeInput.setTextSize(14F);
			codeBuilder.setPositiveButton(getResources().getString(R.string.ok),
			        new DialogChoiceListener(3, this, codeInput));
			codeBuilder.setNegativeButton(getResources().getString(R.string.cancel),
			        new DismissClickListener(11));
			AlertDialog codeDialog = codeBuilder.create();
			// The show listener and text watcher are attached to this dialog and its input before
			// the dialog is shown.
			codeDialog.setOnShowListener(new DialogShowListener(codeInput, codeDialog,
			        1));
			codeInput.addTextChangedListener(new AlertTextWatcher(codeDialog, 1));
			codeDialog.getWindow().setWindowAnimations(R.style.dialog);
			Objects.requireNonNull(codeDialog.getWindow()).setBackgroundDrawable(
			        new ColorDrawable(ThemeManager.getInstance().defaultTheme.surfaceColor()));
			// On phones the dialog is anchored to the top of the screen and moved 300 pixels down;
			// tablets keep the default window position.
			if (!AppUtils.isTablet()) {
				codeDialog.getWindow().setGravity(Gravity.TOP);
				WindowManager.LayoutParams params =
				        codeDialog.getWindow().getAttributes();
				params.y = 300;
				codeDialog.getWindow().setAttributes(params);
			}
			codeDialog.show();
			// The keyboard is requested right after show, so the code can be typed at once.
			show_keyboard(codeInput);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public final WebView getWebView() {
		return payWebView;
	}

	@Override
	public final ProgressBar getProgressBar() {
		return progressBar;
	}
}
