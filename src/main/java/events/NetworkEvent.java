package events;

/**
 * Network state change posted on the bus.
 */
public final class NetworkEvent {
    public boolean changed;
}
