package app.events;

/**
 * Sync, account and settings state change posted on the bus. A plain instance, with no flag set,
 * is also posted.
 */
public final class SyncEvent {
    public boolean reload;
    public boolean refresh;
    public boolean started;
    public boolean finished;
    public boolean updated;
    public boolean failed;
    public boolean completed;
    public boolean aiUpdated;
    public boolean loggedOut;
    public boolean loginChanged;
    public boolean accountChanged;
    public boolean accountUpdated;
    public boolean subscriptionChanged;
    public boolean bindRequired;
    public boolean showBindPrompt;
    public boolean showBindAlert;
    public boolean lockPasswordSet;
    public boolean refreshGroups;
    public boolean dataChanged;
    public boolean imagesChanged;
    public boolean settingsChanged;
    public boolean syncChanged;
    public boolean displayChanged;
    public boolean privacyChanged;
    public boolean themeChanged;
}
