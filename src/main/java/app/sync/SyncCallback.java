/*
 * Applies the results of asynchronous sync requests to local state. The mode value fixed at
 * construction selects which branch runs in each of the three callback methods. List results are
 * passed to a SyncTask, merge group data into the sheet database, or start an upload of local
 * sheet versions. Map results update subscription, profile, avatar, reading settings and token
 * fields, and onTasksResult merges AI chat sessions into the ai table. Every branch works on the
 * shared SyncManager passed in, clearing its busy flags or adjusting activeJobs. The instances
 * created in onLoaded carry modes 15 and 16, which onTasksResult handles in its case 15 and
 * default branches.
 */
package app.sync;

import android.text.TextUtils;

import com.google.common.util.concurrent.Monitor;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

import app.ai.AiChatManager;
import app.ai.ChatMessage;
import app.ai.ChatSession;
import app.identity.IdentityProvider;
import app.markdown.MarkdownConverter;
import app.markdown.TaskFormatter;
import app.settings.SettingsRunnable;
import app.sheet.GroupManager;
import app.sheet.SheetManager;
import app.sheet.SheetSyncTask;
import app.ui.MultiTaskRunnable;

/**
 * One callback object serves several request kinds. Each method switches on mode, and any mode not
 * matched falls through to that method's default branch.
 */
public final class SyncCallback implements ListCallback, MapCallback, CompletionCallback {

    /**
     * Selects the branch in all three callbacks. It is final, so one instance always answers a
     * single kind of request.
     */
    public final int mode;
    /**
     * Shared sync manager whose flags and counters the branches read and update.
     */
    public final SyncManager state;

    public SyncCallback(SyncManager state, int kind) {
        this.mode = kind;
        this.state = state;
    }

    /**
     * Stores the account details of a successful login or refresh. Each listed string that is null
     * is replaced with an empty one before it goes to AccountManager, while resourceId is passed
     * through as received. Whether ok is true or not, stale and wasOffline are cleared afterwards,
     * so a failed call still resets both flags.
     */
    @Override
    public void onComplete(boolean ok, String accessToken, String avatarUrl, int userId,
                           boolean isNewUser, String accountId, String countryCode,
                           String nickname, String city, int planType,
                           long planEndAt, long dataExpiresAt, long nextRenewalAt,
                           int deviceSlots, String resourceId, boolean needsCaptcha,
                           String accountName) {
        SyncManager st = this.state;
        if (ok) {
            // Record the time of this successful check, in seconds.
            st.lastCheck = SyncManager.nowSeconds();
            String safeAccountName = (accountName != null) ? accountName : "";
            String safeAccountId = (accountId != null) ? accountId : "";
            String safeNickname = (nickname != null) ? nickname : "";
            String safeCity = (city != null) ? city : "";
            String safeAvatarUrl = (avatarUrl != null) ? avatarUrl : "";
            String safeCountry = (countryCode != null) ? countryCode : "";
            String safeAccessToken = (accessToken != null) ? accessToken : "";
            AccountManager.getInstance().saveUserInfo(safeAccessToken, safeAvatarUrl, userId,
                    isNewUser, safeAccountId, safeCountry, safeCity,
                    planType, safeNickname, planEndAt, dataExpiresAt, nextRenewalAt, deviceSlots,
                    resourceId, needsCaptcha, safeAccountName);
        }
        st.stale = false;
        st.wasOffline = false;
    }

    /**
     * Handles list results by mode. Modes 0 and default forward the list to a SyncTask on a
     * background runner. Modes 1 and 2 merge group data into the sheet database. Mode 3 records
     * the sync time and may start an upload of local sheet versions.
     */
    @Override
    public void onLoaded(ArrayList data, boolean ok) {
        int kind = this.mode;
        switch (kind) {
        case 0:
            SyncManager st0 = this.state;
            // Mode 0 becomes SyncTask mode 1, which takes SyncTask's default branch (the upload
            // status check); the default mode below becomes SyncTask mode 0, the image cleanup
            // pass.
            TaskRunner.execute(null, new SyncTask(st0, ok, data, 1));
            return;
        case 1:
            SyncManager st1 = this.state;
            if (ok) {
                // Purge with false here versus true in mode 2, and merge the group data only after
                // the purge.
                SheetDatabase.getInstance().purgeDeleted(false);
                SheetDatabase.getInstance().syncGroups(data, null);
            }
            // Decremented on success and failure alike, so the job count falls even when the
            // request failed.
            st1.activeJobs -= 1;
            return;
        case 2:
            SyncManager st2 = this.state;
            if (ok) {
                SheetDatabase.getInstance().purgeDeleted(true);
                // Clear both the in-memory flag and the persisted sync_empty_trash value, which is
                // stored as the string 0.
                st2.emptyTrashSync = false;
                SheetDatabase.getInstance().setInfo("0", "sync_empty_trash");
                SheetDatabase.getInstance().syncGroups(data, null);
            }
            st2.activeJobs -= 1;
            return;
        case 3:
            SyncManager st3 = this.state;
            // The sync time is set first and reset to 0 below if the request failed.
            st3.lastSyncTime = SyncManager.nowSeconds();
            boolean isError = true;
            if (ok) {
                // Store the GUIDs from the server list before deciding whether to upload.
                GroupManager.getInstance().persistGuids(data);
                int ri = st3.retryIndex;
                isError = false;
                // Upload only when retryIndex is 0. With initialized set, every sheet row with
                // need_sync >= 0 is sent under mode 15. Without it, an empty list is sent under
                // mode 16.
                if (ri == 0) {
                    if (st3.initialized) {
                        SheetDatabase db3 = SheetDatabase.getInstance();
                        Monitor lock3 = db3.lock;
                        // The query runs under the database monitor; the rows are converted into
                        // maps after the lock is released.
                        lock3.enter();
                        ArrayList<ArrayList<String>> rows = db3.query(
                            "SELECT guid, version, version_content FROM sheets where need_sync >= 0", null);
                        lock3.leave();
                        ArrayList<HashMap<String, String>> rowMaps = new ArrayList<>();
                        if (!rows.isEmpty()) {
                            Iterator it = rows.iterator();
                            while (it.hasNext()) {
                                ArrayList values = (ArrayList) it.next();
                                HashMap<String, String> kv = new HashMap<>();
                                // Column order follows the SELECT: guid becomes local_id, version
                                // becomes usn and version_content becomes content_usn.
                                kv.put("local_id", (String) values.get(0));
                                kv.put("usn", (String) values.get(1));
                                kv.put("content_usn", (String) values.get(2));
                                rowMaps.add(kv);
                            }
                        }
                        // Each upload adds one active job before it is started, and the decrement
                        // below removes the one for this callback, so the count reflects the
                        // upload still in flight.
                        st3.activeJobs += 1;
                        IdentityProvider.getMainProvider().uploadAllData(rowMaps, new SyncCallback(st3, 15));
                    } else {
                        st3.activeJobs += 1;
                        IdentityProvider.getMainProvider().uploadAllData(new ArrayList<HashMap<String, String>>(), new SyncCallback(st3, 16));
                    }
                }
            } else {
                st3.lastSyncTime = 0;
            }
            st3.activeJobs -= 1;
            // Posted to the main runner on success and on failure. isError stays true unless the
            // list was loaded.
            TaskRunner.execute("main", new SettingsRunnable(isError, 7));
            return;
        default:
            SyncManager stDefault = this.state;
            TaskRunner.execute(null, new SyncTask(stDefault, ok, data, 0));
            return;
        }
    }

    /**
     * Handles map results of task-style requests. Mode 14 merges queued and finished AI chat
     * sessions into the ai table. Mode 15 hands the result to a MultiTaskRunnable. Every other
     * mode applies article and delete lists to sheets and marks the manager initialized.
     */
    @SuppressWarnings("unchecked")
    public void onTasksResult(boolean ok, HashMap info) {
        int kind = this.mode;
        switch (kind) {
        case 14:
            // Mode 14 works only on a non-empty map. The queue entry holds pending tasks as JSON
            // strings under task, and the result entry holds finished sessions as maps.
            if (ok && info != null && !info.isEmpty()) {
                ArrayList queue = (ArrayList) info.get("queue");
                ArrayList list2 = (ArrayList) info.get("result");
                ArrayList<ChatSession> converted1 = null;
                ArrayList<ChatSession> cv1 = null;
                // Queued entries are skipped if their task JSON fails to parse or if they lack
                // key, type or a parseable message list. The rest are used below only to keep
                // their keys from being marked missing.
                if (queue != null && !queue.isEmpty()) {
                    ArrayList<ChatSession> tmp = new ArrayList<>();
                    for (Object o : queue) {
                        HashMap item = (HashMap) o;
                        String s = (String) item.get("task");
                        if (!TextUtils.isEmpty(s)) {
                            HashMap tmp2 = null;
                            try {
                                JSONObject obj = new JSONObject(s);
                                tmp2 = IdentityProvider.jsonObjectToMap(obj);
                            } catch (Exception e) {
                                // ignore
                            }
                            if (tmp2 != null) {
                                String tid = (String) tmp2.get("key");
                                String tsk = (String) tmp2.get("type");
                                String msgs = (String) tmp2.get("messages");
                                ArrayList ll = AiChatManager.parseMessages(msgs);
                                if (!TextUtils.isEmpty(tid) && !TextUtils.isEmpty(tsk) && ll != null) {
                                    tmp.add(new ChatSession(tid, ll, tsk, false, false, false));
                                }
                            }
                        }
                    }
                    converted1 = tmp;
                }
                // For finished sessions, each message list is copied and its last assistant
                // message is rewritten before the session is kept.
                if (list2 != null && !list2.isEmpty()) {
                    ArrayList<ChatSession> tmp3 = new ArrayList<>();
                    for (Object o : list2) {
                        HashMap item = (HashMap) o;
                        String tid = (String) item.get("key");
                        String tsk = (String) item.get("type");
                        String msgs = (String) item.get("messages");
                        ArrayList existing = AiChatManager.parseMessages(msgs);
                        // A session whose messages do not parse is dropped entirely.
                        if (existing == null) {
                            continue;
                        }
                        ArrayList<ChatMessage> copy = new ArrayList<>(existing);
                        int idx = copy.size();
                        // only the last assistant message is rewritten
                        while (idx - 1 >= 0) {
                            // The scan runs backward from the end and skips messages whose role is
                            // not assistant. A session with no assistant message keeps its
                            // messages unchanged.
                            ChatMessage msg = (ChatMessage) copy.get(idx - 1);
                            String roleStr = msg.role;
                            if (!roleStr.equals("assistant")) {
                                idx -= 1;
                                continue;
                            }
                            String msgContent = msg.content;
                            // Two exact values and two substrings all map to the same fixed marker
                            // text. Any other content is left as it is.
                            if (msgContent != null) {
                                if (msgContent.equals("political_sensitivity")) {
                                    msgContent = "~~2131755065~~";
                                } else if (msgContent.equals("injection")) {
                                    msgContent = "~~2131755065~~";
                                } else if (msgContent.contains("政治敏感")) {
                                    msgContent = "~~2131755065~~";
                                } else if (msgContent.contains("politically sensitive")) {
                                    msgContent = "~~2131755065~~";
                                }
                            }
                            // ext_node replies are read as JSON, and their item list is turned
                            // into lines joined by newlines. The reply falls back to the fixed
                            // line when no item list can be found.
                            if ("ext_node".equals(tsk)) {
                                HashMap rMap = null;
                                try {
                                    // A malformed reply leaves rMap null and sends control to the
                                    // raw-text path below.
                                    JSONObject jo = new JSONObject(msgContent);
                                    rMap = IdentityProvider.jsonObjectToMap(jo);
                                } catch (Exception e) {
                                    // ignore
                                }
                                if (rMap != null) {
                                    // The primary key is tried first; sub-items is the fallback
                                    // key, and an empty result from both becomes an empty string.
                                    String keyName = "newly-generated result items";
                                    String listText = (String) rMap.get(keyName);
                                    if (TextUtils.isEmpty(listText)) {
                                        listText = (String) rMap.get("sub-items");
                                        if (TextUtils.isEmpty(listText)) {
                                            listText = "";
                                        }
                                    }
                                    if (!TextUtils.isEmpty(listText)) {
                                        // Items are joined one per line. A null or empty parsed
                                        // array keeps the fallback line set in joined.
                                        ArrayList plist = DisplayUtils.parseStringArray(listText);
                                        String joined = "- 2131755065";
                                        if (plist != null && !plist.isEmpty()) {
                                            StringBuilder sb = new StringBuilder();
                                            for (Object pObj : plist) {
                                                String pair = (String) pObj;
                                                if (sb.length() > 0) {
                                                    sb.append("\n");
                                                }
                                                sb.append(pair);
                                            }
                                            joined = sb.toString();
                                        }
                                        msgContent = joined;
                                    } else {
                                        msgContent = "- 2131755065";
                                    }
                                } else {
                                    // not valid JSON: cut the item array out of the raw text
                                    String keyName = "\"newly-generated result items\"";
                                    boolean hasKey = msgContent != null && msgContent.contains(keyName);
                                    if (hasKey) {
                                        // Starting at the key, the slice runs from the first '['
                                        // to the first ']' after it, inclusive. For text like
                                        // ...items": ["a", "b"]} the slice is ["a", "b"].
                                        int ki = msgContent.indexOf(keyName);
                                        if (ki != -1) {
                                            String sub2 = msgContent.substring(ki);
                                            int sb2 = sub2.indexOf("[");
                                            String keyName2 = "]";
                                            // If there is no '[', sb2 is -1, which indexOf treats
                                            // as 0; the sb2 != -1 test below rejects that case.
                                            int se2 = sub2.indexOf(keyName2, sb2);
                                            if (sb2 != -1 && se2 != -1 && se2 > sb2) {
                                                String pairText = sub2.substring(sb2, se2 + 1);
                                                ArrayList pairArray = DisplayUtils.parseStringArray(pairText);
                                                if (pairArray != null) {
                                                    StringBuilder builder2 = new StringBuilder();
                                                    for (Object pair2Obj : pairArray) {
                                                        String pair2 = (String) pair2Obj;
                                                        if (builder2.length() > 0) {
                                                            builder2.append("\n");
                                                        }
                                                        builder2.append(pair2);
                                                    }
                                                    // An empty parsed array yields an empty string here,
                                                    // whereas the JSON path keeps the fallback line.
                                                    msgContent = builder2.toString();
                                                } else {
                                                    msgContent = "- 2131755065";
                                                }
                                            } else {
                                                msgContent = "- 2131755065";
                                            }
                                        } else {
                                            msgContent = "- 2131755065";
                                        }
                                    } else {
                                        msgContent = "- 2131755065";
                                    }
                                }
                            }

                            // Every rewritten message, ext_node or not, goes through the task
                            // formatter. Only the first parsed document is kept, with surrounding
                            // whitespace trimmed; if none is produced, the content becomes empty.
                            MarkdownConverter converter = new TaskFormatter(tsk);
                            ArrayList docs = new ArrayList();
                            String newText = "";
                            if (TextUtils.isEmpty(msgContent)) {
                                newText = "";
                            } else {
                                converter.parseDocument(msgContent, docs);
                                if (docs.isEmpty()) {
                                    newText = "";
                                } else {
                                    Object o0 = docs.get(0);
                                    String txt = (String) o0;
                                    // Whitespace is trimmed by code point from both ends using
                                    // Character.isWhitespace, so surrogate pairs are stepped over
                                    // whole. For example, "  - a\n" becomes "- a".
                                    int len = txt.length();
                                    int si = 0;
                                    while (si < len) {
                                        int cp = txt.codePointAt(si);
                                        int charCount = Character.charCount(cp);
                                        if (!Character.isWhitespace(cp)) {
                                            break;
                                        }
                                        si += charCount;
                                    }
                                    int ei = len;
                                    while (ei > si) {
                                        int cp = txt.codePointBefore(ei);
                                        int charCount = Character.charCount(cp);
                                        if (!Character.isWhitespace(cp)) {
                                            break;
                                        }
                                        ei -= charCount;
                                    }
                                    String sub3 = txt.substring(si, ei);
                                    newText = sub3;
                                }
                            }
                            // The copy is shallow, so this ChatMessage is the same object held in
                            // the parsed list and is changed in place. The break then ends the
                            // scan.
                            msg.content = newText;
                            break;
                        }
                        // Sessions without a key or a type are dropped after rewriting.
                        if (!TextUtils.isEmpty(tid) && !TextUtils.isEmpty(tsk)) {
                            tmp3.add(new ChatSession(tid, copy, tsk, false, false, false));
                        }
                    }
                    cv1 = tmp3;
                } else {
                    cv1 = null;
                }
                SheetDatabase dbInst = SheetDatabase.getInstance();
                // All ai table reads and writes below run inside one transaction, which ends only
                // after the pass over missing keys.
                dbInst.beginTransaction();
                ArrayList syncs0 = new ArrayList();
                ArrayList notexists0 = new ArrayList();
                HashSet okmsg = new HashSet();
                // For each finished session, an existing row is overwritten and set to need_sync 0
                // only when its need_sync is above 0. A missing row is inserted with need_sync 0
                // and timestamp 0. Either way, the key is added to the set of keys present on the
                // server.
                if (cv1 != null && !cv1.isEmpty()) {
                    for (Object o2 : cv1) {
                        ChatSession item3 = (ChatSession) o2;
                        ArrayList ms3 = item3.messages;
                        // A session with no messages is stored as an empty string.
                        String jsonText2 = "";
                        if (ms3 != null && !ms3.isEmpty()) {
                            jsonText2 = AiChatManager.messagesToJson(item3.messages);
                        }
                        String xid = item3.id;
                        String sql0 = "SELECT need_sync FROM ai WHERE key = ?";
                        String[] ag0 = new String[]{ xid };
                        ArrayList qr0 = dbInst.query(sql0, ag0);
                        if (!qr0.isEmpty()) {
                            ArrayList rw0 = (ArrayList) qr0.get(0);
                            String ns0 = (String) rw0.get(0);
                            int nv0 = 0;
                            try {
                                // A need_sync value that does not parse counts as 0, so that row
                                // is left as it is.
                                nv0 = Integer.parseInt(ns0);
                            } catch (Exception e) {
                                // ignore
                            }
                            if (nv0 > 0) {
                                String sql1 = "UPDATE ai SET need_sync = 0, msg = ? WHERE key = ?";
                                String[] ag1 = new String[]{ jsonText2, xid };
                                dbInst.query(sql1, ag1);
                                syncs0.add(xid);
                            }
                        } else {
                            String sql2 = "INSERT INTO ai (key, need_sync, msg, timestamp) values(?, 0, ?, 0)";
                            String[] ag2 = new String[]{ xid, jsonText2 };
                            dbInst.query(sql2, ag2);
                            syncs0.add(xid);
                        }
                        okmsg.add(xid);
                    }
                }
                // Queued keys are only added to the present set, so local rows for in-progress
                // tasks are not marked -3.
                if (converted1 != null && !converted1.isEmpty()) {
                    for (Object ob4 : converted1) {
                        ChatSession t4 = (ChatSession) ob4;
                        String xi4 = t4.id;
                        okmsg.add(xi4);
                    }
                }
                // The cutoff is the current time in milliseconds. Rows inserted above with
                // timestamp 0 always meet it.
                long nowMs = new Date().getTime();
                String arg5 = nowMs + "";
                // Any row above -3 that is neither finished nor queued on the server is set to -3
                // and reported as not existing. Rows already at -3 are not reported again.
                String sql3 = "SELECT key FROM ai WHERE need_sync > -3 and timestamp <= ?";
                String[] ag3 = new String[]{ arg5 };
                ArrayList qr1 = dbInst.query(sql3, ag3);
                if (!qr1.isEmpty()) {
                    for (Object ob5 : qr1) {
                        ArrayList rw5 = (ArrayList) ob5;
                        String xv = (String) rw5.get(0);
                        if (!okmsg.contains(xv)) {
                            String sql4 = "UPDATE ai set need_sync = -3 WHERE key = ?";
                            String[] ag4 = new String[]{ xv };
                            dbInst.query(sql4, ag4);
                            notexists0.add(xv);
                        }
                    }
                }
                dbInst.endTransaction();
                HashMap info6 = new HashMap();
                info6.put("updated", syncs0);
                info6.put("not_exists", notexists0);

                ArrayList sync2 = (ArrayList) info6.get("updated");
                ArrayList note2 = (ArrayList) info6.get("not_exists");
                // syncPending receives the keys updated from the server and the keys just marked
                // missing.
                AiChatManager.getInstance().syncPending(sync2, note2);
            }
            // SyncTask2 7 is posted to the main thread even on failure or an empty info map, so
            // the sync sequence continues.
            SyncManager st14 = this.state;
            // Posted even when the map is null or empty, so this runs for every mode 14 result.
            TaskRunner.execute("main", new SyncTask2(st14, 7));
            return;
        case 15:
            SyncManager st15 = this.state;
            // The upload result goes to a MultiTaskRunnable with mode 2 on a background runner,
            // and then this upload's active job is released.
            TaskRunner.execute(null, new MultiTaskRunnable(st15, ok, info, 2));
            st15.activeJobs -= 1;
            return;
        default:
            // Any other mode, such as 16, lands here. Article and delete lists are applied on the
            // sheet thread only when both are present and AccountManager reports a login.
            if (ok) {
                ArrayList set1 = (ArrayList) info.get("article");
                ArrayList del1 = (ArrayList) info.get("delete");
                if (set1 != null && del1 != null) {
                    SheetManager sm17 = SheetManager.getInstance();
                    if (AccountManager.getInstance().isLoggedIn()) {
                        TaskRunner.execute("co.renbevio.android.sheet_thread", new SheetSyncTask(sm17, set1, del1));
                    }
                }
            }
            // These lines run on failure too, so after this result initialized is true and
            // lastSyncTime is 0.
            SyncManager st17 = this.state;
            st17.activeJobs -= 1;
            st17.initialized = true;
            st17.lastSyncTime = 0;
            return;
        }
    }

    /**
     * Handles map results by mode. 4 is subscription status, 6 the user name, 7 the avatar, 8 and
     * default the reading settings, 9 the token lifetime, 10 a token refresh and 11 the failure
     * limits. Modes 4, 6, 7, 8 and default clear their own SyncManager flags whether or not the
     * request succeeded; modes 9 to 11 change state only on success and clear no flag.
     */
    @Override
    public void onMapResult(boolean ok, HashMap response) {
        int kind = this.mode;
        String emptyStr = "";
        SyncManager obj = this.state;
        switch (kind) {

        case 4:
            if (ok) {
                obj.elapsed = SyncManager.nowSeconds();
                // ai_end_at is in seconds. It is formatted as yyyy-MM-dd in the default locale and
                // parsed back, which gives midnight of that day. If that midnight is before now,
                // sd is cleared, so an end date of today already counts as ended, while tomorrow's
                // date is kept.
                String endStr = (String) response.get("ai_end_at");
                long endSec = SheetDatabase.parseLong(endStr);
                Date ded = new Date(endSec * 1000);
                DateFormat dateFmt = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                String sd = dateFmt.format(ded);
                Date parsed = null;
                try {
                    parsed = dateFmt.parse(sd);
                } catch (ParseException e) {
                    // ignore
                }
                if (parsed != null && parsed.compareTo(new Date()) < 0) {
                    sd = emptyStr;
                }
                // Only while AI access has not ended: rows at need_sync 3 move to 2 and the AI
                // limit mark (called) is cleared.
                if (!TextUtils.isEmpty(sd)) {
                    AiChatManager aiManager = AiChatManager.getInstance();
                    SheetDatabase aiDb = SheetDatabase.getInstance();
                    Monitor aiLock = aiDb.lock;
                    aiLock.enter();
                    aiDb.query("UPDATE ai SET need_sync = 2 WHERE need_sync = 3", null);
                    aiLock.leave();
                    aiManager.called = false;
                }
                String statStr = (String) response.get("status");
                // A missing or non-numeric status parses as 0 and takes the trial branch.
                int status = 0;
                try {
                    status = Integer.parseInt(statStr);
                } catch (Exception e) {
                    // ignore
                }
                if (status == 0) {
                    String trialStr = (String) response.get("trial");
                    int trialLeft = 0;
                    try {
                        trialLeft = Integer.parseInt(trialStr);
                    } catch (Exception e) {
                        // ignore
                    }
                    // Each status branch passes the AI end date string sd, which may be empty, as
                    // the last argument.
                    AccountManager.getInstance().updateSubscription("trial", trialLeft + "", sd);
                } else if (status == 1) {
                    // end_at is the subscription end in seconds, formatted with the same
                    // yyyy-MM-dd pattern.
                    String endStr2 = (String) response.get("end_at");
                    long endSec2 = SheetDatabase.parseLong(endStr2);
                    Date end2 = new Date(endSec2 * 1000);
                    String endText = dateFmt.format(end2);
                    AccountManager.getInstance().updateSubscription("subscriped", endText, sd);
                } else if (status == 2) {
                    String endStr2 = (String) response.get("end_at");
                    long endSec2 = SheetDatabase.parseLong(endStr2);
                    Date end2 = new Date(endSec2 * 1000);
                    String endText = dateFmt.format(end2);
                    AccountManager.getInstance().updateSubscription("expired", endText, sd);
                }
            }
            obj.checked = false;
            obj.reloaded = false;
            return;
        case 6:
            if (ok) {
                // On success, the sync_username mark is cleared in memory and in the database even
                // when the response has no name.
                obj.syncUsername = false;
                String uname = (String) response.get("name");
                SheetDatabase.getInstance().setInfo("0", "sync_username");
                if (uname != null) {
                    AccountManager sess = AccountManager.getInstance();
                    // The name is stored and event 8 is posted only while the session token is
                    // non-empty.
                    if (!TextUtils.isEmpty(sess.token)) {
                        SheetDatabase.getInstance().setInfo(uname, "name");
                        sess.username = uname;
                        TaskRunner.execute("main", new EventTask(8));
                    }
                }
            }
            obj.hasChanges = false;
            return;
        case 7:
            if (ok) {
                // On success, the avatar sync mark is cleared in memory and in the database even
                // when no avatar URL comes back.
                obj.syncAvatar = false;
                SheetDatabase.getInstance().setInfo("0", "sync_avatar");
                String nv = (String) response.get("avatar");
                boolean nonempty = true;
                if (HttpRequest.isEmptyOrNull(nv)) {
                    nonempty = false;
                }
                if (nonempty) {
                    AccountManager ss = AccountManager.getInstance();
                    if (!TextUtils.isEmpty(ss.token)) {
                        String cur = ss.avatarUrl;
                        boolean differ = false;
                        // differ is true whenever the new URL does not equal the stored one,
                        // including when the stored one is null.
                        if (nv != null && nv.equals(cur)) {
                            differ = false;
                        } else {
                            differ = true;
                        }
                        // When the URL changed, the cached file named by the MD5 of the old URL is
                        // deleted before the new URL is stored.
                        if (differ && !TextUtils.isEmpty(ss.avatarUrl)) {
                            String fn = ss.avatarUrl;
                            if (fn == null) {
                                fn = emptyStr;
                            }
                            fn = DisplayUtils.md5(fn);
                            FileHolder.getFilesInstance().deleteFile(fn);
                        }
                        String assignVal = nv;
                        if (assignVal == null) {
                            assignVal = emptyStr;
                        }
                        SheetDatabase.getInstance().setInfo(assignVal, "avatar_url");
                        String httpsUrl = assignVal;
                        httpsUrl = httpsUrl.replace("http://", "https://");
                        ss.avatarUrl = httpsUrl;
                        ss.refreshAvatar();
                    }
                }
            }
            obj.queued = false;
            return;
        case 8:
            if (ok) {
                obj.syncSettings = false;
                SheetDatabase.getInstance().setInfo("0", "sync_settings");
                if (response != null) {
                    String cfg1 = (String) response.get("footer");
                    String spd1 = (String) response.get("readingspeed");
                    String sz1 = (String) response.get("image_size");
                    // A footer that is exactly the empty string is applied even if isEmptyOrNull
                    // rejects it, so the server can set an empty footer.
                    boolean containsEmpty = "".equals(cfg1);
                    if (containsEmpty || !HttpRequest.isEmptyOrNull(cfg1)) {
                        ReadingSettings.getInstance().setCustomFooter(cfg1);
                    }
                    boolean nonEmpty = !HttpRequest.isEmptyOrNull(spd1);
                    if (nonEmpty) {
                        int val1 = 0;
                        try {
                            // Unlike in the default branch, a non-numeric speed here becomes 0 and
                            // is still applied.
                            val1 = Integer.parseInt(spd1);
                        } catch (Exception e) {
                            // ignore
                        }
                        ReadingSettings.getInstance().setReadingSpeed(val1);
                    }
                    boolean nonEmpty2 = !HttpRequest.isEmptyOrNull(sz1);
                    if (nonEmpty2) {
                        ReadingSettings.getInstance().setImageSize(sz1);
                    }
                }
            }
            obj.warned = false;
            return;
        case 9:
            if (ok) {
                String expTxt = (String) response.get("validity_period");
                int expVal = 0;
                try {
                    expVal = Integer.parseInt(expTxt);
                } catch (Exception e) {
                    // ignore
                }
                // validity_period becomes tokenSeconds, or 0 if it is missing or not numeric, and
                // is persisted as token_seconds.
                obj.tokenSeconds = expVal;
                SheetDatabase.getInstance().setInfo(String.valueOf(obj.tokenSeconds), "token_seconds");
            }
            return;
        case 10:
            if (ok) {
                String tknTxt2 = (String) response.get("token");
                // The new token is passed to onLogin first, and then the token lifetime is reset
                // to 0 in memory and in the database.
                AccountManager.getInstance().onLogin(tknTxt2, null);
                obj.tokenSeconds = 0;
                SheetDatabase.getInstance().setInfo("0", "token_seconds");
            }
            return;
        case 11:
            if (ok) {
                String cntTxt = (String) response.get("count");
                int cval = 0;
                try {
                    cval = Integer.parseInt(cntTxt);
                } catch (Exception e) {
                    // ignore
                }
                // count becomes failureCount. time is read in milliseconds and stored as whole
                // seconds by integer division, so 90500 becomes 90.
                obj.failureCount = cval;
                String tmTxt = (String) response.get("time");
                int tval = 0;
                try {
                    tval = Integer.parseInt(tmTxt);
                } catch (Exception e) {
                    // ignore
                }
                obj.maxDelay = tval / 1000;
            }
            return;
        default:
            // The default mode records lastUpdate and applies footer, speed and image size. Speed
            // is applied only when it is positive and differs from the current value, so a missing
            // speed leaves the setting alone.
            if (ok) {
                obj.lastUpdate = SyncManager.nowSeconds();
                if (response != null) {
                    String footText = (String) response.get("footer");
                    boolean isEmpty1 = "".equals(footText);
                    boolean nonInner = !HttpRequest.isEmptyOrNull(footText);
                    if (isEmpty1 || nonInner) {
                        ReadingSettings.getInstance().setCustomFooter(footText);
                    }
                    String spdText = (String) response.get("readingspeed");
                    int spdVal = 0;
                    try {
                        spdVal = Integer.parseInt(spdText);
                    } catch (Exception e) {
                        // ignore
                    }
                    if (spdVal > 0) {
                        int cur2 = ReadingSettings.getInstance().readingSpeed;
                        if (spdVal != cur2) {
                            ReadingSettings.getInstance().setReadingSpeed(spdVal);
                        }
                    }
                    String szText = (String) response.get("image_size");
                    boolean szOk = !HttpRequest.isEmptyOrNull(szText);
                    if (szOk) {
                        ReadingSettings.getInstance().setImageSize(szText);
                    }
                }
            }
            obj.listed = false;
            obj.exported = false;
            return;
        }
    }
}
