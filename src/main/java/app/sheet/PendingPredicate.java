/*
 * Tests whether a sheet is pending by returning its pending field, whatever kind the predicate was
 * built with.
 */
package app.sheet;

import java.util.function.Predicate;

public final class PendingPredicate implements Predicate<Sheet> {
    public final int kind;

    public PendingPredicate(final int kind) {
        this.kind = kind;
    }

    @Override
    public final boolean test(final Sheet sheet) {
        switch (kind) {
            default: {
                return sheet.pending;
            }
            case 0: {
                return sheet.pending;
            }
        }
    }
}
