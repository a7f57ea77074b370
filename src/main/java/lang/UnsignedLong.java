/*
 * Wraps 64 raw bits that are read as an unsigned number for comparison and printing.
 */
package lang;

import util.FileUtils;

public final class UnsignedLong implements Comparable {
    public final long value;

    public UnsignedLong(long value) {
        this.value = value;
    }

    @Override
    public final int compareTo(Object other) {
        // XOR with Long.MIN_VALUE flips the sign bit so that signed order matches unsigned order.
        // For example, -1 (all ones) becomes Long.MAX_VALUE and sorts above 1.
        long a = this.value ^ Long.MIN_VALUE;
        long b = ((UnsignedLong) other).value ^ Long.MIN_VALUE;
        return (a < b) ? -1 : ((a == b) ? 0 : 1);
    }

    @Override
    public final boolean equals(Object other) {
        return (other instanceof UnsignedLong) && this.value == ((UnsignedLong) other).value;
    }

    @Override
    public final int hashCode() {
        return Long.hashCode(this.value);
    }

    @Override
    public final String toString() {
        return FileUtils.unsignedToString(10, value);
    }
}
