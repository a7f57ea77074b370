/*
 * Paints the caret for a text field. draw reads the field's layout and selection, finds the line
 * holding a collapsed selection, scales that line's height down by the reading line-height factor,
 * and fills one rectangle in the theme's cursor colour. The two branches repeat the same steps.
 * The default branch omits the image-height case and takes its indent test, stroke and padding
 * from SpanEditText fields. Nothing is painted while there is no layout, a selection end is
 * negative, or a range is selected.
 */
package app.editor.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.shapes.Shape;
import android.text.Layout;
import android.text.TextUtils;
import android.widget.EditText;

import co.renbevio.android.editor.wm_Editor;

import app.span.ImageAttachmentSpan;
import app.sync.DisplayUtils;
import app.sync.ReadingSettings;
import app.sync.SessionState;
import app.theme.ThemeManager;

import markdown.MarkdownParser2;

import java.util.ArrayList;

/**
 * Draws the text cursor of the editor or of the topic editor, as a thin bar or as a block.
 */
public final class CursorDrawable extends Shape {
    public final EditText editor;
    /**
     * Mode 0 requires editor to be a wm_Editor, and any other mode requires a SpanEditText. A
     * mismatched EditText makes draw throw ClassCastException.
     */
    public final int mode;

    public CursorDrawable(final EditText editor, final int mode) {
        this.mode = mode;
        this.editor = editor;
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {
        // Extra length added above and below the thin bar: the editor's hairline width in mode 0,
        // the stroke width otherwise.
        int top;
        switch (mode) {
            case 0: {
                wm_Editor editor = (wm_Editor) this.editor;
                top = editor.hairlineWidth;
                Layout linesLayout = editor.getLayout();
                if (linesLayout != null) {
                    int start = editor.get_selection_start();
                    int end = editor.get_selection_end();
                    if (start >= 0 && end >= 0) {
                        final int baseHeight = MarkdownParser2.getInstance().scaledBaseHeight;
                        // Cursor.
                        if (start == end) {
                            final int line = linesLayout.getLineForOffset(start);
                            // Starts as the line's own height, bottom minus top of that line. The
                            // rectangles below use this height directly, so their coordinates
                            // start from 0 at the line's top.
                            int bottom = linesLayout.getLineBottom(line) - linesLayout.getLineTop(line);
                            final boolean isLastLine = line == editor.getLineCount() - 1;
                            int height;
                            // Tall lines: on any line but the last, the spacing share baseHeight -
                            // baseHeight / lineHeight is removed. Example: scaledBaseHeight 40,
                            // lineHeight 2 and a 60 px line give an offset of 20 and a bottom of
                            // 40. The last line keeps its full height.
                            if (bottom > baseHeight) {
                                if (!isLastLine) {
                                    final float offset = (baseHeight - (baseHeight / ReadingSettings.getInstance().lineHeight));
                                    bottom = (int) Math.round(bottom - offset);
                                }
                                // Looks one character on each side of the caret, clamped to the
                                // text. If an image span is there, the caret takes the first
                                // image's displayed height instead of baseHeight.
                                final ArrayList<ImageAttachmentSpan> imageSpans = DisplayUtils.getSpans(editor.content, Math.max(0, start - 1), Math.min(start + 1, editor.content.length()), ImageAttachmentSpan.class);
                                if (!imageSpans.isEmpty()) {
                                    height = imageSpans.get(0).model.displaySize.getHeight();
                                } else
                                    height = MarkdownParser2.getInstance().baseHeight;
                            } else {
                                // Short lines: a non-last line is divided by lineHeight and the
                                // caret fills what remains. A 36 px line with lineHeight 2 gives a
                                // caret 18 px tall.
                                if (!isLastLine)
                                    bottom = (int) Math.round(bottom / ReadingSettings.getInstance().lineHeight);
                                height = bottom;
                            }

                            // The colour is set on the Paint passed in by the caller, so the Paint
                            // keeps it after draw returns.
                            paint.setColor(ThemeManager.getInstance().defaultTheme.cursorColor());

                            // Shift by the list indent when there is no word at the cursor.
                            final int offset = MarkdownParser2.getInstance().listIndent > 0 && !editor.hasSelection()
                                    && TextUtils.isEmpty(editor.getWordAt(editor.get_selection_start()))
                                    ? MarkdownParser2.getInstance().listIndent : 0;
                            // With flagH set, a block contentPadding wide is drawn, inset by
                            // contentPadding at top and bottom. Otherwise a 1.2 dp bar is drawn,
                            // extended by top at both ends.
                            if (SessionState.getInstance().flagH) {
                                final int marker = editor.contentPadding;
                                // Block example: bottom 40, height 40 and contentPadding 4 fill x
                                // from offset to offset + 4 and y from 4 to 36.
                                canvas.drawRect(offset, bottom - height + marker, offset + marker, bottom - marker, paint);
                            } else
                                canvas.drawRect(offset, bottom - height - top, DisplayUtils.dpToPx(1.2f, true) + offset, bottom + top, paint);
                        }
                    }
                }
                break;
            }
            default: {
                final SpanEditText topicFragment = (SpanEditText) this.editor;
                top = topicFragment.strokeWidthPx;
                final Layout linesLayout2 = topicFragment.getLayout();
                if (linesLayout2 != null) {
                    final int start = topicFragment.get_selection_start();
                    final int end = topicFragment.get_selection_end();
                    if (start >= 0 && end >= 0) {
                        final int baseHeight = MarkdownParser2.getInstance().scaledBaseHeight;
                        if (start == end) {
                            final int line = linesLayout2.getLineForOffset(start);
                            int bottom = linesLayout2.getLineBottom(line) - linesLayout2.getLineTop(line);
                            final boolean isLastLine = line == topicFragment.getLineCount() - 1;
                            int height;
                            if (bottom > baseHeight) {
                                if (!isLastLine) {
                                    final float offset = (baseHeight - (baseHeight / ReadingSettings.getInstance().lineHeight));
                                    bottom = (int) Math.round(bottom - offset);
                                }
                                // No image check here: tall lines always use baseHeight.
                                height = MarkdownParser2.getInstance().baseHeight;
                            } else {
                                if (!isLastLine)
                                    bottom = (int) Math.round(bottom / ReadingSettings.getInstance().lineHeight);
                                height = bottom;
                            }

                            paint.setColor(ThemeManager.getInstance().defaultTheme.cursorColor());

                            // Shift by the list indent when the text is empty.
                            final int offset = MarkdownParser2.getInstance().listIndent > 0 && !topicFragment.hasSelection()
                                    && TextUtils.isEmpty(topicFragment.getEditableText().toString())
                                    ? MarkdownParser2.getInstance().listIndent : 0;
                            if (SessionState.getInstance().flagH) {
                                // Block width and inset come from innerPaddingPx in place of the
                                // editor's contentPadding.
                                final int marker = topicFragment.innerPaddingPx;
                                canvas.drawRect(offset, bottom - height + marker, offset + marker, bottom - marker, paint);
                            } else
                                canvas.drawRect(offset, bottom - height - top, DisplayUtils.dpToPx(1.2f, true) + offset, bottom + top, paint);
                        }
                    }
                }
                break;
            }
        }
    }
}
