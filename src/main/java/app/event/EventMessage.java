package app.event;

import java.util.HashMap;

/**
 * Sheet and group change posted on the bus. Each publisher sets one flag; data is a map keyed by
 * "guid" (a changed sheet also by "object"), or the list diff.
 */
public final class EventMessage {
    public HashMap data;
    public boolean reload;
    public boolean refresh;
    public boolean success;
    public boolean listChanged;
    public boolean listReset;
    public boolean guidResult;
    public boolean add;
    public boolean remove;
    public boolean clearAll;
    public boolean reset;
    public boolean groupChanged;
    public boolean switchGroup;
    public boolean sheetsChanged;
    public boolean sheetsReloaded;
    public boolean sheetUpdated;
    public boolean sheetChanged;
    public boolean sheetRemoved;
    public boolean displayChanged;
    public boolean countsChanged;
    public boolean changed;
    public boolean removed;
}
