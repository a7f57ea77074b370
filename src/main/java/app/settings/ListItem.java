/*
 * Describes one settings row as a numeric type plus optional label, option-label, choice and
 * toggle parts, all final. The factories build type 2 label rows that hold only a label and type 3
 * dividers with every part null. Code reading a ListItem must therefore check parts for null
 * according to the type.
 */
package app.settings;

public final class ListItem {
    public final int type;
    public final TextSupplier2 label;
    public final ShowOptionLabel option;
    public final ShowOption choice;
    public final Toggle account;


    public ListItem(int type, TextSupplier2 label, ShowOptionLabel option, ShowOption choice, Toggle account) {
        this.type = type;
        this.label = label;
        this.option = option;
        this.choice = choice;
        this.account = account;

    }



    public static ListItem ofLabel(TextSupplier2 label) {

        return new ListItem(2, label, null,null, null);
    }

    public static ListItem ofDivider() {

        return new ListItem(3, null,null, null,null);
    }
}
