package handlers;

import android.content.Context;

import brand.BrandHandler;

/**
 * Identifier handler for the brands (oppo, oneplus, realme) whose service the app does not query.
 * The two numbers are kept as given; enabled says whether the handler may be used.
 */
public final class BoolRef implements BrandHandler {
    public final int first;
    public final int second;
    public boolean enabled = true;

    public BoolRef(int first, int second) {
        this.first = first;
        this.second = second;
    }

    /**
     * No service is asked, so there is never an identifier.
     */
    @Override
    public String getOaid(Context context) {
        return null;
    }
}
