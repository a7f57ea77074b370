/*
 * Settings bundle whose fields start at fixed defaults; deadline starts at -1, and timeoutMillis,
 * path and host are left unset. The copy constructor assigns each of the sixteen fields from the
 * source, so a copy starts out identical. Its String fields refer to the same immutable strings,
 * and later changes to either object do not reach the other.
 */
package document;

public final class Options {
    public int maxDepth = 2;
    public int maxItems = 6;
    public boolean strict = false;
    public int minLength = 1;
    public boolean enabled = true;
    public int retryCount = 3;
    public int threadCount = 2;
    public boolean verbose = true;
    public long timeoutMillis;
    public String path;
    public String host;
    public long lastUpdated = 0;
    public long deadline = -1;
    public boolean cacheable = true;
    public boolean compressed = true;
    public int level = 2;

    public Options() {}

    public Options(Options other) {
        maxDepth = other.maxDepth;
        maxItems = other.maxItems;
        strict = other.strict;
        minLength = other.minLength;
        enabled = other.enabled;
        retryCount = other.retryCount;
        threadCount = other.threadCount;
        verbose = other.verbose;
        timeoutMillis = other.timeoutMillis;
        host = other.host;
        path = other.path;
        lastUpdated = other.lastUpdated;
        deadline = other.deadline;
        cacheable = other.cacheable;
        compressed = other.compressed;
        level = other.level;
    }
}
