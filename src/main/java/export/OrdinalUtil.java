/*
 * Small int helpers: copying a prefix of the values 1 to 16, and ordinal checks where a zero
 * ordinal triggers throw null, which raises a NullPointerException.
 */
package export;

public abstract class OrdinalUtil {
    public static final int[] ONE_TO_SIXTEEN = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};

    public static int[] copyFirstInts(int count) {
        int[] result = new int[count];
        // For example, count 3 yields {1, 2, 3}. A count above 16 makes arraycopy throw, and a
        // negative count fails at array creation.
        System.arraycopy(ONE_TO_SIXTEEN, 0, result, 0, count);
        return result;
    }

    public static boolean isOrdinalEqual(int ordinal, int other) {
        if (ordinal != 0) {
            return ordinal == other;
        }
        throw null;
    }

    public static int ordinalMinusOne(int ordinal) {
        if (ordinal != 0) {
            return ordinal - 1;
        }
        throw null;
    }
}
