/*
 * Shows a help page in a WebView, with a LinearProgressIndicator tinted from the theme. The caller
 * supplies the page address and the screen title as the intent extras "link" and "title", which
 * onPostSetup reads before loading. The activity implements WebPageHost by returning its WebView
 * and progress bar, and it passes itself to the PageChromeClient it installs. NoOpWebViewClient is
 * set as the WebViewClient.
 */
package co.renbevio.android.activities.settings;

import android.os.BaseBundle;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.google.android.material.progressindicator.LinearProgressIndicator;

import app.ui.NoOpWebViewClient;
import app.ui.ThemedActivity;
import app.theme.ThemeManager;
import app.webview.PageChromeClient;
import app.webview.WebPageHost;

import pro.renbevio.android.R;

public class wm_HelpActivity extends ThemedActivity implements WebPageHost {
    public final PageChromeClient chromeClient = new PageChromeClient(this, 1);
    public final NoOpWebViewClient webClient = new NoOpWebViewClient();
    /**
     * Stays null until onPostSetup reads the extras, and becomes "" when the extras lack a title.
     * getScreenTitle returns it unchanged.
     */
    public String title;
    public LinearProgressIndicator progressBar;
    public WebView webView;

    @Override
    public final String getScreenTitle() {
        return title;
    }

    @Override
    public final int getLayoutResId() {
        return R.layout.wm_activity_help;
    }

    @Override
    public final void initViews(Bundle savedInstanceState) {
        webView = findViewById(R.id.webview);
        progressBar = findViewById(R.id.progress_bar);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        // No-cache mode, together with clearCache(true) below, means each visit loads the page
        // from the network rather than from a stored copy.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDefaultTextEncodingName("utf-8");

        webView.clearCache(true);
        webView.setWebChromeClient(chromeClient);
        webView.setWebViewClient(webClient);
    }

    @Override
    public final void onPostSetup() {
        BaseBundle extras = getIntent().getExtras();
        String link = null;
        if (extras != null) {
            title = extras.getString("title", "");
            link = extras.getString("link", "");
        }

        // A missing extras bundle leaves link null, and an absent key gives "". TextUtils.isEmpty
        // treats both as no page, so nothing is loaded.
        if (!TextUtils.isEmpty(link)) {
            webView.loadUrl(link);
            // A javascript: URL runs its script in the current page; here it asks the loaded page
            // to reload itself.
            webView.loadUrl("javascript:window.location.reload(true)");
        }
    }

    @Override
    public final void refreshTheme() {
        super.refreshTheme();
        progressBar.setIndicatorColor(ThemeManager.getInstance().defaultTheme.getProgressColor());
        progressBar.setTrackColor(ThemeManager.getInstance().defaultTheme.switchTrackColor());
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public final WebView getWebView() {
        return webView;
    }

    @Override
    public final ProgressBar getProgressBar() {
        return progressBar;
    }
}
