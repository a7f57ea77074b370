package mapping;

import java.util.function.Function;

import app.sheet.Sheet;

/**
 * Maps stream items by mode. Mode 6 turns a Sheet into its guid.
 */
public final class ItemMapper implements Function {
    public final int mode;

    public ItemMapper(int mode) {
        this.mode = mode;
    }

    @Override
    public Object apply(Object item) {
        switch (mode) {
            case 6:
                return ((Sheet) item).guid;
            default:
                return item;
        }
    }
}
