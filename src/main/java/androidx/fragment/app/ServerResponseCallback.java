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
 * Callback picked by mode a. Built as (mode, target) or as (provider, callback, mode): the request
 * modes (19 to 29) parse the server answer and hand it to the callback in c.
 */
public final class ServerResponseCallback implements ResponseCallback, SheetsChangeListener, ZoomableView.OnViewTapListener, Runnable {
    public final int a;
    public final Object b;
    public final Object c;
    /**
     * The result onRequestResult() received, read on the main thread.
     */
    public boolean d;

    public ServerResponseCallback(int mode, Object target) {
        a = mode;
        b = target;
        c = null;
    }

    public ServerResponseCallback(Object provider, Object callback, int mode) {
        a = mode;
        b = provider;
        c = callback;
    }

    /**
     * Result of the AI privacy consent request (mode 9).
     */
    public void onRequestResult(boolean success) {
        d = success;
        TaskRunner.execute("main", this);
    }

    /**
     * Result of the password change (mode 16).
     */
    public void onResult(int code, boolean success) {
        if (a == 16) {
            TaskRunner.execute("main", new AuthResultRunnable((wm_PasswordEditActivity) b, success, code, 1));
        }
    }

    @Override
    public void run() {
        if (a == 9) {
            // Consent stored: the screen returns the AI request it was opened for.
            wm_AIPrivacyActivity activity = (wm_AIPrivacyActivity) b;
            activity.loadingView.setVisibility(View.GONE);
            if (d) {
                AccountManager.getInstance().aiPrivacyShown = true;
                SheetDatabase.getInstance().setInfo("1", "ai_privacy_shown");
                Intent intent = new Intent();
                intent.putExtra("ai_running_type", activity.runningType);
                intent.putExtra("need_show_ai_input", activity.needShowInput);
                intent.putExtra("muse", activity.muse);
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
            }
        }
    }

    @Override
    public void onChanged() {
        switch (a) {
            case 11:
            case 12:
                // The visible group list was rebuilt.
                ((RecyclerView.Adapter) b).notifyDataSetChanged();
                return;
            default:
                return;
        }
    }

    @Override
    public void onViewTap(View view, float x, float y) {
        if (a == 14) {
            // A tap on the image closes the preview.
            ((ImagePagerAdapter) b).activity.finish();
        }
    }

    @Override
    public void onResponse(int code, String status, Object data) {
        switch (a) {
            case 19: {
                IdentityProvider.handleErrorCode(code);
                boolean success = code == 200 && "success".equals(status);
                ((androidx.navigation.ui.TwoValueCallback) c).onRequestResult(success);
                return;
            }
            case 20:
                ((ResponseCallback) b).onResponse(code, status, data);
                return;
            case 21:
            case 22: {
                // Sign-in answers: a token and user id, also with status "402"; 409 is reported
                // like a device-over refusal.
                String token = null;
                String userId = null;
                boolean success = false;
                boolean deviceOver = false;
                if (code == 200 && ("success".equals(status) || "402".equals(status)) && data instanceof JSONObject) {
                    JSONObject json = (JSONObject) data;
                    token = json.optString("token");
                    userId = json.optString("user_id");
                    success = true;
                } else if (code == 409) {
                    deviceOver = true;
                }
                if (a == 21) {
                    TaskRunner.execute("main", new ResultUpdater(((PasswordForgotCallback) b).activity, success, token, userId, deviceOver, code, 2));
                } else {
                    TaskRunner.execute("main", new ResultUpdater(((GoogleSignInCallback) b).activity, success, token, userId, code, deviceOver));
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
                if (code == 200 && "success".equals(status) && data instanceof JSONArray) {
                    list = IdentityProvider.jsonArrayToList((JSONArray) data);
                    success = true;
                }
                ((SyncCallback) c).onLoaded(list, success);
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
                if (a == 25) {
                    ((SettingsHandler) c).onMapResult(success, map);
                } else {
                    ((SyncCallback) c).onMapResult(success, map);
                }
                return;
            }
            case 26: {
                IdentityProvider.handleErrorCode(code);
                boolean success = code == 200 && "success".equals(status);
                ((ServerResponseCallback) c).onResult(code, success);
                return;
            }
            case 27: {
                // Folder batch upload; a refused batch (400) means the server list moved on.
                IdentityProvider.handleErrorCode(code);
                ArrayList list = null;
                boolean success = false;
                if (code == 200 && "success".equals(status)) {
                    if (data instanceof JSONArray) {
                        list = IdentityProvider.jsonArrayToList((JSONArray) data);
                    }
                    success = true;
                }
                ((ListResultCallback) c).onResult(list, success, code == 400);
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
                ((ListCallback) c).onLoaded(list, success);
                return;
            }
            default:
                return;
        }
    }
}
