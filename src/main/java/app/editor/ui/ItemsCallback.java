/*
 * Single callback that hands back loaded items as a raw HashMap.
 */
package app.editor.ui;

import java.util.HashMap;

public interface ItemsCallback 
{
    void onItemsLoaded (HashMap list_items);
}
