package app.ui;

/**
 * An action run once a button's fade animation has ended (see ThemedActivity.fadeIn/fadeOut).
 */
public interface AccountActionFactory {
    void execute();
}
