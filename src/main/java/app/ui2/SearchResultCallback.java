package app.ui2;

import androidx.activity.result.ActivityResultCallback;

import app.sync.ResultCallback;
import app.sync.TaskRunner;

import java.util.ArrayList;

/**
 * Storage permission result of the invite page: once granted, the card image whose code was kept
 * in pendingCode is saved. A refusal leaves the code pending and saves nothing. As a
 * ResultCallback it takes the invitation reward claim, as InviteResultCallback does on the phone.
 */
public final class SearchResultCallback implements ActivityResultCallback<Boolean>, ResultCallback {
    public final InviteFragment fragment;

    public SearchResultCallback(InviteFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onResult(String endDate, ArrayList codes, boolean success) {
        TaskRunner.execute("main", new androidx.fragment.app.ResultApplyRunnable(fragment, success, endDate, codes, 5));
    }

    @Override
    public final void onActivityResult(Boolean granted) {
        if (granted != null && granted && fragment.pendingCode != null) {
            String code = fragment.pendingCode;
            fragment.pendingCode = null;
            fragment.saveImage(code);
        }
    }
}
