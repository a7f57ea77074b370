/*
 * An immutable holder for one string, set once in the constructor.
 */
package app.span;

public final class TextHolder {

    public final String value;

    public TextHolder(String value) {
        this.value = value;
    }
}
