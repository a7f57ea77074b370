/*
 * Process-wide session singleton holding the login token, the open sheet, the profile and sync
 * bookkeeping such as the failure count used to throttle retries.
 */
package app.sync;

import java.util.ArrayList;

import app.diagram.edge.NodeSpec;

public final class SessionState {
    public static SessionState instance;
    public boolean flagG = false;
    public boolean flagH = false;
    public boolean flagL = false;
    public NodeSpec profile = null;
    public String token = null;
    public String openSheetId = null;
    public String nickname = null;
    public long lastUpdateTime;
    public long lastSyncTime;
    public boolean dirty;
    public boolean syncing;
    public final ArrayList pendingQueue = new ArrayList();
    public int failureCount;
    public long lastFailureTime;
    public boolean loginShown;
    public boolean loginPending;
    public boolean loginRequired;
    public boolean exportRestricted;
    public boolean badgeShown;
    // Milliseconds; 0 until the expired-lock reminder has shown once.
    public long lastExpiredAlertTime;
    public boolean isMeizu;
    public boolean isXiaomi;
    public boolean fromUnity;

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static SessionState getInstance() {
        if (instance == null) {
            instance = new SessionState();
        }
        return instance;
    }

    /**
     * Allows a retry while fewer than 5 failures are counted. At 5 or more, it allows one only
     * when over 300000 ms have passed since lastFailureTime, and then lowers failureCount by one.
     * Example: a count of 5 with the last failure six minutes ago returns true and leaves 4, so
     * the next call returns true at once.
     */
    public final boolean canRetry() {
        int i = this.failureCount;
        int staticVal = 5;
        if (i >= staticVal) {

            long currentTime = System.currentTimeMillis();

            long lastUploadTime = this.lastFailureTime;
            long longval = 300000L;
            long timeSinceLastFailure = currentTime - lastUploadTime;
            if (timeSinceLastFailure > longval) {
                i = this.failureCount;
                this.failureCount = i - 1;
                return true;
            }

            return false;
        }
        return true;
    }


    /**
     * Clears the token, the open sheet, the nickname and the queued items, but keeps the flags,
     * counters and profile.
     */
    public final void reset() {
        this.token = null;
        this.openSheetId = null;
        this.nickname = null;
        this.pendingQueue.clear();
    }

    /**
     * Never returns null; gives "" when no sheet is open.
     */
    public final String getOpenSheetId() {
        Object uid;

        uid = this.openSheetId;
        String databaseKey = SheetDatabase.databaseKey;
        if (uid == null) {
            return "";
        }

        return (String) uid;
    }
}
