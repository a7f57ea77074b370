/*
 * Static bitmap helpers: EXIF-aware rotation and size reading, square cropping and thumbnails, QR
 * code rendering, format detection by file signature, and JPEG saving. The methods share no state.
 * None of them recycles the bitmap it is given, so freeing the source stays with the caller.
 */
package app.sync;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import androidx.exifinterface.media.ExifInterface;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

public abstract class BitmapUtils {
    public static final int DEFAULT_VALUE = 0;

    static {
        new BitmapFactory.Options();
    }

    /**
     * Maps EXIF orientation 6, 3 and 8 to clockwise turns of 90, 180 and 270 degrees. A missing
     * tag reads as 1, and any other value, including the mirrored ones, leaves the bitmap as it
     * is. A read failure also returns the input unchanged.
     */
    public static Bitmap rotateByExif(File imageFile, Bitmap bitmap) {
        int orientation;
        int degree;
        try {
            ExifInterface exif = new ExifInterface(imageFile);
            String attrValue = "Orientation";
            int defaultValue = 1;
            orientation = exif.getAttributeInt(attrValue, defaultValue);
            degree = 0;

            Object matrix;
            if (orientation == 6) {
                degree = 90;
            } else if (orientation == 3) {
                degree = 180;
            } else if (orientation == 8) {
                degree = 270;
            }

            if (degree > 0) {
                matrix = new Matrix();
                ((Matrix) matrix).setRotate((float) degree);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), (Matrix) matrix, true);
            }
        } catch (Exception exception) {
        }
        return bitmap;
    }

    /**
     * Crops the largest centered square. Example: 400x300 gives a 300 square at x offset 50. A
     * square input takes the else branch with offset 0, and createBitmap may then return the
     * source itself.
     */
    public static Bitmap cropCenterSquare(Bitmap bitmap) {
        int oriWidth = bitmap.getWidth();
        int oriHeight = bitmap.getHeight();
        int cropSize;
        int xOffset = 0;
        int yOffset = 0;
        if (oriWidth > oriHeight) {
            cropSize = bitmap.getHeight();
            xOffset = (bitmap.getWidth() - bitmap.getHeight()) / 2;
        } else {
            cropSize = bitmap.getWidth();
            yOffset = (bitmap.getHeight() - bitmap.getWidth()) / 2;
        }
        return Bitmap.createBitmap(bitmap, xOffset, yOffset, cropSize, cropSize);
    }

    /**
     * Renders url as a QR code inside a size by size bitmap, with margin white pixels on each
     * side. The MARGIN hint turns off the encoder's own quiet zone, so the margin argument alone
     * sets the border. Example: size 300 and margin 20 encode a 260 square drawn at (20,20) on a
     * white 300 square. A WriterException yields null.
     */
    public static Bitmap createQrCode(int size, int margin, String url) {
        QRCodeWriter writer = new QRCodeWriter();

        HashMap<EncodeHintType, Object> hints = new HashMap<>();
        String charSet = "utf-8";
        hints.put(EncodeHintType.CHARACTER_SET, charSet);
        String marginVal = "0";
        hints.put(EncodeHintType.MARGIN, marginVal);

        int border = 2 * margin;
        int qrSize = size - border;
        try {
            BitMatrix matrix = writer.encode(url, BarcodeFormat.QR_CODE, qrSize, qrSize, hints);

            // Row-major pixels with stride qrSize: set modules become opaque black and all others
            // opaque white.
            int[] pixs = new int[qrSize * qrSize];
            for (int y = 0; y < qrSize; y++) {
                for (int x = 0; x < qrSize; x++) {
                    boolean isSet = matrix.get(x, y);
                    if (isSet) {
                        pixs[y * qrSize + x] = -16777216;
                    } else {
                        pixs[y * qrSize + x] = -1;
                    }
                }
            }

            // RGB_565 has no alpha channel, which is enough for a black and white image and uses
            // half the memory of ARGB_8888.
            Bitmap.Config config = Bitmap.Config.RGB_565;
            Bitmap b = Bitmap.createBitmap(pixs, 0, qrSize, qrSize, qrSize, config);
            Bitmap bitmap = Bitmap.createBitmap(size, size, config);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            int white = -1;
            paint.setColor(white);
            Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            canvas.drawRect(rect, paint);
            float fmargin = (float) margin;
            canvas.drawBitmap(b, fmargin, fmargin, null);
            b.recycle();
            return bitmap;
        } catch (WriterException exception) {
            return null;
        }
    }

    /**
     * Reads the dimensions without decoding pixels and returns them in display orientation. EXIF 6
     * or 8 means a 90 or 270 degree turn, so width and height are swapped: a 4000x3000 file tagged
     * 6 reports 3000x4000. An EXIF read failure keeps the raw sizes. Returns true only when both
     * sizes are positive, which a failed decode, leaving -1, does not meet.
     */
    public static boolean readImageSize(File imageFile, IntHolder imageWidth, IntHolder imageHeight) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        String path = imageFile.getAbsolutePath();
        BitmapFactory.decodeFile(path, opts);
        imageWidth.value = opts.outWidth;
        imageHeight.value = opts.outHeight;

        try {
            ExifInterface exif = new ExifInterface(imageFile);

            String defaultValue = "Orientation";
            int exifOrientation = 1;
            exifOrientation = exif.getAttributeInt(defaultValue, exifOrientation);
            if ((exifOrientation == 6) || (exifOrientation == 8)) {
                int i = imageWidth.value;
                imageWidth.value = imageHeight.value;
                imageHeight.value = i;
            }
        } catch (IOException ex) {
        }
        return (imageWidth.value > 0 && imageHeight.value > 0) ? true : false;
    }

    /**
     * Detects the format from the first 8 bytes. A missing file, a file shorter than 8 bytes, or
     * any signature not listed below gives null.
     */
    public static String detectImageFormat(File file) {
        String format = null;
        boolean exists = file.exists();
        if (exists && file.length() >= 8L) {
            char[] magic = new char[8];
            byte[] bmagic = new byte[8];

            try {
                BufferedInputStream stream = new BufferedInputStream(new FileInputStream(file));
                stream.read(bmagic, 0, 8);
                stream.close();
            } catch (Exception exception) {
            }

            for (int i = 0; i < 8; i++) {
                // Masking with 255 turns Java's signed bytes into 0..255, so comparisons with
                // values such as 255 and 216 can match.
                magic[i] = (char) (bmagic[i] & 255);
            }

            char tmp = magic[0];
            if (tmp == 'G' && magic[1] == 'I' && magic[2] == 'F') {
                format = "gif";
            } else if (tmp == 255 && magic[1] == 216 && magic[2] == 255) {
                format = "jpeg";
            } else if (tmp == 137 && magic[1] == 80 && magic[2] == 78 && magic[3] == 71 && magic[4] == 13 && magic[5] == 10 && magic[6] == 26 && magic[7] == 10) {
                format = "png";
            } else if (magic[0] == 'B' && magic[1] == 'M') {
                format = "bmp";
            } else if (magic[0] == 'R' && magic[1] == 'I' && magic[2] == 'F' && magic[3] == 'F') {
                format = "riff";
            }
        }

        return format;
    }


    /**
     * Scales so that the shorter side becomes 150, then center-crops a 150 square; images smaller
     * than that are upscaled. Example: 400x300 scales to 200x150 and is cropped from x 25. For
     * 300x600, outWidth 75 is under 150, so it scales to 150x300 and is cropped from y 75.
     */
    public static Bitmap createThumbnail(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int targetSize = 150;
        int outWidth = width * targetSize / height;
        int outHeight = targetSize;
        Bitmap result = null;
        if (outWidth < targetSize) {
            outHeight = height * targetSize / width;
            outWidth = targetSize;
        }
        boolean w = true;
        result = Bitmap.createScaledBitmap(bitmap, outWidth, outHeight, w);
        int squareSize = result.getWidth();
        int out = result.getHeight();
        if (squareSize >= out) {
            width = result.getWidth();
            int widthOffset = width / 2;
            width = result.getHeight();
            widthOffset -= width / 2;
            result = Bitmap.createBitmap(result, widthOffset, 0, out, out);
        } else {
            width = result.getHeight();
            int heightOffset = width / 2;
            width = result.getWidth();
            heightOffset -= width / 2;
            result = Bitmap.createBitmap(result, 0, heightOffset, squareSize, squareSize);
        }
        return result;
    }

    /**
     * Writes src to target as a JPEG of outWidth by outHeight at the given quality. JPEG has no
     * alpha, so a bitmap with alpha is first stretched over a canvas filled with outColor, while
     * an opaque one is only scaled. Returns the compress result, or false after closing the stream
     * if anything throws. The target is opened, and so created or truncated, before any of this.
     */
    public static boolean saveAsJpeg(Bitmap src, File target, int outWidth, int outHeight, int outColor, int quality) {
        boolean status = false;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(target);
            boolean isFilled = src.hasAlpha();
            Bitmap out;
            if (isFilled) {
                out = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
                Canvas newCanvas = new Canvas(out);
                newCanvas.drawColor(outColor);
                int srcWidth = src.getWidth();
                int srcHeight = src.getHeight();
                Rect src_rect = new Rect(0, 0, srcWidth, srcHeight);
                Rect dst_rect = new Rect(0, 0, outWidth, outHeight);
                newCanvas.drawBitmap(src, src_rect, dst_rect, null);
            } else {
                out = Bitmap.createScaledBitmap(src, outWidth, outHeight, true);
            }

            Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
            boolean compressed = out.compress(format, quality, fos);
            fos.close();
            status = compressed;
        } catch (Exception ex) {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
            }
        }
        return status;
    }

}
