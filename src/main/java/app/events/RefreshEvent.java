package app.events;

/**
 * Refresh request posted on the bus: refresh redraws the sync indicator on the folder list.
 */
public final class RefreshEvent {
    public boolean refresh;
}
