/*
 * Queued with a key and a type; the sync pass queues type 0 for an AI row marked need_sync = -1.
 * Type 0 sends a request only while logged in, to an endpoint built from "ai/delete/" and the key,
 * with the account token. Its response goes to a ResponseDispatcher in mode 19, which wraps a
 * ServerDeleteCallback for the same key in mode 2.
 */
package app.sync;

import java.util.HashMap;

import app.event.MessageEvent;
import app.identity.IdentityProvider;
import org.greenrobot.eventbus.EventBus;

/**
 * Runs one keyed item. Type 0 deletes an AI entry on the server; other types post a sheetTooBig
 * event carrying the key as "guid".
 */
public final class ItemTask implements Runnable {
    public final int taskType;
    public final String key;

    public ItemTask(String key, int taskType) {
        this.taskType = taskType;
        this.key = key;
    }

    @Override
    public final void run() {
        switch (taskType) {
            case 0:
                IdentityProvider provider = IdentityProvider.getMainProvider();
                androidx.constraintlayout.core.state.ServerDeleteCallback helper = new androidx.constraintlayout.core.state.ServerDeleteCallback(this.key, 2);
                provider.getClass();
                // When logged out nothing is sent and the local row is left as it is, so a later
                // sync pass can pick the same key again.
                if (AccountManager.getInstance().isLoggedIn()) {
                    String endpoint = androidx.activity.result.StringConcatUtils.k("ai/delete/", this.key);
                    HttpRequest request = new HttpRequest(endpoint, AccountManager.getInstance().getToken(), null, new ResponseDispatcher(provider, helper, 19));
                    request.sendDefault();
                    return;
                } else {
                    return;
                }
            // Type 1 and the default branch do the same thing. Each builds a fresh params map
            // holding only "guid", sets sheetTooBig and posts the event on the default EventBus.
            case 1:
                EventBus eventBus1 = EventBus.getDefault();
                MessageEvent evt1 = new MessageEvent();
                evt1.params = new HashMap();
                evt1.params.put("guid", this.key);
                evt1.sheetTooBig = true;
                eventBus1.post(evt1);
                return;
            default:
                EventBus eventBus = EventBus.getDefault();
                MessageEvent event0 = new MessageEvent();
                event0.params = new HashMap();
                event0.params.put("guid", this.key);
                event0.sheetTooBig = true;
                eventBus.post(event0);
        }
    }
}
