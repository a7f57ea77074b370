/*
 * Callback that receives a loaded list and whether loading is complete.
 */
package app.sync;

import java.util.ArrayList;

public interface ListCallback {
   void onLoaded(ArrayList items, boolean complete);
}
