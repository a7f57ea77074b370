package app.markup;

/**
 * A link; text is the link's visible text.
 */
public final class LinkSpan implements Span {
    public final String text;

    public LinkSpan(String text) {
        this.text = text;
    }

    @Override
    public String text() {
        return text;
    }
}
