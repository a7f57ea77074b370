/*
 * Passes a server response's status code and a success flag to a StateListener. Whatever the mode,
 * the status code first goes to IdentityProvider.handleErrorCode, then success is true only for
 * code 200 with status "success", so the listener sees both the raw code and the verdict.
 */
package app.sync;

import app.identity.IdentityProvider;

public final class SuccessCallback implements ResponseCallback {
    public final int mode;
    public final StateListener listener;

    public SuccessCallback(final IdentityProvider inputIdentityProvider,
          final StateListener inputListener,
          final int inputMode) {
        super();
        mode = inputMode;
        listener = inputListener;
    }

    @Override
    public void onResponse(final int statusCode,
          final String status,
          final Object jsonObject) {
        if (mode == 0) {
            IdentityProvider.handleErrorCode(statusCode);
            final boolean outcome = statusCode == 200 && status.equals("success");
            // No null check here: the listener must be set.
            listener.onStateChanged(statusCode, outcome);
        }
        else if (mode != 1) {
            IdentityProvider.handleErrorCode(statusCode);
            final boolean outcome = statusCode == 200 && status.equals("success");
            listener.onStateChanged(statusCode, outcome);
        }
        else {
            IdentityProvider.handleErrorCode(statusCode);
            final boolean outcome = statusCode == 200 && status.equals("success");
            listener.onStateChanged(statusCode, outcome);
        }
    }
}
