/*
 * Lazy value shared across threads. The first getValue calls the initializer and publishes its
 * result over the Uninitialized sentinel by compare-and-set. Every caller sees that one value,
 * even if several threads ran the initializer at once.
 */
package lang;

import app.callback.NoArgCallback;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public final class SafeLazy implements Lazy, Serializable {
    public volatile NoArgCallback initializer;
    // Named "b" because VALUE_UPDATER looks the field up by that name
    public volatile Object b = Uninitialized.INSTANCE;

    public static final AtomicReferenceFieldUpdater VALUE_UPDATER = AtomicReferenceFieldUpdater.newUpdater(SafeLazy.class, Object.class, "b");

    /**
     * Serializing forces the value and writes an InitializedLazy in place of the initializer.
     */
    private final Object writeReplace() {
        return new InitializedLazy(getValue());
    }

    @Override
    public final Object getValue() {
        Object result = b;
        Uninitialized uninitialized = Uninitialized.INSTANCE;
        if (result != uninitialized) {
            return result;
        }
        NoArgCallback init = initializer;
        if (init != null) {
            // Runs without a lock, so racing threads may each invoke it. Only the compare-and-set
            // winner's result is kept, and the initializer is then dropped.
            Object invoked = init.invoke();
            do {
                if (VALUE_UPDATER.compareAndSet(this, uninitialized, invoked)) {
                    initializer = null;
                    return invoked;
                }
            } while (VALUE_UPDATER.get(this) == uninitialized);
        }
        return b;
    }

    @Override
    public final String toString() {
        if (b != Uninitialized.INSTANCE) {
            return String.valueOf(getValue());
        }
        return "Lazy value not initialized yet.";
    }
}
