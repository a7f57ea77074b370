package meizu;

/**
 * The last identifier read from the Meizu provider, reused until expiresAt (epoch ms) passes.
 * selectionArg names the identifier asked for.
 */
public final class IdCache {
    public final String selectionArg;
    public String value;
    public long expiresAt;

    public IdCache(String selectionArg) {
        this.selectionArg = selectionArg;
    }
}
