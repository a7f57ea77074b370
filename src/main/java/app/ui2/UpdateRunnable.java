/*
 * Deferred GroupFragment work chosen by kind: kind 0 redraws the list, kind 1 scrolls to the
 * selection, and any other kind does both and then opens a group.
 */
package app.ui2;

import app.sheet.GroupManager;

public final class UpdateRunnable implements Runnable {
    public final int kind;
    public final GroupFragment owner;

    public UpdateRunnable(GroupFragment owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.owner.adapter.notifyDataSetChanged();
                return;
            case 1:
                this.owner.scrollToSelected();
                return;
            default:
                GroupFragment group1Fragment = this.owner;
                group1Fragment.adapter.notifyDataSetChanged();
                group1Fragment.scrollToSelected();
                // The group that GroupManager reports as selected is opened only after the redraw
                // and scroll, so the list is current when it opens.
                group1Fragment.openGroup(GroupManager.getInstance().getSelectedId());
                return;
        }
    }
}
