/*
 * Single-line text field that shows parsed markdown with chip spans and keeps the caret and
 * selection from stopping inside a chip. Every selection change passes through
 * adjustSpanSelection, whether it comes from the user through onSelectionChanged or from code
 * through setSelection. That method compares the new range with the last one saved by
 * recordSelection and moves its ends to chip boundaries. The suppressSelectionCallback flag keeps
 * the view's own selection writes from being adjusted twice, and skipSpanSnap, set by key
 * handling, makes the next adjustment move forward past a chip. Shift with the arrow keys extends
 * or shrinks the selection step by step, and verticalMoveState remembers which end is moving.
 */
package app.editor.ui;

import android.content.Context;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.method.ArrowKeyMovementMethod;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.helper.widget.TargetActionRunnable;

import co.renbevio.android.wm_Application;

import app.ui.BackgroundTask;
import app.ui.FieldTextWatcher;

import app.span.ChipSpan;
import app.sync.DisplayUtils;
import app.sync.IntHolder;
import app.sync.MainHandler;
import app.sync.ReadingSettings;
import app.sync.TaskRunner;
import app.theme.ThemeManager;
import markdown.AttributedString;
import markdown.ImageRef;
import markdown.MarkdownParser2;

import java.util.ArrayList;

public final class SpanEditText extends EditText implements EditorHost {

    /**
     * Pixel sizes fixed at construction from 1, 3 and 8 dp; the stroke width and corner radius
     * shape the frame drawn in onDraw.
     */
    public final int strokeWidthPx;
    public final int innerPaddingPx;
    public final int cornerRadiusPx;

    /**
     * Selection saved by recordSelection; adjustSpanSelection treats it as the previous range when
     * the next change arrives, and -1 means none has been saved yet.
     */
    public int lastSelectionStart = -1;
    public int lastSelectionLength = 0;
    public float textSizeSp = 18f;
    public float lineSpacingMultiplier = 1.2f;
    /**
     * True only while applyTextChange runs its replace on the editable.
     */
    public boolean applyingEdit = false;
    public boolean locked = false;
    /**
     * Custom cursor built by applyStyle on Android Q and later; it stays null on older versions.
     */
    public ShapeDrawable cursorDrawable = null;
    public final UndoHistory delegate = new UndoHistory(this);
    /**
     * Direction of the current shift-arrow sweep: negative after up or left, positive after down
     * or right, 1 for a line step and 2 for a character step, 0 when there is none;
     * recordSelection clears it.
     */
    public int verticalMoveState = 0;
    /**
     * Set before a move that should push the caret or selection end forward past a chip;
     * adjustSpanSelection clears it at the end of every call, so it affects one adjustment only.
     */
    public boolean skipSpanSnap = false;
    /**
     * True while set_text replaces the content, so updateSpanHighlights reschedules itself instead
     * of running.
     */
    public boolean settingText = false;
    public Paint borderPaint = null;
    public boolean suppressSelectionCallback = false; // set while this view changes the selection itself
    public Paint fillPaint = null;
    /**
     * Run when the enter key is pressed; may be null.
     */
    public Runnable on_done = null;

    public SpanEditText(@NonNull final Context context) {
        super(context.getApplicationContext());

        strokeWidthPx = DisplayUtils.dpToPx(1f, true);
        innerPaddingPx = DisplayUtils.dpToPx(3f, true);
        cornerRadiusPx = DisplayUtils.dpToPx(8f, true);

        applyStyle();

        setMovementMethod(ArrowKeyMovementMethod.getInstance());

        addTextChangedListener(new FieldTextWatcher(5, this));

        // setFilters replaces any input filters set earlier, leaving only this one.
        setFilters(new InputFilter[]{ new EditorInputFilter(this, 1) });
    }

    // Applies a span-adjusted selection, clamped to the text, without re-entering the span snapping.
    public static void applyAdjustedSelection(final SpanEditText view, final IntHolder start, final IntHolder length, final Editable editable) {

        // Worked example: with 12 characters, start 5 and length 10 give the range 5..12, and
        // start 20 collapses both ends to 12.
        int selStart = start.value;
        int selEnd = length.value + selStart;

        if (selStart > editable.length()) selStart = editable.length();
        if (selEnd > editable.length()) selEnd = editable.length();
        if (selEnd < selStart) selEnd = selStart;

        // The flag stops onSelectionChanged from adjusting this range again, so the range is
        // recorded by hand, because that callback skips recording while the flag is set.
        view.suppressSelectionCallback = true;
        view.superSetSelection(selStart, selEnd);
        view.suppressSelectionCallback = false;
        view.recordSelection(selStart, selEnd - selStart);
    }

    /**
     * Calls the base EditText setter directly, skipping this class's span-adjusting override.
     */
    private void superSetSelection(final int selStart, final int selEnd) {
        super.setSelection(selStart, selEnd);
    }

    public void set_text(@NonNull final String text) {

        // Newlines are dropped before parsing, so "a\nb" becomes "ab" and the content has no line
        // breaks.
        final String formatted_text = text.replace("\n", "");
        final AttributedString a_str = MarkdownParser2.getInstance().parseLines(formatted_text, -1, 0, null, "tag", 18, true, false);
        // Only the non-block spans from the parse reach the field.
        a_str.removeBlockSpans();

        settingText = true;
        setText(a_str.getSpannable(false));
        settingText = false;
    }

    // Moves the selection so that it does not cut through a chip span.
    // Returns whether start or length was changed.
    public boolean adjustSpanSelection(final int last_start, final int last_length, final IntHolder start, final IntHolder length) {

        final Editable editable = getEditableText();
        if (editable == null) return false;

        // The incoming values are kept so the end of the method can tell whether anything moved.
        final int old_start = start.value;
        final int old_length = length.value;

        // Caret case: if isInsideSpan is true for offsets 5 to 7 only, a caret at 6 walks back to
        // 4; when skipSpanSnap is set, it walks forward to 8 instead.
        if (old_length == 0) {

            if (isInsideSpan(old_start)) {

                if (!skipSpanSnap) {
                    // move the caret back to the start of the span
                    while (start.value > 0 && isInsideSpan(start.value)) start.value--;

                    if (start.value == 0) {
                        // no spot before the span, so look for one after it
                        while (start.value < editable.length() && isInsideSpan(start.value)) start.value++;
                    }
                }
                else {
                    while (start.value < editable.length() && isInsideSpan(start.value)) start.value++;
                }
            }
        }
        else
        if (last_start == old_start) {

            // the end of the selection moved into a span
            if (isInsideSpan(old_start + old_length)) {
                // If the selection did not grow, the end is pulled back out of the span. If it
                // grew, the end is pushed past the span. The forward walks stop at the text
                // end.
                if (last_length >= length.value) {

                    while (length.value > 0 && isInsideSpan(start.value + length.value)) length.value--;

                    if (length.value == 0) {
                        // no spot before the span, so look for one after it
                        while (start.value + length.value < editable.length() && isInsideSpan(start.value + length.value)) length.value++;
                    }

                }
                else {
                    while (start.value + length.value < editable.length() && isInsideSpan(start.value + length.value)) length.value++;
                }
            }
        }
        else
        if (last_start > old_start && last_length > old_length) {

            // Start moved left while the selection shrank; end is the previous selection end, and
            // the recomputed length keeps it. Example: last (10, 5) ends at 15, new (8, 3); if 8
            // is in a chip whose end is 11, start walks to 11 and length becomes 4, still ending
            // at 15.
            final int end = last_length + last_start;

            if (isInsideSpan(old_start)) {

                while (start.value + length.value < editable.length() && isInsideSpan(start.value)) start.value++;

                // If the walk lands back on the previous start, one more step moves the start past
                // it.
                if (start.value == last_start) start.value++;

                length.value = end - start.value;
            }
        }
        else
        if (last_start > old_start) {

            // Start moved left: look for a chip that ends after the new start, so the start lies
            // within it.
            int span_start = 0;
            int span_end = 0;
            int span_length = 0;
            boolean found_span = false;

            final Editable e = getEditableText();

            if (e != null) {
                final ArrayList<ChipSpan> spans = DisplayUtils.getSpans(e, 0, Math.min(old_start, e.length()), ChipSpan.class);
                if (!spans.isEmpty()) {
                    for (final ChipSpan j : spans) {
                        span_start = e.getSpanStart(j);
                        span_end = e.getSpanEnd(j);
                        if (span_end > old_start) {
                            span_length = span_end - span_start;
                            found_span = true;
                            break;
                        }
                    }
                }
            }

            if (found_span) {

                // the selection grew by one character to the left: take in the whole span
                if (start.value == last_start - 1 && length.value == last_length + 1) {

                    // Each step left adds one to the length, so the end stays fixed while the
                    // start reaches the front of the chip.
                    while (start.value > 0 && isInsideSpan(start.value)) {

                        start.value--;
                        length.value++;
                    }
                }
                else
                if (start.value == span_start && length.value == span_length) {
                    // A selection covering exactly the chip collapses to a caret just after it; a
                    // chip at 4 of length 3 gives a caret at 7.
                    start.value = span_start + span_length;
                    length.value = 0;
                }
            }
        }

        // Final pass for every case: look for a chip that contains the start as it stands after
        // the branches above.
        final int old_s = start.value;

        int span_start = 0;
        int span_end = 0;
        int span_length = 0;
        boolean found_span = false;

        final Editable e = getEditableText();

        if (e != null) {
            final ArrayList<ChipSpan> spans = DisplayUtils.getSpans(e, 0, Math.min(old_s, e.length()), ChipSpan.class);
            if (!spans.isEmpty()) {
                for (final ChipSpan j : spans) {
                    span_start = e.getSpanStart(j);
                    span_end = e.getSpanEnd(j);
                    if (span_end > old_s) {
                        span_length = span_end - span_start;
                        found_span = true;
                        break;
                    }
                }
            }
        }

        // a selection must not start inside a span: start it after the span, keeping its end
        if (found_span && length.value > 0) {

            // The end is kept fixed: start 5 with length 6 (end 11) and a chip at 3..8 becomes
            // start 8 with length 3.
            length.value += start.value;
            start.value = span_start + span_length;
            length.value -= start.value;
        }

        // The result is compared with the incoming values, so true means the caller must apply the
        // changed start and length.
        skipSpanSnap = false;
        return start.value != old_start || length.value != old_length;
    }

    /**
     * True when offset i lies before the end of any chip that DisplayUtils.getSpans returns for
     * the range from 0 to i, with i clamped to the text length.
     */
    public boolean isInsideSpan(final int i) {

        final Editable e = getEditableText();

        if (e != null) {
            final ArrayList<ChipSpan> spans = DisplayUtils.getSpans(e, 0, Math.min(i, e.length()), ChipSpan.class);
            if (!spans.isEmpty()) {
                for (final ChipSpan j : spans) {
                    e.getSpanStart(j);
                    if (e.getSpanEnd(j) > i) return true;
                }
            }
        }

        return false;
    }

    public int offsetOnNextLine(final int offset_on_current_line) {
        // Needs a layout; the result is the offset on the following line at the same horizontal
        // position as the given offset.
        final int line = getLayout().getLineForOffset(offset_on_current_line);
        // on the last line the offset stays unchanged
        if (line < getLayout().getLineCount() - 1) {

            final float currentX = getLayout().getPrimaryHorizontal(offset_on_current_line);
            return getLayout().getOffsetForHorizontal(line + 1, currentX);
        }

        return offset_on_current_line;
    }

    public void updateSpanHighlights() {

        final Editable e = getEditableText();

        if (e == null) return;

        if (settingText) {
            // While set_text is running, the update is posted again with a delay of 6, so it keeps
            // retrying until the flag is cleared.
            MainHandler.postDelayed(this::updateSpanHighlights, 6);
            return;
        }

        // Chips on the last line are marked selected and chips on other lines unselected; a chip
        // is set again only when its state flips or it is pinned.
        for (int i = 0; i < getLineCount(); i++) {
            final int line_start = getLayout().getLineStart(i);
            final int line_end = getLayout().getLineEnd(i);

            final ArrayList<ChipSpan> spans = DisplayUtils.getSpans(e, line_start, line_end, ChipSpan.class);
            if (!spans.isEmpty()) {

                for (final ChipSpan s : spans) {

                    int start = -1;
                    int end = -1;

                    boolean add_span = false;

                    if (i == getLineCount() - 1) {

                        if (s.selected) {
                            end = -1;
                        }
                        else {
                            s.selected = true;
                            end = e.getSpanEnd(s);
                            start = e.getSpanStart(s);
                            // Negative offsets mean the chip is not attached to this text, so it
                            // is not set again.
                            add_span = start >= 0 && end >= 0;
                        }
                    }
                    else
                    if (s.selected) {
                        s.selected = false;
                        end = e.getSpanEnd(s);
                        start = e.getSpanStart(s);
                        add_span = start >= 0 && end >= 0;
                    }

                    // pinned spans are set again even when their state did not change
                    if (!add_span && s.pinned) {
                        start = e.getSpanStart(s);
                        end = e.getSpanEnd(s);
                        add_span = start >= 0 && end >= 0;
                    }

                    // Setting a span again at its own range makes the editable notify its span
                    // watchers of the chip's new state.
                    if (add_span && isEnabled()) e.setSpan(s, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }

        // Redraws once, after every line has been processed.
        invalidate();
    }

    public void applyStyle() {

        // On phones, the shared static ImageRef.UNSET_VALUE is set to the screen width minus this
        // view's horizontal padding, which changes it for every reader of that field.
        if (!DisplayUtils.isTablet()) ImageRef.UNSET_VALUE = wm_Application.getScreenWidth() - getPaddingLeft() - getPaddingRight();

        setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        setTypeface(ReadingSettings.getInstance().regularTypeface);
        // Spacing comes only from the multiplier, 1.2 by default, with no added pixels.
        setLineSpacing(0f, lineSpacingMultiplier);
        setTextColor(ThemeManager.getInstance().defaultTheme.titleTextColor());
        setBackgroundColor(Color.TRANSPARENT);

        // The cursor drawable setter and the handle getters used here exist from Android Q onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            cursorDrawable = new ShapeDrawable(new CursorDrawable(this, 1));
            setTextCursorDrawable(cursorDrawable);

            final Drawable l = getTextSelectHandleLeft();
            if (l != null) {
                // SRC_IN recolors each handle with the theme accent while keeping its shape.
                l.setColorFilter(new BlendModeColorFilter(ThemeManager.getInstance().defaultTheme.accentColor(), BlendMode.SRC_IN));
            }
            final Drawable r = getTextSelectHandleRight();
            if (r != null) {
                r.setColorFilter(new BlendModeColorFilter(ThemeManager.getInstance().defaultTheme.accentColor(), BlendMode.SRC_IN));
            }
            final Drawable s = getTextSelectHandle();
            if (s != null) {
                s.setColorFilter(new BlendModeColorFilter(ThemeManager.getInstance().defaultTheme.accentColor(), BlendMode.SRC_IN));
            }
        }
    }

    /**
     * With 20 characters, (-3, 50) becomes (0, 20) and (7, 2) becomes (7, 7); the result still
     * goes through the span-adjusting setSelection.
     */
    public void setClampedSelection(int startPos, int endPos) {
        // nothing to select when both ends are negative
        if (startPos < 0 && endPos < 0) return;

        if (startPos < 0) startPos = 0;
        if (endPos < 0) endPos = 0;

        final int maxLength = getEditableText().length();

        if (startPos > maxLength) startPos = maxLength;
        if (endPos > maxLength) endPos = maxLength;

        if (endPos < startPos) endPos = startPos;

        setSelection(startPos, endPos);
    }

    public void set_on_done(final Runnable run) { on_done = run; }

    @Override
    @Nullable
    public InputConnection onCreateInputConnection(@NonNull final EditorInfo outAttrs) {
        // Wraps the platform input connection so input methods go through EditorInputConnection.
        return new EditorInputConnection(super.onCreateInputConnection(outAttrs), true, 1);
    }

    @Override
    public void onDraw(@NonNull final Canvas canvas) {

        // Both paints are built on the first draw and kept, so theme colors are read only once.
        if (borderPaint == null) {
            borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            borderPaint.setColor(ThemeManager.getInstance().defaultTheme.borderColor());
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(strokeWidthPx);
        }

        if (fillPaint == null) {
            fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            fillPaint.setColor(ThemeManager.getInstance().defaultTheme.backgroundColor());
            fillPaint.setStyle(Paint.Style.FILL);
        }

        // The frame is offset by the scroll position so it stays in place while text scrolls, and
        // it is inset by the stroke width so the border is not cut at the view edges.
        final float left = getScrollX() + strokeWidthPx;
        final float top = getScrollY() + strokeWidthPx;
        final float right = getScrollX() + getWidth() - strokeWidthPx;
        final float bottom = getScrollY() + getHeight() - strokeWidthPx;

        // fill
        canvas.drawRoundRect(left, top, right, bottom, cornerRadiusPx, cornerRadiusPx, fillPaint);

        // border
        canvas.drawRoundRect(left, top, right, bottom, cornerRadiusPx, cornerRadiusPx, borderPaint);

        // text
        super.onDraw(canvas);
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {

        // the enter key is always consumed
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            if (on_done != null) {
                on_done.run();
                return true;
            }
            return true;
        }
        else
        if (keyCode == KeyEvent.KEYCODE_TAB) {
            // tab is consumed so focus does not move
            return true;
        }
        else
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {

            if (event.isShiftPressed()) {

                // A positive state means the end was moving down, so shift-up now moves that end
                // up one line at its current horizontal position.
                if (verticalMoveState > 0) {
                    final int endSelectionPos = get_selection_end();
                    final int startLine = getLayout().getLineForOffset(endSelectionPos);

                    int newStartPos = endSelectionPos;
                    if (startLine > 0) {
                        newStartPos = getLayout().getOffsetForHorizontal(
                                startLine - 1,
                                getLayout().getPrimaryHorizontal(endSelectionPos)
                        );
                    }

                    // A negative offset ends the sweep without moving.
                    if (newStartPos < 0) {
                        verticalMoveState = 0;
                        return true;
                    }

                    // The end is still after the start, so the selection shrinks and the downward
                    // sweep continues.
                    if (newStartPos > get_selection_start()) {
                        // setSelection resets verticalMoveState, so save/restore it
                        final int saved = verticalMoveState;
                        setSelection(get_selection_start(), newStartPos);
                        verticalMoveState = saved;
                        return true;
                    }

                    // The end crossed above the start, so the selection flips: the new offset
                    // becomes the start, the old start becomes the end, and the sweep turns
                    // upward.
                    setSelection(newStartPos, get_selection_start());
                    verticalMoveState = -1;
                    return true;
                }

                // With no downward sweep, the start moves up one line, but only when that really
                // moves it earlier; on the first line it stays.
                final int startSelectionPos = get_selection_start();
                final int startLine = getLayout().getLineForOffset(startSelectionPos);
                int newStartPos = startSelectionPos;

                if (startLine > 0) {
                    newStartPos = getLayout().getOffsetForHorizontal(
                            startLine - 1,
                            getLayout().getPrimaryHorizontal(startSelectionPos)
                    );
                }

                if (newStartPos >= 0 && newStartPos < get_selection_start())
                    setSelection(newStartPos, get_selection_end());

                verticalMoveState = -1;
                return true;
            }
        }
        else
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {

            if (event.isShiftPressed()) {

                // A negative state means the start was moving up, so shift-down moves it down one
                // line.
                if (verticalMoveState < 0) {
                    final int startSelectionPos = get_selection_start();
                    final int newEndPos = offsetOnNextLine(startSelectionPos);

                    if (newEndPos < 0) {
                        verticalMoveState = 0;
                        return true;
                    }

                    // The start is still before the end, so the selection shrinks from the front
                    // and the upward sweep continues.
                    if (newEndPos < get_selection_end()) {
                        // setSelection resets verticalMoveState, so save/restore it
                        final int saved = verticalMoveState;
                        setClampedSelection(newEndPos, get_selection_end());
                        verticalMoveState = saved;
                        return true;
                    }

                    // The start passed the end, so the selection flips and now extends downward
                    // from the old end.
                    setClampedSelection(get_selection_end(), newEndPos);
                    verticalMoveState = 1;
                    return true;
                }

                // With no upward sweep, the end moves down a line, and skipSpanSnap makes the span
                // adjustment push an end that lands in a chip forward; on the last line
                // offsetOnNextLine returns the end as it is, so the range stays the same.
                final int newEndPos = offsetOnNextLine(get_selection_end());

                if (newEndPos > get_selection_start()) {
                    skipSpanSnap = true;
                    setClampedSelection(get_selection_start(), newEndPos);
                }

                verticalMoveState = 1;
                return true;
            }

            // a caret moved down skips forward past a span instead of back to its start
            skipSpanSnap = true;
        }
        else
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {

            if (event.isShiftPressed()) {

                // During a rightward or downward sweep, shift-left takes one character off the
                // end.
                if (verticalMoveState > 0 && hasSelection()) {
                    // setSelection resets verticalMoveState, so save/restore it
                    final int saved = verticalMoveState;
                    setSelection(get_selection_start(), get_selection_end() - 1);
                    verticalMoveState = saved;
                    return true;
                }

                int start = get_selection_start();
                // Without a current selection the last recorded start is used; at offset 0 the key
                // is consumed with no change.
                if (start < 0) start = lastSelectionStart;
                if (start <= 0) return true;

                int end = get_selection_end();
                if (end < 0) end = lastSelectionStart + lastSelectionLength;

                final IntHolder new_start = new IntHolder();
                final IntHolder new_length = new IntHolder();

                if (hasSelection()) new_start.value = start;
                else new_start.value = start - 1;

                // The span adjustment runs here only as a probe; if it gives back the current
                // selection unchanged, a chip blocks the move and the key is consumed.
                adjustSpanSelection(start,end - start, new_start, new_length);

                if (new_start.value == start && new_length.value == end - start) return true;

                // Otherwise the start moves left one character through the span-adjusting
                // setSelection, and the sweep is marked as leftward.
                start = get_selection_start() - 1;
                end = get_selection_end();

                setSelection(start, end);
                verticalMoveState = -2;

                return true;
            }
        }
        else
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {

            if (event.isShiftPressed()) {

                // During a leftward or upward sweep, shift-right takes one character off the
                // front, with skipSpanSnap set for the adjustment.
                if (verticalMoveState < 0 && hasSelection()) {
                    // setSelection resets verticalMoveState, so save/restore it
                    final int saved = verticalMoveState;
                    skipSpanSnap = true;
                    setSelection(get_selection_start() + 1, get_selection_end());
                    verticalMoveState = saved;
                    return true;
                }

                // Otherwise the end grows by one character unless it is already at the text end;
                // the key is consumed either way.
                if (getEditableText() != null && get_selection_end() < getEditableText().length()) {
                    skipSpanSnap = true;
                    setSelection(get_selection_start(), get_selection_end() + 1);
                    verticalMoveState = 2;
                }

                return true;
            }

            // A plain right arrow also lets the caret jump forward past a chip.
            skipSpanSnap = true;
        }

        // Unshifted arrows and all other keys get the default handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSelectionChanged(int selStart, int selEnd) {

        final Editable e = getEditableText();

        // Selection changes made by this view itself, or arriving before text and layout exist,
        // are passed over entirely, including the base callback.
        if (!suppressSelectionCallback && e != null && getLayout() != null) {

            // A negative start means there is no selection; it is passed on unchanged and the chip
            // highlights are refreshed.
            if (selStart < 0) {
                super.onSelectionChanged(selStart, selEnd);
                updateSpanHighlights();
            }
            else {

                final IntHolder new_start = new IntHolder(selStart);
                final IntHolder new_length = new IntHolder(selEnd - selStart);

                // The new range is compared with the last recorded one, not with the base view's
                // current selection.
                if (adjustSpanSelection(lastSelectionStart, lastSelectionLength, new_start,new_length)) {

                    // The base callback gets the adjusted range now, while the real selection
                    // keeps the unadjusted one until the queued task runs.
                    super.onSelectionChanged(new_start.value, new_start.value + new_length.value);

                    // the adjusted selection is applied afterwards on the main thread
                    TaskRunner.execute("main", new BackgroundTask(this, new_start,new_length,e, 4));
                }
                else {
                    super.onSelectionChanged(selStart, selEnd);
                    // Only an unchanged selection is recorded here.
                    recordSelection(selStart, selEnd - selStart);
                }
            }
        }
    }

    public void recordSelection(final int start, final int length) {

        lastSelectionStart = start;
        lastSelectionLength = length;

        // any selection change ends a vertical sweep
        if (verticalMoveState != 0) verticalMoveState = 0;

        // On Q and later, a bare caret forces a redraw so the custom cursor drawable is painted at
        // its new spot.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (cursorDrawable != null && !hasSelection()) invalidate();
        }

        // Every recorded change also queues a TargetActionRunnable with code 26 on the main
        // runner.
        TaskRunner.execute("main", new TargetActionRunnable(26, this));
    }

    @Override
    public void setSelection(final int selStart, final int selEnd) {

        // The adjustment is measured against the view's current selection, and a span-adjusted
        // range replaces the requested one.
        final IntHolder new_start = new IntHolder(selStart);
        final IntHolder new_length = new IntHolder(selEnd - selStart);

        // our own selection adjustments must not re-enter onSelectionChanged
        suppressSelectionCallback = true;

        // Both branches record the applied range, which also clears verticalMoveState; key
        // handlers that keep a sweep going save and restore it around this call.
        if (adjustSpanSelection(get_selection_start(),get_selection_end() - get_selection_start(), new_start,new_length)) {
            super.setSelection(new_start.value, new_start.value + new_length.value);
            recordSelection(new_start.value, new_length.value);
        }
        else {
            super.setSelection(selStart, selEnd);
            recordSelection(selStart, selEnd - selStart);
        }

        suppressSelectionCallback = false;
    }

    /**
     * getSelectionStart can exceed getSelectionEnd when the selection was made backwards; these
     * two return the ends in order, and both stay -1 when there is no selection.
     */
    public int get_selection_start() { return Math.min(getSelectionStart(), getSelectionEnd()); }

    public int get_selection_end() { return Math.max(getSelectionStart(), getSelectionEnd()); }

    @Override
    public void refreshRange(final int first, final int last) { }

    /**
     * Range requests go through the clamping setter, so ends outside the text are pulled into it.
     */
    public void setSelectionRange(final int first, final int last) { setClampedSelection(first, last); }

    @Override
    public String textBetween(final int first, final int last) {

        // Needs 0 ≤ first ≤ last ≤ length, or subSequence throws.
        final CharSequence c = getEditableText().subSequence(first, last);
        return c.toString();
    }

    @Override
    public boolean applyTextChange(final int first, final int last, final String string) {

        final Editable value = getEditableText();

        // hide the cursor during the replace, then collapse to the first replaced character
        setCursorVisible(false);
        // The collapse goes to the base setter with the flag set, so no chip adjustment or
        // recording happens before the edit.
        suppressSelectionCallback = true;
        super.setSelection(first, first);
        suppressSelectionCallback = false;
        applyingEdit = true;
        value.replace(first,last,string);
        applyingEdit = false;

        // place the cursor after the inserted text, then show it again
        int end = first + string.length();
        // Example: replacing 3..7 with "ab" leaves the cursor at 5; the clamp keeps the cursor
        // inside the text if an input filter shortened the inserted string during replace.
        if (end > value.length()) end = value.length();
        setClampedSelection(end, end);

        setCursorVisible(true);

        // Always reports success.
        return true;
    }

    @Override
    public void refreshListener() { }
}
