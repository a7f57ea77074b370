package app.util;

/**
 * A boolean that a callee can set for its caller: an out flag, or a stop request from a sink.
 */
public final class BoolRef {
    public boolean value;

    public BoolRef() {
    }

    public BoolRef(boolean value) {
        this.value = value;
    }
}
