/*
 * Immutable summary of a sheet: guid, name, count and flag, with the date given as milliseconds
 * since the epoch and stored as a Date.
 */
package app.sheet;

import java.util.Date;

public final class SheetInfo {
    public final String guid;
    public final String name;
    public final int count;
    public final Date date;
    public final boolean flagged;

    public SheetInfo(String guid, String name, int count, long date, boolean flagged) {
        this.guid = guid;
        this.name = name;
        this.count = count;
        this.date = new Date(date);
        this.flagged = flagged;
    }
}
