package app.ui2;

import androidx.activity.result.ActivityResultCallback;

/**
 * Storage permission result of the invite page: once granted, the card image whose code was kept
 * in pendingCode is saved. A refusal leaves the code pending and saves nothing.
 */
public final class SearchResultCallback implements ActivityResultCallback<Boolean> {
    public final InviteFragment fragment;

    public SearchResultCallback(InviteFragment fragment) {
        this.fragment = fragment;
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
