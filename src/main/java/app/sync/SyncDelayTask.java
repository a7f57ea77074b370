/*
 * Runs one step of a sync job whose branch is picked by its boolean flags, and reports back
 * through the shared one-element arrays `counter`, `resultFlags` and `finished`. In append mode it
 * only adds the content length to the counter. Otherwise it does one of four things: clears cached
 * attachments, deletes a file through the main identity provider, records an upload limit, or
 * sleeps ten seconds. It then decides whether the caller should stop.
 */
package app.sync;

import android.os.SystemClock;

import app.identity.IdentityProvider;
import app.ui.EventPostTask;

public final class SyncDelayTask implements Runnable {
  public final SyncManager manager;
  public final boolean appendMode;
  /**
   * `counter`, `resultFlags` and `finished` are one-element arrays shared with whoever built the
   * task, so writes made in `run()` are visible to that caller afterwards.
   */
  public final int[] counter;
  public final String content;
  public final boolean[] resultFlags;
  public final boolean forceLogout;
  public final String sessionId;
  public final boolean needsRefresh;
  public final boolean limitReached;
  public final boolean notify;
  public final boolean[] finished;

  public SyncDelayTask(
      final SyncManager manager,
      final boolean appendMode,
      final int[] counter,
      final String content,
      final boolean[] resultFlags,
      final boolean forceLogout,
      final String sessionId,
      final boolean needsRefresh,
      final boolean limitReached,
      final boolean notify,
      final boolean[] finished) {
    this.manager = manager;
    this.appendMode = appendMode;
    this.counter = counter;
    this.content = content;
    this.resultFlags = resultFlags;
    this.forceLogout = forceLogout;
    this.sessionId = sessionId;
    this.needsRefresh = needsRefresh;
    this.limitReached = limitReached;
    this.notify = notify;
    this.finished = finished;
  }

  @Override
  public final void run() {
    // Append mode adds the content length and returns before the logout or limit check. For
    // example, a counter of 10 and content "abc" give 13, with `resultFlags[0]` set true.
    if (this.appendMode) {
      this.counter[0] = this.counter[0] + this.content.length();
      this.resultFlags[0] = true;
      return;
    }
    // Only the first true flag among `forceLogout`, `needsRefresh` and `limitReached` is acted on;
    // with none set, the task waits instead.
    if (this.forceLogout) {
      this.manager.loggedOut = true;
      AttachmentCache.getInstance().deleteAllCached();
      AttachmentCache.getInstance().remove(this.sessionId);
      TaskRunner.execute("main", new EventPostTask(7));
    } else if (this.needsRefresh) {
      // The counter and result array are handed to the callback here, and `resultFlags[0]` is not
      // set at the end of `run()` for this branch.
      IdentityProvider.getMainProvider().deleteFile(this.sessionId, new androidx.navigation.ui.TwoValueCallback(7, this.counter, this.resultFlags));
    } else if (this.limitReached) {
      // The limit time is stored in seconds and persisted as text under "upload_limited", which
      // `SyncManager.resetState` parses back with `Float.parseFloat`.
      this.manager.uploadLimitTime = SyncManager.nowSeconds();
      SheetDatabase.getInstance().setInfo(String.valueOf(this.manager.uploadLimitTime), "upload_limited");
      SheetDatabase.getInstance().deleteAttachment(this.sessionId);
      AttachmentCache.getInstance().remove(this.sessionId);
      TaskRunner.execute("main", new EventPostTask(8));
    } else {
      if (this.notify) {
        AttachmentCache.getInstance().notifyListener(3, this.sessionId);
      }
      // Blocks the running thread for about ten seconds in total, using ten one-second sleeps.
      for (int i = 0; i < 10; i++) {
        SystemClock.sleep(1000);
      }
    }
    // Stops the caller when logged out, or when less than 1800 s have passed since the upload
    // limit. For example, with the limit at 1000 s, `finished[0]` is set at 2700 s (difference
    // 1700) but not at 2800 s. It is only ever set true here.
    if (this.manager.loggedOut || SyncManager.nowSeconds() - this.manager.uploadLimitTime < 1800.0) {
      this.finished[0] = true;
    }
    // In the `needsRefresh` branch, the result flag is left for the delete callback to handle.
    if (!this.needsRefresh) {
      this.resultFlags[0] = true;
    }
  }
}
