/*
 * Carries the result of background work back to a screen or manager, choosing by kind how to apply
 * it. Each instance holds a kind, a target that is cast to the type that kind expects, a payload
 * and a success flag. Kinds 0 and 4 show an exported image in a web view, and kind 1 and the
 * default open a payment order and start a refresh timer. Kind 2 merges a sync response into the
 * local sheets table inside one transaction, kind 3 registers a listener and queues a sheet task,
 * and kind 5 opens the AI privacy screen. A target of the wrong type for its kind fails with a
 * ClassCastException.
 */
package app.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import co.renbevio.android.activities.settings.wm_SubscribeActivity;
import co.renbevio.android.activities.wm_AIPrivacyActivity;
import co.renbevio.android.activities.wm_ExportPreviewActivity;
import co.renbevio.android.tablet.wm_Tablet_MainActivity;
import co.renbevio.android.tablet.wm_Tablet_SettingsSubscribeActivity;

import com.google.common.util.concurrent.Monitor;

import java.io.File;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;

import pro.renbevio.android.R;

import app.sheet.ActionCallback;
import app.sheet.BoolActionTask;
import app.sheet.SheetManager;
import app.sync.SheetDatabase;
import app.sync.SyncManager;
import app.sync.SyncTask2;
import app.sync.TaskRunner;
import app.sync.AccountManager;
import app.theme.ThemeManager;
import app.ui2.BaseTabletActivity;
import app.ui2.ExportPreviewFragment;
import app.ui2.SubscribeStartRunnable;

public final class MultiTaskRunnable implements Runnable {
    /**
     * Selects the branch in run: 0 through 5 each have their own branch, and any other value takes
     * the tablet subscribe branch.
     */
    public final int kind;
    /**
     * Kind 0 needs an export preview activity, 1 a subscribe activity, 2 a SyncManager, 3 a
     * SheetManager, 4 an ExportPreviewFragment and 5 a tablet main activity; any other kind needs
     * a tablet subscribe settings activity.
     */
    public final Object target;
    /**
     * Per kind, the payload is a file path for 0 and 4, a response map for 1, 2 and the default,
     * an ActionCallback or null for 3, and a type string for 5.
     */
    public final Object payload;
    /**
     * Success flag for kinds 0, 1, 2, 4 and the default. Kind 3 passes it on to its task, and kind
     * 5 puts it into the extras as "muse".
     */
    public final boolean flag;

    public MultiTaskRunnable(int kind, Object target, Object payload, boolean flag) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.flag = flag;
    }

    @Override
    public final void run() {
        int mode = this.kind;
        boolean ok = this.flag;
        Object host = this.target;
        Object param = this.payload;
        switch (mode) {
            case 0:
                wm_ExportPreviewActivity previewHost = (wm_ExportPreviewActivity) host;
                String path = (String) param;

                // Before the result is checked, the export web view is shrunk to 800 by 100, loses
                // its client, loads about:blank and is dropped from the activity, and the loading
                // bar is hidden. This cleanup therefore runs on success and failure alike.
                previewHost.exportWebView.setLayoutParams(new FrameLayout.LayoutParams(800, 100));
                previewHost.exportWebView.setWebViewClient(null);
                previewHost.exportWebView.loadUrl("about:blank");
                previewHost.exportWebView = null;
                previewHost.loadingBar.setVisibility(View.GONE);

                if (ok) {
                    previewHost.imageFile = new File(path);
                    previewHost.previewWebView.setVisibility(View.VISIBLE);

                    String loadImageWebViewHtml = "<html><style type='text/css'>body{margin:auto auto;text-align:center;}</style><head></head><body><img src=\"file://" + previewHost.imageFile.getAbsolutePath() + "\" style=\"width: " +
                            "100%" +
                            ";\"></body></html>";

                    // The page is loaded as UTF-8 HTML with an empty base URL, and the menu view
                    // is then hidden.
                    previewHost.previewWebView.loadDataWithBaseURL("", loadImageWebViewHtml, "text/html", "utf-8", "");
                    previewHost.menuView.setVisibility(View.GONE);
                    previewHost.template.getClass();
                }
                else {
                    // Failure shows a long export_failed toast; the cleanup above has already run.
                    Toast.makeText(previewHost, R.string.export_failed, Toast.LENGTH_LONG).show();
                } // end if (ok)
                return;
            case 1:
                wm_SubscribeActivity subscribeHost = (wm_SubscribeActivity) host;
                HashMap<String, Object> orderMap = (HashMap<String, Object>) param;

                int MSG_ORDER_COMPLETE = wm_SubscribeActivity.DEFAULT_FLAG;
                // Loading is turned off before the result is checked, so the spinner stops whether
                // or not the order succeeded.
                subscribeHost.setLoading(false);

                if (ok) {
                    // In the response map, "url" is the page to open and "order_sn" is the order
                    // id, which is stored in lastUrl. Both must be non-empty for anything further
                    // to happen.
                    String url = (String) orderMap.get("url");
                    subscribeHost.lastUrl = (String) orderMap.get("order_sn");

                    if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(subscribeHost.lastUrl)) {
                        // The order id is added to activeTasks and the url opens through an
                        // ACTION_VIEW intent. A new Timer is then stored before a
                        // TargetActionRunnable with code 19 is queued on the main runner.
                        subscribeHost.activeTasks.add(subscribeHost.lastUrl);

                        if (!TextUtils.isEmpty(url)) {
                            Intent responseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            subscribeHost.startActivity(responseIntent);
                        }

                        if (!TextUtils.isEmpty(subscribeHost.lastUrl)) {
                            subscribeHost.refreshTimer = new Timer();
                            TaskRunner.execute("main", new androidx.constraintlayout.helper.widget.TargetActionRunnable(19, subscribeHost));
                        }
                    }
                }
                else {
                    Toast.makeText(subscribeHost, subscribeHost.getResources().getString(R.string.order_error), Toast.LENGTH_SHORT).show();
                }
                return;
            case 2:
                // Here the target is the SyncManager that may later receive the follow-up
                // SyncTask2.
                SyncManager syncManager = (SyncManager) host;
                HashMap<String, Object> syncPayload = (HashMap<String, Object>) param;

                // A false flag skips the whole sync branch. The merge also needs both the
                // "article" and "delete" lists and a logged-in account. The follow-up check at the
                // end still runs when those are missing.
                if (ok) {
                    ArrayList<HashMap<String, Object>> syncArticles = (ArrayList<HashMap<String, Object>>) syncPayload.get("article");
                    ArrayList<HashMap<String, Object>> deletedArticles = (ArrayList<HashMap<String, Object>>) syncPayload.get("delete");

                    if (syncArticles != null && deletedArticles != null) {
                        SheetManager sheetManager = SheetManager.getInstance();
                        sheetManager.getClass();

                        AccountManager userAccount3 = AccountManager.getInstance();

                        if (userAccount3.isLoggedIn()) {
                            SheetDatabase axiomData = SheetDatabase.getInstance();
                            boolean shouldReload = false;
                            // Two formats are tried for each timestamp: the one with microseconds
                            // first, then the plain one.
                            DateFormat formatter = axiomData.dateFormat;
                            DateFormat formatterWithMicroseconds = axiomData.microsecondDateFormat;
                            // All deletes, inserts and updates below run inside one transaction,
                            // which ends after the last article.
                            axiomData.beginTransaction();

                            // Each deleted article has its history rows removed before its sheet
                            // row, and any deletion at all forces a reload at the end.
                            for (HashMap<String, Object> deletedArticle : deletedArticles) {
                                String deletedLocalId = (String) deletedArticle.get("local_id");
                                if (deletedLocalId == null) {
                                    deletedLocalId = "";
                                }

                                axiomData.query("DELETE FROM sheets_history WHERE sheet_guid = ?", new String[]{deletedLocalId});
                                axiomData.query("DELETE FROM sheets where guid = ?", new String[]{deletedLocalId});

                                if (!shouldReload) {
                                    shouldReload = true;
                                }
                            }

                            // Each article is merged on its own. The metadata UPDATE or INSERT and
                            // the content UPDATE are held in sql and sqlWithContent until the end
                            // of the loop body.
                            for (HashMap<String, Object> syncArticle : syncArticles) {
                                String localId = (String) syncArticle.get("local_id");
                                String folderGuid = (String) syncArticle.get("directory_local_id");
                                if (folderGuid == null) {
                                    folderGuid = "";
                                }

                                String originalFolderGuid = (String) syncArticle.get("history_directory_local_id");
                                if (originalFolderGuid == null) {
                                    originalFolderGuid = "";
                                }

                                // A created_at that is absent or fails both formats leaves
                                // createTime at 0.
                                String rawCreateTime = (String) syncArticle.get("created_at");
                                Date createTimeDate = null;

                                if (rawCreateTime != null) {
                                    try {
                                        createTimeDate = formatterWithMicroseconds.parse(rawCreateTime);
                                    }
                                    catch (ParseException ignored) {
                                        try {
                                            createTimeDate = formatter.parse(rawCreateTime);
                                        }
                                        catch (ParseException ignoredAgain) {
                                            createTimeDate = null;
                                        }
                                    }
                                }

                                long createTime = 0;
                                if (createTimeDate != null) {
                                    createTime = createTimeDate.getTime();
                                }

                                String rawUpdateTime = (String) syncArticle.get("modified_at");
                                Date updateTimeDate = null;

                                // modified_at counts only when it is non-empty and not the text
                                // "null". Otherwise created_at is parsed in its place, so a sheet
                                // with no edit time gets its creation time.
                                if (!TextUtils.isEmpty(rawUpdateTime) && !rawUpdateTime.equals("null")) {
                                    try {
                                        updateTimeDate = formatterWithMicroseconds.parse(rawUpdateTime);
                                    }
                                    catch (ParseException ignored) {
                                        try {
                                            updateTimeDate = formatter.parse(rawUpdateTime);
                                        }
                                        catch (ParseException ex) {
                                            updateTimeDate = null;
                                        }
                                    }
                                }
                                else {
                                    rawUpdateTime = (String) syncArticle.get("created_at");
                                    if (rawUpdateTime != null) {
                                        try {
                                            updateTimeDate = formatterWithMicroseconds.parse(rawUpdateTime);
                                        }
                                        catch (ParseException ignored) {
                                            try {
                                                updateTimeDate = formatter.parse(rawUpdateTime);
                                            }
                                            catch (ParseException ex) {
                                                updateTimeDate = null;
                                            }
                                        }
                                    }
                                }

                                long updateTime = 0;
                                if (updateTimeDate != null) {
                                    updateTime = updateTimeDate.getTime();
                                }

                                String rawRank = (String) syncArticle.get("sort");

                                String rawVersion = (String) syncArticle.get("usn");
                                // usn, content_usn, v2 and sort are each parsed as ints, and a
                                // missing or malformed value throws and leaves 0.
                                int version = 0;
                                try {
                                    version = Integer.parseInt(rawVersion);
                                }
                                catch (Exception ignored) {
                                }

                                String rawContentVersion = (String) syncArticle.get("content_usn");
                                int contentVersion = 0;
                                try {
                                    contentVersion = Integer.parseInt(rawContentVersion);
                                }
                                catch (Exception ignored) {
                                }

                                String rawGetApiVer = (String) syncArticle.get("v2");
                                int getApiVer = 0;
                                try {
                                    getApiVer = Integer.parseInt(rawGetApiVer);
                                }
                                catch (Exception ignored) {
                                }
                                // Maps the server flag to the local API version: "1" becomes 2,
                                // and any other value, including a missing one read as 0, becomes
                                // 1.
                                getApiVer = getApiVer == 1 ? 2 : 1;

                                String rawFav = (String) syncArticle.get("fav");
                                String rawPin = (String) syncArticle.get("pin");

                                int rank = 0;
                                try {
                                    rank = Integer.parseInt(rawRank);
                                }
                                catch (Exception ignored) {
                                }

                                // The local row for this guid decides between update and insert.
                                // Its six columns come back as strings in the order selected.
                                ArrayList<ArrayList<String>> currentValues = axiomData.query("SELECT version, version_content, need_sync, need_sync_content, fav, pin FROM sheets where guid = ?", new String[]{localId});
                                String sql = null;
                                String[] params = null;
                                String sqlWithContent = null;
                                String[] paramWithContent = null;

                                if (!currentValues.isEmpty()) {
                                    // need_sync, need_sync_content and both local version numbers
                                    // read as 0 when they are null or not a number.
                                    String currentNeedSyncText = (String) currentValues.get(0).get(2);
                                    if (currentNeedSyncText == null) {
                                        currentNeedSyncText = "";
                                    }
                                    int currentNeedSync = 0;
                                    try {
                                        currentNeedSync = Integer.parseInt(currentNeedSyncText);
                                    }
                                    catch (Exception ignored) {
                                    }

                                    String currentContentNeedSyncText = (String) currentValues.get(0).get(3);
                                    if (currentContentNeedSyncText == null) {
                                        currentContentNeedSyncText = "";
                                    }
                                    int currentContentNeedSync = 0;
                                    try {
                                        currentContentNeedSync = Integer.parseInt(currentContentNeedSyncText);
                                    }
                                    catch (Exception ignored) {
                                    }

                                    String localVersionText = (String) currentValues.get(0).get(0);
                                    if (localVersionText == null) {
                                        localVersionText = "";
                                    }
                                    int localVersion = 0;
                                    try {
                                        localVersion = Integer.parseInt(localVersionText);
                                    }
                                    catch (Exception ignored) {
                                    }

                                    String localContentVersionText = (String) currentValues.get(0).get(1);
                                    int localContentVersion = 0;
                                    try {
                                        localContentVersion = Integer.parseInt(localContentVersionText);
                                    }
                                    catch (Exception ignored) {
                                    }

                                    String currentFav = (String) currentValues.get(0).get(4);
                                    if (currentFav == null) {
                                        currentFav = "";
                                    }

                                    String currentPin = (String) currentValues.get(0).get(5);
                                    if (currentPin == null) {
                                        currentPin = "";
                                    }

                                    // A negative need_sync freezes the row: no metadata, fav, pin
                                    // or content change is made for it.
                                    if (currentNeedSync < 0) {
                                        sql = null;
                                        params = null;
                                        sqlWithContent = null;
                                        paramWithContent = null;
                                    }
                                    else {
                                        // Metadata is taken from the server only when its usn is
                                        // newer and need_sync is not 1, and need_sync is then
                                        // reset to 0. Example: server usn 7, local version 5 and
                                        // need_sync 0 give an update, while need_sync 1 keeps the
                                        // local values.
                                        if (version > localVersion && currentNeedSync != 1) {
                                            sql = "UPDATE sheets set folder = ?, original_folder = ?, rank = ?, create_time = ?, update_time = ?, version = ?, need_sync = 0, get_api_ver = ? where guid = ?";
                                            params = new String[]{folderGuid, originalFolderGuid, String.valueOf(rank), String.valueOf(createTime), String.valueOf(updateTime), String.valueOf(version), String.valueOf(getApiVer), localId};

                                            if (!shouldReload) {
                                                shouldReload = true;
                                            }
                                        }

                                        // fav and pin are written at once rather than through sql.
                                        // This happens only when the server sends a non-empty
                                        // value that differs from the local one and need_sync is
                                        // exactly 0.
                                        if (!TextUtils.isEmpty(rawFav) && !currentFav.equals(rawFav) && currentNeedSync == 0) {
                                            axiomData.query("UPDATE sheets set fav = ? where guid = ?", new String[]{rawFav, localId});

                                            if (!shouldReload) {
                                                shouldReload = true;
                                            }
                                        }

                                        if (!TextUtils.isEmpty(rawPin) && !currentPin.equals(rawPin) && currentNeedSync == 0) {
                                            axiomData.query("UPDATE sheets set pin = ? where guid = ?", new String[]{rawPin, localId});

                                            if (!shouldReload) {
                                                shouldReload = true;
                                            }
                                        }

                                        // Newer content with need_sync not 2 goes to
                                        // resolveConflict when need_sync_content is 1 or 4.
                                        // Otherwise it marks the row with the new content version
                                        // and need_sync_content 2.
                                        if (contentVersion > localContentVersion && currentNeedSync != 2) {
                                            if (currentContentNeedSync == 1 || currentContentNeedSync == 4) {
                                                axiomData.resolveConflict(localId, null);

                                                if (!shouldReload) {
                                                    shouldReload = true;
                                                }
                                            }
                                            else {
                                                sqlWithContent = "UPDATE sheets set version_content = ?, need_sync_content = 2, get_api_ver = ? where guid = ?";
                                                paramWithContent = new String[]{String.valueOf(contentVersion), String.valueOf(getApiVer), localId};

                                                if (!shouldReload) {
                                                    shouldReload = true;
                                                }
                                            }
                                        }
                                        else {
                                            sqlWithContent = null;
                                            paramWithContent = null;
                                        }
                                    }
                                }
                                else {
                                    // A new row gets pin and fav "0" when none is sent, pos 0,
                                    // need_sync 0 and need_sync_content 2.
                                    if (TextUtils.isEmpty(rawPin)) {
                                        rawPin = "0";
                                    }
                                    if (TextUtils.isEmpty(rawFav)) {
                                        rawFav = "0";
                                    }

                                    // The bound values follow the column list, with pos, need_sync
                                    // and need_sync_content fixed in the SQL and fav bound before
                                    // pin.
                                    sql = "INSERT INTO sheets (guid, folder, original_folder, rank, create_time, update_time, version, pos, need_sync, need_sync_content, version_content, get_api_ver, fav, pin)" +
                                            " VALUES (?, ?, ?, ?, ?, ?, ?, 0, 0, 2, ?, ?, ?, ?)";
                                    params = new String[]{localId, folderGuid, originalFolderGuid, String.valueOf(rank), String.valueOf(createTime), String.valueOf(updateTime), String.valueOf(version), String.valueOf(contentVersion), String.valueOf(getApiVer), String.valueOf(rawFav), rawPin};

                                    if (!shouldReload) {
                                        shouldReload = true;
                                    }
                                }

                                // The metadata statement runs before the content statement, and
                                // both run after any fav or pin update made above.
                                if (sql != null) {
                                    axiomData.query(sql, params);
                                }

                                if (sqlWithContent != null) {
                                    axiomData.query(sqlWithContent, paramWithContent);
                                }
                            }

                            axiomData.endTransaction();

                            // Only when something changed is the sync timer reset and the sheets
                            // reloaded with true.
                            if (shouldReload) {
                                SyncManager.getInstance().resetTimer();
                                sheetManager.reloadSheets(true);
                            }
                        }
                    }

                    SheetDatabase axiomData = SheetDatabase.getInstance();
                    // The lookup runs between enter and leave on the database's Monitor, after the
                    // transaction has ended.
                    Monitor monitor = axiomData.lock;
                    monitor.enter();
                    ArrayList<ArrayList<String>> conflictArticles = axiomData.query("SELECT guid FROM sheets where need_sync_content = 2 limit 1", null);
                    monitor.leave();

                    // When no row still has need_sync_content 2, SyncTask2 with mode 9 is queued
                    // on the api scheduler runner. One such row is enough to hold it back, so
                    // limit 1 is sufficient.
                    if (conflictArticles.isEmpty()) {
                        TaskRunner.execute("co.renbevio.android.apischeduler_thread", new SyncTask2(syncManager, 9));
                    }
                } // end if (ok)
                return;
            case 3:
                final SheetManager managerInstance = (SheetManager) host;
                ActionCallback callback = (ActionCallback) param;

                // A null callback is not registered. Adding the callback before the task is queued
                // means it is already in listeners when that task starts.
                if (callback != null) {
                    managerInstance.listeners.add(callback);
                }

                // The flag is passed straight to a BoolActionTask with mode 1 on the sheet thread
                // runner.
                TaskRunner.execute("co.renbevio.android.sheet_thread", new BoolActionTask(managerInstance, ok, 1));
                return;
            case 4:
                ExportPreviewFragment exportFragment = (ExportPreviewFragment) host;
                String exportPath = (String) param;

                // Same cleanup as kind 0, applied to the fragment's render web view and progress
                // bar.
                exportFragment.renderWebView.setLayoutParams(new FrameLayout.LayoutParams(800, 100));
                exportFragment.renderWebView.setWebViewClient(null);
                exportFragment.renderWebView.loadUrl("about:blank");
                exportFragment.renderWebView = null;
                exportFragment.progressBar.setVisibility(View.GONE);

                if (ok) {
                    exportFragment.exportFile = new File(exportPath);
                    exportFragment.webView.setVisibility(View.VISIBLE);

                    String loadImageWebViewHtml = "<html><style type='text/css'>body{margin:auto auto;text-align:center;" + "background:" + ThemeManager.getInstance().defaultTheme.backgroundHex() + "}</style><head></head><body><img src=\"file://" + exportFragment
                            .exportFile.getAbsolutePath() + "\" style=\"" +
                            "width: 800px; border-radius:20px;" +
                            "\"></body></html>";

                    exportFragment.webView.loadDataWithBaseURL("", loadImageWebViewHtml, "text/html", "utf-8", "");
                    // The menu is made visible here, whereas kind 0 hides it.
                    exportFragment.menuView.setVisibility(View.VISIBLE);
                    exportFragment.template.getClass();
                }
                else {
                    // requireContext throws if the fragment is no longer attached.
                    Toast.makeText(exportFragment.requireContext(), R.string.export_failed, Toast.LENGTH_LONG).show();
                } // end if (ok)
                return;
            case 5:
                // The target must be a tablet main activity, even though it is held as a
                // BaseTabletActivity.
                BaseTabletActivity tabletHost = (wm_Tablet_MainActivity) host;
                String subscriptionType = (String) param;

                int ACTION_AI_PRIVATE_POLICY = wm_Tablet_MainActivity.DEFAULT_FLAG;

                // The extras carry the payload as "ai_running_type", need_show_ai_input as false
                // and the flag as "muse". The privacy activity is started with request code 7002.
                Bundle extras = new Bundle();

                extras.putString("ai_running_type", subscriptionType);
                extras.putBoolean("need_show_ai_input", false);
                extras.putBoolean("muse", ok);
                tabletHost.startActivityWithExtras(tabletHost, wm_AIPrivacyActivity.class, extras, 7002);
                return;
            default:
                wm_Tablet_SettingsSubscribeActivity tabletSubscribeHost = (wm_Tablet_SettingsSubscribeActivity) host;
                HashMap<String, Object> tabletOrderMap = (HashMap<String, Object>) param;

                int ACTION_ORDER_COMPLETE = wm_Tablet_SettingsSubscribeActivity.defaultValue;
                // Mirrors kind 1 for the tablet settings screen: loading is turned off first, then
                // "url" and "order_sn" are read from the map, and both must be non-empty.
                tabletSubscribeHost.setLoadingVisible(false);

                if (ok) {
                    String url = (String) tabletOrderMap.get("url");
                    tabletSubscribeHost.pendingUrl = (String) tabletOrderMap.get("order_sn");

                    if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(tabletSubscribeHost.pendingUrl)) {
                        // The order id goes into pendingKeys and the url opens through an
                        // ACTION_VIEW intent. A new Timer is then stored and a
                        // SubscribeStartRunnable with mode 1 is queued on the main runner.
                        tabletSubscribeHost.pendingKeys.add(tabletSubscribeHost.pendingUrl);

                        if (!TextUtils.isEmpty(url)) {
                            Intent responseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            tabletSubscribeHost.startActivity(responseIntent);
                        }

                        if (!TextUtils.isEmpty(tabletSubscribeHost.pendingUrl)) {
                            tabletSubscribeHost.timer = new Timer();
                            TaskRunner.execute("main", new SubscribeStartRunnable(tabletSubscribeHost, 1));
                        }
                    }
                }
                else {
                    Toast.makeText(tabletSubscribeHost, tabletSubscribeHost.getResources().getString(R.string.order_error), Toast.LENGTH_SHORT).show();
                } // end if (ok)
                return;
        }
    }

    /**
     * Sets the same fields as the other constructor, with the arguments in a different order and
     * the payload typed as Serializable.
     */
    public MultiTaskRunnable(Object target, boolean flag, Serializable payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.flag = flag;
        this.payload = payload;
    }
}
