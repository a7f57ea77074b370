package app.paysession;

import app.paymonitor.ErrorLogger;

/**
 * One payment page's logging session: its name tags every line logged for it.
 */
public final class LogSession {
    public final String name;
    public final ErrorLogger errorLogger;

    public LogSession(String name) {
        this.name = name;
        this.errorLogger = new ErrorLogger(name);
    }
}
