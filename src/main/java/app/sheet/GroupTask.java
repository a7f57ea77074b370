/*
 * Runs a tree rebuild on the GroupManager from a fixed snapshot of pending ids, with the action
 * choosing the flag passed to rebuildTree. Action 0 rebuilds with true only when hasAnyLocked
 * returns true. Actions 1 to 3 rebuild with false, and any other value rebuilds with true.
 */
package app.sheet;

import java.util.HashSet;

public final class GroupTask implements Runnable {
	public final int action;
	public final GroupManager manager;
	/**
	 * The set of ids passed to rebuildTree. GroupThreadStarter hands in a copy, so later changes
	 * to pendingIds do not reach a queued task.
	 */
	public final HashSet snapshot;

	public GroupTask(GroupManager pGroupManager, HashSet pPendingIds, int pAction) {
		action = pAction;
		manager = pGroupManager;
		snapshot = pPendingIds;
	}

	@Override
	public void run() {
		switch (action) {
			case 0:
				final GroupManager pManager1 = manager;
				if (pManager1.hasAnyLocked()) {
					HashSet pPendingIds1 = snapshot;
					pManager1.rebuildTree(true, pPendingIds1);
				}
				break;
			case 1:
				HashSet pPendingIds = snapshot;
				manager.rebuildTree(false, pPendingIds);
				break;
			case 2:
				pPendingIds = snapshot;
				manager.rebuildTree(false, pPendingIds);
				break;
			case 3: {
				pPendingIds = snapshot;
				manager.rebuildTree(false, pPendingIds);
				break;
			}
			default: {
				HashSet pPendingIds2 = snapshot;
				manager.rebuildTree(true, pPendingIds2);
				break;
			}
		}
	}

}
