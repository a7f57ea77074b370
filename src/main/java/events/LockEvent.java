package events;

/**
 * Folder lock change posted on the bus.
 */
public final class LockEvent {
    public boolean changed;
}
