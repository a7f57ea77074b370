package handlers;

import android.content.Context;

import brand.BrandHandler;

/**
 * Identifier handler for the brands (lenovo, zuk) whose service the app does not query. The two
 * flags say whether each of its two lookups may be used.
 */
public final class DualFlagHandler implements BrandHandler {
    public boolean primaryEnabled = true;
    public boolean secondaryEnabled = true;

    /**
     * No service is asked, so there is never an identifier.
     */
    @Override
    public String getOaid(Context context) {
        return null;
    }
}
