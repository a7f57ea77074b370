/*
 * Turns a server response into an outcome flag and a map of values for a MapCallback. Each mode
 * first passes the status code to IdentityProvider.handleErrorCode and then calls onMapResult
 * once. Success needs status code 200 and status "success". Mode 0 casts the payload to JSONObject
 * without checking its type, while the other modes also require it to be a JSONObject before
 * converting.
 */
package app.sync;

import java.util.HashMap;

import org.json.JSONObject;

import app.identity.IdentityProvider;

public final class MapResponseCallback implements ResponseCallback {
    public final int mode;
    public final MapCallback listener;

    public MapResponseCallback(final IdentityProvider inputIdentityProvider,
          final MapCallback inputListener,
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
            HashMap values;
            boolean outcome;
            if (statusCode == 200 && status.equals("success")) {
                values = IdentityProvider.jsonObjectToMap((JSONObject) jsonObject);
                outcome = true;
            }
            else {
                outcome = false;
                // On failure the listener gets false and null values.
                values = null;
            }
            listener.onMapResult(outcome, values);
        }
        else if (mode == 1) {
            IdentityProvider.handleErrorCode(statusCode);
            HashMap values = null;
            boolean outcome;
            if (statusCode == 200 && status.equals("success") && jsonObject instanceof JSONObject) {
                final HashMap parsed = IdentityProvider.jsonObjectToMap((JSONObject) jsonObject);
                // An empty parsed map is reported as null values with outcome still true, so a
                // listener must handle success without a map; a non-empty map is copied into a new
                // HashMap.
                if (!parsed.isEmpty()) {
                    values = new HashMap<>(parsed);
                }
                outcome = true;
            }
            else {
                outcome = false;
            }
            listener.onMapResult(outcome, values);
        }
        else {
            IdentityProvider.handleErrorCode(statusCode);
            HashMap values = null;
            boolean outcome;
            if (statusCode == 200 && status.equals("success") && jsonObject instanceof JSONObject) {
                final HashMap parsed = IdentityProvider.jsonObjectToMap((JSONObject) jsonObject);
                if (!parsed.isEmpty()) {
                    values = new HashMap<>(parsed);
                }
                outcome = true;
            }
            else {
                outcome = false;
            }
            listener.onMapResult(outcome, values);
        }
    }
}
