package app.event;

/**
 * View state change posted on the bus (sync progress, badges, storage and image limits, reloads).
 * guid names the image whose spans are reloaded.
 */
public final class ViewEvent {
    public String guid;
    public boolean on;
    public boolean off;
    public boolean started;
    public boolean finished;
    public boolean reloadEditor;
    public boolean reloadList;
    public boolean reloadTheme;
    public boolean reloadGroups;
    public boolean reloadSpans;
    public boolean showBadge;
    public boolean hideBadge;
    public boolean storageWarning;
    public boolean quotaExceeded;
    public boolean spaceAlmostFull;
    public boolean spaceFull;
    public boolean uploadLimited;
    public boolean imageTooBig;
}
