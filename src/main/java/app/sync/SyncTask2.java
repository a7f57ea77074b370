/*
 * Each pass of type 3 runs its stages in a fixed order: account and server checks, one AI-request
 * step, a sheet upload or download step, then one attachment step. Each stage is gated by a
 * SyncManager counter: syncCount for AI work, retryIndex for sheet transfers and pendingCount for
 * attachments. Work is started only when that counter is at or below zero, and the counter is
 * raised before the work is handed off. Flags such as stale, hasChanges, warned, listed, checked,
 * queued and ready are set just before a request goes out, so later passes skip that request while
 * the flag stays set. Most other types are the follow-ups that lower those counters or chain the
 * attachment-file fetch.
 */
package app.sync;

import android.os.Build;
import android.text.TextUtils;

import com.google.common.util.concurrent.Monitor;

import app.identity.IdentityProvider;
import app.settings.SettingsHandler;
import app.ui.ActionRunnable2;
import app.ui.EventPostTask;
import app.ai.AiChatManager;
import app.ai.ChatSession;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;

/**
 * Runs one sync step chosen by taskType against a shared SyncManager. Type 3 is the full periodic
 * pass and always ends by calling state.runSync(). The other types are short follow-ups that
 * adjust counters or start a single request. State fields are read and written here without any
 * lock; only the database queries hold database.lock.
 */
public final class SyncTask2 implements Runnable {
    /**
     * Selects the branch in run(). Values 0 to 10 have their own cases, and any other value, such
     * as the 11 queued by type 9, fetches files with callback mode 17.
     */
    public final int taskType;
    /**
     * Shared SyncManager whose counters, timestamps in seconds and in-flight flags every branch
     * reads and writes.
     */
    public final SyncManager state;

    public SyncTask2(SyncManager state, int i) {
        taskType = i;
        this.state = state;
    }

    @Override
    public final void run() {
        int taskType = this.taskType;

        SyncManager state = this.state;

        switch (taskType) {
            // Asks "ai/results" for AI results. Type 3 queues this after raising syncCount when
            // older need_sync = 1 rows exist. When logged out, the callback gets a failure
            // directly and no request is made.
            case 0: {
                IdentityProvider provider = IdentityProvider.getMainProvider();
                SyncCallback callback = new SyncCallback(state, 14);
                provider.getClass();
                if (!AccountManager.getInstance().isLoggedIn()) {
                    callback.onTasksResult(false, null);
                    return;
                }
                HashMap map = null;
                HttpRequest request = new HttpRequest("ai/results", AccountManager.getInstance().getToken(), map, new ResponseDispatcher(provider, callback, 18));
                request.sendDefault();
                return;
            }
            case 1:
                // Stores the attachment check time as text under "check_attachment_deletion". It
                // then clears loggedOut and ready so a later type-9 run can start the next check.
                SheetDatabase.getInstance().setInfo(String.valueOf(state.attachmentCheckTime), "check_attachment_deletion");
                // Setting wasOffline makes the next type-3 pass fetch user info even if 960
                // seconds have not passed since lastCheck.
                state.wasOffline = true;
                state.loggedOut = false;
                state.ready = false;
                return;
            case 2:
                // Balances the pendingCount++ made when the main pass started an attachment
                // download.
                state.pendingCount--;
                return;
            case 3: {
                SheetDatabase database = SheetDatabase.getInstance();
                // The stored text is parsed as an int. A missing or non-numeric value throws
                // inside the try and leaves count at 0, so no export request is sent.
                String info = database.getInfo("should_inc_export_times");
                int count = 0;
                try {
                    count = Integer.parseInt(info);
                } catch (Exception e) {
                }
                // Leaving this labelled block skips the remaining server checks but still runs the
                // AI, sheet and attachment steps and the final runSync.
                remoteChecks:
                {
                    // The export-count request sets stale. The user-info fetch further down also
                    // requires stale to be clear, so in a pass that sends this request the
                    // user-info fetch is skipped.
                    if (count > 0 && !state.stale) {
                        state.stale = true;
                        IdentityProvider manager = IdentityProvider.getMainProvider();
                        com.google.android.material.sidesheet.ExportCountCallback countCallback = new com.google.android.material.sidesheet.ExportCountCallback(count, state);
                        manager.getClass();
                        String endpoint = "user/image/export";
                        // The response goes through a FlagCallback in mode 1, wrapping an
                        // ExportCountCallback that holds the parsed count and the shared state.
                        HttpRequest exportRequest = new HttpRequest(endpoint, AccountManager.getInstance().getToken(), null, new FlagCallback(manager, countCallback, 1));
                        exportRequest.sendDefault();
                    } else {
                        // The username is pushed only in a pass where the export request was not
                        // sent. hasChanges marks the profile update as in flight, so later passes
                        // do not send it again while it stays set.
                        if (state.syncUsername && !state.hasChanges) {
                            state.hasChanges = true;
                            IdentityProvider identityProvider = IdentityProvider.getMainProvider();
                            String currentUsername = AccountManager.getInstance().getUsername();
                            SyncCallback usernameCallback = new SyncCallback(state, 6);
                            identityProvider.updateProfile(currentUsername, null, usernameCallback);
                            // a profile update is in flight, the remaining server checks wait for the next round
                            break remoteChecks;
                        }
                        // Settings are pushed only when no avatar upload is wanted or one is
                        // already in flight (queued). Otherwise this pass uploads the avatar
                        // instead.
                        if (!state.syncAvatar || state.queued) {
                            // warned marks the settings push as in flight. The pushed fields are
                            // the custom footer, the reading speed as text and the image size from
                            // ReadingSettings.
                            if (state.syncSettings && !state.warned) {
                                state.warned = true;
                                HashMap fields = new HashMap();
                                fields.put("footer", ReadingSettings.getInstance().customFooter);
                                fields.put("readingspeed", String.valueOf(ReadingSettings.getInstance().readingSpeed));
                                fields.put("image_size", ReadingSettings.getInstance().getImageSize());
                                IdentityProvider manager = IdentityProvider.getMainProvider();
                                SyncCallback settingsCallback = new SyncCallback(state, 8);
                                manager.getClass();
                                if (AccountManager.getInstance().isLoggedIn()) {
                                    HashMap payload = new HashMap(fields);
                                    HttpRequest request = new HttpRequest(
                                            "user/set",
                                            AccountManager.getInstance().getToken(),
                                            payload,
                                            new ResponseDispatcher(manager, settingsCallback, 10));
                                    request.sendDefault();
                                } else {
                                    // When logged out, the settings callback gets a failure at
                                    // once while warned stays true.
                                    settingsCallback.onMapResult(false, null);
                                }
                            }
                        } else {
                            // queued is set before the avatar is read. If there are no bytes,
                            // queued and syncAvatar are cleared and "0" is stored under
                            // "sync_avatar", so later passes stop trying to upload.
                            state.queued = true;
                            byte[] avatarBytes = AccountManager.getInstance().readAvatarBytes();
                            if (avatarBytes != null) {
                                IdentityProvider.getMainProvider().updateProfile(
                                        null,
                                        avatarBytes,
                                        new SyncCallback(state, 7)
                                );
                            } else {
                                state.queued = false;
                                state.syncAvatar = false;
                                SheetDatabase.getInstance().setInfo("0", "sync_avatar");
                            }
                        }
                    }
                    boolean needsSessionRefresh;
                    // A tokenSeconds of 0 forces a validity check. Otherwise it runs once 86400
                    // seconds have passed since nextRun; for example, nextRun 1,000 and now 87,400
                    // is due.
                    if (state.tokenSeconds == 0) {
                        needsSessionRefresh = true;
                    } else {
                        long now = SyncManager.nowSeconds();
                        double earliestRefresh = state.nextRun;
                        needsSessionRefresh = now - earliestRefresh >= 86400.0;
                    }

                    // nextRun is moved to now before the request goes out, so the next validity
                    // check waits another 86400 seconds whether or not this one succeeds.
                    if (needsSessionRefresh) {
                        state.nextRun = SyncManager.nowSeconds();
                        IdentityProvider modeManager = IdentityProvider.getMainProvider();
                        SyncCallback sessionCallback = new SyncCallback(state, 9);
                        modeManager.getClass();
                        if (AccountManager.getInstance().isLoggedIn()) {
                            String sessionUrl = "jwt/validity";
                            HttpRequest request = new HttpRequest(
                                    sessionUrl,
                                    AccountManager.getInstance().getToken(),
                                    null,
                                    new ResponseDispatcher(modeManager, sessionCallback, 13));
                            request.sendDefault();
                        } else {
                            sessionCallback.onMapResult(false, null);
                        }
                    } else if (state.tokenSeconds < 31104000) {
                        IdentityProvider identityProvider = IdentityProvider.getMainProvider();
                        SyncCallback refreshCallback = new SyncCallback(state, 10);
                        identityProvider.getClass();
                        if (!AccountManager.getInstance().isLoggedIn()) {
                            refreshCallback.onMapResult(false, null);
                        } else {
                            HashMap tokenFields = null;
                            HttpRequest refreshRequest = new HttpRequest(
                                    "jwt/refresh",
                                    AccountManager.getInstance().getToken(),
                                    tokenFields,
                                    new ResponseDispatcher(identityProvider, refreshCallback, 11));
                            refreshRequest.sendDefault();
                        }
                    }
                    // averageDelay holds the time of the last device sync and maxDelay the wait
                    // between syncs. For example, averageDelay 1000, maxDelay 300 and now 1300
                    // gives age 300, which is due, and averageDelay is reset before sending.
                    double age = SyncManager.nowSeconds() - state.averageDelay;
                    if (age >= state.maxDelay) {
                        state.averageDelay = SyncManager.nowSeconds();
                        IdentityProvider manager = IdentityProvider.getMainProvider();

                        String deviceId = AccountManager.getInstance().deviceId;
                        if (deviceId == null) deviceId = "";

                        SyncCallback syncCallback = new SyncCallback(state, 11);
                        manager.getClass();
                        if (!AccountManager.getInstance().isLoggedIn()) {
                            syncCallback.onMapResult(false, null);
                        } else {
                            // The endpoint is "sync/" plus the device id, which is empty when the
                            // id is null, and a name query holding the escaped manufacturer and
                            // model.
                            String deviceName = Build.MANUFACTURER + " " + Build.MODEL;
                            String deviceEndpoint = "sync/" + deviceId + "?name=" + DisplayUtils.escape(deviceName);
                            HttpRequest request = new HttpRequest(deviceEndpoint, AccountManager.getInstance().getToken(), null, new ResponseDispatcher(manager, syncCallback, 5));
                            request.sendDefault();
                        }
                    }
                    // User info is fetched when the username is empty, when wasOffline is set (see
                    // type 1) or once 960 seconds have passed since lastCheck. stale marks the
                    // fetch as in flight.
                    if (!state.stale) {
                        String username = AccountManager.getInstance().getUsername();
                        if (TextUtils.isEmpty(username) || state.wasOffline || SyncManager.nowSeconds() - state.lastCheck >= 960.0) {

                            state.stale = true;
                            IdentityProvider identityProvider = IdentityProvider.getMainProvider();
                            SyncCallback userInfoCallback = new SyncCallback(state, 12);
                            identityProvider.getClass();
                            IdentityProvider.fetchUserInfo(userInfoCallback);
                        }
                    }
                    // Settings are fetched only while no local push is wanted (syncSettings clear)
                    // and none is in flight (listed clear). exported forces the fetch, and
                    // otherwise it waits 960 seconds from lastUpdate. The request goes to
                    // "user/set" with no fields, unlike the push above, and its response goes
                    // through a ServerResponseCallback.
                    if (!state.syncSettings && !state.listed) {
                        boolean shouldFetchSettings = state.exported || SyncManager.nowSeconds() - state.lastUpdate >= 960.0;
                        if (shouldFetchSettings) {
                            state.listed = true;
                            IdentityProvider identityProvider = IdentityProvider.getMainProvider();
                            SyncCallback settingsCallback = new SyncCallback(state, 13);
                            identityProvider.getClass();
                            if (!AccountManager.getInstance().isLoggedIn()) {
                                settingsCallback.onMapResult(false, null);
                            } else {
                                HttpRequest request = new HttpRequest(
                                        "user/set",
                                        AccountManager.getInstance().getToken(),
                                        null,
                                        new androidx.fragment.app.ServerResponseCallback(identityProvider, settingsCallback, 0x1D)
                                );
                                request.sendDefault();
                            }
                        }
                    }
                    // The frame request has no in-flight flag or timer. It goes out on every pass
                    // while showBindEmailAlert is false and the user is logged in, and its result
                    // goes to a SettingsHandler in mode 13.
                    if (!AccountManager.getInstance().showBindEmailAlert) {
                        IdentityProvider identityProvider = IdentityProvider.getMainProvider();
                        SettingsHandler handler = new SettingsHandler(13);
                        identityProvider.getClass();
                        if (AccountManager.getInstance().isLoggedIn()) {
                            HttpRequest request = new HttpRequest("user/frame", AccountManager.getInstance().getToken(), null, new androidx.fragment.app.ServerResponseCallback(identityProvider, handler, 0x19));
                            request.sendDefault();
                        }
                    }
                    // checked marks the membership request as in flight. It is sent when the
                    // subscription is empty or null, when reloaded is set, or once 600 seconds
                    // have passed since elapsed.
                    if (!state.checked) {
                        String subscription = AccountManager.getInstance().subscription;
                        if (subscription == null) subscription = "";
                        String token = SheetDatabase.databaseKey;
                        boolean shouldPurchaseCheck = TextUtils.isEmpty(subscription) || state.reloaded || SyncManager.nowSeconds() - state.elapsed >= 600.0;
                        if (shouldPurchaseCheck) {
                            state.checked = true;
                            IdentityProvider identityProvider = IdentityProvider.getMainProvider();
                            SyncCallback purchaseCallback = new SyncCallback(state, 4);
                            identityProvider.getClass();
                            if (!AccountManager.getInstance().isLoggedIn()) {
                                purchaseCallback.onMapResult(false, null);
                            } else {
                                HttpRequest request = new HttpRequest(
                                        "user/member",
                                        AccountManager.getInstance().getToken(),
                                        null,
                                        new ResponseDispatcher(identityProvider, purchaseCallback, 12)
                                );
                                request.sendDefault();
                            }
                        }
                    }
                    // Notices are requested at most once per 86400 seconds after startTime.
                    // startTime is moved to now before sending, and a logged-out pass still moves
                    // it without sending anything.
                    long nowSeconds = SyncManager.nowSeconds();
                    double secondsSinceLastRun = nowSeconds - state.startTime;
                    boolean needsNotifications = secondsSinceLastRun >= 86400.0;

                    if (needsNotifications) {
                        state.startTime = SyncManager.nowSeconds();
                        IdentityProvider identityProvider = IdentityProvider.getMainProvider();
                        SettingsHandler noticeHandler = new SettingsHandler(12);
                        identityProvider.getClass();
                        long versionCode = 86L;
                        String versionString = String.valueOf(versionCode);
                        if (AccountManager.getInstance().isLoggedIn()) {
                            HashMap params = new HashMap();
                            params.put("system", "android");
                            params.put("build", versionString);
                            // The request fields are fixed: "system" is "android" and "build" is
                            // the text of versionCode.
                            HttpRequest request = new HttpRequest("user/notice", AccountManager.getInstance().getToken(), params, new ResponseDispatcher(identityProvider, noticeHandler, 7));
                            request.sendDefault();
                        }
                    }
                    // The member code is fetched when dirty is set or a day has passed since
                    // nextTime, and only for a subscribed account. When logged out, dirty is
                    // cleared and nextTime still moves, so nothing is retried for another day
                    // unless dirty is set again.
                    if (state.dirty || SyncManager.nowSeconds() - state.nextTime >= 86400.0) {
                        if (AccountManager.getInstance().isSubscribed()) {
                            state.nextTime = SyncManager.nowSeconds();
                            IdentityProvider provider = IdentityProvider.getMainProvider();
                            SyncCallback callback = new SyncCallback(state, 5);
                            provider.getClass();
                            if (!AccountManager.getInstance().isLoggedIn()) {
                                state.dirty = false;
                            } else {
                                HashMap map = null;
                                HttpRequest request = new HttpRequest("activity/member/code", AccountManager.getInstance().getToken(), map, new ResponseDispatcher(provider, callback, 8));
                                request.sendDefault();
                            }
                        }
                    }
                }
                // The AI step runs only while no AI task holds syncCount. It takes one key whose
                // need_sync is 2 or 3 and whose err_count is below 5.
                if (state.syncCount <= 0) {
                    SyncManager.nowSeconds();
                    database = SheetDatabase.getInstance();
                    Monitor lock = database.lock;
                    lock.enter();
                    ArrayList requestKeys = database.query("SELECT key FROM ai WHERE (need_sync = 2 or need_sync = 3) and (err_count < 5) limit 1", null);
                    lock.leave();
                    String requestKey = null;
                    if (!requestKeys.isEmpty()) {
                        ArrayList row = (ArrayList) requestKeys.get(0);
                        requestKey = (String) row.get(0);
                    }

                    // syncCount is raised before the hand-off. It is lowered again at once when
                    // logged out or when no stored request exists for the key, and otherwise stays
                    // raised for the ActionRunnable2 in mode 6.
                    if (!TextUtils.isEmpty(requestKey) && !AiChatManager.getInstance().called) {
                        state.syncCount++;

                        if (AccountManager.getInstance().isLoggedIn()) {
                            database = SheetDatabase.getInstance();
                            ChatSession request = database.getAiRequest(requestKey);
                            if (request != null) {
                                TaskRunner.execute(null, new ActionRunnable2(state, request, requestKey, 6));
                            } else {
                                database = SheetDatabase.getInstance();
                                lock = database.lock;
                                lock.enter();
                                // Removing the row whose request could not be loaded stops the
                                // same key from being picked on every pass.
                                database.query("DELETE from ai WHERE key = ?", new String[]{requestKey});
                                lock.leave();
                                state.syncCount--;
                            }
                        } else {
                            state.syncCount--;
                        }
                    } else {
                        // This branch runs when no key was found or AiChatManager.called is set.
                        // Timestamps here are milliseconds: with now at 10,000 only rows stamped
                        // at 6,000 or earlier count, so each row waits at least 4 seconds.
                        SheetDatabase database2 = SheetDatabase.getInstance();
                        long time = new Date().getTime();
                        time -= 4000L;
                        String[] args = new String[]{String.valueOf(time)};
                        database2.getClass();
                        lock = database2.lock;
                        lock.enter();
                        ArrayList ai = database2.query("SELECT key FROM ai WHERE need_sync = 1 and timestamp <= ?", args);
                        lock.leave();
                        boolean hasNew = !ai.isEmpty();
                        if (hasNew) {
                            // A type-0 task fetches AI results. syncCount is raised here so later
                            // passes skip the AI step while that fetch is pending.
                            state.syncCount++;
                            TaskRunner.execute(null, new SyncTask2(state, 0));
                        } else {
                            database = SheetDatabase.getInstance();
                            lock = database.lock;
                            lock.enter();
                            // With nothing to send or fetch, one row marked need_sync = -1 is
                            // handed to ItemTask type 0 for server deletion. syncCount is not
                            // touched for that task.
                            ArrayList aiKeys = database.query("SELECT key FROM ai WHERE need_sync = -1 limit 1", null);
                            lock.leave();

                            String aiKey = null;
                            if (!aiKeys.isEmpty()) {
                                ArrayList row = (ArrayList) aiKeys.get(0);
                                aiKey = (String) row.get(0);
                            }
                            if (!TextUtils.isEmpty(aiKey)) {
                                TaskRunner.execute(null, new ItemTask(aiKey, 0));
                            }

                        }
                    }
                }
                // retryIndex counts sheet uploads and downloads in flight; pending lets a pass
                // through even while tasks run.
                if (state.retryIndex <= 0 || state.pending) {
                    // The wait between sheet attempts is drawn from 10, 11 or 12 seconds. A
                    // pending request sets it to 0 and is consumed here.
                    int interval = new Random().nextInt(3) + 10;
                    if (state.pending) {
                        state.pending = false;
                        interval = 0;
                    }
                    // The condition reads as (at least 1 second and not busy) or (at least
                    // interval seconds). For example, with lastAttempt 100, busy set and interval
                    // 11, now 105 is skipped and now 111 runs, while a non-busy state runs from
                    // now 101.
                    if (SyncManager.nowSeconds() - state.lastAttempt >= 1L && !state.busy || SyncManager.nowSeconds() - state.lastAttempt >= interval) {
                        database = SheetDatabase.getInstance();
                        Monitor lock = database.lock;
                        lock.enter();
                        // All sheets marked need_sync_content = 1 are collected into maps. Only
                        // the first is uploaded in this pass, and the whole list goes to the
                        // callback in mode 5.
                        ArrayList sheets = database.query("SELECT guid, version_content, content, update_time, folder FROM sheets where need_sync_content = 1", null);
                        lock.leave();

                        ArrayList sheetData = null;
                        if (!sheets.isEmpty()) {
                            sheetData = new ArrayList();
                            int size = sheets.size();
                            for (int k = 0; k < size; k++) {
                                ArrayList row = (ArrayList) sheets.get(k);
                                // update_time is stored as text. It is parsed as epoch
                                // milliseconds and formatted with the database's microsecond date
                                // format into modified_at.
                                Date date = new Date(SheetDatabase.parseLong((String) row.get(3)));
                                String modifiedAt = database.microsecondDateFormat.format(date);
                                String guid = (String) row.get(0);
                                String versionContent = (String) row.get(1);
                                String content = (String) row.get(2);
                                String folder = (String) row.get(4);
                                HashMap item = new HashMap();
                                item.put("local_id", guid);
                                item.put("content_usn", versionContent);
                                item.put("content", content);
                                item.put("modified_at", modifiedAt);
                                item.put("directory_local_id", folder);
                                sheetData.add(item);
                            }
                        }
                        if (sheetData != null && sheetData.size() > 0) {
                            // retryIndex is raised so later passes skip this sheet step until the
                            // upload callback finishes, and lastAttempt restarts the wait.
                            state.retryIndex++;
                            state.lastAttempt = SyncManager.nowSeconds();
                            IdentityProvider provider = IdentityProvider.getMainProvider();
                            HashMap map = (HashMap) sheetData.get(0);
                            SheetSyncCallback callback = new SheetSyncCallback(state, sheetData, 5);
                            provider.getClass();
                            if (!AccountManager.getInstance().isLoggedIn()) {
                                // When logged out, the callback is told at once that the upload
                                // failed, with all three flags false.
                                callback.onContentSynced(false, false, false, null);
                            } else {
                                // The server gets a copy of the map without "content". Instead it
                                // holds zip_content, which is the content gzip-and-base64 encoded
                                // and then encrypted, and zip_md5, the MD5 of that encrypted text.
                                // It is sent with sendV2.
                                HashMap payload = new HashMap(map);
                                String content = (String) map.get("content");
                                String encoded = IdentityProvider.encodeGzipBase64(content);
                                String encrypted = IdentityProvider.encryptZip(encoded);
                                payload.remove("content");
                                payload.put("zip_content", encrypted);
                                String hash = DisplayUtils.md5(encrypted);
                                payload.put("zip_md5", hash);
                                HttpRequest request = new HttpRequest("article/update", AccountManager.getInstance().getToken(), payload, null, new ResponseDispatcher(provider, callback, 2));
                                request.sendV2();
                            }
                        } else {
                            // Nothing to upload, so busy is cleared. The pass either counts a
                            // paused round or looks for sheets to download.
                            state.busy = false;
                            // While paused and not pending, each such pass only raises errorCount.
                            // On the 11th, paused and errorCount are reset, and the next
                            // qualifying pass downloads.
                            if (!state.pending && state.paused) {
                                state.errorCount++;
                                if (state.errorCount > 10) {
                                    state.paused = false;
                                    state.errorCount = 0;
                                }
                            } else {
                                // sheets waiting for download, the open sheet or folder comes first
                                database = SheetDatabase.getInstance();
                                SessionState sessionState = SessionState.getInstance();
                                // token is compared with the folder column and getOpenSheetId() with
                                // guid; a match decides which rows are listed first.
                                String folder = sessionState.token;
                                sessionState = SessionState.getInstance();
                                String openSheetId = sessionState.getOpenSheetId();
                                lock = database.lock;
                                lock.enter();
                                ArrayList guids = null;
                                // The open sheet's row comes first, if it still waits for
                                // download, and every other waiting guid follows. In this case
                                // neither query orders by update_time.
                                if (openSheetId != null && !TextUtils.isEmpty(openSheetId)) {
                                    sheets = database.query("SELECT guid FROM sheets where need_sync_content = 2 and guid = ?", new String[]{openSheetId});
                                    guids = new ArrayList(sheets.size());
                                    int size = sheets.size();
                                    for (int k = 0; k < size; k++) {
                                        ArrayList row = (ArrayList) sheets.get(k);
                                        String guid = (String) row.get(0);
                                        guids.add(guid);
                                    }
                                    sheets = database.query("SELECT guid FROM sheets where need_sync_content = 2 and guid <> ?", new String[]{openSheetId});
                                    int l5 = sheets.size();
                                    for (int k = 0; k < l5; k++) {
                                        ArrayList row = (ArrayList) sheets.get(k);
                                        String guid = (String) row.get(0);
                                        guids.add(guid);
                                    }
                                } else {
                                    // For a real folder id, anything other than "all", "fav",
                                    // "search", "1" or empty, that folder's waiting sheets come
                                    // first and then the rest, each newest update_time first.
                                    if (folder != null && !TextUtils.isEmpty(folder) && !folder.equals("all") && !folder.equals("fav") && !folder.equals("search") && !folder.equals("1")) {
                                        sheets = database.query("SELECT guid FROM sheets where need_sync_content = 2 and folder = ? order by update_time DESC", new String[]{folder});
                                        guids = new ArrayList(sheets.size());
                                        int size = sheets.size();
                                        for (int k = 0; k < size; k++) {
                                            ArrayList row = (ArrayList) sheets.get(k);
                                            String guid = (String) row.get(0);
                                            guids.add(guid);
                                        }
                                        sheets = database.query("SELECT guid FROM sheets where need_sync_content = 2 and folder <> ? order by update_time DESC", new String[]{folder});
                                        int l5 = sheets.size();
                                        for (int k = 0; k < l5; k++) {
                                            ArrayList row = (ArrayList) sheets.get(k);
                                            String guid = (String) row.get(0);
                                            guids.add(guid);
                                        }
                                    } else {
                                        // Otherwise, rows whose folder is "2" come first, followed
                                        // by all others, newest first.
                                        String[] sqlArray = new String[]{"2"};
                                        sheets = database.query("SELECT guid FROM sheets where need_sync_content = 2 and folder = ? order by update_time DESC", sqlArray);
                                        guids = new ArrayList(sheets.size());
                                        int size = sheets.size();
                                        for (int k = 0; k < size; k++) {
                                            ArrayList row = (ArrayList) sheets.get(k);
                                            String guid = (String) row.get(0);
                                            guids.add(guid);
                                        }
                                        sheets = database.query("SELECT guid FROM sheets where need_sync_content = 2 and folder <> ? order by update_time DESC", sqlArray);
                                        int l5 = sheets.size();
                                        for (int k = 0; k < l5; k++) {
                                            ArrayList row = (ArrayList) sheets.get(k);
                                            String guid = (String) row.get(0);
                                            guids.add(guid);
                                        }
                                    }
                                }
                                // The lock is held across both queries of the chosen ordering and
                                // released only after the list is complete.
                                lock.leave();
                                if (guids != null && guids.size() > 0) {
                                    // Up to three downloads start at once. Each raises
                                    // retryIndex and gets the whole list, with callback modes
                                    // 6, 0 and 1 for the first, second and third.
                                    TaskRunner.execute("main", new EventPostTask(9));
                                    state.retryIndex++;
                                    state.lastAttempt = SyncManager.nowSeconds();
                                    String id1 = (String) guids.get(0);
                                    IdentityProvider provider1 = IdentityProvider.getMainProvider();
                                    SheetSyncCallback callback1 = new SheetSyncCallback(state, guids, 6);
                                    provider1.fetchArticle(id1, false, callback1);
                                    boolean moreThanOne = guids.size() > 1;
                                    if (moreThanOne) {
                                        state.retryIndex++;
                                        String id2 = (String) guids.get(1);
                                        IdentityProvider provider2 = IdentityProvider.getMainProvider();
                                        SheetSyncCallback callback2 = new SheetSyncCallback(state, guids, 0);
                                        provider2.fetchArticle(id2, false, callback2);
                                        moreThanOne = guids.size() > 2;
                                        if (moreThanOne) {
                                            state.retryIndex++;
                                            String id3 = (String) guids.get(2);
                                            IdentityProvider provider3 = IdentityProvider.getMainProvider();
                                            SheetSyncCallback callback3 = new SheetSyncCallback(state, guids, 1);
                                            provider3.fetchArticle(id3, false, callback3);
                                        }
                                    }
                                } else {
                                    // No sheet waits for download. An EventPostTask(3) is posted
                                    // only when getSheetCount("2") is above zero. busy is then set
                                    // and lastAttempt restarts, so the next sheet attempt waits
                                    // the full 10 to 12 seconds.
                                    int folderCount = SheetDatabase.getInstance().getSheetCount("2");
                                    if (folderCount > 0) {
                                        TaskRunner.execute("main", new EventPostTask(3));
                                    }
                                    state.busy = true;
                                    state.lastAttempt = SyncManager.nowSeconds();
                                }
                            }
                        }
                    }
                }
                // pendingCount counts attachment transfers in flight; this step runs only when none
                // is.
                if (state.pendingCount <= 0) {
                    // After throttling, the attachment step waits 30 seconds from count and the
                    // pass ends early through runSync. For example, count 100 and now 120 returns,
                    // while now 130 clears throttled and continues.
                    if (state.throttled) {
                        if (!(SyncManager.nowSeconds() - state.count >= 30.0)) {
                            state.runSync();
                            return;
                        }
                        state.throttled = false;
                    }
                    // count records when this attachment step last ran, and the throttle wait
                    // above measures from it.
                    state.count = SyncManager.nowSeconds();
                    database = SheetDatabase.getInstance();
                    Monitor lock = database.lock;
                    lock.enter();
                    // Only the first row marked need_sync = 2 is used. The other rows stay marked
                    // for later passes.
                    ArrayList attachments = database.query("SELECT key FROM attachments WHERE need_sync = 2", null);
                    lock.leave();
                    String attachmentKey;
                    if (!attachments.isEmpty()) {
                        attachmentKey = (String) ((ArrayList) attachments.get(0)).get(0);
                        // A null key becomes "", so the emptiness checks below treat it as nothing
                        // to upload.
                        if (attachmentKey == null) {
                            attachmentKey = "";
                        }
                    } else {
                        attachmentKey = null;
                    }
                    // An upload starts only while loggedOut is clear and 1800 seconds have
                    // passed since uploadLimitTime.
                    if (!TextUtils.isEmpty(attachmentKey) && !state.loggedOut && SyncManager.nowSeconds() - state.uploadLimitTime >= 1800.0) {
                        state.pendingCount++;
                        // pendingCount is raised before the AttachmentTask in mode 0 starts. Types
                        // 2 and 4 lower it, and until then the attachment step is skipped.
                        TaskRunner.execute(null, new AttachmentTask(state, attachmentKey, 0));
                    } else {
                        database = SheetDatabase.getInstance();
                        lock = database.lock;
                        lock.enter();
                        ArrayList deletedAttachments = database.query("SELECT key FROM attachments WHERE need_sync = -1", null);
                        lock.leave();
                        String deletedKey;
                        if (!deletedAttachments.isEmpty()) {
                            deletedKey = (String) ((ArrayList) deletedAttachments.get(0)).get(0);
                            if (deletedKey == null) {
                                deletedKey = "";
                            }
                        } else {
                            deletedKey = null;
                        }
                        if (!TextUtils.isEmpty(deletedKey)) {
                            // One remote deletion per pass; downloads wait until no -1 rows remain.
                            IdentityProvider.getMainProvider().deleteFile(deletedKey, new androidx.constraintlayout.core.state.ServerDeleteCallback(deletedKey, 1));
                        } else {
                            // queue at most four attachments for download per run
                            String uploadKey = SheetDatabase.getInstance().popPendingAttachment();
                            if (!TextUtils.isEmpty(uploadKey)) {
                                state.queueSync(uploadKey);
                                String uploadKey2 = SheetDatabase.getInstance().popPendingAttachment();
                                if (!TextUtils.isEmpty(uploadKey2)) {
                                    state.queueSync(uploadKey2);
                                    String uploadKey3 = SheetDatabase.getInstance().popPendingAttachment();
                                    if (!TextUtils.isEmpty(uploadKey3)) {
                                        state.queueSync(uploadKey3);
                                        String uploadKey4 = SheetDatabase.getInstance().popPendingAttachment();
                                        if (!TextUtils.isEmpty(uploadKey4)) {
                                            state.queueSync(uploadKey4);
                                        }
                                    }
                                }
                            }
                        }
                        // An upload was wanted but held back. With loggedOut set every cached upload
                        // is dropped; inside the 1800-second upload-limit window the row is deleted.
                        // Both paths remove that key's files and post a UI event.
                        if (!TextUtils.isEmpty(attachmentKey)) {
                            if (state.loggedOut) {
                                // All cached items are dropped first and then this key is removed,
                                // before EventPostTask(4) is posted on the "main" runner.
                                AttachmentCache.getInstance().deleteAllCached();
                                AttachmentCache.getInstance().remove(attachmentKey);
                                TaskRunner.execute("main", new EventPostTask(4));
                            } else if (SyncManager.nowSeconds() - state.uploadLimitTime < 1800.0) {
                                // The attachment's row is deleted along with its cached files, and
                                // EventPostTask(5) is posted on the "main" runner.
                                SheetDatabase.getInstance().deleteAttachment(attachmentKey);
                                AttachmentCache.getInstance().remove(attachmentKey);
                                TaskRunner.execute("main", new EventPostTask(5));
                            }
                        }
                    }
                }
                state.runSync();
                return;
            }
            // Lowers pendingCount in the same way as type 2.
            case 4:
                state.pendingCount--;
                return;
            // Types 5 and 10 do the same thing. While pendingIds is non-empty, they queue a type-8
            // file fetch on the attachments-upload runner.
            case 5:
                if (!state.pendingIds.isEmpty()) {
                    TaskRunner.execute("co.renbevio.android.apischeduler_attachments_upload", new SyncTask2(state, 8));
                }
                return;
            // Types 6 and 7 each give back the syncCount taken by the AI step, which lets the next
            // pass pick another AI key.
            case 6:
                state.syncCount--;
                return;
            case 7:
                state.syncCount--;
                return;
            // Fetches the file list, with the result going to SyncCallback mode 0.
            case 8: {
                IdentityProvider provider = IdentityProvider.getMainProvider();
                SyncCallback callback = new SyncCallback(state, 0);
                provider.fetchFiles(callback);
                return;
            }
            // The attachment check runs at most once per 86400 seconds after attachmentCheckTime
            // and not while ready is set. ready marks it as in flight until type 1 stores the time
            // and clears it. For example, an attachmentCheckTime of 0 makes the first call due.
            case 9:
                if (!state.ready && SyncManager.nowSeconds() - state.attachmentCheckTime >= 86400.0) {
                    state.attachmentCheckTime = SyncManager.nowSeconds();
                    state.ready = true;
                    TaskRunner.execute(null, new SyncTask2(state, 11));
                }
                return;
            case 10:
                if (!state.pendingIds.isEmpty()) {
                    SyncTask2 task1 = new SyncTask2(state, 8);
                    TaskRunner.execute("co.renbevio.android.apischeduler_attachments_upload", task1);
                }
                return;
            // Type 11, queued by type 9, lands here and fetches files with SyncCallback mode 17.
            default:
                IdentityProvider.getMainProvider().fetchFiles(new SyncCallback(state, 17));
                return;
        }
    }
}
