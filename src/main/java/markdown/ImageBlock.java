/*
 * Measures an inline image for layout, as either a text chip or a scaled picture, and encodes its
 * query, pixel size and caption in the target string. render resolves a display style and fills in
 * missing natural dimensions from the cached original file, applying EXIF rotation. It then either
 * measures a localized placeholder label, or derives a width from the screen and indents and
 * passes it to computeSize. computeSize keeps the aspect ratio, avoids enlarging past the natural
 * size except to reach an 80dp minimum width, and caps height at 8000 pixels.
 */
package markdown;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Size;

import androidx.exifinterface.media.ExifInterface;

import co.renbevio.android.wm_Application;

import java.io.File;
import java.io.IOException;

import app.sync.AttachmentCache;
import app.sync.ReadingSettings;
import app.sync.DisplayUtils;

import pro.renbevio.android.R;

public final class ImageBlock extends ImageRef {
    public Bitmap bitmap;
    public boolean cropped;
    public int fontStyle;
    public int height;
    /**
     * A value of -1 makes render show the invalid-image label instead of the picture.
     */
    public int loadState;
    public String query;
    public int reservedWidth;
    public String sizeName;
    public int styleOverride;
    public int width;
    public String caption;

    @Override
    public final void render() {
        int outW;
        String displayStyle = sizeName;
        // The style comes from sizeName, then caption, then the reading-settings default. An empty
        // string counts as unset at each step.
        if (TextUtils.isEmpty(displayStyle)) {
            displayStyle = caption;
            if (TextUtils.isEmpty(displayStyle)) {
                displayStyle = ReadingSettings.getInstance().getImageSize();
            }
        }
        int naturalWidth = width;
        int naturalHeight = height;
        if (naturalHeight == 0 || naturalWidth == 0) {
            File imgFile = AttachmentCache.getInstance().getOriginal(alt);
            if (imgFile != null) {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // Only the bounds are decoded, so outWidth and outHeight are read without
                // allocating pixel memory.
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(imgFile.getAbsolutePath(), opts);
                int rawW = opts.outWidth;
                int rawH = opts.outHeight;
                try {
                    ExifInterface exif = new ExifInterface(imgFile);
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
                    // rotated by 90 or 270 degrees: width and height are swapped
                    if (orientation == 6 || orientation == 8) {
                        int tmp = rawW;
                        rawW = rawH;
                        rawH = tmp;
                    }
                } catch (IOException e) {
                }
                // A failed decode leaves non-positive bounds; the stored width and height are then
                // kept, even if zero.
                if (rawW > 0 && rawH > 0) {
                    naturalWidth = rawW;
                    naturalHeight = rawH;
                }
            }
        }
        // The "tag" style, or loadState -1, measures a one-line label padded by 10dp by 4dp.
        // styleOverride wins over fontStyle, and fontStyle 1 to 3 use a heading size only when it
        // differs from the body size, otherwise 0.
        if ("tag".equals(displayStyle) || loadState == -1) {
            String label = loadState == -1 ? wm_Application.getResourceString(R.string.flag_invalid_img) : wm_Application.getResourceString(R.string.flag_img);
            AttributedString as = new AttributedString(label);
            TextSpan labelSpan = styleOverride > 0 ? new TextSpan(0, 0, null, false, true, false, false, styleOverride, false) : fontStyle == 1 ? new TextSpan(0, 0, null, false, true, false, false, ReadingSettings.getInstance().heading1Size != ReadingSettings.getInstance().bodySize ? ReadingSettings.getInstance().heading1Size : 0, false) : fontStyle == 2 ? new TextSpan(0, 0, null, false, true, false, false, ReadingSettings.getInstance().heading2Size != ReadingSettings.getInstance().bodySize ? ReadingSettings.getInstance().heading2Size : 0, false) : fontStyle == 3 ? new TextSpan(0, 0, null, false, true, false, false, ReadingSettings.getInstance().heading3Size != ReadingSettings.getInstance().bodySize ? ReadingSettings.getInstance().heading3Size : 0, false) : fontStyle == 4 ? new TextSpan(0, 0, null, false, true, false, false, 0, false) : new TextSpan(0, 0, null, false, false, false, false, 0, false);
            int spanLen = as.text.length();
            labelSpan.start = 0;
            labelSpan.length = spanLen;
            as.addSpan(labelSpan);
            int w = DisplayUtils.measureWidth(as.getSpannable(true)) + DisplayUtils.dpToPx(10.0F, true);
            int h = DisplayUtils.measureHeight(as.getSpannable(true)) + DisplayUtils.dpToPx(4.0F, true);
            outW = w;
            intrinsicSize = new Size(w, h);
        } else {
            int res = UNSET_VALUE;
            // "large" skips the screen-width cap, leaving res at UNSET_VALUE.
            if (!"large".equals(displayStyle)) {
                res = Math.min(res, wm_Application.getScreenWidth());
            }
            // "small" gives a square of side max(60dp, floor(res/9) - 7dp). For example, with res
            // 1080, 60dp = 165px and 7dp = 19px, the floor is 120 and 120 - 19 = 101, so the side
            // is 165.
            if ("small".equals(displayStyle)) {
                int min = DisplayUtils.dpToPx(60.0F, true);
                double floor = Math.floor(res / 9.0f);
                int h2 = DisplayUtils.dpToPx(7.0F, true);
                int sz = (int) Math.max(min, floor - h2);
                Size size = new Size(sz, sz);
                intrinsicSize = size;
                outW = (int) size.getWidth();
            } else {
                // reservedWidth takes priority over the list indent. With a positive amount,
                // min(a, a - b) is just a - b, e.g. 1080 - 120 = 960.
                if (reservedWidth > 0) {
                    int a = res;
                    int b = res - reservedWidth;
                    res = Math.min(a, b);
                } else if (MarkdownParser2.getInstance().listIndent > 0) {
                    int a2 = res;
                    int b2 = res - MarkdownParser2.getInstance().listIndent;
                    res = Math.min(a2, b2);
                }
                Size size2 = computeSize(res, naturalWidth, naturalHeight, displayStyle);
                intrinsicSize = size2;
                outW = (int) size2.getWidth();
            }
        }
        // displaySize adds 8dp of width to whichever branch's width was chosen and keeps the
        // intrinsic height.
        int extra = DisplayUtils.dpToPx(8.0F, true);
        displaySize = new Size(outW + extra, intrinsicSize.getHeight());
    }

    @Override
    public final String getPrefix() {
        return "img";
    }

    @Override
    public final String getTarget() {
        // Each part is prefixed with "?": the query if set, then WxH only when both sizes are
        // positive, and the caption only in that case, e.g. "?q?640x480?small".
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(query)) {
            sb.append("?");
            sb.append(query);
        }
        if (width > 0 && height > 0) {
            sb.append("?");
            sb.append(width);
            sb.append("x");
            sb.append(height);
            if (!TextUtils.isEmpty(caption)) {
                sb.append("?");
                sb.append(caption);
            }
        }
        return sb.toString();
    }

    public static Size computeSize(int availableWidth, int naturalWidth, int naturalHeight, String displayStyle) {
        long computed;
        // "medium" is a third of the width less 12dp, never below 51dp. For example, 900 with 12dp
        // = 33px and 51dp = 140px gives 300 - 33 = 267.
        if ("medium".equals(displayStyle)) {
            int minWidth = DisplayUtils.dpToPx(51.0F, true);
            double floor = Math.floor(availableWidth / 3.0f);
            int h = DisplayUtils.dpToPx(12.0F, true);
            computed = Math.round(Math.max(minWidth, floor - h));
        } else if ("medium+".equals(displayStyle)) {
            // "medium+" recurses for the medium and large widths and takes the floor of their
            // mean, e.g. (267 + 834) / 2 gives 550.
            int w1 = computeSize(availableWidth, naturalWidth, naturalHeight, "medium").getWidth();
            int w2 = computeSize(availableWidth, naturalWidth, naturalHeight, "large").getWidth();
            double floor2 = Math.floor((w2 + w1) / 2.0f);
            computed = Math.round(floor2);
        } else {
            double floor3 = Math.floor(availableWidth);
            int h2 = DisplayUtils.dpToPx(24.0F, true);
            computed = Math.round(floor3 - h2);
        }
        int displayWidth = (int) computed;
        // Portrait fitting applies only to taller-than-wide images in styles other than "large"
        // and "medium+". Those two styles fit by width.
        boolean isPortrait = naturalWidth < naturalHeight && !"large".equals(displayStyle) && !"medium+".equals(displayStyle);
        int dispW;
        int dispH;
        if (!isPortrait) {
            int displayWidth2 = displayWidth;
            // Width is not raised above the natural width, and height follows the aspect ratio,
            // e.g. a target of 834 for a 400x300 image gives 400x300. A zero natural width yields
            // a square.
            if (displayWidth2 > naturalWidth && naturalWidth > 0) {
                displayWidth2 = naturalWidth;
            }
            dispW = displayWidth2;
            if (naturalWidth > 0) {
                dispH = Math.min(8000, displayWidth2 * naturalHeight / naturalWidth);
            } else {
                dispH = displayWidth2;
            }
        } else {
            // portrait images are fitted by height
            int displayWidth3 = displayWidth;
            // The computed width becomes a target height capped at the natural height, and width
            // is scaled from it, e.g. 267 for a 200x400 image gives 133x267.
            if (displayWidth3 > naturalHeight && naturalHeight > 0) {
                displayWidth3 = naturalHeight;
            }
            if (naturalHeight > 0) {
                dispW = displayWidth3 * naturalWidth / naturalHeight;
                dispH = displayWidth3;
            } else {
                dispW = displayWidth3;
                dispH = displayWidth3;
            }
        }
        // Results narrower than 80dp are widened to 80dp with height rescaled, but only when the
        // natural width is at least 80 pixels, which also keeps the divisor non-zero.
        int h3 = DisplayUtils.dpToPx(80.0F, true);
        if (dispW < h3 && naturalWidth >= 80) {
            dispH = Math.min(8000, naturalHeight * h3 / naturalWidth);
            dispW = h3;
        }
        int dispW2 = dispW;
        int dispH2 = dispH;
        // This cap covers the portrait branch, whose height is not limited earlier.
        if (dispH > 8000) {
            dispH2 = 8000;
        }
        return new Size(dispW2, dispH2);
    }

    public ImageBlock(String alt) {
        super(alt);
    }
}
