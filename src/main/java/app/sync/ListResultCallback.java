/*
 * Callback that receives a list, a success flag and whether more items remain.
 */
package app.sync;

import java.util.ArrayList;

public interface ListResultCallback {
   void onResult(ArrayList items, boolean success, boolean hasMore);
}
