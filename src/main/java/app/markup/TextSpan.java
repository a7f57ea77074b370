/*
 * Holds a plain run of text; text() returns exactly the string given at construction.
 */
package app.markup;

/**
 * Plain text.
 */
public final class TextSpan implements Span {
    public final String text;

    public TextSpan(String text) {
        this.text = text;
    }

    @Override
    public String text() {
        return text;
    }
}
