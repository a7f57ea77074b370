package app.diagram.edge;

import android.graphics.Bitmap;

/**
 * One part of a node's content: type "text" or "image", its text (the image path for an image), the
 * bitmap for an image, and the height and width it takes. The bitmap reference is stored as given.
 */
public final class ImageEntry {
    public final String type;
    public final String text;
    public final Bitmap bitmap;
    public final float height;
    public final float width;

    public ImageEntry(String type, String text, Bitmap bitmap, float height, float width) {
        this.type = type;
        this.text = text;
        this.bitmap = bitmap;
        this.height = height;
        this.width = width;
    }
}
