package app.markup;

/**
 * An image; text is the image's alternative text.
 */
public final class ImageSpan implements Span {
    public final String text;

    public ImageSpan(String text) {
        this.text = text;
    }

    @Override
    public String text() {
        return text;
    }
}
