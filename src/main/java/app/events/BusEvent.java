package app.events;

import java.util.HashMap;

/**
 * Posted after the group list is rebuilt. The one map passed in is the group diff ("del", "ins",
 * "mov" index lists, or null).
 */
public final class BusEvent {
    public final HashMap changes;

    public BusEvent(HashMap changes) {
        this.changes = changes;
    }
}
