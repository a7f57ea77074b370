/*
 * Routes the results of asynchronous requests, plus a few UI callbacks, to a receiver object whose
 * concrete type depends on an integer kind fixed at construction. Most onResponse branches first
 * pass the status code to IdentityProvider.handleErrorCode, then reduce code, status and JSON
 * payload to success or error flags plus optional lists or maps, and hand them to target cast to
 * the type that kind implies. Some branches post a runnable through TaskRunner.execute with "main"
 * instead of calling the target directly. The other three interface methods ignore kind and treat
 * target as a boolean array, a StringBuilder or a keyboard view. A wrong pairing of kind and
 * target type surfaces as a ClassCastException at the cast.
 */
package app.sync;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import app.identity.IdentityProvider;
import app.markup.ImageSpan;
import app.markup.LinkSpan;
import app.markup.Span;
import app.markup.TextSpan;
import app.render.SpanAppender;
import app.settings.PaymentResultRunnable;
import app.settings.SettingsHandler;
import app.settings.SubscribeResultCallback;
import app.ui.GoogleSignInCallback;
import app.ui.ResultUpdater;
import app.ui.UpgradePromptRunnable;
import app.editor.ui.EditorActions;

import co.renbevio.android.wm_Application;
import co.renbevio.android.activities.settings.wm_SubscribeActivity;
import co.renbevio.android.activities.wm_LoginActivity;
import co.renbevio.android.activities.wm_MuseActivity;
import co.renbevio.android.activities.wm_PasswordActivity;
import co.renbevio.android.editor.wm_KeyboardView;
import co.renbevio.android.tablet.wm_Tablet_EditorMuseView;

import java.lang.ref.Reference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import pro.renbevio.android.R;

/** Dispatches server responses and UI callbacks to a target chosen by kind. */
public final class ResponseDispatcher implements ResponseCallback, BooleanCallback, SpanAppender, PopupMenu.OnMenuItemClickListener {

    /**
     * Chooses the onResponse branch; 25, 26 and every value outside 0 to 24 and 27 fall through to
     * the default branch.
     */
    public final int kind;
    /**
     * Receiver of the result; each branch casts it to a different type, so it must match kind.
     */
    public final Object target;

    /**
     * Stores the branch selector and the receiver that the selected branch expects.
     */
    public ResponseDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Takes the receiver before the kind, the reverse of the other constructor's argument order.
     */
    public ResponseDispatcher(IdentityProvider o, Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }

    /**
     * Each branch ends with exactly one delivery, so a caller gets a callback or a posted task
     * even when the request failed.
     */
    @Override
    public void onResponse(int code, String status, Object data) {
        switch (kind) {
            // List result: success needs code 200, status "success" and non-null data, which is
            // then cast to JSONArray, so any other payload type throws here. An empty array still
            // counts as success but delivers a null list.
            case 0 -> {
                IdentityProvider.handleErrorCode(code);
                ArrayList<String> lst = null;
                boolean isSuccess = code == 200 && status.equals("success") && data != null;
                if (isSuccess) {
                    ArrayList<String> m = IdentityProvider.jsonArrayToList((JSONArray)data);
                    if(!m.isEmpty()) {
                        lst = new ArrayList<>(m);
                    }
                }
                ((androidx.navigation.ui.TwoValueCallback)target).onListResult(lst, isSuccess);
            }
            // Upload result: a 200 "success" reply is only treated as success when data is a
            // JSONObject, and an empty object gives a null map. Code -413 sets the big-data flag;
            // the second flag passed is always false.
            case 1 -> {
                IdentityProvider.handleErrorCode(code);
                HashMap<String, Object> m = null;
                boolean isSuccess = false, isBigData = false;
                if (code == 200 && status.equals("success")) {
                    if (data instanceof JSONObject) {
                        HashMap<String, Object> obj0 = IdentityProvider.jsonObjectToMap((JSONObject)data);
                        if (!obj0.isEmpty()) {
                            m = new HashMap<>(obj0);
                        }
                        isSuccess = true;
                    }
                }
                else if (code == -413)
                    isBigData = true;
                ((androidx.transition.ThreeValueCallback)target).onSheetUploadResult(isSuccess, false, isBigData, m);
            }
            // Same as kind 1, except that a 400 reply carrying a JSONObject also yields its map,
            // with isError set instead of isSuccess.
            case 2 -> {
                IdentityProvider.handleErrorCode(code);
                HashMap<String, Object> m = null;
                boolean isSuccess = false, isError = false, isBigData = false;
                if (code == 200 && status.equals("success")) {
                    if (data instanceof JSONObject) {
                        HashMap<String, Object> obj0 = IdentityProvider.jsonObjectToMap((JSONObject)data);
                        if (!obj0.isEmpty()) {
                            m = new HashMap<>(obj0);
                        }
                        isSuccess = true;
                    }
                }
                else if (code == 400) {
                    if (data instanceof JSONObject) {
                        HashMap<String, Object> obj0 = IdentityProvider.jsonObjectToMap((JSONObject)data);
                        if (!obj0.isEmpty()) {
                            m = new HashMap<>(obj0);
                        }
                        isError = true;
                    }
                }
                else if (code == -413)
                    isBigData = true;
                ((SheetSyncCallback)target).onContentSynced(isSuccess, isError, isBigData, m);
            }
            // Batch upload result: success_arr and error_arr are each optional, so either list can
            // be null while isSuccess is still true.
            case 3 -> {
                IdentityProvider.handleErrorCode(code);
                ArrayList<String> successArr = null, failedArr = null;
                boolean isSuccess = false;
                if(code == 200 && status.equals("success")) {
                    if(data instanceof JSONObject) {
                        JSONObject jsonObject = (JSONObject) data;
                        JSONArray successJSONArray = jsonObject.optJSONArray("success_arr");
                        JSONArray errorJSONArray = jsonObject.optJSONArray("error_arr");
                        ArrayList<String> successArrTemp = null;
                        if (successJSONArray != null) {
                            successArrTemp = IdentityProvider.jsonArrayToList(successJSONArray);
                            successArr = new ArrayList<>(successArrTemp);
                        }
                        if (errorJSONArray != null) {
                            failedArr = new ArrayList<>();
                            // Copies error_arr element by element with optString, so each entry
                            // becomes a string whatever its JSON type.
                            for (int j = 0; j < errorJSONArray.length(); j++) {
                                failedArr.add(errorJSONArray.optString(j));
                            }
                        }
                        isSuccess = true;
                    }
                }
                ((SheetSyncCallback)target).finishUpload(isSuccess, successArr, failedArr);
            }
            // Payment result posted to the main queue through the activity held by the
            // SubscribeResultCallback; 400 marks an error, and any other non-success code leaves
            // both flags false.
            case 4 -> {
                IdentityProvider.handleErrorCode(code);
                boolean isSuccess = false, isError = false;
                if(code == 200 && status.equals("success")) {
                    isSuccess = true;
                }
                else if (code == 400) {
                    isError = true;
                }

                SubscribeResultCallback src = ((SubscribeResultCallback) target);
                TaskRunner.execute("main", new PaymentResultRunnable(src.activity, isSuccess, isError));
            }
            // Map result that requires a JSONObject payload; an empty object gives success with a
            // null map.
            case 5 -> {
                IdentityProvider.handleErrorCode(code);
                boolean isSuccess = false;
                HashMap<String, Object> map = null;
                if (code == 200 && status.equals("success") && data instanceof JSONObject) {
                    HashMap<String, Object> m = IdentityProvider.jsonObjectToMap((JSONObject)data);
                    if (!m.isEmpty()) {
                        map = new HashMap<>(m);
                    }
                    isSuccess = true;
                }
                ((SyncCallback)target).onMapResult(isSuccess, map);
            }
            // Sign-in result without the handleErrorCode call. A 200 reply with status "success"
            // or "402" gives the same outcome: token and user_id are read and isSuccess is set.
            // Code 409 sets isDeleted, and the raw code is also passed on to ResultUpdater.
            case 6 -> {
                String token = null, uid = null;
                boolean isSuccess = false, isDeleted = false;
                if (code == 200 && status.equals("success") && data instanceof JSONObject) {
                    JSONObject jsonObject = (JSONObject) data;
                    // optString yields a string even when the key is absent, so token and uid are
                    // non-null on both success paths.
                    token = jsonObject.optString("token");
                    uid = jsonObject.optString("user_id");
                    isSuccess = true;
                }
                else if (code == 200 && status.equals("402") && data instanceof JSONObject) {
                    JSONObject jsonObject = (JSONObject) data;
                    token = jsonObject.optString("token");
                    uid = jsonObject.optString("user_id");
                    isSuccess = true;
                }
                else if (code == 409) {
                    isDeleted = true;
                }

                GoogleSignInCallback template = (GoogleSignInCallback)target;
                TaskRunner.execute("main", new ResultUpdater(template.activity, isSuccess, token, uid, code, isDeleted));
            }
            // Like kind 0, but isSuccess is set inside the check, so an empty array still reports
            // success with a null list.
            case 7 -> {
                IdentityProvider.handleErrorCode(code);
                ArrayList<String> lst = null;
                boolean isSuccess = false;
                if (code == 200 && status.equals("success") && data != null) {
                    ArrayList<String> m = IdentityProvider.jsonArrayToList((JSONArray)data);
                    if(!m.isEmpty()) {
                        lst = new ArrayList<>(m);
                    }
                    isSuccess = true;
                }
                ((SettingsHandler)target).onLoaded(lst, isSuccess);
            }
            // Recent items fetch: the AccountManager singleton is updated only on success, with
            // hasPending taken from is_tips and the list from data, which may be null if that key
            // is absent.
            case 8 -> {
                IdentityProvider.handleErrorCode(code);
                boolean isSuccess = false;
                boolean isTips = false;
                ArrayList<String> arr = null;

                if (code == 200 && status.equals("success") && data instanceof JSONObject) {
                    JSONObject jsonObject = (JSONObject) data;
                    JSONArray m = jsonObject.optJSONArray("data");
                    isTips = jsonObject.optBoolean("is_tips");
                    if(m != null) {
                        arr = IdentityProvider.jsonArrayToList(m);
                    }
                    isSuccess = true;
                }
                SyncManager syncmgr = ((SyncCallback)target).state;
                if(isSuccess) {
                    AccountManager.getInstance().hasPending = isTips;
                    AccountManager.getInstance().setRecentItems(arr);
                }
                // Cleared on every outcome, so a failed request does not leave the sync manager
                // marked dirty.
                syncmgr.dirty = false;
            }
            // Requires data to be a JSONArray; any other payload leaves isSuccess false rather
            // than throwing.
            case 9 -> {
                IdentityProvider.handleErrorCode(code);
                ArrayList<String> lst = null;
                boolean isSuccess = false;
                if (code == 200 && status.equals("success") && data instanceof JSONArray) {
                    ArrayList<String> m = IdentityProvider.jsonArrayToList((JSONArray)data);
                    if(!m.isEmpty()) {
                        lst = new ArrayList<>(m);
                    }
                    isSuccess = true;
                }
                ((SyncCallback)target).onLoaded(lst, isSuccess);
            }
            // Success depends only on code and status; a non-JSONObject payload still reports
            // success, with a null map.
            case 10 -> {
                IdentityProvider.handleErrorCode(code);
                boolean isSuccess = false;
                HashMap<String, Object> map = null;

                if (code == 200 && status.equals("success")) {
                    if (data instanceof JSONObject) {
                        HashMap<String, Object> obj0 = IdentityProvider.jsonObjectToMap((JSONObject)data);
                        if (!obj0.isEmpty()) {
                            map = new HashMap<>(obj0);
                        }
                    }
                    isSuccess = true;
                }
                ((SyncCallback)target).onMapResult(isSuccess, map);
            }
            // data must be a JSONObject whenever code is 200 with "success", since it is cast
            // without a type check.
            case 11 -> {
                IdentityProvider.handleErrorCode(code);
                boolean isSuccess = false;
                HashMap<String, Object> map = null;

                if (code == 200 && status.equals("success")) {
                    HashMap<String, Object> obj0 = IdentityProvider.jsonObjectToMap((JSONObject)data);
                    if (!obj0.isEmpty()) {
                        map = new HashMap<>(obj0);
                    }
                    isSuccess = true;
                }
                ((SyncCallback)target).onMapResult(isSuccess, map);
            }
            // Same delivery as kind 12's neighbours, but a non-JSONObject payload here means
            // failure.
            case 12 -> {
                IdentityProvider.handleErrorCode(code);
                boolean isSuccess = false;
                HashMap<String, Object> map = null;

                if (code == 200 && status.equals("success") && data instanceof JSONObject) {
                    HashMap<String, Object> obj0 = IdentityProvider.jsonObjectToMap((JSONObject)data);
                    if (!obj0.isEmpty()) {
                        map = new HashMap<>(obj0);
                    }
                    isSuccess = true;
                }
                ((SyncCallback)target).onMapResult(isSuccess, map);
            }
            // Same shape as kind 11: the payload is cast to JSONObject without a type check.
            case 13 -> {
                IdentityProvider.handleErrorCode(code);
                boolean isSuccess = false;
                HashMap<String, Object> map = null;

                if (code == 200 && status.equals("success")) {
                    HashMap<String, Object> obj0 = IdentityProvider.jsonObjectToMap((JSONObject)data);
                    if (!obj0.isEmpty()) {
                        map = new HashMap<>(obj0);
                    }
                    isSuccess = true;
                }
                ((SyncCallback)target).onMapResult(isSuccess, map);
            }
            // Passes the raw code along with the flag and skips handleErrorCode.
            case 14 -> {
                 boolean isSuccess = code == 200 && status.equals("success");
                ((GoogleSignInCallback)target).onStateChanged(code, isSuccess);
            }
            // Reports only the success flag; the list argument is always null.
            case 15 -> {
                IdentityProvider.handleErrorCode(code);
                boolean isSuccess = code == 200 && status.equals("success");
                ((SheetSyncCallback)target).onLoaded(null, isSuccess);
            }
            // Codes map to exclusive flags: 403 is token expiry, 429 limit reached, 500 error and
            // -100 retry. Any other non-success code, for example 404, leaves all five flags
            // false.
            case 16 -> {
                IdentityProvider.handleErrorCode(code);
                boolean isSuccess = false, isTokenExpired = false, isError = false, isLimitReached = false, isRetry = false;
                if (code == 200 && status.equals("success")) {
                    isSuccess = true;
                }
                else if (code == 403) {
                    isTokenExpired = true;
                }
                else if (code == 429) {
                    isLimitReached = true;
                }
                else if (code == 500) {
                    isError = true;
                }
                else if(code == -100) {
                    isRetry = true;
                }

                // The handler's holder fields are cast to SyncManager, String and boolean[] and
                // forwarded unchanged to SyncDelayTask, which is posted with a null first argument
                // instead of "main".
                ParagraphHandler template = (ParagraphHandler)target;
                SyncManager syncmgr = (SyncManager)template.owner;
                TaskRunner.execute(null, new SyncDelayTask(syncmgr, isSuccess, template.levelHolder, (String)template.source, (boolean[])template.lastTextHolder, isTokenExpired, (String)template.styleHolder, isError, isLimitReached, isRetry, (boolean[])template.prevStyleHolder));
            }
            // Same idea as kind 16 with different codes: 401 is token expiry, 400 is failed, 500
            // is error and -100 is retry.
            case 17 -> {
                IdentityProvider.handleErrorCode(code);
                boolean isSuccess = false, isTokenExpired = false, isFailed = false, isError = false, isRetry = false;
                if (code == 200 && status.equals("success")) {
                    isSuccess = true;
                }
                else if (code == 401) {
                    isTokenExpired = true;
                }
                else if (code == 400) {
                    isFailed = true;
                }
                else if (code == 500) {
                    isError = true;
                }
                else if(code == -100) {
                    isRetry = true;
                }

                ((androidx.transition.ThreeValueCallback)target).onAiUploadResult(isSuccess, isTokenExpired, isFailed, isError, isRetry);
            }
            // The parsed map is delivered as returned, even when empty.
            case 18 -> {
                IdentityProvider.handleErrorCode(code);
                HashMap<String, Map<String, Object>> map = null;
                boolean isSuccess = false;
                if (code == 200 && status.equals("success") && data instanceof JSONObject) {
                    map = IdentityProvider.parseJsonObjectMap((JSONObject) data);
                    isSuccess = true;
                }
                ((SyncCallback)target).onTasksResult(isSuccess, map);
            }
            // Reports only whether the request returned 200 with "success".
            case 19 -> {
                IdentityProvider.handleErrorCode(code);
                boolean isSuccess = code == 200 && status.equals("success");
                ((androidx.constraintlayout.core.state.ServerDeleteCallback)target).onRequestResult(isSuccess);
            }
            // end_at is read as seconds and multiplied by 1000 to get milliseconds for Date; for
            // example 86400 becomes 86400000, one day after the epoch, and is formatted as
            // yyyy-MM-dd in the default time zone. A missing end_at reads as 0, so the epoch is
            // formatted rather than leaving planId null.
            case 20 -> {
                IdentityProvider.handleErrorCode(code);
                String planId = null;
                ArrayList<String> lst = null;
                boolean isSuccess = false;
                if (code == 200 && status.equals("success") && data instanceof JSONObject) {
                    JSONObject jsonObject = (JSONObject) data;
                    JSONArray dataJSONArray = jsonObject.optJSONArray("data");
                    long value = jsonObject.optLong("end_at");
                    Date d = new Date(value * 1000);
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                    planId = formatter.format(d);
                    if(dataJSONArray != null) {
                        lst = IdentityProvider.jsonArrayToList(dataJSONArray);
                    }
                    isSuccess = true;
                }

                ((ResultCallback)target).onResult(planId, lst, isSuccess);
            }
            // Quota result: size and use_size must be strings, because they are cast to String
            // before SheetDatabase.parseLong. Both counts stay 0 on failure or when the object is
            // empty.
            case 21 -> {
                IdentityProvider.handleErrorCode(code);
                HashMap<String, Object> m;
                boolean isSuccess = false;
                long batchCount = 0;
                long fileCount = 0;
                if (code == 200 && status.equals("success")) {
                    m = IdentityProvider.jsonObjectToMap((JSONObject)data);
                    if (!m.isEmpty()) {
                        HashMap<String, Object> obj0 = new HashMap<>(m);
                        batchCount = SheetDatabase.parseLong((String)obj0.get("size"));
                        fileCount = SheetDatabase.parseLong((String)obj0.get("use_size"));
                    }
                    isSuccess = true;
                }
                ((SyncAndMenuListener)target).onSyncResult(isSuccess, batchCount, fileCount);
            }
            // Unlike kind 18, an empty parsed map is turned into null, while isSuccess stays true.
            case 22 -> {
                IdentityProvider.handleErrorCode(code);
                HashMap<String, Map<String, Object>> map = null;
                boolean isSuccess = false;
                if (code == 200 && status.equals("success") && data instanceof JSONObject) {
                    map = IdentityProvider.parseJsonObjectMap((JSONObject) data);
                    if(!map.isEmpty()) {
                        map = new HashMap<>(map);
                    } else {
                        map = null;
                    }
                    isSuccess = true;
                }
                ((SyncCallback)target).onTasksResult(isSuccess, map);
            }
            // Accepts the same two success statuses as kind 6, skips handleErrorCode and does no
            // 409 handling. The callback's own target is cast to wm_PasswordActivity for the
            // posted ResultUpdater.
            case 23 -> {
                String token = null, uid = null;
                boolean isSuccess = false;
                if (code == 200 && status.equals("success") && data instanceof JSONObject) {
                    JSONObject jsonObject = (JSONObject) data;
                    token = jsonObject.optString("token");
                    uid = jsonObject.optString("user_id");
                    isSuccess = true;
                }
                else if (code == 200 && status.equals("402") && data instanceof JSONObject) {
                    JSONObject jsonObject = (JSONObject) data;
                    token = jsonObject.optString("token");
                    uid = jsonObject.optString("user_id");
                    isSuccess = true;
                }

                androidx.fragment.app.ServerResponseCallback callback = (androidx.fragment.app.ServerResponseCallback) target;
                TaskRunner.execute("main", new ResultUpdater(((wm_PasswordActivity) callback.target), isSuccess, token, uid, false, code, 1));
            }
            case 24 -> {
                IdentityProvider.handleErrorCode(code);
                boolean isSuccess = code == 200 && status.equals("success");
                ((androidx.fragment.app.ServerResponseCallback)target).onRequestResult(isSuccess);
            }
            // Flags and strings are copied into final locals so that the lambda posted below can
            // capture them.
            case 27 -> {
                // WeChat sign-in answer (WeChatLoginHandler): the login screen on show takes it as
                // it takes a password sign-in; 409 is the device limit.
                String token = null, uid = null;
                boolean isSuccess = false;
                if (code == 200 && (status.equals("success") || status.equals("402")) && data instanceof JSONObject) {
                    JSONObject jsonObject = (JSONObject) data;
                    token = jsonObject.optString("token");
                    uid = jsonObject.optString("user_id");
                    isSuccess = true;
                }
                final String signInToken = token, signInUid = uid;
                final boolean signedIn = isSuccess;
                // The current activity is checked when the task runs on the main queue, not when
                // it is posted; if another screen is showing by then, the result is dropped.
                TaskRunner.execute("main", () -> {
                    if (wm_Application.instance.currentActivity instanceof wm_LoginActivity login) {
                        new ResultUpdater(login, signedIn, signInToken, signInUid, code, code == 409).run();
                    }
                });
            }
            // Upgrade prompt result: 200 "success" sets both flags, while 400 or 401 sets only
            // isFinished. Other codes leave both false.
            default -> {
                IdentityProvider.handleErrorCode(code);
                boolean isFinished = false, isSuccess = false;
                if (code == 200 && status.equals("success")) {
                    isFinished = true;
                    isSuccess = true;
                }
                else if (code == 400 || code == 401) {
                    isFinished = true;
                }

                androidx.transition.ThreeValueCallback template = (androidx.transition.ThreeValueCallback) target;
                // Only template.mode == 3 routes to wm_MuseActivity with mode 1. Every other value
                // treats template.first as wm_Tablet_EditorMuseView with mode 2.
                switch (template.mode) {
                    case 3 -> TaskRunner.execute("main", new UpgradePromptRunnable(((wm_MuseActivity) template.first), isFinished, isSuccess, (String)  template.second, (String)  template.third, 1));
                    default -> TaskRunner.execute("main", new UpgradePromptRunnable(((wm_Tablet_EditorMuseView) template.first), isFinished, isSuccess, (String)  template.second, (String)  template.third, 2));
                }
            }
        }
    }

    /**
     * Target must be a boolean array for this dispatcher; it is handed, with the constant 20, to a
     * TargetActionRunnable posted with a null first argument.
     */
    @Override
    public void onResult(boolean isExpired) {
        TaskRunner.execute(null, new androidx.constraintlayout.helper.widget.TargetActionRunnable(20, (boolean[])target));
    }

    /**
     * Flattens spans into plain text by appending each span's text to the StringBuilder held in
     * target; span types other than the three checked append nothing.
     */
    @Override
    public void appendSpan(Span span, int index) {
        StringBuilder s = (StringBuilder)target;
        if(span instanceof TextSpan) {
            s.append(((TextSpan) span).text());
            return;
        }
        if(span instanceof LinkSpan) {
            s.append(((LinkSpan) span).text());
            return;
        }
        if (span instanceof ImageSpan) {
            s.append(((ImageSpan) span).text());
        }
    }

    /**
     * Each handled item runs one EditorActions call on the keyboard view's delegate, and is
     * skipped when the delegate field is null or its reference has been cleared. The
     * item-to-action pairs are kb_take_photo to redo, kb_photo_library to joinParagraphs,
     * kb_add_url to goToStart and kb_add_table to hideKeyboard2.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        wm_KeyboardView kbview = (wm_KeyboardView)target;
        if(item.getItemId() == R.id.kb_take_photo) {
            // Checking get() before the call covers a reference that has already been cleared;
            // get() is called again for the call itself.
            if(kbview.delegate != null && kbview.delegate.get() != null)
                ((EditorActions)kbview.delegate.get()).redo();
        }
        else if(item.getItemId() == R.id.kb_photo_library) {
            if(kbview.delegate != null && kbview.delegate.get() != null)
                ((EditorActions)kbview.delegate.get()).joinParagraphs();
        }
        else if(item.getItemId() == R.id.kb_add_url) {
            if(kbview.delegate != null && kbview.delegate.get() != null)
                ((EditorActions)kbview.delegate.get()).goToStart();
        }
        else if(item.getItemId() == R.id.kb_add_table) {
            if(kbview.delegate != null && kbview.delegate.get() != null)
                ((EditorActions)kbview.delegate.get()).hideKeyboard2();
        }
        // Returns false for every item, including the handled ones, so the click is reported as
        // not consumed.
        return false;
    }
}
