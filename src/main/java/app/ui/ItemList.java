/*
 * An ArrayList subclass with default and capacity constructors and a check on whether size() is
 * below zero.
 */
package app.ui;

import java.util.ArrayList;

public final class ItemList extends ArrayList {
    public ItemList(){
        super();
    }

    public ItemList(int capacity){
        super(capacity);
    }

    public boolean isNegativeSize() {
        return size() < 0;
    }
}
