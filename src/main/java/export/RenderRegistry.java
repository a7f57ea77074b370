package export;

import java.util.HashSet;

/**
 * Shared holder of the exporters that are still running.
 */
public final class RenderRegistry {

    /**
     * Created on the first call; later calls return the same instance.
     */
    public static RenderRegistry getInstance() {
        if (instance == null) instance = new RenderRegistry();
        return instance;
    }
    public static RenderRegistry instance = null;

    /**
     * Holds strong references to exporters until their render finishes and removes them.
     */
    public final HashSet<Exporter> pending = new HashSet<>();
}
