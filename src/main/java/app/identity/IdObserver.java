package app.identity;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * Watches one identifier in the system id provider; a change asks for that kind again, so
 * IdentityProvider.oaid follows the new value.
 */
public final class IdObserver extends ContentObserver {

    public IdentityProvider provider;

    public int kind;

    public IdObserver(Handler handler) {
        super(handler);
    }

    @Override
    public void onChange(boolean selfChange) {
        if (provider != null) {
            IdentityProvider.requestIdentifier(kind);
        }
    }
}
