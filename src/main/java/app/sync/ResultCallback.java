/*
 * Callback taking an asset id, a parameter list and a success flag.
 */
package app.sync;

import java.util.ArrayList;

public interface ResultCallback {
    void onResult(String assetId, ArrayList params, boolean success);
}
