package app.sync;


import co.renbevio.android.tablet.wm_Tablet_MainActivity;

import com.google.common.util.concurrent.Monitor;

import app.event.MessageEvent;
import app.events.MindMapCloseEvent;
import app.events.SyncEvent;
import org.greenrobot.eventbus.EventBus;

/**
 * Posts a UI event chosen by action. 0, 3, 7 and 8 send an accountUpdated SyncEvent. 1, 4, 5 and 6
 * send a plain SyncEvent. 9 and 10 (the mind map lost its text or heading) close the mind map
 * (MindMapCloseEvent). Any other value asks for the newest message (MessageEvent newMessage).
 */
public final class EventTask implements Runnable {
    public final int action;

    public EventTask(int i) {
        this.action = i;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0: {
                SyncEvent event = new SyncEvent();
                event.accountUpdated = true;
                EventBus.getDefault().post(event);
                return;
            }
            case 1:
                EventBus.getDefault().post(new SyncEvent());
                return;
            case 2: {
                // Ends an AI sync. Rows left at need_sync 3 go back to 2 under the database lock,
                // both syncing flags are cleared, and listeners get subscriptionChanged.
                SyncManager.getInstance().syncing = false;
                SessionState session = SessionState.getInstance();
                SheetDatabase db = SheetDatabase.getInstance();
                Monitor lock = db.lock;
                lock.enter();
                db.query("UPDATE ai SET need_sync = 2 WHERE need_sync = 3", null);
                lock.leave();
                session.syncing = false;
                SyncEvent event = new SyncEvent();
                event.subscriptionChanged = true;
                EventBus.getDefault().post(event);
                return;
            }
            case 3: {
                SyncEvent event = new SyncEvent();
                event.accountUpdated = true;
                EventBus.getDefault().post(event);
                return;
            }
            case 4:
                EventBus.getDefault().post(new SyncEvent());
                return;
            case 5:
                EventBus.getDefault().post(new SyncEvent());
                return;
            case 6:
                EventBus.getDefault().post(new SyncEvent());
                return;
            case 7: {
                SyncEvent event = new SyncEvent();
                event.accountUpdated = true;
                EventBus.getDefault().post(event);
                return;
            }
            case 8: {
                SyncEvent event = new SyncEvent();
                event.accountUpdated = true;
                EventBus.getDefault().post(event);
                return;
            }
            case 9: {
                MindMapCloseEvent event = new MindMapCloseEvent();
                event.close = true;
                EventBus.getDefault().post(event);
                return;
            }
            case 10: {
                MindMapCloseEvent event = new MindMapCloseEvent();
                event.close = true;
                EventBus.getDefault().post(event);
                return;
            }
            default: {
                int state = wm_Tablet_MainActivity.zeroValue;
                MessageEvent event = new MessageEvent();
                event.newMessage = true;
                EventBus.getDefault().post(event);
                return;
            }
        }
    }
}
