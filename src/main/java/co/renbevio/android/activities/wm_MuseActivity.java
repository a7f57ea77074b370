/*
 * Hosts a themed WebView screen. initViews wires the views, sets the WebView to run JavaScript and
 * skip caching, records whether a network is connected and registers a default-network callback;
 * onPostSetup then schedules loadMuse on the "main" runner. SyncEvent objects arrive through
 * onEvent into pendingEvents and are drained at once unless isStopped is set, otherwise later by
 * onStartHook, and a qualifying event triggers one reload. sendInvite saves a conversation and
 * hands an encoded marker to openSheet, which launches wm_SheetsActivity and finishes this screen.
 * onDestroy unregisters the network callback.
 */
package co.renbevio.android.activities;

import android.content.Context;
import android.content.res.ColorStateList;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.constraintlayout.helper.widget.TargetActionRunnable;

import app.ai.AiChatManager;
import app.ai.ChatMessage;
import org.greenrobot.eventbus.Subscribe;
import app.events.SyncEvent;
import app.sheet.GroupManager;
import app.sync.TaskRunner;
import app.theme.ThemeManager;
import app.ui.MuseNetworkCallback;
import app.ui.ThemedActivity;
import app.webview.DispatchWebViewClient;
import app.webview.WebPageHost;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import pro.renbevio.android.R;

public class wm_MuseActivity extends ThemedActivity implements WebPageHost {

    public static final int DEFAULT_CODE = 0;
    public static final int defaultIndex = 0;
    /**
     * Buffer filled by onEvent and emptied by every drainEvents call, whether or not any event
     * caused a reload.
     */
    public final ArrayList<SyncEvent> pendingEvents = new ArrayList<>();

    /**
     * Created with the activity itself as an argument, so it exists before initViews and is
     * attached to webView there.
     */
    public final DispatchWebViewClient webClient = new DispatchWebViewClient(1, this);
    public WebView webView;
    public File cacheFile;
    public ProgressBar progressBar;
    /**
     * Set in initViews to "1" when a connected active network was found and to "0" otherwise.
     */
    public String networkState;
    public boolean resumed;
    public FrameLayout rootLayout;
    /**
     * Kept so onDestroy can unregister the same instance that initViews registered.
     */
    private MuseNetworkCallback networkCallback;


    @Override
    public final String getScreenTitle() {
        return getString(R.string.muse);
    }

    @Override
    public final int getLayoutResId() {
        return R.layout.wm_activity_muse;
    }

    @Override
    public final void initViews(Bundle savedInstanceState) {
        rootLayout = findViewById(R.id.muse_root);
        webView = findViewById(R.id.webview);
        progressBar = findViewById(R.id.progress);

        // 配置 WebView
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // No-cache mode together with clearCache(true) below means each page load goes to the
        // network rather than a stored copy.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAllowFileAccess(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setDefaultTextEncodingName("utf-8");
        webView.clearCache(true);
        webView.setWebViewClient(webClient);

        // 初始化网络监听
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network, so both that case and
        // a disconnected network give "0".
        if (activeNetwork != null && activeNetwork.isConnected()) {
            networkState = "1";
        } else {
            networkState = "0";
        }

        // 监听网络状态变化
        networkCallback = new MuseNetworkCallback(this, 0);
        // Registered against the default network and must be paired with the unregister in
        // onDestroy.
        connectivityManager.registerDefaultNetworkCallback(networkCallback);
    }

    public final void loadMuse() {
        // Posts the work to the runner named "main" instead of running it inline; both onPostSetup
        // and drainEvents reload through here.
        TaskRunner.execute("main", new TargetActionRunnable(14, this));
    }

    @Override
    public final void onPostSetup() {
        loadMuse();
    }

    @Override
    public final void onStartHook() {
        drainEvents();
    }

    @Override
    public void onDestroy() {
        // The null check and reset make the unregister run at most once, since unregistering a
        // callback that is not registered throws IllegalArgumentException.
        if (networkCallback != null) {
            ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback);
            networkCallback = null;
        }
        super.onDestroy();
    }

    @Override
    public final void refreshTheme() {
        // Uses webView, rootLayout and progressBar, so it must not run before initViews has
        // assigned them.
        super.refreshTheme();
        webView.setBackgroundColor(ThemeManager.getInstance().defaultTheme.getBackgroundColor());
        rootLayout.setBackgroundColor(ThemeManager.getInstance().defaultTheme.getBackgroundColor());
        progressBar.setIndeterminateTintList(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.getProgressColor()));
    }

    @Override
    public final boolean isAccountScreen() {
        return true;
    }

    public final void sendInvite(String c, String t) {
        AiChatManager.getInstance();
        // A null or empty key stops the method here and no sheet is opened.
        String key = AiChatManager.saveConversation(c, null, t);
        if (!TextUtils.isEmpty(key)) {
            ArrayList<ChatMessage> cl = new ArrayList<>();
            cl.add(new ChatMessage("user", c));
            // Example: key "k1" gives "![ait:k1?" + the encoded list + "]\n", where the list holds
            // one user message with text c.
            String content = "![ait:" + key + "?" + AiChatManager.encodeMessages(cl) + "]\n";
            openSheet(content);
        }
    }

    public final void openSheet(String content) {
        // Without group "0" the method returns before launching, so this activity stays open.
        if (GroupManager.getInstance().findById("0") == null) return;

        Bundle bn = new Bundle();
        bn.putString("group", "0");
        bn.putBoolean("create_sheet", true);
        bn.putString("sheet_conent", content);
        // Extras carry group "0", create_sheet true and the content under "sheet_conent"; finish
        // then removes this screen.
        launchActivityWithExtras(this, wm_SheetsActivity.class, bn, 0);
        finish();
    }

    public final void drainEvents() {
        // any pending event that needs it triggers a single reload
        Iterator<SyncEvent> iterator = pendingEvents.iterator();
        while (iterator.hasNext()) {
            SyncEvent event = iterator.next();
            // The break stops at the first match, so several qualifying events still cause only
            // one loadMuse.
            if (event.subscriptionChanged || event.reload || event.accountUpdated) {
                loadMuse();
                break;
            }
        }
        // Cleared once the batch has been checked.
        pendingEvents.clear();
    }

    @Subscribe
    public void onEvent(SyncEvent event) {
        pendingEvents.add(event);
        // While isStopped is true events only accumulate, and onStartHook drains them later.
        if (!isStopped) {
            drainEvents();
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // The home button closes the screen and consumes the event; other items go to the
        // superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final WebView getWebView() {
        // Returns null until initViews has run.
        return webView;
    }

    @Override
    public final ProgressBar getProgressBar() {
        return progressBar;
    }
}
