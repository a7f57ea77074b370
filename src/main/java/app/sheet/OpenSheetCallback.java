/*
 * Forwards completion to the refresh callback, collapses every group, then makes the first listed
 * sheet current and selected in the host group and notifies group listeners.
 */
package app.sheet;

import java.util.ArrayList;

import app.ui2.MainScreenRefreshCallback;

public final class OpenSheetCallback implements ActionCallback {

    public final MainScreenRefreshCallback tracker;
    public final Group host;
    public final ArrayList items;

    public OpenSheetCallback(MainScreenRefreshCallback tracker, Group host, ArrayList sheets) {
        this.tracker = tracker;
        this.host = host;
        this.items = sheets;
    }

    @Override
    public void onDone() {
        this.tracker.onDone();
        GroupManager.getInstance().collapseAll();
        // The list must be non-empty with a Sheet first; an empty list throws
        // IndexOutOfBoundsException here.
        String guid = ((Sheet)this.items.get(0)).guid;
        Group group = this.host;
        group.setCurSheet(guid);
        group.setSelected(true);
        GroupManager.getInstance().notifyChanged(null);
    }
}
