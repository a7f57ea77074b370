package app.events;

/**
 * Sync, account and settings state change posted on the bus. A plain instance, with no flag set,
 * is also posted.
 */
public final class SyncEvent {
    public boolean reload;
    public boolean loggedOut;
    public boolean accountUpdated;
    public boolean subscriptionChanged;
    public boolean showBindAlert;
    public boolean lockPasswordSet;
    public boolean syncChanged;
}
