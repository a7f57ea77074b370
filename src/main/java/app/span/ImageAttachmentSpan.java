/*
 * Draws an image block inline as a chip. measure reserves displaySize height above the baseline.
 * drawContent lays out a box from intrinsicSize, shifted right and lifted by a padding that
 * depends on selection, cropping and heading level. From the bitmap, loadState and size name it
 * draws one of three things: a filled placeholder with an optional download icon, a tag-style pill
 * with a hint string, or the bitmap with a border and an upload badge. readOnly adds an accent
 * outline, wider after a bitmap is drawn.
 */
package app.span;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;

import androidx.core.content.res.ResourcesCompat;

import co.renbevio.android.wm_Application;

import app.sync.AppUtils;
import app.sync.ReadingSettings;

import app.theme.ThemeManager;

import markdown.ImageBlock;
import markdown.MarkdownParser2;

import pro.renbevio.android.R;

public final class ImageAttachmentSpan extends ChipSpan {

    /**
     * Created the first time a pill is drawn and reused; the text size from fontStyle and the
     * colour from themeMode stay as they were then.
     */
    public TextPaint placeholderPaint = null;

    public final ImageBlock model;

    public ImageAttachmentSpan(ImageBlock model) {
        this.model = model;
    }

    /**
     * Reserves displaySize height above the baseline and none below; drawContent sizes its box
     * from intrinsicSize, so the two can differ.
     */
    @Override
    public final int measure(Paint.FontMetricsInt fm) {
        if (fm != null) {
            fm.ascent = fm.top = -model.displaySize.getHeight();
            fm.descent = fm.bottom = 0;
        }

        return model.displaySize.getWidth();
    }

    @Override
    public final String getText() {
        return model.toMarkdown();
    }

    @Override
    public final void drawContent(Canvas canvas, float x, int bottom, Paint paint) {
        // The size name is sizeName if it is non-empty, else caption if that is non-empty, else
        // the global image size setting; e.g. empty sizeName and caption "tag" give "tag".
        String size = !TextUtils.isEmpty(model.sizeName) ? model.sizeName : (!TextUtils.isEmpty(model.caption) ? model.caption : ReadingSettings.getInstance().getImageSize());

        canvas.save();

        // Selected gives 0; cropped takes superscriptPadding before any heading check; fontStyle
        // 1, 2 and 3 take their heading paddings, 4 and above take heading4Padding, and anything
        // lower takes defaultPadding.
        int defaultPadding = selected ? 0 : (model.cropped ? MarkdownParser2.getInstance().superscriptPadding : (model.fontStyle == 1 ? MarkdownParser2.getInstance().heading1Padding : (model.fontStyle == 2 ? MarkdownParser2.getInstance().heading2Padding : (model.fontStyle == 3 ? MarkdownParser2.getInstance().heading3Padding : (model.fontStyle >= 4 ? MarkdownParser2.getInstance().heading4Padding : MarkdownParser2.getInstance().defaultPadding)))));

        // The box is moved 4 scaled units right of x. Its height is intrinsic height, not displaySize
        // height.
        Rect box = new Rect(Math.round(x + AppUtils.dpToPx(4, true)), bottom - defaultPadding - model.intrinsicSize.getHeight(), Math.round(x + AppUtils.dpToPx(4, true)) + model.intrinsicSize.getWidth(), bottom - defaultPadding);
        // Scaled width of the readOnly outline, raised to 4 once a bitmap has been drawn.
        int borderWidth = 1;
        // Tag or failed load (-1) gives 6; medium and large give 8 unless a bitmap exists and is
        // at most 32 pixels wide, which gives 0; any other name gives 8. E.g. medium with a
        // 20-pixel bitmap gives square corners, with a 64-pixel one radius 8.
        int placeholderRadius = ("tag".equals(size) || model.loadState == -1 ? 6 : ("medium".equals(size) ? ((model.bitmap == null || model.bitmap.getWidth() > (2 * 16)) ? 8 : 0) : ("large".equals(size) ? ((model.bitmap == null || model.bitmap.getWidth() > (2 * 16)) ? 8 : 0) : 8)));

        // Only a nonzero radius is scaled, so square corners stay 0.
        if (placeholderRadius > 0) {
            placeholderRadius = Math.round(AppUtils.dpToPx(placeholderRadius, true));
        }

        // The placeholder is used when there is no bitmap yet, the load has not failed, and the
        // size is not tag.
        if (model.bitmap == null && model.loadState != -1 && !"tag".equals(size)) {
            // icon for placeholder
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(ThemeManager.getInstance().defaultTheme.getDialogBackgroundColor());
            canvas.drawRoundRect(new RectF(box), placeholderRadius, placeholderRadius, paint);
            // download-cloud icon
            if (model.loadState == 1) {
                Drawable drawable;

                if (ThemeManager.getInstance().defaultTheme.isDarkTheme()) {
                    drawable = ResourcesCompat.getDrawable(wm_Application.instance.getResources(), R.mipmap.att_download_gray, null);
                } else {
                    drawable = ResourcesCompat.getDrawable(wm_Application.instance.getResources(), R.mipmap.att_download, null);
                }

                int ww = drawable.getIntrinsicWidth();
                int hh = drawable.getIntrinsicHeight();
                // Centres the icon in the box: box width 100 and icon width 24 give x0 = left +
                // 38.
                int x0 = box.left + (box.width() - ww) / 2;
                int y0 = box.top + (box.height() - hh) / 2;

                drawable.setBounds(x0, y0, x0 + ww, y0 + hh);
                drawable.setAlpha(76); // 0.30f
                drawable.draw(canvas);
            }

        } else {
            // The pill covers tag size and failed loads, even when a bitmap is present.
            if ("tag".equals(size) || model.loadState == -1) {
                // The box moves down 2 scaled units, and the readOnly outline below uses this
                // moved box too.
                box.top += AppUtils.dpToPx(2, true);
                box.bottom += AppUtils.dpToPx(2, true);
                RectF rect = new RectF(box);
                // fill
                paint.setStyle(Paint.Style.FILL);
                // themeMode 0 picks one set of fill, border and text colours; every other mode
                // picks the other set.
                paint.setColor(switch (ThemeManager.getInstance().defaultTheme.themeMode) {
                    case 0 -> Color.rgb(90, 60, 75);
                    default -> Color.rgb(250, 240, 247);
                });
                canvas.drawRoundRect(rect, placeholderRadius, placeholderRadius, paint);
                // border
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(AppUtils.dpToPx(1, true));
                paint.setColor(switch (ThemeManager.getInstance().defaultTheme.themeMode) {
                    case 0 -> Color.rgb(135, 90, 113);
                    default -> Color.rgb(248, 202, 235);
                });
                canvas.drawRoundRect(rect, placeholderRadius, placeholderRadius, paint);

                if (placeholderPaint == null) {
                    this.placeholderPaint = new TextPaint();

                    if (model.fontStyle == 1) {
                        this.placeholderPaint.setTextSize(AppUtils.dpToPx(ReadingSettings.getInstance().heading1Size, true));
                    } else if (model.fontStyle == 2) {
                        this.placeholderPaint.setTextSize(AppUtils.dpToPx(ReadingSettings.getInstance().heading2Size, true));
                    } else if (model.fontStyle == 3) {
                        this.placeholderPaint.setTextSize(AppUtils.dpToPx(ReadingSettings.getInstance().heading3Size, true));
                    } else {
                        this.placeholderPaint.setTextSize(AppUtils.dpToPx(ReadingSettings.getInstance().bodySize, true));
                    }

                    this.placeholderPaint.setTypeface(ReadingSettings.getInstance().regularTypeface);
                    this.placeholderPaint.setColor(switch (ThemeManager.getInstance().defaultTheme.themeMode) {
                        case 0 -> Color.rgb(202, 206, 210);
                        default -> Color.rgb(147, 122, 140);
                    });
                    placeholderPaint.setTextAlign(Paint.Align.CENTER);
                }

                // A failed load shows the invalid-image string; tag size shows the image string.
                String hintText = model.loadState == -1 ? wm_Application.getResourceString(R.string.flag_invalid_img) : wm_Application.getResourceString(R.string.flag_img);

                // Align.CENTER centres horizontally at the rect's middle; the baseline is the
                // middle minus (descent + ascent) / 2, e.g. ascent -20 and descent 6 put it 7
                // below the middle.
                canvas.drawText(hintText, rect.left + rect.width() / 2, rect.top + rect.height() / 2 - (placeholderPaint.descent() + placeholderPaint.ascent()) / 2, placeholderPaint);

            } else {
                // image
                Rect imageBox = new Rect(box);
                // This branch is reached only with a bitmap. Its pixel size goes through dpToPx
                // like a scaled size before it is compared with the box.
                int actualWidth = AppUtils.dpToPx(model.bitmap.getWidth(), true);
                int actualHeight = AppUtils.dpToPx(model.bitmap.getHeight(), true);

                // A narrower image is centred across the box: box width 200 and image width 120
                // move the left edge in by 40; a wider one keeps the box width.
                if (actualWidth < imageBox.width()) {
                    imageBox = new Rect(imageBox.left + (imageBox.width() - actualWidth) / 2, imageBox.top, imageBox.left + (imageBox.width() - actualWidth) / 2 + actualWidth, imageBox.bottom);
                }

                // The same centring is applied vertically; a taller image keeps the box height.
                if (actualHeight < imageBox.height()) {
                    imageBox = new Rect(imageBox.left, imageBox.top + (imageBox.height() - actualHeight) / 2, imageBox.right, imageBox.top + (imageBox.height() - actualHeight) / 2 + actualHeight);
                }

                // The source rect is the whole bitmap, so drawBitmap scales all of it into the
                // target rect.
                Rect imageCrop = new Rect(0, 0, model.bitmap.getWidth(), model.bitmap.getHeight());
                // stroke
                paint.setStyle(Paint.Style.STROKE);

                // border
                if (!readOnly) {
                    paint.setColor(ThemeManager.getInstance().defaultTheme.listItemColor());
                    paint.setStrokeWidth(AppUtils.dpToPx(1, true));
                }

                // image with border
                if (imageBox.width() >= box.width() && imageBox.height() >= box.height()) {
                    if (placeholderRadius > 0) {
                        Path path = new Path();
                        RectF rect = new RectF(imageBox);

                        // clipping
                        path.addRoundRect(rect, placeholderRadius, placeholderRadius, Path.Direction.CW);
                        // The clip lasts until the restore at the end, so it also clips the upload
                        // badge and the readOnly outline.
                        canvas.clipPath(path);
                        // draw
                        canvas.drawBitmap(model.bitmap, imageCrop, imageBox, null);
                        canvas.drawRoundRect(rect, placeholderRadius, placeholderRadius, paint);
                    } else {
                        canvas.drawBitmap(model.bitmap, imageCrop, imageBox, null);
                        canvas.drawRect(imageBox, paint);
                    }

                } else {
                    // A rect of imageBox's size, centred inside the box.
                    Rect fixedBox = new Rect(box.left + (box.width() - imageBox.width()) / 2, box.top + (box.height() - imageBox.height()) / 2, box.left + (box.width() - imageBox.width()) / 2 + imageBox.width(), box.top + (box.height() - imageBox.height()) / 2 + imageBox.height());
                    canvas.drawBitmap(model.bitmap, imageCrop, fixedBox, null);
                    if (placeholderRadius > 0) {
                        canvas.drawRoundRect(new RectF(box), placeholderRadius, placeholderRadius, paint);
                    } else {
                        canvas.drawRect(box, paint);
                    }
                }

                // upload state badge
                if (model.loadState == 2 || model.loadState == 3) {
                    Drawable drawable;

                    if (model.loadState == 2) {
                        drawable = ResourcesCompat.getDrawable(wm_Application.instance.getResources(), R.mipmap.img_upload, null);
                    } else {
                        drawable = ResourcesCompat.getDrawable(wm_Application.instance.getResources(), R.mipmap.img_upload_wait, null);
                    }

                    int ww = drawable.getIntrinsicWidth();
                    int hh = drawable.getIntrinsicHeight();
                    // The badge runs from the icon width plus 5 scaled units left of the right
                    // edge to the right edge, and is the icon height plus 1 scaled unit tall; the
                    // icon sits at its top left.
                    Rect badge = new Rect(box.right - ww - AppUtils.dpToPx(5, true), box.top, box.right, box.top + hh + AppUtils.dpToPx(1, true));
                    Rect icon = new Rect(badge.left, badge.top, badge.left + ww, badge.top + hh);

                    paint.setStyle(Paint.Style.FILL);
                    // A translucent black fill (alpha 64) behind the icon, with the same corner
                    // radius as the image, so 0 for small bitmaps.
                    paint.setColor(Color.argb(64, 0, 0, 0));
                    canvas.drawRoundRect(new RectF(badge), placeholderRadius, placeholderRadius, paint);

                    drawable.setBounds(icon);
                    drawable.draw(canvas);
                }

                // Only a drawn bitmap widens the readOnly outline to 4 scaled units.
                borderWidth = 4;
            }
        }

        // The outline uses the final box, moved down for pills, in the theme accent colour with
        // the radius chosen above.
        if (readOnly) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(ThemeManager.getInstance().defaultTheme.accentColor());
            paint.setStrokeWidth(AppUtils.dpToPx(borderWidth, true));
            canvas.drawRoundRect(box.left, box.top, box.right, box.bottom, placeholderRadius, placeholderRadius, paint);
        }

        // restore undoes the clip only; the paint keeps the last style, colour and stroke width
        // set above.
        canvas.restore();
    }
}
