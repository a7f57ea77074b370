/*
 * Routes server answers, sheet-list changes, image taps and a deferred main-thread step through
 * one object, choosing the behavior by the mode fixed at construction. The two-argument
 * constructor serves modes that act only on target. The three-argument one serves the request
 * modes of onResponse, which check code and status, turn JSON into lists or maps through
 * IdentityProvider and pass the result to callback. Mode 9 splits its work: onRequestResult stores
 * the flag and hands this object to TaskRunner, and run later reads that flag. Each entry point
 * ignores modes it has no branch for.
 */
package androidx.fragment.app;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.identity.IdentityProvider;
import app.settings.SettingsHandler;
import app.sheet.SheetsChangeListener;
import app.sync.AccountManager;
import app.sync.ListCallback;
import app.sync.ListResultCallback;
import app.sync.ResponseCallback;
import app.sync.SheetDatabase;
import app.sync.SyncCallback;
import app.sync.TaskRunner;
import app.ui.AuthResultRunnable;
import app.ui.GoogleSignInCallback;
import app.ui.ImagePagerAdapter;
import app.ui.PasswordForgotCallback;
import app.ui.ResultUpdater;
import app.widget.ZoomableView;

import co.renbevio.android.activities.wm_AIPrivacyActivity;
import co.renbevio.android.activities.wm_PasswordEditActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Callback picked by mode. Built as (mode, target) or as (provider, callback, mode): the request
 * modes (19 to 29) parse the server answer and hand it to callback.
 */
public final class ServerResponseCallback implements ResponseCallback, SheetsChangeListener, ZoomableView.OnViewTapListener, Runnable {
    /**
     * Fixed for the object's life; every entry point switches on it, so one instance answers only
     * through the branches of its own mode.
     */
    public final int mode;
    /**
     * The screen, adapter or forwarding object the mode acts on; the three-argument constructor
     * stores its provider argument here.
     */
    public final Object target;
    /**
     * Left null by the two-argument constructor, so only instances built with three arguments may
     * reach the onResponse branches that cast it (19 and 23 to 29).
     */
    public final Object callback;
    /**
     * The result onRequestResult() received, read on the main thread.
     */
    public boolean succeeded;

    public ServerResponseCallback(int mode, Object target) {
        this.mode = mode;
        this.target = target;
        callback = null;
    }

    public ServerResponseCallback(Object provider, Object callback, int mode) {
        this.mode = mode;
        target = provider;
        this.callback = callback;
    }

    /**
     * Result of the AI privacy consent request (mode 9).
     */
    public void onRequestResult(boolean success) {
        // Written before the task is queued so that run() sees this value; only mode 9's run()
        // reads it.
        succeeded = success;
        TaskRunner.execute("main", this);
    }

    /**
     * Result of the password change (mode 16).
     */
    public void onResult(int code, boolean success) {
        // Other modes drop the result; mode 26 of onResponse forwards here, with its callback
        // being an instance built in mode 16.
        if (mode == 16) {
            TaskRunner.execute("main", new AuthResultRunnable((wm_PasswordEditActivity) target, success, code, 1));
        }
    }

    @Override
    public void run() {
        if (mode == 9) {
            // Consent stored: the screen returns the AI request it was opened for.
            wm_AIPrivacyActivity activity = (wm_AIPrivacyActivity) target;
            // Hidden whatever the outcome; on failure nothing else happens, so the screen stays
            // open with no result set.
            activity.loadingView.setVisibility(View.GONE);
            if (succeeded) {
                AccountManager.getInstance().aiPrivacyShown = true;
                // Both the in-memory flag on AccountManager and the stored "ai_privacy_shown"
                // entry are set, so the shown state holds both in memory and in the database.
                SheetDatabase.getInstance().setInfo("1", "ai_privacy_shown");
                Intent intent = new Intent();
                intent.putExtra("ai_running_type", activity.runningType);
                intent.putExtra("need_show_ai_input", activity.needShowInput);
                intent.putExtra("muse", activity.muse);
                // The result is set before finish() so the caller receives RESULT_OK together with
                // these extras.
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
            }
        }
    }

    @Override
    public void onChanged() {
        // Only modes 11 and 12 react, and there target must be a RecyclerView.Adapter; every other
        // mode returns without touching target.
        switch (mode) {
            case 11:
            case 12:
                // The visible group list was rebuilt.
                ((RecyclerView.Adapter) target).notifyDataSetChanged();
                return;
            default:
                return;
        }
    }

    @Override
    public void onViewTap(View view, float x, float y) {
        if (mode == 14) {
            // A tap on the image closes the preview.
            ((ImagePagerAdapter) target).activity.finish();
        }
    }

    @Override
    public void onResponse(int code, String status, Object data) {
        switch (mode) {
            case 19: {
                // Every request mode except 20 to 22 passes the HTTP code to handleErrorCode
                // first, whatever the outcome.
                IdentityProvider.handleErrorCode(code);
                // Success needs both HTTP 200 and the literal status "success"; for example code
                // 200 with status "fail" reports false. The callback is a TwoValueCallback, whose
                // onRequestResult acts only in its mode 1.
                boolean success = code == 200 && "success".equals(status);
                ((androidx.navigation.ui.TwoValueCallback) callback).onRequestResult(success);
                return;
            }
            // Mode 20 forwards the raw answer, unparsed and unchanged, to target, which must
            // itself be a ResponseCallback.
            case 20:
                ((ResponseCallback) target).onResponse(code, status, data);
                return;
            case 21:
            case 22: {
                // Sign-in answers: a token and user id, also with status "402"; 409 is reported
                // like a device-over refusal.
                String token = null;
                String userId = null;
                boolean success = false;
                boolean deviceOver = false;
                // Example: code 200, status "402" and a JSONObject body give success with token
                // and user id. Code 200 with another status or a non-object body gives failure
                // with deviceOver false, and any non-200 code other than 409 is a plain failure.
                // optString yields an empty string for a missing key, so a successful answer
                // without "token" carries "" rather than null.
                if (code == 200 && ("success".equals(status) || "402".equals(status)) && data instanceof JSONObject) {
                    JSONObject json = (JSONObject) data;
                    token = json.optString("token");
                    userId = json.optString("user_id");
                    success = true;
                } else if (code == 409) {
                    deviceOver = true;
                }
                // The two ResultUpdater constructors take deviceOver and code in opposite order,
                // so each call must keep its own argument order.
                if (mode == 21) {
                    TaskRunner.execute("main", new ResultUpdater(((PasswordForgotCallback) target).activity, success, token, userId, deviceOver, code, 2));
                } else {
                    TaskRunner.execute("main", new ResultUpdater(((GoogleSignInCallback) target).activity, success, token, userId, code, deviceOver));
                }
                return;
            }
            case 23:
            case 24: {
                // Emptied trash (SyncCallback 2) and folder list (SyncCallback 3) both answer with
                // the folders.
                IdentityProvider.handleErrorCode(code);
                ArrayList list = null;
                boolean success = false;
                // A 200 "success" answer whose body isn't a JSONArray still counts as failure, and
                // list stays null on every failure.
                if (code == 200 && "success".equals(status) && data instanceof JSONArray) {
                    list = IdentityProvider.jsonArrayToList((JSONArray) data);
                    success = true;
                }
                ((SyncCallback) callback).onLoaded(list, success);
                return;
            }
            case 25:
            case 29: {
                IdentityProvider.handleErrorCode(code);
                HashMap map = null;
                boolean success = false;
                if (code == 200 && "success".equals(status) && data instanceof JSONObject) {
                    map = IdentityProvider.jsonObjectToMap((JSONObject) data);
                    success = true;
                }
                // Both modes share the parsing and differ only in the callback type: mode 25 goes
                // to SettingsHandler, mode 29 to SyncCallback.
                if (mode == 25) {
                    ((SettingsHandler) callback).onMapResult(success, map);
                } else {
                    ((SyncCallback) callback).onMapResult(success, map);
                }
                return;
            }
            case 26: {
                IdentityProvider.handleErrorCode(code);
                // The callback here is a ServerResponseCallback, whose onResult only acts in mode
                // 16.
                boolean success = code == 200 && "success".equals(status);
                ((ServerResponseCallback) callback).onResult(code, success);
                return;
            }
            case 27: {
                // Folder batch upload; a refused batch (400) means the server list moved on.
                IdentityProvider.handleErrorCode(code);
                ArrayList list = null;
                boolean success = false;
                // Unlike the other list modes, success needs no JSONArray body: code 200 with
                // status "success" and an object body reports (null, true, false). The third
                // argument is true only for HTTP 400, whatever the status, so a 400 answer reports
                // (null, false, true).
                if (code == 200 && "success".equals(status)) {
                    if (data instanceof JSONArray) {
                        list = IdentityProvider.jsonArrayToList((JSONArray) data);
                    }
                    success = true;
                }
                ((ListResultCallback) callback).onResult(list, success, code == 400);
                return;
            }
            case 28: {
                IdentityProvider.handleErrorCode(code);
                ArrayList list = null;
                boolean success = false;
                if (code == 200 && "success".equals(status) && data instanceof JSONArray) {
                    list = IdentityProvider.jsonArrayToList((JSONArray) data);
                    success = true;
                }
                ((ListCallback) callback).onLoaded(list, success);
                return;
            }
            // Modes without a request branch ignore answers.
            default:
                return;
        }
    }
}
