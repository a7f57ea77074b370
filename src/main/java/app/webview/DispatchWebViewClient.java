/*
 * Routes WebView callbacks to screen-specific handling: the constructor's kind picks which branch
 * of each callback runs, and that branch casts host to the screen type it expects. Page start and
 * finish callbacks toggle load flags and swap spinner and WebView visibility on the host. Error
 * callbacks either log and reveal a refresh button, or retry the pay page before falling back to a
 * local file. For kind 0, shouldInterceptRequest serves local pay assets. The URL overrides turn
 * custom-scheme links into host actions, and kind 0 work runs under a lock on the supplier it
 * shares across callbacks.
 */
package app.webview;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import co.renbevio.android.activities.settings.wm_SubscribeActivity;
import co.renbevio.android.activities.wm_MuseActivity;
import co.renbevio.android.activities.wm_TableActivity;
import co.renbevio.android.tablet.wm_Tablet_EditorMuseView;
import co.renbevio.android.tablet.wm_Tablet_MainActivity;
import co.renbevio.android.tablet.wm_Tablet_SettingsSubscribeActivity;
import co.renbevio.android.tablet.wm_Tablet_TableActivity;

import app.ui.ActionListener;
import app.ui.ClipboardTask;
import app.ui.MuseTask;
import app.ui.ActionRunnable2;
import app.ui.TableToggleListener;

import app.settings.SubscribeResultCallback;

import app.sync.DisplayUtils;
import app.sync.HttpRequest;
import app.sync.MainHandler;
import app.sync.ResponseDispatcher;
import app.sync.TaskRunner;
import app.sync.AccountManager;

import app.ui2.EditorMuseRunnable;
import app.ui2.FragmentRef;
import app.ui2.SubscribeResultListener;
import app.ui2.TableRequest;
import app.ui2.TabletEditorFragment;

import app.identity.IdentityProvider;

import app.paysdk.LocalWebPayHolder;
import app.paysdk.LocalWebPayManager;
import app.paysdk.SslRunnable;

import app.io.FileCopier;

import app.paymonitor.BizLogger;
import app.paymonitor.ErrorLogger;
import app.paymonitor.WebUtils;

import app.paysession.LogSession;

import export.WebHeightCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.Reference;
import java.net.URLDecoder;
import java.util.HashMap;

/**
 * One WebViewClient shared by several screens; {@code kind} selects the behaviour for {@code host}.
 */
public final class DispatchWebViewClient extends WebViewClient {

    /**
     * Chooses the branch in every override and never changes after construction. Cases exist for 0
     * to 5, 7 and 8. Any other value, and any kind that has no case in a given callback, gets the
     * WebViewClient default behaviour.
     */
    public final int kind;

    /**
     * Screen object that the branches cast and mutate; its expected type depends on kind, such as
     * a TagTask for 0 or a wm_TableActivity for 2. The kind 4 branch here never casts it.
     */
    public final Object host;

    /**
     * No check ties host to kind. A mismatched pair surfaces as a ClassCastException only when a
     * callback for that kind first runs.
     */
    public DispatchWebViewClient(int kind, Object host) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Object host = this.host;
        switch (this.kind) {
            case 0: {
                TagTask task = (TagTask) host;
                AccountTextSupplier supplier = (AccountTextSupplier) task.supplier;
                // Locking the supplier serialises this with the other kind 0 callbacks that touch
                // its state, so the log entry, markLoaded and showing the refresh button happen as
                // one step.
                synchronized (supplier) {
                    // The logged value is time since boot in milliseconds and the result of
                    // WebUtils.safeUrl, joined by '|'.
                    BizLogger.info(supplier.logSession, "biz", "h5ldd", SystemClock.elapsedRealtime() + "|" + WebUtils.safeUrl(url));
                    supplier.markLoaded();
                    task.getRefreshButton().setVisibility(View.VISIBLE);
                }
                return;
            }
            case 1: {
                wm_MuseActivity activity = (wm_MuseActivity) host;
                // Kind 1 sets resumed in onPageStarted and clears it here, so it is true only
                // between the start and finish of a load. Spinner and WebView visibility are the
                // reverse of the start branch.
                activity.resumed = false;
                activity.progressBar.setVisibility(View.GONE);
                activity.webView.setVisibility(View.VISIBLE);
                return;
            }
            case 2: {
                wm_TableActivity activity = (wm_TableActivity) host;
                // Set before the delayed task so the cancel link in shouldOverrideUrlLoading,
                // which reads this flag, asks the page for table data instead of finishing the
                // activity.
                activity.pageLoaded = true;
                if (activity.webView != null) {
                    // The clipboard task runs 50 ms later on the main handler, and only while the
                    // activity still holds a WebView.
                    MainHandler.postDelayed(new ClipboardTask(this, 0), 50L);
                }
                return;
            }
            case 4:
                // Kind 4 acts only on finish: it asks the page for document.readyState and hands
                // the answer, with the view, to WebHeightCallback.
                view.evaluateJavascript("document.readyState", new WebHeightCallback(this, view, 0));
                return;
            case 5: {
                wm_Tablet_EditorMuseView museView = (wm_Tablet_EditorMuseView) host;
                // Same as kind 1 with loaded in place of resumed: false at finish, true at start.
                museView.loaded = false;
                museView.progressBar.setVisibility(View.GONE);
                museView.webView.setVisibility(View.VISIBLE);
                return;
            }
            case 8:
                ((wm_Tablet_TableActivity) host).pageLoaded = true;
                // Kind 8 mirrors kind 2 but posts the tablet ClipboardTask with mode 1 after the
                // same 50 ms.
                MainHandler.postDelayed(new app.ui2.ClipboardTask(this, 1), 50L);
                return;
        }
        // Reached only by kinds without a case, since every case above returns.
        super.onPageFinished(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Object host = this.host;
        switch (this.kind) {
            case 0: {
                AccountTextSupplier supplier = (AccountTextSupplier) ((TagTask) host).supplier;
                synchronized (supplier) {
                    BizLogger.info(supplier.logSession, "biz", "h5ld", SystemClock.elapsedRealtime() + "|" + WebUtils.safeUrl(url));
                    // Empty URLs and URLs ending in .apk skip markLoaded here, so a download link
                    // is not marked loaded when it starts.
                    if (!TextUtils.isEmpty(url) && !url.endsWith(".apk")) {
                        supplier.markLoaded();
                    }
                }
                super.onPageFinished(view, url);
                return;
            }
            case 1: {
                wm_MuseActivity activity = (wm_MuseActivity) host;
                activity.resumed = true;
                // The spinner shows and the WebView hides until onPageFinished reverses both.
                activity.progressBar.setVisibility(View.VISIBLE);
                activity.webView.setVisibility(View.GONE);
                return;
            }
            case 2:
                ((wm_TableActivity) host).pageLoaded = false;
                return;
            case 5: {
                wm_Tablet_EditorMuseView museView = (wm_Tablet_EditorMuseView) host;
                museView.loaded = true;
                museView.progressBar.setVisibility(View.VISIBLE);
                museView.webView.setVisibility(View.GONE);
                return;
            }
            case 8:
                ((wm_Tablet_TableActivity) host).pageLoaded = false;
                return;
        }
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Object host = this.host;
        switch (this.kind) {
            case 0: {
                TagTask task = (TagTask) host;
                AccountTextSupplier supplier = (AccountTextSupplier) task.supplier;
                synchronized (supplier) {
                    // hasError is set under the supplier lock together with the warning log, and
                    // the refresh button is revealed as it is on page finish.
                    supplier.hasError = true;
                    BizLogger.warn(supplier.logSession, "net", "webError", "onReceivedError:" + errorCode + "|" + failingUrl);
                    task.getRefreshButton().setVisibility(View.VISIBLE);
                }
                super.onReceivedError(view, errorCode, description, failingUrl);
                return;
            }
        }
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        Object host = this.host;
        switch (this.kind) {
            case 3: {
                wm_SubscribeActivity activity = (wm_SubscribeActivity) host;
                // Only failures whose request URL contains the pay host count. Errors for other
                // resources are ignored, and for this kind they are not passed to super.
                if (request.getUrl().toString().contains(DisplayUtils.getPayHost())) {
                    // Retry the online page a few times, then fall back to the local copy.
                    if (++activity.pending < 3) {
                        // pending is incremented before the test. Starting from 0, the first and
                        // second errors reload the online page and the third reaches the local
                        // fallback.
                        activity.loadPaymentUrl();
                    } else {
                        // The fallback loads the local index file through a file URI and hides the
                        // privacy layout.
                        String path = Uri.fromFile(activity.indexFile).toString();
                        activity.payWebView.loadUrl(path);
                        activity.privacyLayout.setVisibility(View.GONE);
                    }
                }
                return;
            }
            case 7: {
                wm_Tablet_SettingsSubscribeActivity activity = (wm_Tablet_SettingsSubscribeActivity) host;
                if (request.getUrl().toString().contains(DisplayUtils.getPayHost())) {
                    // Same retry rule as kind 3, counted in counter. Here the privacy layout is
                    // hidden before the local page loads.
                    if (++activity.counter < 3) {
                        activity.loadPageUrl();
                    } else {
                        activity.privacyLayout.setVisibility(View.GONE);
                        String path = Uri.fromFile(activity.indexFile).toString();
                        activity.payWebView.loadUrl(path);
                    }
                }
                return;
            }
        }
        super.onReceivedError(view, request, error);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        Object host = this.host;
        switch (this.kind) {
            case 0: {
                AccountTextSupplier supplier = (AccountTextSupplier) ((TagTask) host).supplier;
                synchronized (supplier) {
                    Activity activity = supplier.activity;
                    // When the supplier has no activity, the branch returns without logging or
                    // posting anything.
                    if (activity != null) {
                        BizLogger.warn(supplier.logSession, "net", "SSLError", "2-" + error);
                        // The decision on the SslErrorHandler is made by SslRunnable, mode 1, on
                        // the activity's UI thread.
                        activity.runOnUiThread(new SslRunnable(supplier, activity, handler, 1));
                    }
                }
                return;
            }
        }
        super.onReceivedSslError(view, handler, error);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        switch (this.kind) {
            case 0: {
                // Kind 0 serves pay-page assets from local disk while the shared manager is
                // enabled. The result stays null, so the WebView loads from the network, whenever
                // the manager is disabled, the URL has no mapping, the file is missing or opening
                // it fails.
                LocalWebPayManager manager = LocalWebPayHolder.instance;
                WebResourceResponse response = null;
                if (manager.isEnabled()) {
                    String localPath;
                    if (manager.isEnabled()) {
                        // Strip the query string before looking up the local file.
                        String key;
                        int queryIndex;
                        // The query string is dropped before lookup: a URL ending in app.js?v=3 is
                        // looked up as the same URL ending in app.js. A URL without '?' is used
                        // whole.
                        if (!TextUtils.isEmpty(url) && (queryIndex = url.indexOf('?')) != -1) {
                            key = url.substring(0, queryIndex);
                        } else {
                            key = url;
                        }
                        // fileMap gives a path relative to baseDir. An absent or empty entry logs
                        // the URL and leaves localPath empty, which skips the file step below.
                        if (!TextUtils.isEmpty((String) manager.fileMap.get(key))) {
                            localPath = manager.baseDir + "/" + (String) manager.fileMap.get(key);
                        } else {
                            FileCopier.info("LocalWebPayManager", "getLocalFilePath get null, url\uff1a" + url);
                            localPath = "";
                        }
                    } else {
                        localPath = "";
                    }

                    FileCopier.info("LocalWebPayManager", "getLocalFilePath result:" + localPath);
                    if (!TextUtils.isEmpty(localPath)) {
                        File file = new File(localPath);
                        if (file.exists()) {
                            try {
                                FileInputStream stream = new FileInputStream(file);
                                // The MIME type comes from the text after the last '.', so a path
                                // ending in app.js is looked up as "js". An unknown extension
                                // gives null.
                                String mimeType = MimeTypeMap.getSingleton()
                                        .getMimeTypeFromExtension(localPath.substring(localPath.lastIndexOf(".") + 1));
                                HashMap<String, String> headers = new HashMap<>();
                                // Adds an allow-any-origin CORS header to the local response.
                                headers.put("Access-Control-Allow-Origin", "*");
                                response = new WebResourceResponse(mimeType, "UTF-8", stream);
                                response.setResponseHeaders(headers);
                            } catch (Throwable throwable) {
                                // Any failure here is logged and leaves response null.
                                FileCopier.error(throwable);
                            }
                        }
                    }

                    if (response != null) {
                        FileCopier.info("mspl", "shouldInterceptRequest return not null, url=" + url);
                    }
                }
                return response;
            }
        }
        return super.shouldInterceptRequest(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Object host = this.host;
        switch (this.kind) {
            case 0: {
                AccountTextSupplier supplier = (AccountTextSupplier) ((TagTask) host).supplier;
                synchronized (supplier) {
                    // Empty URLs fall to the default. Every non-empty URL returns true from some
                    // branch, so the WebView itself never navigates to it.
                    if (!TextUtils.isEmpty(url)) {
                        Activity activity = supplier.activity;
                        if (activity == null) {
                            // Without an activity the URL is consumed and nothing happens.
                            return true;
                        }
                        // WebUtils.handleUrl gets the first chance; when it reports the URL
                        // handled, nothing else runs.
                        if (WebUtils.handleUrl(activity, url, supplier.logSession)) {
                            return true;
                        }
                        if (url.startsWith("alipayjsbridge://")) {
                            // Cuts the 17-character bridge scheme prefix and passes the remainder
                            // to handleBridgeCall.
                            supplier.handleBridgeCall(url.substring(17));
                        } else if (TextUtils.equals(url, "sdklite://h5quit")) {
                            // Only the exact quit URL matches; it closes the page through
                            // finishPage(false).
                            supplier.finishPage(false);
                        } else if (!url.startsWith("http://") && !url.startsWith("https://")) {
                            // Any other non-http(s) scheme goes to the system as ACTION_VIEW. A
                            // failure, such as no app for the scheme, is recorded in the session's
                            // error log when a session exists and is otherwise dropped.
                            try {
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(url));
                                activity.startActivity(intent);
                            } catch (Throwable throwable) {
                                LogSession session = supplier.logSession;
                                if (session != null) {
                                    ErrorLogger errorLogger = session.errorLogger;
                                    String simpleName = throwable.getClass().getSimpleName();
                                    errorLogger.record("biz", simpleName, ErrorLogger.stackTrace(throwable));
                                }
                            }
                        } else {
                            // http and https links go to linkHandler instead of loading in place.
                            supplier.linkHandler.open(url);
                        }
                        return true;
                    }
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        }
        return super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Object host = this.host;
        switch (this.kind) {
            case 1: {
                wm_MuseActivity activity = (wm_MuseActivity) host;
                String link = request.getUrl().toString();
                // Links outside the idea prefix load normally. Every link under it returns true,
                // including unknown idea commands, which do nothing.
                if (!link.startsWith("renbevio://idea/")) {
                    return super.shouldOverrideUrlLoading(view, request);
                }

                if (link.startsWith("renbevio://idea/?new_sheet_with_text=")) {
                    try {
                        // 37 is the length of the new_sheet_with_text prefix, cut after decoding.
                        // Non-empty text becomes a heading line, so "Plan" gives "# Plan\n"; empty
                        // text stays empty.
                        String text = URLDecoder.decode(DisplayUtils.extractParam(link), "UTF-8").substring(37);
                        String sheet = !TextUtils.isEmpty(text) ? "# " + text + "\n" : text;
                        int code = wm_MuseActivity.DEFAULT_CODE;
                        activity.openSheet(sheet);
                    } catch (UnsupportedEncodingException e) {
                        // UTF-8 is a standard charset every Java runtime supports, so URLDecoder
                        // does not throw this for it.
                        throw new RuntimeException(e);
                    }
                } else if (link.startsWith("renbevio://idea/?new_sheet_with_ai=")) {
                    try {
                        // 35 is the length of the new_sheet_with_ai prefix. The rest is split at
                        // the first "&type=" (6 characters), so "notes&type=outline" gives text
                        // "notes" and type "outline". Both parts must be non-empty.
                        String payload = URLDecoder.decode(DisplayUtils.extractParam(link), "UTF-8").substring(35);
                        if (payload.contains("&type=")) {
                            int typeIndex = payload.indexOf("&type=");
                            String text = payload.substring(0, typeIndex);
                            String type = payload.substring(typeIndex + 6);
                            if (!TextUtils.isEmpty(text) && !TextUtils.isEmpty(type)) {
                                int code = wm_MuseActivity.DEFAULT_CODE;
                                // There are three outcomes. If the privacy screen has not been
                                // shown, MuseTask runs on the main runner. If AI is active, the
                                // invite is sent at once. Otherwise the spinner shows and an
                                // ai-status request goes out, with ThreeValueCallback mode 3
                                // carrying text and type to the response.
                                if (!AccountManager.getInstance().aiPrivacyShown) {
                                    TaskRunner.execute("main", new MuseTask(activity, type, 0));
                                } else if (AccountManager.getInstance().isAiActive()) {
                                    activity.sendInvite(text, type);
                                } else {
                                    activity.progressBar.setVisibility(View.VISIBLE);
                                    IdentityProvider provider = IdentityProvider.getMainProvider();
                                    androidx.transition.ThreeValueCallback callback = new androidx.transition.ThreeValueCallback(activity, text, type, 3);
                                    new HttpRequest("ai-status", AccountManager.getInstance().getToken(), null,
                                            new ResponseDispatcher(provider, callback, 25)).sendDefault();
                                }
                            }
                        }
                    } catch (UnsupportedEncodingException e) {
                        throw new RuntimeException(e);
                    }
                } else if (link.startsWith("renbevio://idea/?type=upgrade")) {
                    int code = wm_MuseActivity.DEFAULT_CODE;
                    // upgrade opens wm_SubscribeActivity, while reload and refresh-error both call
                    // loadMuse.
                    activity.launchActivity(activity, wm_SubscribeActivity.class, 0);
                } else if (link.startsWith("renbevio://idea/?type=reload")) {
                    int code = wm_MuseActivity.DEFAULT_CODE;
                    activity.loadMuse();
                } else if (link.startsWith("renbevio://idea/?type=refresh-error")) {
                    int code = wm_MuseActivity.DEFAULT_CODE;
                    activity.loadMuse();
                }
                return true;
            }

            case 2: {
                wm_TableActivity activity = (wm_TableActivity) host;
                String link = request.getUrl().toString();
                // Only exact matches are handled: paste, copy and cancel return true. Any other
                // URL, including other table paths, loads normally.
                if ("renbevio://table/paste".equals(link)) {
                    int tableCode = wm_TableActivity.DEFAULT_TYPE;
                    String pasteText = "";
                    // With no clipboard service or no primary clip, pasteText stays empty and no
                    // script is sent, but the link is still consumed.
                    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboard != null && clipboard.hasPrimaryClip()) {
                        ClipData clip = clipboard.getPrimaryClip();
                        if (clip != null) {
                            // Prefer the original text attached as the second clip item.
                            boolean fromOriginal = false;
                            Intent intent;
                            // When the second item carries an intent, its "co.renbevio.original"
                            // extra wins and the first item is skipped, even if that extra is
                            // null. A null extra pastes nothing.
                            if (clip.getItemCount() > 1 && (intent = clip.getItemAt(1).getIntent()) != null) {
                                pasteText = intent.getStringExtra("co.renbevio.original");
                                fromOriginal = true;
                            }

                            // The first item's text is used only when the second-item intent path
                            // was not taken.
                            if (!fromOriginal && clip.getItemCount() > 0) {
                                ClipData.Item item = clip.getItemAt(0);
                                if (item.getText() != null) {
                                    pasteText = item.getText().toString();
                                }
                            }
                        }
                    }

                    if (!TextUtils.isEmpty(pasteText)) {
                        // Escape the text for a JavaScript template literal.
                        String script = androidx.activity.result.StringConcatUtils.l("window.set_table_paste_data(`",
                                pasteText.replace("\\", "\\\\").replace("`", "\\`").replace("${", "\\${"), "`);");
                        // The script runs on the UI thread through ActionRunnable2 mode 4, with no
                        // result callback.
                        activity.runOnUiThread(new ActionRunnable2((Object) activity, (Object) script, (Object) null, 4));
                    }

                    return true;
                } else if ("renbevio://table/copy".equals(link)) {
                    // Copy work runs on the main task runner through ClipboardTask mode 1; the
                    // page-finish path uses mode 0.
                    TaskRunner.execute("main", new ClipboardTask(this, 1));
                    return true;
                } else {
                    if ("renbevio://table/cancel".equals(link)) {
                        int tableCode = wm_TableActivity.DEFAULT_TYPE;
                        // Before the page has loaded, cancel simply finishes the activity. After
                        // that, the page returns 'TEXT:' plus the table JSON, which ActionListener
                        // passes to TableToggleListener.
                        if (!activity.pageLoaded) {
                            activity.finish();
                        } else {
                            TableToggleListener toggleListener = new TableToggleListener(activity, 0);
                            ActionListener actionListener = new ActionListener(activity, toggleListener, 0);
                            activity.runOnUiThread(new ActionRunnable2(activity, "'TEXT:' + JSON.stringify(get_table_data());", actionListener, 4));
                        }

                        return true;
                    }

                    return super.shouldOverrideUrlLoading(view, request);
                }
            }

            case 3: {
                wm_SubscribeActivity activity = (wm_SubscribeActivity) host;
                String link = request.getUrl().toString();
                if (link.startsWith("renbevio://pay/")) {
                    int flag = wm_SubscribeActivity.DEFAULT_FLAG;
                    // 15 strips the pay prefix. An empty remainder starts no payment but still
                    // returns true.
                    String path = link.substring(15);
                    if (!TextUtils.isEmpty(path)) {
                        String productId = "";
                        // The prefix sets the pay type in state: subscription/ is 0, ai/ is 1,
                        // subscription+ai/ is 2. The cuts 13, 3 and 16 are those prefix lengths. Any
                        // other path leaves state as it was and sends an empty product id.
                        if (path.startsWith("subscription/")) {
                            activity.state = 0;
                            productId = path.substring(13);
                        } else if (path.startsWith("ai/")) {
                            activity.state = 1;
                            productId = path.substring(3);
                        } else if (path.startsWith("subscription+ai/")) {
                            activity.state = 2;
                            productId = path.substring(16);
                        }

                        // Loading shows before the Stripe request, and SubscribeResultCallback
                        // receives the result. For example, a pay/ai/pro_1 link sets state 1 and
                        // sends product id pro_1.
                        activity.setLoading(true);
                        IdentityProvider.getMainProvider().payStripe(productId, new SubscribeResultCallback(activity, 0));
                    }
                } else {
                    if (!link.startsWith("renbevio://link/")) {
                        return super.shouldOverrideUrlLoading(view, request);
                    }

                    int flag = wm_SubscribeActivity.DEFAULT_FLAG;
                    // 16 strips the link prefix. The remainder must itself be a full URI and is
                    // opened externally with ACTION_VIEW.
                    String target = link.substring(16);
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(target)));
                }

                return true;
            }

            case 5: {
                wm_Tablet_EditorMuseView museView = (wm_Tablet_EditorMuseView) host;
                String link = request.getUrl().toString();
                if (!link.startsWith("renbevio://idea/")) {
                    return super.shouldOverrideUrlLoading(view, request);
                }

                // Same prefix cut and heading rule as kind 1.
                if (link.startsWith("renbevio://idea/?new_sheet_with_text=")) {
                    try {
                        String text = URLDecoder.decode(DisplayUtils.extractParam(link), "UTF-8").substring(37);
                        String sheet = !TextUtils.isEmpty(text) ? "# " + text + "\n" : text;
                        int mode = wm_Tablet_EditorMuseView.DEFAULT_MODE;
                        museView.sendMessage(sheet);
                    } catch (UnsupportedEncodingException e) {
                        throw new RuntimeException(e);
                    }
                } else if (link.startsWith("renbevio://idea/?new_sheet_with_ai=")) {
                    try {
                        String payload = URLDecoder.decode(DisplayUtils.extractParam(link), "UTF-8").substring(35);
                        if (payload.contains("&type=")) {
                            int typeIndex = payload.indexOf("&type=");
                            String text = payload.substring(0, typeIndex);
                            String type = payload.substring(typeIndex + 6);
                            if (!TextUtils.isEmpty(text) && !TextUtils.isEmpty(type)) {
                                // An AI request needs a live delegate fragment that is added and
                                // whose host activity grants the type through checkFeatureAccess.
                                // Otherwise the link is consumed silently.
                                Reference delegate = museView.delegate;
                                if (delegate != null && delegate.get() != null) {
                                    Fragment fragment = (TabletEditorFragment) (FragmentRef) museView.delegate.get();
                                    if (fragment.isAdded()
                                            && ((wm_Tablet_MainActivity) fragment.requireActivity()).checkFeatureAccess(type, true)) {
                                        // If AI is active, the mention is inserted now. Otherwise
                                        // the spinner shows and ai-status is queried with
                                        // ThreeValueCallback mode 8 carrying text and type.
                                        if (AccountManager.getInstance().isAiActive()) {
                                            museView.insertMention(text, type);
                                        } else {
                                            museView.progressBar.setVisibility(View.VISIBLE);
                                            IdentityProvider provider = IdentityProvider.getMainProvider();
                                            androidx.transition.ThreeValueCallback callback = new androidx.transition.ThreeValueCallback(museView, text, type, 8);
                                            new HttpRequest("ai-status", AccountManager.getInstance().getToken(), null,
                                                    new ResponseDispatcher(provider, callback, 25)).sendDefault();
                                        }
                                    }
                                }
                            }
                        }
                    } catch (UnsupportedEncodingException e) {
                        throw new RuntimeException(e);
                    }
                } else if (link.startsWith("renbevio://idea/?type=upgrade")) {
                    Reference delegate = museView.delegate;
                    // On tablet, upgrade only dismisses the fragment's popup, and only while the
                    // delegate still references one.
                    if (delegate != null && delegate.get() != null) {
                        ((TabletEditorFragment) (FragmentRef) museView.delegate.get()).dismissPopup();
                    }
                } else if (link.startsWith("renbevio://idea/?type=reload")) {
                    int mode = wm_Tablet_EditorMuseView.DEFAULT_MODE;
                    museView.refresh();
                } else if (link.startsWith("renbevio://idea/?type=refresh-error")) {
                    int mode = wm_Tablet_EditorMuseView.DEFAULT_MODE;
                    museView.refresh();
                } else if (link.startsWith("renbevio://idea/?type=show_input_dialog")) {
                    // show_input_dialog and input_get_focus post EditorMuseRunnable modes 0 and 1
                    // after 100 ms.
                    MainHandler.postDelayed(new EditorMuseRunnable(this, 0), 100L);
                } else if (link.startsWith("renbevio://idea/?type=input_get_focus")) {
                    MainHandler.postDelayed(new EditorMuseRunnable(this, 1), 100L);
                }
                return true;
            }

            case 7: {
                wm_Tablet_SettingsSubscribeActivity activity = (wm_Tablet_SettingsSubscribeActivity) host;
                String link = request.getUrl().toString();
                // Mirrors kind 3: the same prefixes, pay type values (kept in pageIndex) and cut
                // lengths, with loading shown before payment.
                if (link.startsWith("renbevio://pay/")) {
                    int flag = wm_Tablet_SettingsSubscribeActivity.defaultValue;
                    String path = link.substring(15);
                    if (!TextUtils.isEmpty(path)) {
                        String productId = "";
                        if (path.startsWith("subscription/")) {
                            activity.pageIndex = 0;
                            productId = path.substring(13);
                        } else if (path.startsWith("ai/")) {
                            activity.pageIndex = 1;
                            productId = path.substring(3);
                        } else if (path.startsWith("subscription+ai/")) {
                            activity.pageIndex = 2;
                            productId = path.substring(16);
                        }

                        activity.setLoadingVisible(true);
                        // The payment result arrives in SubscribeResultListener. The link branch
                        // below behaves as in kind 3.
                        IdentityProvider.getMainProvider().payStripe(productId, new SubscribeResultListener(activity, 0));
                    }
                } else {
                    if (!link.startsWith("renbevio://link/")) {
                        return super.shouldOverrideUrlLoading(view, request);
                    }

                    int flag = wm_Tablet_SettingsSubscribeActivity.defaultValue;
                    String target = link.substring(16);
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(target)));
                }

                return true;
            }

            case 8: {
                wm_Tablet_TableActivity activity = (wm_Tablet_TableActivity) host;
                String link = request.getUrl().toString();
                // Same paste, copy and cancel handling as kind 2, with ActionRunnable2 mode 17.
                // Every matched link returns through the single true at the end.
                if ("renbevio://table/paste".equals(link)) {
                    int tableTag = wm_Tablet_TableActivity.DEFAULT_TAG;
                    String pasteText = "";
                    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboard.hasPrimaryClip()) {
                        ClipData clip = clipboard.getPrimaryClip();
                        if (clip != null) {
                            boolean fromOriginal = false;
                            Intent intent;
                            if (clip.getItemCount() > 1 && (intent = clip.getItemAt(1).getIntent()) != null) {
                                pasteText = intent.getStringExtra("co.renbevio.original");
                                fromOriginal = true;
                            }

                            if (!fromOriginal && clip.getItemCount() > 0) {
                                ClipData.Item item = clip.getItemAt(0);
                                if (item.getText() != null) {
                                    pasteText = item.getText().toString();
                                }
                            }
                        }
                    }

                    if (!TextUtils.isEmpty(pasteText)) {
                        String script = androidx.activity.result.StringConcatUtils.l("window.set_table_paste_data(`",
                                pasteText.replace("\\", "\\\\").replace("`", "\\`").replace("${", "\\${"), "`);");
                        activity.runOnUiThread(new ActionRunnable2((Object) activity, (Object) script, (Object) null, 17));
                    }
                } else if ("renbevio://table/copy".equals(link)) {
                    // Copy uses the tablet ClipboardTask with mode 0, while onPageFinished posts
                    // mode 1.
                    TaskRunner.execute("main", new app.ui2.ClipboardTask(this, 0));
                } else {
                    if (!"renbevio://table/cancel".equals(link)) {
                        return super.shouldOverrideUrlLoading(view, request);
                    }

                    int tableTag = wm_Tablet_TableActivity.DEFAULT_TAG;
                    if (!activity.pageLoaded) {
                        // Before loading has finished, cancel calls closeTable. After that, the
                        // table text goes through ActionListener mode 1 to TableRequest.
                        activity.closeTable();
                    } else {
                        TableRequest tableRequest = new TableRequest(activity, 0);
                        ActionListener actionListener = new ActionListener(activity, tableRequest, 1);
                        activity.runOnUiThread(new ActionRunnable2(activity, "'TEXT:' + JSON.stringify(get_table_data());", actionListener, 17));
                    }
                }

                return true;
            }
        }
        // Kinds without a case here, such as 0 and 4, end up in super, which forwards to the
        // String overload; that is where kind 0 links are handled.
        return super.shouldOverrideUrlLoading(view, request);
    }
}
