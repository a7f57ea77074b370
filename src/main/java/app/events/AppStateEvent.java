package app.events;

/**
 * Application state change posted on the bus (moved to the background, theme changed).
 */
public final class AppStateEvent {
    public boolean backgrounded;
    public boolean themeChanged;
}
