package app.diagram.edge;

import android.graphics.Bitmap;

/**
 * Holds an image with its key, label and size. The bitmap reference is stored as given.
 */
public final class ImageEntry {
    public final String key;
    public final String label;
    public final Bitmap bitmap;
    public final float width;
    public final float height;

    public ImageEntry(String key, String label, Bitmap bitmap, float width, float height) {
        this.key = key;
        this.label = label;
        this.bitmap = bitmap;
        this.width = width;
        this.height = height;
    }
}
