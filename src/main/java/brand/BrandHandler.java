package brand;

import android.content.Context;

/**
 * Reads the advertising identifier (OAID) that a phone maker's own service hands out.
 */
public interface BrandHandler {
    /**
     * Returns null when the service is absent or does not answer.
     */
    String getOaid(Context context);
}
