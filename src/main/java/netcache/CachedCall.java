package netcache;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Answers of slow system calls, kept for a while so repeated asks do not repeat the call.
 */
public final class CachedCall {
    /**
     * Each value is {answer, loadedAt in ms}.
     */
    public static final ConcurrentHashMap<CallKey, Object[]> CACHE = new ConcurrentHashMap<>();

    /**
     * Returns the answer cached under key while it is younger than maxAge, unless refresh is set.
     * Otherwise the loader is tried up to tries times, each waited for at most timeout, until it
     * answers non-null; with no answer the fallback is returned. A null answer is cached only with
     * cacheNull.
     */
    public static Object get(int tries, long timeout, TimeUnit timeoutUnit, CallKey key, CallLoader loader,
            boolean refresh, long maxAge, TimeUnit maxAgeUnit, Object fallback, boolean cacheNull) {
        long now = System.currentTimeMillis();
        Object[] entry = CACHE.get(key);
        if (!refresh && entry != null && now - (Long) entry[1] < maxAgeUnit.toMillis(maxAge)) {
            return entry[0];
        }
        Object answer = null;
        for (int i = 0; i < tries && answer == null; i++) {
            FutureTask<Object> task = new FutureTask<>(loader);
            Thread thread = new Thread(task, "CachedCall");
            thread.setDaemon(true);
            thread.start();
            try {
                answer = task.get(timeout, timeoutUnit);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                // A failed or late call counts as no answer.
                task.cancel(true);
            }
        }
        if (answer != null || cacheNull) {
            CACHE.put(key, new Object[]{answer, now});
        }
        return answer != null ? answer : fallback;
    }
}
