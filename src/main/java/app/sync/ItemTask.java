package app.sync;

import java.util.HashMap;

import app.events.MessageEvent;
import app.identity.IdentityProvider;

/**
 * Runs one keyed item. Type 0 deletes an AI entry on the server; other types post a refresh event
 * carrying the key as "guid".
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
                androidx.constraintlayout.core.state.a_2 helper = new androidx.constraintlayout.core.state.a_2(this.key, 2);
                provider.getClass();
                // When logged out, nothing is sent and the helper is not called.
                if (UserAccount.getInstance().isLoggedIn()) {
                    String endpoint = androidx.activity.result.c.k("ai/delete/", this.key);
                    HttpRequest request = new HttpRequest(endpoint, UserAccount.getInstance().getToken(), null, new ResponseDispatcher(provider, helper, 19));
                    request.sendDefault();
                    return;
                } else {
                    return;
                }
            case 1:
                // Cases 1 and default are identical.
                f4.e eventBus1 = f4.e.b();
                MessageEvent evt1 = new MessageEvent();
                evt1.params = new HashMap();
                evt1.params.put("guid", this.key);
                evt1.refresh = true;
                eventBus1.f(evt1);
                return;
            default:
                f4.e eventBus = f4.e.b();
                MessageEvent event0 = new MessageEvent();
                event0.params = new HashMap();
                event0.params.put("guid", this.key);
                event0.refresh = true;
                eventBus.f(event0);
        }
    }
}
