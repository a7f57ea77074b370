/*
 * Renders a markdown table as an inline chip span. measure reserves displaySize above the
 * baseline. drawContent lays out every cell with StaticLayout, then paints header fills, cell
 * text, grid lines and, when read-only, an outline. getText returns the table's markdown. The
 * paints are built once in the constructor from ReadingSettings and reused, while their colors are
 * set again on each draw from the incoming paint and the theme.
 */
package app.span;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Size;

import co.renbevio.android.wm_Application;

import app.sheet.TableDocument;
import app.sync.DisplayUtils;
import app.sync.ReadingSettings;
import app.theme.ThemeManager;
import markdown.MarkdownParser2;
import markdown.TableBlock;

/**
 * Draws a TableBlock as one inline span, sized from table.displaySize.
 */
public final class TableDrawable extends ChipSpan {
    public final TableBlock table;

    public final Paint fillPaint;

    public final TextPaint cellPaint;

    @Override
    public final String getText() {
        return this.table.toMarkdown();
    }

    /**
     * Zero descent and a negative height as ascent put the whole table above the baseline. For
     * displaySize 300x120, ascent and top are -120 and the width returned is 300. With null
     * metrics, only the width is returned.
     */
    @Override
    public final int measure(Paint.FontMetricsInt fontMetricsInt) {
        TableBlock table = this.table;
        if (fontMetricsInt != null) {
            fontMetricsInt.descent = 0;
            fontMetricsInt.bottom = 0;

            int ascent = -table.displaySize.getHeight();
            fontMetricsInt.top = ascent;
            fontMetricsInt.ascent = ascent;
        }
        return table.displaySize.getWidth();
    }

    public TableDrawable(TableBlock tableBlock) {
        this.table = tableBlock;

        // Flag 1 is anti-aliasing. The density comes from the display, and the size from the
        // tableSize setting in dp.
        TextPaint textPaint = new TextPaint(1);
        this.cellPaint = textPaint;
        textPaint.density = wm_Application.instance.getResources().getDisplayMetrics().density;
        textPaint.setTextSize(DisplayUtils.dpToPx(ReadingSettings.getInstance().tableSize, true));
        textPaint.setTypeface(ReadingSettings.getInstance().regularTypeface);
        textPaint.setTextAlign(Paint.Align.LEFT);

        Paint paint = new Paint(1);
        this.fillPaint = paint;
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public final void drawContent(Canvas canvas, float left, int baseline, Paint paint) {
        int offset;
        canvas.save();


        // This offset lifts the table's bottom above the baseline: 2dp less than defaultPadding
        // normally, or 2dp below the baseline when selected.
        if (selected) {
            offset = -DisplayUtils.dpToPx(2.0f, true);
        } else {
            offset = MarkdownParser2.getInstance().defaultPadding - DisplayUtils.dpToPx(2.0f, true);
        }
        int drawOffsetY = offset;

        TableBlock table = this.table;
        Size size = table.intrinsicSize;
        TableDocument viewModel = table.table;

        // Widths come from intrinsicSize, not displaySize. Example: width 401, spacing 16,
        // smallSpacing 8, 3 columns, divider 1. That gives dividers 4, tableWidth 377, available
        // 373, base 124 and extra 1, so the columns are 124, 124 and 125.
        int usableWidth = Math.max(1, size.getWidth());
        int rowCount = viewModel.rowCount;
        int columnCount = viewModel.columnCount;
        int totalDividerWidth = (columnCount + 1) * table.dividerWidth;
        int tableWidth = Math.max(1 + totalDividerWidth, usableWidth - table.spacing - table.smallSpacing);
        // The lower bound keeps each column at least one pixel wide.
        int availableCellWidth = Math.max(columnCount, tableWidth - totalDividerWidth);
        int baseCellWidth = Math.max(1, availableCellWidth / columnCount);
        int extraWidth = Math.max(0, availableCellWidth - (baseCellWidth * columnCount));

        // The last column takes the remaining width
        int[] columnWidths = new int[columnCount];
        for (int col = 0; col < columnCount; col++) {
            int extra = (col == columnCount - 1) ? extraWidth : 0;
            columnWidths[col] = baseCellWidth + extra;
            if (columnWidths[col] < 1) columnWidths[col] = 1;
        }

        int textColor = paint.getColor();
        TextPaint textPaint = this.cellPaint;
        textPaint.setColor(textColor);
        int borderColor = ThemeManager.getInstance().defaultTheme.codeBackground();
        Paint fillPaint = this.fillPaint;
        fillPaint.setColor(borderColor);

        // The first pass builds and keeps every cell layout so the drawing pass reuses them. Each
        // row is as tall as its tallest cell plus verticalPadding above and below.
        StaticLayout[][] layouts = new StaticLayout[rowCount][columnCount];
        int[] rowHeights = new int[rowCount];
        int contentHeight = 0;

        for (int r = 0; r < rowCount; r++) {
            int maxCellHeight = 0;
            for (int col = 0; col < columnCount; col++) {
                int cellInnerWidth = Math.max(1, columnWidths[col] - (table.cellPadding * 2));
                CharSequence cellText = viewModel.getSpannedCell(r, col);
                StaticLayout.Builder builder = StaticLayout.Builder.obtain(cellText, 0, cellText.length(), textPaint, cellInnerWidth)
                        .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                        .setIncludePad(false)
                        .setLineSpacing(0f, 1f)
                        .setHyphenationFrequency(StaticLayout.HYPHENATION_FREQUENCY_NORMAL);
                StaticLayout staticLayout = builder.build();
                layouts[r][col] = staticLayout;
                maxCellHeight = Math.max(maxCellHeight, staticLayout.getHeight());
            }
            rowHeights[r] = maxCellHeight + (table.verticalPadding * 2);
            contentHeight += rowHeights[r];
        }

        int totalWidth = tableWidth;
        // The height counts rowCount + 1 horizontal dividers. The table's bottom sits drawOffsetY
        // above the baseline.
        int totalHeight = contentHeight + ((rowCount + 1) * table.dividerWidth);
        int tableLeft = Math.round(left + table.spacing);
        int tableTop = (baseline - drawOffsetY) - totalHeight;
        int tableRight = tableLeft + totalWidth;
        int tableBottom = tableTop + totalHeight;
        int y = tableTop + table.dividerWidth;

        for (int r = 0; r < rowCount; r++) {
            int x = tableLeft + table.dividerWidth;
            for (int col = 0; col < columnCount; col++) {
                int cellWidth = columnWidths[col];
                int cellHeight = rowHeights[r];
                int right = x + cellWidth;
                int bottom = y + cellHeight;

                // Header cells are the first row when hasHeaderRow is set and the first column
                // when hasHeaderColumn is set. They get the codeBackground fill.
                boolean isHeaderCell = (viewModel.hasHeaderRow && r == 0) || (viewModel.hasHeaderColumn && col == 0);

                if (isHeaderCell) {
                    canvas.drawRect(x, y, right, bottom, fillPaint);
                }

                // The clip keeps text that overflows inside its cell, and the translate moves the
                // layout's origin inside the padding. The save and restore scope both to this
                // cell.
                canvas.save();
                canvas.clipRect(x, y, right, bottom);
                canvas.translate(x + table.cellPadding, y + table.verticalPadding);
                layouts[r][col].draw(canvas);
                canvas.restore();

                // Advancing by dividerWidth leaves the gaps that the grid pass below fills.
                x += cellWidth + table.dividerWidth;
            }
            y += rowHeights[r] + table.dividerWidth;
        }

        // The grid is drawn after the cells so its lines sit on top of the header fills. Each line
        // is a filled rectangle dividerWidth thick: one on the top edge and one below each row,
        // then one on the left edge and one right of each column.
        Paint gridPaint = new Paint(1);
        gridPaint.setStyle(Paint.Style.FILL);
        gridPaint.setColor(ThemeManager.getInstance().defaultTheme.listItemColor());

        canvas.drawRect(tableLeft, tableTop, tableRight, tableTop + table.dividerWidth, gridPaint);

        int currentYGrid = tableTop + table.dividerWidth;
        for (int r = 0; r < rowCount; r++) {
            currentYGrid += rowHeights[r];
            canvas.drawRect(tableLeft, currentYGrid, tableRight, currentYGrid + table.dividerWidth, gridPaint);
            currentYGrid += table.dividerWidth;
        }

        canvas.drawRect(tableLeft, tableTop, tableLeft + table.dividerWidth, tableBottom, gridPaint);

        int currentXGrid = tableLeft + table.dividerWidth;
        for (int col = 0; col < columnCount; col++) {
            currentXGrid += columnWidths[col];
            canvas.drawRect(currentXGrid, tableTop, currentXGrid + table.dividerWidth, tableBottom, gridPaint);
            currentXGrid += table.dividerWidth;
        }

        // Read-only tables get a 1dp outline, and a corner radius of zero keeps the corners
        // square.
        if (readOnly) {
            Paint borderPaint = new Paint(1);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setColor(ThemeManager.getInstance().defaultTheme.outlineColor());
            borderPaint.setStrokeWidth(DisplayUtils.dpToPx(1.0f, true));
            canvas.drawRoundRect(new RectF(tableLeft, tableTop, tableRight, tableBottom), 0.0f, 0.0f, borderPaint);
        }

        // Matches the save at the start of drawContent.
        canvas.restore();
    }
}
