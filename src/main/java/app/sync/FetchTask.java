/*
 * Runs follow-up work for an AccountManager on a worker thread: either announcing an account
 * update and checking storage use for non-subscribers, or downloading the avatar into the files
 * directory. Results reach the UI only through EventBus, either posted directly or through an
 * EventTask on the main runner.
 */
package app.sync;

import android.text.TextUtils;

import app.events.SyncEvent;
import app.event.ViewEvent;

import java.io.File;
import org.greenrobot.eventbus.EventBus;

/**
 * Runs one of two jobs chosen by action. 0 posts an accountUpdated SyncEvent and then checks
 * storage use.
 * Any other value fetches the avatar.
 */
public final class FetchTask implements Runnable {
    public final int action;
    public final AccountManager account;

    public FetchTask(AccountManager userAccount, int i) {
        this.action = i;
        this.account = userAccount;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.action) {
            case 0:
                AccountManager userAccount = this.account;
                SyncEvent syncEvent = new SyncEvent();
                syncEvent.accountUpdated = true;
                EventBus.getDefault().post(syncEvent);
                // Subscribers never get the storage check; for others it runs only when a positive
                // space limit is set, which also keeps the division away from zero.
                if (!userAccount.isSubscribed()) {
                    long limit = userAccount.space;
                    if (limit > 0) {
                        double scale = 1.0d;
                        double used = userAccount.usedSpace;
                        double total = limit;
                        // warn once at least 80% of the storage is in use
                        if ((scale * used) / total >= 0.8d) {
                            ViewEvent viewEvent = new ViewEvent();
                            viewEvent.spaceAlmostFull = true;
                            EventBus.getDefault().post(viewEvent);
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            default:
                AccountManager userAccount2 = this.account;
                if (!TextUtils.isEmpty(userAccount2.avatarUrl)) {
                    String url = userAccount2.avatarUrl;
                    String databaseName = SheetDatabase.databaseName;
                    // The file name is DisplayUtils.md5 of the avatar URL.
                    String name = DisplayUtils.md5(url == null ? "" : url);
                    // Uses a 60 second timeout and passes no retry or missing flags.
                    byte[] data = DisplayUtils.download(userAccount2.avatarUrl, 60000, null, null);
                    if (data != null) {
                        File dir = (File) FileHolder.getFilesInstance().value;
                        if (!TextUtils.isEmpty(name)) {
                            if (!dir.exists()) {
                                dir.mkdirs();
                            }
                            FileHolder.writeBytes(new File(dir, name), data);
                        }
                        // EventTask 6 posts a plain SyncEvent; it is queued after any successful
                        // download, even when the name was empty and nothing was written.
                        TaskRunner.execute("main", new EventTask(6));
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
