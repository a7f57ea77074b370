/*
 * Collects each Sheet it receives into the given map keyed by guid; a later sheet with the same
 * guid replaces the earlier entry.
 */
package app.sheet;

import java.util.HashMap;
import java.util.function.Consumer;

public final class SheetMapCollector implements Consumer {
    public final HashMap sheetsByGuid;

    public SheetMapCollector(HashMap sheetsByGuid) {
        this.sheetsByGuid = sheetsByGuid;
    }

    @Override
    public void accept(Object sheet) {
        Sheet s = (Sheet) sheet;
        String guid = s.guid;
        this.sheetsByGuid.put(guid, s);
    }
}
