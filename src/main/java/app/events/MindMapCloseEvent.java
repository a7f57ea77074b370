package app.events;

/**
 * Asks the editor screen to close its mind map when close is set.
 */
public final class MindMapCloseEvent {
    public boolean close;
}
