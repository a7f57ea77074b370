/*
 * Callback that receives a success flag and a map of results.
 */
package app.sync;

import java.util.HashMap;

public interface MapCallback {
   void onMapResult(boolean success, HashMap results);
}
