/*
 * Hosts a web page inside the tablet editor pane, with a progress bar and a full-screen button
 * layered in one inflated layout. The constructor configures the WebView, records account,
 * subscription, AI and network state as "1"/"0" strings, and registers a default-network callback
 * that attach and detach keep paired through a flag. refresh either hides the pane for signed-out
 * users or queues a task on the "main" runner, and setVisibility calls refresh only once the
 * stored sync time is stale. The static helpers and sendMessage reach the owning
 * TabletEditorFragment and its activity through a weak delegate, so they do nothing until
 * set_delegate has been called.
 */
package co.renbevio.android.tablet;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.ScreenButtonClickListener;

import app.ai.AiChatManager;
import app.ai.ChatMessage;
import app.sheet.Group;
import app.sheet.GroupManager;
import app.sheet.UiActionTask;
import app.sync.DisplayUtils;
import app.sync.SessionState;
import app.sync.TaskRunner;
import app.sync.AccountManager;
import app.ui.MuseNetworkCallback;
import app.ui2.FragmentRef;
import app.ui2.GroupFragment;
import app.ui2.SheetFragment;
import app.ui2.TabletEditorFragment;
import app.webview.DispatchWebViewClient;
import app.webview.WebPageHost;

import pro.renbevio.android.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class wm_Tablet_EditorMuseView extends FrameLayout implements WebPageHost {
  public final Context context;
  public final View rootView;
  public final WebView webView;
  public final ProgressBar progressBar;
  public final ImageView fullButton;
  /**
   * Held weakly, so the pane never keeps the fragment alive; every user checks both the reference
   * and get() and does nothing when either is null.
   */
  public WeakReference<FragmentRef> delegate;
  public boolean loaded;
  private final MuseNetworkCallback networkCallback;
  /**
   * Tracks whether networkCallback is currently registered, so registration and unregistration
   * stay paired across attach and detach and the callback is never registered twice.
   */
  private boolean networkCallbackRegistered;

  public File cacheFile;
  public String pageUrl;

  /**
   * Filled in the constructor; the flags hold the strings "1" or "0" rather than booleans, and
   * networkConnected starts as "1" only when an active network reports itself connected.
   */
  public String accountId;
  public String subscribedFlag;
  public String museFlag;
  public String networkConnected;

  public static final int DEFAULT_MODE = 0;
  public static final int defaultIndex = 0;
  /**
   * The theme the page was last filled for; the editor pane reloads the page when it changes.
   */
  public String themeName;

  public wm_Tablet_EditorMuseView(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);

    // The client receives this view as its WebPageHost, the interface whose getWebView and
    // getProgressBar this class implements.
    WebViewClient webViewClient = new DispatchWebViewClient(5, this);

    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    this.context = context;
    this.setClickable(true);
    // Inflated with no parent so nothing is attached yet; the -1 sizes are MATCH_PARENT in both
    // directions, and addView then makes it the frame's only child.
    this.rootView = inflater.inflate(R.layout.wm_tablet_layout_muse, null);
    rootView.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
    this.addView(rootView);

    this.webView = rootView.findViewById(R.id.webview);
    this.progressBar = rootView.findViewById(R.id.progree);
    this.fullButton = rootView.findViewById(R.id.full_btn);
    fullButton.setOnClickListener(new ScreenButtonClickListener(11, this));
    int height = this.get_statusbar_height();
    // The cast to FrameLayout params works because addView replaced the LinearLayout params with
    // the frame's own type; the top margin keeps the page below the status bar.
    LayoutParams rootParams = (LayoutParams)rootView.getLayoutParams();
    rootParams.topMargin = height;
    WebSettings webSettings = webView.getSettings();
    webSettings.setJavaScriptEnabled(true);
    webSettings.setUseWideViewPort(true);
    webSettings.setLoadWithOverviewMode(true);
    webSettings.setAllowFileAccess(true);
    webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
    webSettings.setLoadsImagesAutomatically(true);
    webSettings.setDefaultTextEncodingName("utf-8");
    // Passing true clears the disk cache too, so each newly built pane loads its page without
    // cached files.
    this.webView.clearCache(true);
    this.webView.setWebViewClient(webViewClient);
    accountId = AccountManager.getInstance().getUsername();
    subscribedFlag = AccountManager.getInstance().isSubscribed() ? "1" : "0";
    museFlag = AccountManager.getInstance().isAiActive() ? "1" : "0";
    // Stamping the time here means that showing the pane within three hours of construction does
    // not trigger a refresh from setVisibility.
    SessionState.getInstance().lastSyncTime = System.currentTimeMillis();
    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
    if (networkInfo != null && networkInfo.isConnected()) {
      networkConnected = "1";
    } else {
      networkConnected = "0";
    }
    // Registered right away so network changes are reported even before attachment; the flag then
    // stops onAttachedToWindow from registering a second time.
    networkCallback = new MuseNetworkCallback(this,1);
    connectivityManager.registerDefaultNetworkCallback(networkCallback);
    networkCallbackRegistered = true;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Re-registers only after an earlier detach cleared the flag; the first attach finds the
    // constructor's registration still in place.
    if (!networkCallbackRegistered) {
      ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      connectivityManager.registerDefaultNetworkCallback(networkCallback);
      networkCallbackRegistered = true;
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // Unregistering stops system callbacks into a detached view, and clearing the flag lets a
    // later attach register again.
    if (networkCallbackRegistered) {
      ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      connectivityManager.unregisterNetworkCallback(networkCallback);
      networkCallbackRegistered = false;
    }
  }

  /**
   * Switches the main activity to layout mode 1 when the delegate fragment is added; the call is
   * skipped when the mode is already 1, and nothing happens without a live delegate.
   */
  public static void showFullScreen(wm_Tablet_EditorMuseView view) {
    if (view.delegate != null && view.delegate.get() != null) {
      Fragment fragment = (TabletEditorFragment) view.delegate.get();
      if (fragment.isAdded() && ((wm_Tablet_MainActivity) fragment.requireActivity()).layoutMode != 1) {
        ((wm_Tablet_MainActivity) fragment.requireActivity()).setLayoutMode(1);
      }
    }
  }

  /**
   * The page opened an input (its input dialog, or focus on its field): the editor pane's focus and
   * keyboard tool bar are dropped so the page's field gets the soft keyboard. Nothing happens while
   * the pane is gone or detached.
   */
  public static void restoreMainActivity(wm_Tablet_EditorMuseView view) {
    if (view.delegate != null && view.delegate.get() != null) {
      TabletEditorFragment fragment = (TabletEditorFragment) view.delegate.get();
      if (fragment.isAdded()) {
        fragment.toolPanelShown = false;
        fragment.editor.clearFocus();
        ((wm_Tablet_MainActivity) fragment.requireActivity()).hideKeyboard();
        view.webView.requestFocus();
      }
    }
  }

  /**
   * Signed-out users get the pane hidden; otherwise UiActionTask 3 is queued on the "main" runner
   * rather than run inline. Hiding goes through the overridden setVisibility, which acts only on
   * VISIBLE, so it cannot loop back into refresh.
   */
  public final void refresh() {
    AccountManager userAccount = AccountManager.getInstance();
    if (!userAccount.isLoggedIn()) {
      this.setVisibility(GONE);
    } else {
      UiActionTask uiActionTask = new UiActionTask(3, this);
      TaskRunner.execute("main", uiActionTask);
    }
  }

  /**
   * Saves the prompt and result, then writes a reference to the saved conversation into a sheet; a
   * null or empty id stops here. Only the user prompt is encoded into the reference. With id "42"
   * the content begins "![ait:42?" and ends with "]" and a newline.
   */
  public final void insertMention(String prompt, String result) {
    String id = AiChatManager.getInstance().saveConversation(prompt, null, result);
    if (!TextUtils.isEmpty(id)) {
      ArrayList<ChatMessage> messages = new ArrayList<>();
      messages.add(new ChatMessage("user", prompt));
      String encoded = AiChatManager.encodeMessages(messages);
      String content = "![ait:" + id + "?" + encoded + "]\n";
      this.sendMessage(content);
    }
  }

  /**
   * Needs a live, added delegate fragment. It collapses every group, selects group "0", sets the
   * session token to "0", lets the group list apply the change, and calls openSheet(1, "0",
   * content) on the sheet list. Either fragment may be null and is then skipped, and refresh runs
   * last.
   */
  public final void sendMessage(String content) {
    if (this.delegate != null && this.delegate.get() != null) {
      Fragment fragment = (TabletEditorFragment) this.delegate.get();
      if (!fragment.isAdded()) {
        return;
      }
      Group group = GroupManager.getInstance().findById("0");
      GroupManager.getInstance().collapseAll();
      group.setSelected(true);
      SessionState.getInstance().token = "0";
      wm_Tablet_MainActivity activity = (wm_Tablet_MainActivity) fragment.requireActivity();
      GroupFragment groupFragment = activity.groupFragment;
      if (groupFragment != null) {
        groupFragment.applyChanges(null);
      }
      SheetFragment sheetFragment = activity.sheetListFragment;
      if (sheetFragment != null) {
        sheetFragment.openSheet(1, "0", content);
      }
      this.refresh();
    }
  }

  public void set_delegate(@NonNull FragmentRef FragmentRef) {
    this.delegate = new WeakReference(FragmentRef);
  }

  @SuppressLint("InternalInsetResource")
  public int get_statusbar_height() {
    int result = DisplayUtils.dpToPx(24.0F, true);
    int resourceId = this.context.getResources().getIdentifier("status_bar_height", "dimen", "android");
    if (resourceId > 0) {
      return this.context.getResources().getDimensionPixelSize(resourceId);
    }
    return result;
  }

  @Override
  public void setVisibility(int visibility) {
    super.setVisibility(visibility);
    // Example: 181 minutes after lastSyncTime is 10,860,000 ms, which is over 10,800,000, so the
    // page refreshes and the stamp restarts; at 179 minutes nothing happens, and hiding never
    // refreshes.
    if (View.VISIBLE == visibility) {
      SessionState sessionState = SessionState.getInstance();
      long currentTime = System.currentTimeMillis();
      // reload when the last load is more than three hours old
      if (currentTime - sessionState.lastSyncTime > 60000 * 180) {
        this.refresh();
        SessionState.getInstance().lastSyncTime = System.currentTimeMillis();
      }
    }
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
