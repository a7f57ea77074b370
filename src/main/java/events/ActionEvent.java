package events;

/**
 * Login action posted on the bus.
 */
public final class ActionEvent {
    public boolean loggedIn;
}
