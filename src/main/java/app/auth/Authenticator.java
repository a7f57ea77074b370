package app.auth;

/**
 * Starts a sign-in with the task its implementation holds.
 */
public interface Authenticator {
    void authenticate();
}
