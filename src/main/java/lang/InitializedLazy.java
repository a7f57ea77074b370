/*
 * Lazy holder for a value that is already computed. SafeLazy serializes as one, and toString
 * prints "null" for a null value.
 */
package lang;

import java.io.Serializable;

public final class InitializedLazy implements Lazy, Serializable {
    public final Object value;

    public InitializedLazy(Object value) {
        this.value = value;
    }

    @Override
    public final Object getValue() {
        return this.value;
    }

    @Override
    public final String toString() {
        return String.valueOf(getValue());
    }
}
