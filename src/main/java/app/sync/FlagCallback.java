/*
 * Turns a server response into one yes/no result for a BooleanCallback, true only for status code
 * 200 with status "success". The mode set at construction decides two things: whether the status
 * code is first passed to IdentityProvider.handleErrorCode, and whether a null listener is skipped
 * silently.
 */
package app.sync;

import app.identity.IdentityProvider;

public final class FlagCallback implements ResponseCallback {
    public final int mode;
    public final BooleanCallback listener;

    public FlagCallback(final IdentityProvider inputIdentityProvider,
          final BooleanCallback inputListener,
          final int inputMode) {
        super();
        mode = inputMode;
        listener = inputListener;
    }

    /**
     * Uses mode 4, which falls to the branch that skips handleErrorCode and returns without a call
     * when the listener is null.
     */
    public FlagCallback(final BooleanCallback inputListener) {
        super();
        mode = 4;
        listener = inputListener;
    }

    @Override
    public void onResponse(final int statusCode,
          final String status,
          final Object jsonObject) {
        // Modes 0, 2 and 3 run handleErrorCode and then call the listener with no null check, so
        // they need a listener; mode 1 checks for null first.
        if (mode == 0) {
            IdentityProvider.handleErrorCode(statusCode);
            final boolean outcome = statusCode == 200 && status.equals("success");
            listener.onResult(outcome);
        }
        else if (mode == 1) {
            if (listener == null) {
                return;
            }
            IdentityProvider.handleErrorCode(statusCode);
            final boolean outcome = statusCode == 200 && status.equals("success");
            listener.onResult(outcome);
        }
        else if (mode == 2) {
            IdentityProvider.handleErrorCode(statusCode);
            final boolean outcome = statusCode == 200 && status.equals("success");
            listener.onResult(outcome);
        }
        else if (mode != 3) {
            if (listener == null) {
                return;
            }
            final boolean outcome = statusCode == 200 && status.equals("success");
            listener.onResult(outcome);
        }
        else {
            IdentityProvider.handleErrorCode(statusCode);
            final boolean outcome = statusCode == 200 && status.equals("success");
            listener.onResult(outcome);
        }
    }
}
