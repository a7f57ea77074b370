package app.events;

import java.util.HashMap;

/**
 * Refresh request posted on the bus, with the params map its publisher passes (may be null).
 */
public final class RefreshEvent {
    public HashMap params;
    public boolean refresh;
    public boolean reload;

    public RefreshEvent() {
    }

    public RefreshEvent(HashMap params) {
        this.params = params;
    }
}
