package app.event;

/**
 * View state change posted on the bus (the download pass, storage and image limits, reloads).
 * guid names the image whose spans are reloaded.
 */
public final class ViewEvent {
    public String guid;
    public boolean started;
    public boolean finished;
    public boolean reloadSpans;
    public boolean spaceAlmostFull;
    public boolean spaceFull;
    public boolean uploadLimited;
    public boolean imageTooBig;
}
