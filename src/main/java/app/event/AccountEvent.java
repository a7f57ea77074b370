package app.event;

/**
 * Account change posted on the bus.
 */
public final class AccountEvent {
    public boolean changed;
    public boolean updated;
    public boolean refreshNeeded;
}
