/*
 * Runnable that pairs an integer kind with a target object and, when run, performs one small
 * action chosen by kind on that target. The actions are finishing an activity, re-enabling a view,
 * clearing an editor's selection-changed flag, sending a report, or draining a task queue. The
 * target is cast to the type its kind expects, so a mismatched pair fails with a
 * ClassCastException only when run. Callers post these to the UI thread or a handler to defer the
 * action.
 */
package app.webview;

import android.app.Activity;
import android.view.View;

import co.renbevio.android.activities.wm_EditorActivity;
import co.renbevio.android.activities.wm_HistoryPreviewActivity;
import co.renbevio.android.editor.wm_Editor;

import com.alipay.sdk.app.PayResultActivity;

import java.util.ArrayDeque;

import app.ui2.HistoryPreviewFragment;
import app.ui2.TabletEditorFragment;
import app.paymonitor.ErrorLogger;
import app.report.ReportClient;
import taskqueue.TaskQueue;
import resources.ResourceCloser;
import tasks.QueuedTask;

public final class DeferredAction implements Runnable {
	/**
	 * Any value other than 0 to 8 falls to the default branch, which treats the target as a
	 * PayResultActivity and finishes it.
	 */
	public final int kind;
	public final Object target;

	public DeferredAction(int kind, Object target) {
		this.kind = kind;
		this.target = target;
	}

	public final void run() {
		switch (this.kind) {
			case 0 -> ((WebPageController) this.target).activity.finish();
			case 1 -> ((View) this.target).setEnabled(true);
			case 2 -> {
				wm_Editor editor = ((wm_EditorActivity) this.target).editor;
				// The flag is only reset when set; cases 3, 6 and 7 repeat this for other editor
				// owners.
				if(editor.isSelectionChanged) {
					editor.isSelectionChanged = false;
				}
			}
			case 3 -> {
				wm_Editor editor = ((wm_HistoryPreviewActivity) this.target).editor;
				if(editor.isSelectionChanged) {
					editor.isSelectionChanged = false;
				}
			}
			case 4 -> {
				try {
					ReportClient.send((ReportClient) this.target);
				} catch (Exception exception) {
					ErrorLogger.logError(exception);
				}
			}
			case 5 -> ((Activity) this.target).finish();
			case 6 -> {
				wm_Editor editor = ((TabletEditorFragment) this.target).editor;
				if(editor.isSelectionChanged) {
					editor.isSelectionChanged = false;
				}
			}
			case 7 -> {
				wm_Editor editor = ((HistoryPreviewFragment) this.target).editor;
				if(editor.isSelectionChanged) {
					editor.isSelectionChanged = false;
				}
			}
			case 8 -> runDrainLoop((TaskQueue) this.target);
			default -> ((PayResultActivity) this.target).finish();
		}
	}

	// Evicts idle tasks that exceed the keep-alive time or idle limit, waiting between passes until nothing is left.
	private static void runDrainLoop(TaskQueue taskQueue) {
		while(true) {
			long now = System.nanoTime();
			long waitNanos;
			QueuedTask oldestIdle = null;
			boolean evict = false;
			synchronized(taskQueue) {
				long longestIdle = Long.MIN_VALUE;
				int idleCount = 0;
				int inUseCount = 0;
				for (QueuedTask task : (ArrayDeque<QueuedTask>) taskQueue.tasks) {
					// A task with active users counts as in use and is never evicted in this pass.
					if (taskQueue.activeCount(task, now) > 0) {
						inUseCount++;
						continue;
					}
					idleCount++;
					long idleNanos = now - task.idleSinceNanos;
					if (idleNanos > longestIdle) {
						oldestIdle = task;
						longestIdle = idleNanos;
					}
				}
				waitNanos = taskQueue.keepAliveNanos;
				// Example: keep-alive 300 s, oldest idle 100 s and idle count within maxIdle gives
				// a 200 s wait before the next scan.
				if (longestIdle < waitNanos && idleCount <= taskQueue.maxIdle) {
					if (idleCount > 0) {
						waitNanos -= longestIdle;
					} else if (inUseCount == 0) {
						taskQueue.cleanupRunning = false;
						waitNanos = -1L;
					}
				} else {
					// Either limit being exceeded evicts just the single longest-idle task per
					// pass.
					taskQueue.tasks.remove(oldestIdle);
					evict = true;
				}
			}
			if (evict) {
				// The resource is closed outside the lock, and a zero wait makes the loop rescan
				// at once for further evictions.
				ResourceCloser.closeQuietly(oldestIdle.resource);
				waitNanos = 0L;
			}

			if(waitNanos == -1L) {
				return;
			}

			if(waitNanos > 0L) {
				// wait takes milliseconds plus a nanosecond remainder; for example 1,500,000 ns
				// splits into 1 ms and 500,000 ns.
				long millis = waitNanos / 1000000L;
				int nanos = (int)(waitNanos - millis * 1000000L);
				synchronized(taskQueue) {
					try {
						// An interrupt or notify only ends the wait early; the loop then rescans.
						taskQueue.wait(millis, nanos);
					} catch (InterruptedException exception) {
					}
				}
			}
		}
	}
}
