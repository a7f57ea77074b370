package app.holder;

import java.util.Random;

/**
 * A per-thread value, made on a thread's first get() by kind: 1 gives a new java.util.Random.
 */
public final class ValueHolder extends ThreadLocal<Object> {
    public final int kind;

    public ValueHolder(int kind) {
        this.kind = kind;
    }

    @Override
    protected Object initialValue() {
        switch (this.kind) {
            case 1:
                return new Random();
            default:
                return null;
        }
    }
}
