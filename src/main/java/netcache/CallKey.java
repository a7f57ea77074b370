package netcache;

/**
 * Names a cached call in CachedCall.CACHE; keys with the same kind are the same entry.
 */
public final class CallKey {
    public final int kind;

    public CallKey(int kind) {
        this.kind = kind;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CallKey && ((CallKey) other).kind == kind;
    }

    @Override
    public int hashCode() {
        return kind;
    }
}
