package co.renbevio.android.editor;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.text.InputFilter;
import android.text.TextPaint;
import android.text.method.ArrowKeyMovementMethod;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import co.renbevio.android.wm_Application;

import com.google.android.material.carousel.a_2;

import app.ui.FieldTextWatcher;

import app.settings.RefreshTask;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Timer;
import app.sync.IntHolder;
import app.sync.DisplayUtils;
import app.editor.ui.EditableText;
import editor.IEditor;
import app.editor.ui.UndoHistory;
import app.editor.ui.EditorTask;
import app.editor.ui.TextRange;
import app.editor.ui.EditorLongClickListener;
import app.editor.ui.EditorInputFilter;
import app.editor.ui.EditorActionCallback;
import app.span.ChipSpan;
import app.span.ColorSpan;

import app.sheet.Sheet;
import app.sheet.TableDocument;
import org.greenrobot.eventbus.EventBus;

/**
 * An EditText that also implements IEditor. The lint suppression is for extending the platform
 * EditText directly.
 */
@SuppressLint("AppCompatCustomView")
public class wm_Editor extends EditText implements IEditor {

    public static final int DEFAULT_FLAGS = 0;
    public Sheet sheet = null;
    public final ArrayList blocks = new ArrayList<>();
    public final ArrayList blockShapes = new ArrayList<>();
    public final HashMap aiBubbles = new HashMap<>();
    public final HashMap spanCache = new HashMap<>();
    public final ArrayList spanList = new ArrayList<>();
    public final HashMap spanMap = new HashMap<>();
    public final ArrayList blockList = new ArrayList<>();
    public final ArrayList blockItems = new ArrayList<>();
    public final HashMap blockItemMap = new HashMap<>();
    public final HashSet blockSet = new HashSet<>();
    public final HashMap lineMap = new HashMap<>();
    public final ArrayList lineList = new ArrayList<>();
    public final HashSet activeSpans2 = new HashSet<>();
    public final ArrayList pendingSpans = new ArrayList<>();
    
    public TextPaint textPaint = null; 
    public TextPaint quotePaint2 = null;
    public TextPaint codePaint3 = null;
    public Bitmap boldIcon = null;
    public Bitmap bulletIcon = null;
    public Bitmap checkedBitmap = null;
    public Bitmap collapsedBitmap = null;
    public Bitmap expandedBitmap = null;
    public Paint fillPaint = null;
    public Paint cursorPaint2 = null;
    public Paint backgroundPaint = null;
    public Paint backgroundPaint2 = null;
    public Paint cursorPaint = null;
    public TextPaint codePaint = null;
    public TextPaint quotePaint = null;
    public Paint borderPaint = null;
    public Paint dividerPaint = null;
    public Paint borderPaint2 = null;
    public Paint inlineIconPaint = null;
    public Paint linePaint = null;
    public int headingInset = 0; 

    public int anchorStart = 0; 
    public int leftInset = 0;
    public int anchorEnd = 0; 
    public int lastSelectionStart = 0;
    public int lastSelectionEnd = 0;
    // State Flags
    public boolean allowEdit=false;
    public boolean batching = false;
    public boolean readOnly = false;
    public boolean pendingRefresh = false;
    public boolean isDirty = false;
    public boolean settingSelection = false;
    public boolean forceRefresh = false;
    public boolean ignoreChanges = false;
    public boolean autoContinue;
    public boolean hasPendingUpdate;
    public boolean isSelectingAll;
    public boolean cursorMoved;
    public int fallbackSelectionStart = -1;
    public int fallbackLength = 0;
    public int pendingIndex=-1;
    public int lastIndex=-1;
    public boolean hasPendingEdit;
    public String pendingText=null;
    public boolean changedDuringEdit=false;
    public boolean isInternalEdit=false;
    public int scrollOffset = 0;
    public boolean anchorAtStart = false;
    public int insertLength=0;
    public boolean isApplyingSpans=false;
    public boolean autoFormat=false;
    public EditableText content = null;
    public ShapeDrawable cursorDrawable = null;
    public ChipSpan activeSpan = null;
    public boolean inspecting=false;
    public boolean isSelectionChanged=false;
    public boolean hasPendingSelection=false;

    public WeakReference listenerRef;

    public final EditorTask taskTwo = new EditorTask(this, 2);
    public final EditorTask taskThree = new EditorTask(this, 3);
    public ActionMode actionMode=null;
    public final EditorActionCallback anchorActionCallback;

    public TableDocument markdownDocument;
    public int listDepth;
    public int colIndex;
    public boolean inCodeBlock;
    public boolean inTableHead;
    public boolean hasHeadingStyle;

    public boolean inLink;


    public String linkHref;
    public boolean inCode;

    public final UndoHistory clipListener;


    public int batchDepth=0;
    public int lastWidth;
    public int lastOffset;
    public boolean restoringText=false;

    public final ArrayList attachments=new ArrayList<>();
    public String lastInput;

    public boolean inH1;
    public boolean inH2;
    public StringBuilder cellText;
    public boolean inH5;
    public String lastSearchQuery=null;
    public boolean isBatchingEdits=false;
    public int lastCursor;
    public boolean inCodeBlock2;
    public int cursorWidth;
    public boolean hasTouchDrag=false;
    public boolean allowSpanEdit=false;
    public boolean hasPendingLayout=false;
    public final ArrayList activeSpans=new ArrayList<>();
    public boolean hasPendingFocus=false;
    public boolean blockquoteLineStarted;
    public boolean listItemStarted;

    public final HashSet blockTypes=new HashSet<>();
    public final HashMap headingIndex=new HashMap<>();
    public String lastInputName = null;
    public final Bitmap[] placeholderBitmaps = new Bitmap[3];
    public final Bitmap[] iconFrames = new Bitmap[3];
    public Bitmap backgroundBitmap = null;
    public TextPaint codePaint2 = null;
    public TextPaint hintPaint = null;
    public TextPaint listPaint = null;
    public int lineSpacing = 0;
    public boolean dirty;
    public boolean applyingRewrite;
    public boolean insertingAi;
    public boolean appendingNode;
    public boolean hasPendingNode;
    public final Object lock;
    public boolean hasFocusPending;
    public final int highlightColor;

    public wm_Editor(@NonNull Context context, @Nullable AttributeSet attrs) {
        // The view is built on the application context, not the one passed in.
        super(context.getApplicationContext(), attrs);
        // Regular selection and insertion share the callback created with false. The true variant
        // is kept in anchorActionCallback.
        final EditorActionCallback actionCallback = new EditorActionCallback(this, false);
        anchorActionCallback = new EditorActionCallback(this, true);
        clipListener = new UndoHistory(this);

        final Timer refreshTimer = new Timer();
        dirty = false;
        applyingRewrite = false;
        insertingAi = false;
        appendingNode = false;
        hasPendingNode = false;
        lock = new Object();
        hasFocusPending = false;
        // The dp sizes are converted once and assigned before initResources is called.
        hairlineWidth = DisplayUtils.dpToPx(1f, true);
        contentPadding = DisplayUtils.dpToPx(3f, true);
        endPadding = DisplayUtils.dpToPx(5f, true);
        blockRadius = DisplayUtils.dpToPx(6f, true);
        buttonSpacing = DisplayUtils.dpToPx(10f, true);
        bulletIndent = DisplayUtils.dpToPx(20f, true);
        bulletIndentLarge = DisplayUtils.dpToPx(40f, true);
        // Read after the super constructor, so it is the view's highlight color at construction
        // time.
        highlightColor = getHighlightColor();

        initResources();
        setMovementMethod(ArrowKeyMovementMethod.getInstance());

        setCustomSelectionActionModeCallback(actionCallback);
        setCustomInsertionActionModeCallback(actionCallback);
        setOnLongClickListener(new EditorLongClickListener(this));
        setOnFocusChangeListener(new com.google.android.material.datepicker.c(1, this));
        
        // This replaces any filters set from XML attributes with this single filter.
        setFilters(new InputFilter[]{new EditorInputFilter(this, 0)});

        // Track size changes
        addOnLayoutChangeListener(new a_2(2, this));

        // Track text changes (Typing)
        addTextChangedListener(new FieldTextWatcher(3, this));

        // Register for events once
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Periodic task every 500 ms
        refreshTimer.schedule(new RefreshTask(2, this), 0L, 500L);
    }
    public final int hairlineWidth;
    public final int contentPadding;
    public final int endPadding;

    public final int blockRadius; 


    public final int buttonSpacing;
    public final int bulletIndent;
    public final int bulletIndentLarge;
    /**
     * Static so it can be used without an editor instance. Any exception from the clipboard
     * service yields false instead of propagating.
     */
    public static boolean setClipboardData(ClipData data) {
        ClipboardManager displayMeasureCluster = (ClipboardManager) wm_Application.instance.getSystemService("clipboard");
        try {
            displayMeasureCluster.setPrimaryClip(data);
            return true;
        } catch (Exception startGroup) {
            return false;
        }
    }

    /**
     * Removes every ColorSpan together with the text it covers.
     * Returns whether any span was removed.
     */
    public final boolean removeColorSpans() {
        ArrayList spans = DisplayUtils.getSpans(this.content, 0, this.content.length(), ColorSpan.class);
        // All span positions are recorded before any text is deleted, because each deletion moves
        // the offsets of the spans after it.
        ArrayList ranges=new ArrayList();
        for (Object item : spans) {
            ColorSpan span = (ColorSpan) item;
            int spanStart = this.content.getSpanStart(span);
            int spanEnd = this.content.getSpanEnd(span);
            ranges.add(new TextRange(spanStart, spanEnd - spanStart));
            // The flag is raised only around each edit so the change is marked as internal while
            // it happens. It is cleared right after.
            this.isInternalEdit = true;
            this.content.removeSpan(span);
            this.getEditableText().removeSpan(span);
            this.activeSpans2.remove(span);
            this.isInternalEdit = false;
        }
        boolean removed = false;
        int removedLength = 0;
        // Each shift subtracts the length of every range deleted so far, so this is only correct
        // when the ranges are disjoint and come in ascending start order. For example, (2,3) and
        // (10,4): deleting 2..5 gives removedLength 3, so the second range becomes start 7 and
        // deletes 7..11.
        for (Object item : ranges) {
            TextRange currentRange = (TextRange) item;
            // Earlier deletions shift the later ranges back
            currentRange.start-=removedLength;
            this.isInternalEdit = true;
            this.deleteRange(currentRange.start, currentRange.start + currentRange.length);
            this.isInternalEdit = false;
            // Receives the range with its start already shifted, once per deleted range.
            this.saveChanges(currentRange);
            removedLength += currentRange.length;
            removed = true;
        }
        return removed;
    }

    /**
     * Clamps the requested range to the content. For example, start 8 and length 5 on 10
     * characters selects 8..10 and reports length 2. A negative length collapses to a caret at
     * start. A negative start is not clamped.
     */
    public static void setSelectionRange(wm_Editor editor, IntHolder startHolder, IntHolder lengthHolder) {
        int start = startHolder.value;
        int end = start + lengthHolder.value;
        if (start > editor.content.length()) {
            start = editor.content.length();
        }
        if (end > editor.content.length()) {
            end = editor.content.length();
        }
        if (end < start) {
            end = start;
        }
        // The flag stays set only during the platform call, so selection callbacks can tell this
        // programmatic change apart.
        editor.settingSelection = true;
        editor.super$setSelection(start, end);
        editor.settingSelection = false;
        // Receives the clamped range, not the requested one.
        editor.updateSelectionState(start, end - start);
    }

    private int get_selected_range_bottom() {
        int desiredLine = get_selection_end();
        if (desiredLine < 0) {
            return -1;
        }
        // While a span is selected and the end is past 0, the character before the end is
        // measured. This way an end sitting just after a newline does not report the following
        // line's bottom.
        int endLine = getSelectedSpan() != null && desiredLine > 0 ? desiredLine - 1 : desiredLine;
        int desiredLine2 = getLayout().getLineForOffset(endLine);
        int desiredLine3 = getLayout().getLineBottom(desiredLine2);
        // Layout coordinates exclude padding, so top padding is added to get a view coordinate.
        // Returns -1 when there is no selection end.
        return getPaddingTop() + desiredLine3;
    }

    private int get_selected_range_top() {
        if (get_selection_start() < 0) {
            return -1;
        }
        int desiredLine = get_selection_start();
        int desiredLine2 = getLayout().getLineForOffset(desiredLine);
        int desiredLine3 = getLayout().getLineTop(desiredLine2);
        return getPaddingTop() + desiredLine3;
    }

    /** Offset just after the next '\n' at or after startIndex, or the text length if there is none. */
    public static int nextLineStart(int startIndex, CharSequence text) {
        int startIndex2 = startIndex;
        if (startIndex2 < 0) {
            return -1;
        }
        // Empty text gives 0 and a negative start gives -1. A start at or past the end returns the
        // text length.
        if (text.length() == 0) {
            return 0;
        }
        int length = text.length();
        int startIndex3 = startIndex2;
        while (true) {
            if (startIndex3 >= text.length()) {
                break;
            } else if (text.charAt(startIndex3) == '\n') {
                break;
            } else {
                startIndex3++;
            }
        }
        // For "ab\ncd", start 0 gives 3 and start 3 gives 5.
        if (startIndex3 >= text.length()) {
            startIndex3 = length;
        } else {
            startIndex3++;
        }
        return startIndex3;
    }

    /** Offset where the line holding startIndex begins. */
    public static int lineStartOf(int startIndex, CharSequence text) {
        int startIndex2 = startIndex;
        if (startIndex2 < 0) {
            return -1;
        }
        if (text.length() == 0) {
            return 0;
        }
        // A start past the end is pulled back to the text length.
        int line = startIndex2;
        while (true) {
            if (line <= text.length()) {
                break;
            }
            line--;
        }
        // The newline that ends a line belongs to that line, so a start at the end or on '\n'
        // steps back one before scanning. For "ab\ncd", start 2 gives 0 and starts 3 and 5 give 3.
        if (line == text.length()) {
            line--;
        } else if (text.charAt(line) == '\n') {
            line--;
        }
        while (true) {
            if (line < 0) {
                break;
            } else if (text.charAt(line) == '\n') {
                line++;
                break;
            } else {
                line--;
            }
        }
        // Reaching -1 means no earlier newline, so the line is the first.
        if (line < 0) {
            return 0;
        }
        return line;
    }

}
