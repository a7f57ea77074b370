/*
 * Measures a table block for layout by wrapping every cell's text in the table font and summing
 * row heights. render splits the available width evenly across columns, with the remainder going
 * to the last one. Each row is as tall as its tallest wrapped cell plus vertical padding, with
 * dividers above, between and below rows. The target is the raw table text and the alt is empty.
 */
package markdown;

import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Size;

import co.renbevio.android.wm_Application;

import java.util.ArrayList;

import androidx.constraintlayout.core.utils.ListSortComparator;

import app.sheet.TableDocument;
import app.sync.ReadingSettings;
import app.sync.DisplayUtils;

public final class TableBlock extends ImageRef {

    /**
     * These spacing constants are converted from dp once, when the class is loaded.
     */
    public static final int dividerWidth = DisplayUtils.dpToPx(1.0F, true);
    public static final int cellPadding = DisplayUtils.dpToPx(8.0F, true);
    public static final int verticalPadding = DisplayUtils.dpToPx(6.0F, true);
    public static final int spacing = DisplayUtils.dpToPx(4.0F, true);
    public static final int smallSpacing = DisplayUtils.dpToPx(2.0F, true);

    /**
     * A maxWidth of 0 or less means no limit beyond UNSET_VALUE and the screen width.
     */
    public int maxWidth;

    public String rawText;

    public TableDocument table;

    @Override
    public final void render() {
        TableDocument table = this.table;
        // a body span over a sample text, sorted like the regular text spans
        TextSpan bodySpan = new TextSpan(0, 0, null, false, false, false, false, 0, false);
        ArrayList spans = new ArrayList<>();
        int spanLen = new StringBuilder("gH\u6211").length();
        bodySpan.start = 0;
        bodySpan.length = spanLen;
        spans.add(bodySpan);
        spans.sort(new ListSortComparator(3));
        int taskWidth = maxWidth;
        if (taskWidth <= 0) {
            taskWidth = UNSET_VALUE;
        }
        int parentWidth = Math.min(taskWidth, wm_Application.getScreenWidth());
        // A non-positive width gives a zero size and skips measuring.
        if (parentWidth <= 0) {
            Size size = new Size(0, 0);
            intrinsicSize = size;
            displaySize = size;
            return;
        }
        int columnCount = table.columnCount;
        int rowCount = table.rowCount;
        int gridPadding = spacing;
        int totalWidth = parentWidth - gridPadding;
        int smallSpacing = TableBlock.smallSpacing;
        // For example, 1000 available with spacing 10, smallSpacing 5, divider 3 and 3 columns
        // gives 990, then 985, then 973 for text. That is 324 per column, with 1 left over for the
        // last column. The max calls keep at least one pixel per column.
        int innerWidth = Math.max(totalWidth - smallSpacing, dividerWidth * (columnCount + 1) + 1);
        int contentWidth = Math.max(columnCount, innerWidth - dividerWidth * (columnCount + 1));
        int columnWidthBase = Math.max(1, contentWidth / columnCount);
        int extraWidth = Math.max(0, contentWidth - (columnWidthBase * columnCount));
        // Paint flag 1 is anti-aliasing. Density, size, typeface and alignment come from the
        // display and reading settings, so heights are measured in the table font.
        TextPaint paint = new TextPaint(1);
        paint.density = wm_Application.instance.getResources().getDisplayMetrics().density;
        paint.setTextSize(DisplayUtils.dpToPx(ReadingSettings.getInstance().tableSize, true));
        paint.setTypeface(ReadingSettings.getInstance().regularTypeface);
        paint.setTextAlign(Paint.Align.LEFT);
        // spanCache is emptied on each render before cells are read through getSpannedCell.
        table.spanCache.clear();
        int totalHeight = dividerWidth * (rowCount + 1);
        for (int row = 0; row < rowCount; row++) {
            int maxRowHeight = 0;
            for (int col = 0; col < columnCount; col++) {
                // the last column takes the remaining width
                int widthForColumn = columnWidthBase + (col == columnCount - 1 ? extraWidth : 0);
                // Text wraps within the column width minus cellPadding on each side, but is at
                // least 1 pixel wide.
                int textWidth = Math.max(1, widthForColumn - (cellPadding * 2));
                CharSequence displaySpan = table.getSpannedCell(row, col);
                int textHeight = StaticLayout.Builder.obtain(displaySpan, 0, displaySpan.length(), paint, textWidth)
                        .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                        .setIncludePad(false)
                        .setLineSpacing(0.0f, 1.0f)
                        .setHyphenationFrequency(1)
                        .build()
                        .getHeight();
                maxRowHeight = Math.max(maxRowHeight, textHeight);
            }
            // For example, two rows with tallest cells 40 and 80, padding 15 and divider 3 give 9
            // + 70 + 110 = 189.
            totalHeight += (verticalPadding * 2) + maxRowHeight;
        }
        Size size2 = new Size(parentWidth, totalHeight);
        intrinsicSize = size2;
        displaySize = size2;
    }

    @Override
    public final String getAlt() {
        return "";
    }

    @Override
    public final String getPrefix() {
        return "tbl";
    }

    @Override
    public final String getTarget() {
        return rawText;
    }

    public TableBlock(String text) {
        super(text);
    }
}
