/*
 * Supplies the image-export side of the HTML renderer: the avatar and user name for the page
 * header, the spacing markup and inline style around each embedded image, file URLs for images,
 * and the capture of the laid-out WebView into one 800-pixel-wide bitmap. Image placement rests on
 * one size test used throughout: an image narrower than 500 and no taller than 80 is treated as
 * inline, anything else as a block, with the list and orderedlist keys and horizontal rows handled
 * on their own paths. getImageMaxWidth is left to subclasses and caps each image's width in
 * imageStyle. Temporary avatar files are added to tempFiles.
 */
package export;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.webkit.WebView;

import androidx.browser.trusted.DispatchRunnable;

import java.io.File;
import java.io.FileOutputStream;

import app.sync.AppUtils;
import app.sync.AttachmentCache;
import app.sync.FileHolder;
import app.sync.TaskRunner;
import app.sync.AccountManager;

public abstract class ImageRenderer extends WebViewHtmlRenderer {

    /**
     * Used both as the capture bitmap width and as the value of contentWidth.
     */
    private static final int TARGET_WIDTH = 800;
    /**
     * Height of each strip when renderPage draws a tall page piece by piece.
     */
    private static final int MAX_BITMAP_HEIGHT = 16380;
    /**
     * Returned whenever no rounded avatar file could be made.
     */
    private static final String DEFAULT_AVATAR_FILE = "default_avatar.png";

    public static String getHtmlEscapedName() {
        return TextUtils.htmlEncode(AccountManager.getInstance().getUsername());
    }

    /**
     * The avatar cached under the MD5 of its URL in the files directory is clipped, written as a
     * PNG to the cache directory and returned as a file URL; a missing file, a failed decode or a
     * failed write falls back to the default name.
     */
    public final String getAvatarUrl() {
        String avatarUrl = AccountManager.getInstance().avatarUrl;
        if (avatarUrl == null) {
            avatarUrl = "";
        }

        // A null URL becomes an empty string so the hash call always receives a string.
        avatarUrl = AppUtils.md5(avatarUrl);
        File dst = (File) FileHolder.getFilesInstance().value;
        File source = null;
        if (!TextUtils.isEmpty(avatarUrl)) {
            if (!dst.exists()) {
                dst.mkdirs();
            }
            source = new File(dst, avatarUrl);
            if (!source.exists()) {
                source = null;
            }
        }

        String avatarUrlFinal = DEFAULT_AVATAR_FILE;
        if (source != null) {
            Bitmap bitmap = BitmapFactory.decodeFile(source.getAbsolutePath());
            if (bitmap != null) {
                final int width = bitmap.getWidth();
                // Clip the avatar into a rounded shape on a transparent bitmap.
                Bitmap rounded =
                        Bitmap.createBitmap(
                                bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(rounded);
                Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                RectF rectF = new RectF(rect);
                Paint paint = new Paint();
                // Colour 0 is fully transparent, so the area outside the clip stays clear in the
                // PNG.
                paint.setColor(0);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRect(rect, paint);
                Path path = new Path();
                // A radius equal to the full width is more than half of each side, so the rounded
                // corners meet and the clip becomes an oval, a circle for a square avatar.
                float radius = width;
                path.addRoundRect(rectF, radius, radius, Path.Direction.CW);
                canvas.clipPath(path);
                canvas.drawBitmap(bitmap, rect, rect, null);
                final File tmpFile = new File(FileHolder.getCacheDirectory(), AppUtils.generateFileName());
                try (FileOutputStream outputStream = new FileOutputStream(tmpFile)) {
                    rounded.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                    outputStream.flush();
                    // sync forces the bytes to storage before the file URL is handed to the page.
                    outputStream.getFD().sync();
                    outputStream.close();
                    // Only a fully written file is tracked and used; on an exception the default
                    // name stays.
                    tempFiles.add(tmpFile);
                    avatarUrlFinal = "file://" + tmpFile.getAbsolutePath();
                } catch (Exception e) {
                    // Ignored.
                }
                // The rounded copy is recycled whether or not the write succeeded.
                rounded.recycle();
            }
        }

        return avatarUrlFinal;
    }

    /**
     * Example: a 600×300 image that is not first in a normal block gets a zero-height <br> after
     * it, while a 100×40 image gets a space. In a horizontal list row the first or last image gets
     * nothing unless it is large and not first, and a small middle one gets a space.
     */
    @Override
    public String imageSuffix(
            final String key,
            final boolean horizontal,
            final boolean isFirst,
            final boolean isLast,
            final int width,
            final int height) {

        if (("list".equals(key) || "orderedlist".equals(key)) && horizontal) {
            if ((width >= 500 || height > 80) && !isFirst) {
                return "<br style=\"line-height:0;height:0;\">";
            } else {
                if (!isFirst && !isLast) {
                    return " ";
                } else {
                    return "";
                }
            }
        }

        if ((width < 500 && height <= 80) || isFirst) {
            return " ";
        }

        return "<br style=\"line-height:0;height:0;\">";
    }

    /**
     * Images in a horizontal list row always start on a new line; elsewhere an inline, horizontal
     * or last image is preceded by a space and a block image by <br/>.
     */
    @Override
    public String imagePrefix(
            final String key,
            final boolean horizontal,
            final boolean isFirst,
            final boolean isLast,
            final int width,
            final int height) {

        if (("list".equals(key) || "orderedlist".equals(key)) && horizontal) {
            return "<br/>";
        }

        return (width < 500 && height <= 80) || horizontal || isLast ? " " : "<br/>";
    }

    /**
     * Always asks AttachmentCache for the large thumbnail, whatever the source size.
     */
    @Override
    public final File resolveImageFile(String src) {
        return AttachmentCache.getInstance().getThumbnail(src, "large");
    }

    /**
     * The second argument is not used; the image is referenced in place by its file URL.
     */
    @Override
    public final String cacheImage(final File imageFile, final String ignored) {
        return "file://" + imageFile.getAbsolutePath();
    }

    /**
     * Example with key orderedlist, indentLevel 1, a 1000×600 image not in a horizontal row and a
     * max width of 650: the large-list branch adds margin-top:20px;margin-bottom:10px;, the cap
     * shrinks by (1 + 1) × 62 to 526, and the radius is floor(526 × 0.025) = 13, giving
     * border-radius:13px;max-width:526px;vertical-align:text-top;.
     */
    @Override
    public String imageStyle(
            final String key,
            final int indentLevel,
            final int imageWidth,
            final int imageHeight,
            final boolean horizontal,
            final boolean centered) {
        String style = "";
        if (("list".equals(key) || "orderedlist".equals(key)) && horizontal) {
            style = style + "margin-top:-45px;";
        } else if ((imageWidth >= 500 || imageHeight > 80)
                && ("list".equals(key) || "orderedlist".equals(key))) {
            style = style + "margin-top:20px;margin-bottom:10px;";
        }
        if (!("list".equals(key) || "orderedlist".equals(key))
                && (imageWidth >= 500 || imageHeight > 80)) {
            style = style + "align:text-center;";
            if (horizontal && centered) {
                style = style + "display:block;margin: 40px auto 40px auto;";
            }
        }

        // Without both dimensions only the positional rules are returned, with no radius and no
        // width cap.
        if (imageWidth > 0 && imageHeight > 0) {
            int imgWidth = getImageMaxWidth(key);
            if ("orderedlist".equals(key)) {
                // Each indent level takes 62px for ordered items and 52px for bullets, counting
                // level 0 as one step; a negative level keeps the full width.
                if (indentLevel >= 0) {
                    imgWidth -= (indentLevel + 1) * 62;
                }
            } else if ("list".equals(key)) {
                if (indentLevel >= 0) {
                    imgWidth -= (indentLevel + 1) * 52;
                }
            }

            // The radius is 2.5% of the smaller of the image width and the cap, rounded down.
            final long borderRadius = Math.round(Math.floor(Math.min(imageWidth, imgWidth) * 0.025));
            return style
                    + "border-radius:"
                    + borderRadius
                    + "px;"
                    + "max-width:"
                    + imgWidth
                    + "px;vertical-align:text-top;";
        }

        return style;
    }

    /**
     * The anchor has no href, so the link shows as its text followed by the target in parentheses;
     * both parts are HTML-escaped and null content becomes empty.
     */
    @Override
    public final String linkHtml(
            final String content, final String textLink, final String imageLink) {
        return "<a>" + TextUtils.htmlEncode(content == null ? "" : content) + " ("
                + TextUtils.htmlEncode(String.valueOf(textLink)) + ")</a> ";
    }

    /**
     * Example: a height of 40000 is drawn as strips at 0, 16380 and 32760, with heights 16380,
     * 16380 and 7240. The full-height bitmap goes to DispatchRunnable (26) on a background task,
     * which writes it as a JPEG file, recycles it and calls finish with the file's path.
     */
    @Override
    public final void renderPage(WebView webView, int height) {
        final Bitmap cacheBitmap =
                Bitmap.createBitmap(TARGET_WIDTH, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(cacheBitmap);
        // A page no taller than one strip is drawn in a single pass.
        if (height <= MAX_BITMAP_HEIGHT) {
            webView.draw(canvas);
        } else {
            int top = 0;
            while (top < height) {
                final int renderHeight = Math.min(height - top, MAX_BITMAP_HEIGHT);
                final Bitmap surface =
                        Bitmap.createBitmap(TARGET_WIDTH, renderHeight, Bitmap.Config.ARGB_8888);
                Canvas surfaceCanvas = new Canvas(surface);
                // Shifting the canvas up by top puts the WebView content at that offset at the
                // strip's origin; the strip is then copied into the full bitmap at the same
                // offset.
                surfaceCanvas.translate(0, -top);
                webView.draw(surfaceCanvas);
                canvas.drawBitmap(surface, 0, top, null);
                // Each strip is recycled right after copying, so at most one strip exists beside
                // the full bitmap.
                surface.recycle();
                top += MAX_BITMAP_HEIGHT;
            }
        }

        // cacheBitmap passes to the background task here and is not touched again in this method.
        TaskRunner.execute(null, new DispatchRunnable(26, this, cacheBitmap));
    }

    /**
     * Width cap in pixels for an image of the given key, before imageStyle subtracts list
     * indentation.
     */
    public abstract int getImageMaxWidth(String key);

    @Override
    public final int contentWidth() {
        return TARGET_WIDTH;
    }

    @Override
    public final String closeOrderedItem() {
        return "</p></li>";
    }

    /**
     * Same markup as HtmlRenderer2's version; closeOrderedItem closes the second paragraph.
     */
    @Override
    public String openOrderedItem(final int number) {
        StringBuilder s = new StringBuilder();
        s.append("<li><p><span>").append(number).append(".</span></p><p>");
        return s.toString();
    }

    public ImageRenderer(WebView renderer) {
        super(renderer);
    }
}
