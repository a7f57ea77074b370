/*
 * Copies the manager's pendingIds into a new set and queues a GroupTask on the "group_thread"
 * runner of TaskRunner. Action 0 queues task action 2, and any other value queues action 1; both
 * rebuild with false.
 */
package app.sheet;

import java.util.HashSet;

import app.sync.TaskRunner;

public final class GroupThreadStarter implements Runnable {
	public final int action;
	public final GroupManager manager;

	public GroupThreadStarter(GroupManager pGroupManager, int pAction) {
		action = pAction;
		manager = pGroupManager;
	}

	@Override
	public void run() {
		switch (action) {
			case 0:
				final GroupManager pManager1 = manager;
				HashSet pPendingIds1 = new HashSet<>(pManager1.pendingIds);
				TaskRunner.execute("co.renbevio.android.group_thread", new GroupTask(pManager1, pPendingIds1, 2));
				break;
			default:
				GroupManager pManager = manager;
				HashSet pPendingIds = new HashSet<>(pManager.pendingIds);
				TaskRunner.execute("co.renbevio.android.group_thread", new GroupTask(pManager, pPendingIds, 1));
				break;
		}
	}

}
