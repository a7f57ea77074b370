package app.paysdk;

import java.util.HashMap;

/**
 * Serves payment page files from a local folder instead of the network. fileMap maps a url
 * (without its query) to a file name under baseDir. Off until enabled is set with a baseDir.
 */
public final class LocalWebPayManager {
    public boolean enabled;
    public String baseDir;
    public final HashMap fileMap = new HashMap();

    public final boolean isEnabled() {
        return this.enabled && this.baseDir != null;
    }
}
