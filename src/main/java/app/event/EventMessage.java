package app.event;

import java.util.HashMap;

/**
 * Sheet and group change posted on the bus. Each publisher sets one flag; data is a map keyed by
 * "guid" (a changed sheet also by "object"), or the list diff.
 */
public final class EventMessage {
    public HashMap data;
    public boolean reload;
    public boolean success;
    public boolean listReset;
    public boolean guidResult;
    public boolean groupChanged;
    public boolean switchGroup;
    public boolean sheetsChanged;
    public boolean sheetsReloaded;
    public boolean changed;
    public boolean removed;
}
