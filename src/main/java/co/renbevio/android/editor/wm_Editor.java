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

import com.google.android.material.carousel.EditorLayoutChangeListener;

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
import android.content.ClipDescription;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import androidx.core.content.FileProvider;
import app.editor.ui.EditorHost;
import app.editor.ui.EditorListener;
import app.editor.ui.UndoNode;
import app.io.FileCopier;
import app.span.ImageAttachmentSpan;
import app.span.LabelSpan;
import app.span.NumberMarginSpan;
import app.span.TableDrawable;
import app.span.TextHolder;
import app.sync.AttachmentCache;
import app.sync.FileHolder;
import app.sync.StringConstants;
import app.sync.TaggedText;
import export.MarkdownStringExporter;
import export.SizedHtmlRenderer;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import markdown.ImageRef;
import markdown.LinkBlock;
import markdown.TableBlock;
import pro.renbevio.android.R;
import android.text.Editable;
import java.lang.ref.Reference;
import java.util.Collections;
import app.sync.ReadingSettings;
import app.sync.TaskRunner;
import markdown.AttributedString;
import markdown.MarkdownParser2;
import app.span.LineHeightAdjustSpan;
import android.graphics.BitmapFactory;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import com.google.common.util.concurrent.Monitor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import app.sync.SheetDatabase;
import app.sync.SyncManager;
import app.editor.ui.CursorDrawable;
import markdown.MarkdownParser;
import markdown.TextSpan;
import markdown.ImageBlock;
import app.settings.UiTask;
import app.theme.ThemeManager;
import app.util.BoolRef;
import android.graphics.Rect;
import app.editor.ui.LinkInfo;
import app.editor.ui.StyledTextAction;
import app.editor.ui.HighlightTask;
import app.ai.AiChatManager;
import app.span.PageSpan;
import app.span.PlaceholderSpan;
import android.text.Spanned;
import java.util.Iterator;
import app.document.DocumentParser;
import app.sync.SessionState;
import app.ai.ChatMessage;
import markdown.AiChatBlock;
import markdown.AiThinkingBlock;
import app.span.AttachmentSpan;
import app.span.EmptyReplacementSpan;
import app.editor.ui.SpanReapplyTask;
import android.text.SpannableStringBuilder;
import markdown.MarkdownUtils;
import android.graphics.Canvas;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import java.util.Collection;
import java.util.List;
import app.sync.AccountManager;
import app.editor.ui.EditorInputConnection;
import org.greenrobot.eventbus.Subscribe;
import app.editor.ui.AiMenuItem;
import app.editor.ui.LabeledValue;
import app.span.MarkerSpan;
import app.event.FlagEvent;
import android.text.Layout;
import android.view.KeyEvent;
import app.editor.ui.CheckboxRegion;
import app.editor.ui.SuggestionTask;
import app.editor.ui.InsertTextTask;
import app.editor.ui.EditorCursorTask;
import android.view.MotionEvent;
import app.sync.MainHandler;
import android.os.BaseBundle;
import app.editor.ui.EditorStringTask;
import app.ui.ActionRunnable2;
import app.event.EventMessage;
import app.event.MessageEvent;
import app.events.SettingsEvent;
import app.event.ViewEvent;
import app.text.WordCounter;
import java.net.URI;
import app.sync.BitmapUtils;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import android.content.res.Resources;
import app.editor.ui.AiBubble;
import app.editor.ui.AnchorIcon;
import app.editor.ui.BlockSeparator;
import app.editor.ui.BlockShape;
import app.editor.ui.BulletItem;
import app.editor.ui.DividerLine;
import app.editor.ui.EditorActionTask;
import app.span.HighlightSpan;
import app.editor.ui.EditorApplyTask;
import app.editor.ui.InsertListItemTask;
import app.editor.ui.UpdateRangeTask;

/**
 * An EditText that also implements EditorHost. The lint suppression is for extending the platform
 * EditText directly.
 * <p>
 * Editor view that keeps the document in EditableText content and styles blocks with
 * NumberMarginSpan markers, whose text suffix (such as "orderedlist" or "heading") names the block
 * kind (type in text, level), plus PageSpan ranges for articles. Block spans are looked up in
 * content, and removals go to the widget's editable text, content and activeSpans together.
 * <p>
 * It corrects selections around spans and block starts, routes clipboard pastes into editor tasks,
 * and reacts to bus events.
 * <p>
 * It draws Markdown decorations: block shapes, gutter labels, bullets, folds, guides, chat bubbles
 * and page footers. They are computed from spans on content and rebuilt for the area around the
 * viewport.
 */
@SuppressLint("AppCompatCustomView")
public class wm_Editor extends EditText implements EditorHost {

    public static final int DEFAULT_FLAGS = 0;
    public Sheet sheet = null;
    /**
     * This field and the collections after it up to pendingItems are cleared and refilled by each
     * restyle pass.
     */
    public final ArrayList blocks = new ArrayList<>();
    public final ArrayList blockShapes = new ArrayList<>();
    public final HashMap aiBubbles = new HashMap<>();
    public final HashMap<String, LinkInfo> spanCache = new HashMap<>();
    public final ArrayList spanList = new ArrayList<>();
    public final HashMap spanMap = new HashMap<>();
    public final ArrayList blockList = new ArrayList<>();
    public final ArrayList blockItems = new ArrayList<>();
    public final HashMap blockItemMap = new HashMap<>();
    public final HashSet blockSet = new HashSet<>();
    public final HashMap lineMap = new HashMap<>();
    public final ArrayList lineList = new ArrayList<>();
    /**
     * This holds spans from content that are currently attached to the editable text.
     */
    public final HashSet activeSpans2 = new HashSet<>();

	public final HashSet pendingSpans = new HashSet<>();
    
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
    /**
     * This is used as the label height when centring the quote mark. anchorEnd plays the same role
     * for the code label.
     */
    public int anchorStart = 0; 
    public int leftInset = 0;
    public int anchorEnd = 0;

	// 选区变化记录
	public int lastSelectionStart = 0;
    /**
     * restyleVisibleText uses this as a pixel gap trimmed from block and highlight edges.
     */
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
    /**
     * Raised only around programmatic selection changes made while widening a selection, and
     * lowered right after each one.
     */
    public boolean isSelectingAll;
    public boolean cursorMoved;
    /**
     * -1 means no fallback position, and insertImageMarkdown then inserts nothing.
     */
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
    /**
     * Set while a refresh applies its own completion edit. A nested refreshAfterEdit then skips
     * completion.
     */
    public boolean isApplyingSpans = false;
    public boolean autoFormat=false;
    public EditableText content = null;
    public ShapeDrawable cursorDrawable = null;
    public ChipSpan activeSpan = null;
    public boolean inspecting=false;
    public boolean isSelectionChanged=false;
    public boolean hasPendingSelection=false;
    /**
     * The listener is held weakly, so the editor never keeps it alive. Every use checks get() for
     * null.
     */
    public WeakReference<EditorListener> listenerRef;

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
    /**
     * Holds the undo steps that handleTouchSequence replays forward.
     */
    public final UndoHistory clipListener;


    public int batchDepth=0;
    public int lastWidth;
    public int lastOffset;
    public boolean restoringText=false;
    public final ArrayList<Integer> attachments = new ArrayList<>();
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
    /**
     * Span names in this set are passed to removeBlockSpan before their line is edited.
     * Spans whose text is in this set are removed rather than converted by toggleCode and
     * toggleComment.
     */
    // 行块样式类型
    /**
     * Span names in this set are passed to removeBlockSpan before their line is edited.
     */
    /**
	 * Spans whose text is in this set are removed rather than converted by toggleCode and
	 * toggleComment.
	 */
    public final HashSet<String> blockTypes = new HashSet<>();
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
    /**
     * When true, the next onBackspace or onEnter skips the whole-document hand-off.
     */
    public boolean applyingRewrite;
    public boolean insertingAi;
    public boolean appendingNode;
    public boolean hasPendingNode;
    /**
     * Guards the removal of list spans in onBackspace and onEnter.
     */
    /**
     * Every restyle pass holds this lock for its whole run.
     */
    public final Object lock;
    public boolean hasFocusPending;
    public final int highlightColor;
    public final ArrayList dividerLines = new ArrayList<>();
    /**
     * Once set, this stays set through later passes. While it is set, each pass reposts
     * pendingRunnable.
     */
    public boolean dirty2 = false;
    public final EditorTask pendingRunnable = new EditorTask(this, 2);
    public boolean allowEdits;
    public boolean allowTouch;
    public int cachedStart = 0;
    public int cachedEnd = 0;
    public boolean loadingText = false;
    public final EditorActionCallback actionCallback;
    public boolean isLayoutDirty;
    public final ArrayList pendingChanges = new ArrayList<>();
    public boolean needsRedraw;

	public boolean needsRelayout;
	public boolean touchDown;
	public boolean imeComposing;
	public boolean laidOut;
	public int scrollTarget;
	public StringBuilder textBuffer;
	public final ArrayList pendingImages = new ArrayList<>();
	public final ArrayList imageLoads = new ArrayList<>();
	public Bitmap tableIcon = null;

	public int headingIconInset = 0;
	public int quoteIconInset = 0;
	public int codeIconInset = 0;
	public int topInset = 0;
	public int bottomInset = 0;
	public int resizeHandle = -1;
	public final EditorTask editorTask = new EditorTask(this, 2);
	public boolean restylePending;
	public boolean replacing;
	public boolean focusPending;
	public boolean imageEditing;
	public boolean pendingCursorAtStart;
	public boolean invalidateRequested;
	public boolean layoutRequested;
	public boolean scrollPending;

	public boolean touchActive;
	public boolean longPressed;

	public int scrollY;

	public int keyboardHeight;

	public boolean pendingRedraw = false;

	public final EditorTask scrollTask = new EditorTask(this, 2);
	public final EditorTask redrawTask = new EditorTask(this, 3);

	public boolean editing;
	public boolean composing;

	public Bitmap[] checkBitmaps;
	public Bitmap[] uncheckBitmaps;
	public boolean pendingScroll;
    public boolean pendingPinch;
    public int pendingOffset;
    public boolean skipSheetUpdate = false;
    public final EditorTask clearTask = new EditorTask(this, 3);
    public boolean editLocked;
    public boolean pendingRestyle;
    public boolean isLoading;
    public boolean isRestoring;
    public boolean isAttached;
    public boolean isTyping;
    public boolean layoutDirty = false;

	public boolean shouldRefreshLater;
	public boolean isKeyEvent;
    public WeakReference ownerRef;
    public int savedOffset;
    public EditorListener delegate = null;
    public final ArrayList pendingItems = new ArrayList<>();
    public final HashMap entryMap = new HashMap<>();
    public final HashSet markedKeys = new HashSet<>();
    public final HashMap extraMap = new HashMap<>();
    public final ArrayList changeList = new ArrayList<>();
    public Paint paint = null;
    public final EditorTask refreshTask = new EditorTask(this, 2);
    public boolean editingBlock;
    public boolean inlineEditing;
    public boolean selectionLocked;
	public final ArrayList bulletItems = new ArrayList<>();
	public final HashMap checkboxRegions = new HashMap<>();
	public final HashMap anchorIcons = new HashMap<>();
	public boolean pendingSelection = false;
    public boolean initialized;
    public boolean dragging;
    public boolean restoring;
    public int lastLineCount;
    public Bitmap uncheckedBitmap = null;
    public Bitmap bulletBitmap = null;
    public TextPaint numberPaint = null;
    public Paint highlightPaint = null;
    public Paint bulletPaint = null;
    public Paint selectionPaint = null;
    public int gutterWidth = 0;
    public int line;
    public TextPaint quoteTextPaint = null;
    public boolean settingText = false;
    public int pendingSelectionStart = -1;
    public int pendingSelectionEnd = -1;

    public boolean ignoreTextChanges = false;
	public boolean inH3;
	public boolean inH4;
	public boolean inH6;
	public boolean inBlockquote;
	public int ulDepth;
	public int leftOffset;
    public boolean textChanged;
    public TextPaint labelPaint;
    public boolean suppressWatcher;
    public boolean loading = false;

    private Timer refreshTimer;

    public wm_Editor(@NonNull Context context, @Nullable AttributeSet attrs) {
        // The view is built on the application context, not the one passed in.
        super(context.getApplicationContext(), attrs);
        // Regular selection and insertion share the callback created with false. The true variant
        // is kept in anchorActionCallback.
        actionCallback = new EditorActionCallback(this, false);
        anchorActionCallback = new EditorActionCallback(this, true);
        clipListener = new UndoHistory(this);

        refreshTimer = new Timer();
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
        setOnFocusChangeListener(new com.google.android.material.datepicker.EditorFocusListener(1, this));
        
        // This replaces any filters set from XML attributes with this single filter.
        setFilters(new InputFilter[]{new EditorInputFilter(this, 0)});

        // Track size changes
        addOnLayoutChangeListener(new EditorLayoutChangeListener(2, this));

        // Track text changes (Typing)
        addTextChangedListener(new FieldTextWatcher(3, this));

        // Registered from creation; unregistered when detached and registered again when attached
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Periodic task every 500 ms
        refreshTimer.schedule(new RefreshTask(2, this), 0L, 500L);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (refreshTimer == null) {
            refreshTimer = new Timer();
            refreshTimer.schedule(new RefreshTask(2, this), 0L, 500L);
        }
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDetachedFromWindow();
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

    /** EditText's own setSelection, for setSelectionRange, without this class's adjustment. */
    public final void super$setSelection(int start, int end) {
        super.setSelection(start, end);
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

    /** The offset pulled into 0..text length. */
    public static int clampToContent(int offset, CharSequence text) {
        return Math.max(0, Math.min(offset, text.length()));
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

    /**
     * Widens the current selection so it starts and ends on whole styled blocks. In this method a
     * range's end is added to its start, so it works as a length. For example, start 10 and end 6
     * cover characters 10 to 16.
     */
    public final void toggleBlock(boolean expandForward, boolean expandBackward) {

        int selStart = get_selection_start();
        int nextBoundary = get_selection_end();
        int selectionLength = nextBoundary - selStart;
        TextRange currentRange;

        // Leaves the selection alone when nothing is selected or it starts at or past the end of
        // the text.
        if (selStart >= this.content.length() || !this.hasSelection()) {
            return;
        }

        // When a multi-character selection ends with the newline of a list line, that newline is
        // dropped so the selection stops inside the list.
        if ((this.content.subSequence(selStart,nextBoundary)).toString().endsWith("\n") && selectionLength > 1) {

            NumberMarginSpan listSpan = this.findListSpanAt(lineStartOf(nextBoundary,this.content));
            if (listSpan != null) {
                String original = listSpan.text;
                if (original.endsWith("unorderlist") || original.endsWith("orderedlist")) {

                    this.isSelectingAll = true;
                    this.setSelectionSafe(selStart,--nextBoundary);
                    this.isSelectingAll = false;
                    // The selection is read back because the applied selection can differ from the
                    // requested one.
                    selStart = this.get_selection_start();
                    nextBoundary = this.get_selection_end();
                    selectionLength = nextBoundary - selStart;
                }
            }
        }

        currentRange = this.getRangeAt(selStart);
        if (currentRange != null) {
            NumberMarginSpan spanAtCursor = this.findListSpanAt(currentRange.start);
            if (spanAtCursor != null) {
                String spanType = spanAtCursor.text;
                if (spanType.endsWith("unorderlist")
                        || spanType.endsWith("orderedlist")
                        || spanType.endsWith("heading")
                        || spanType.endsWith("quote")
                        || spanType.endsWith("codeblock")
                        || spanType.endsWith("commentblock")) {

                    TextRange spanRange;
                    // Ordered lists use their own range lookup. Every other block kind takes the
                    // span's range.
                    if (spanType.endsWith("orderedlist")) {
                        spanRange = this.findOrderedListRange(currentRange.start);
                    } else {
                        spanRange = this.getSpanRangeAt(currentRange.start);
                    }

                    if (spanRange != null) {

                        boolean isBlockSel;
                        // When the block text ends in a newline, the selection counts as covering
                        // the block one character early. With start 10 and length 6, an end of 15
                        // is enough.
                        if ((this.content.subSequence(currentRange.start,currentRange.length + currentRange.start)).toString().endsWith("\n")) {

                            isBlockSel = nextBoundary >= currentRange.start + currentRange.length - 1;
                            if (expandForward && nextBoundary < this.content.length()) {

                                NumberMarginSpan spn2 = this.findListSpanAt(lineStartOf(nextBoundary,this.content));
                                // A selection that begins exactly where an unordered-list span
                                // ends takes the following newline only when the next line is also
                                // an unordered list.
                                if (spanType.endsWith("unorderlist") && selStart == spanRange.start + spanRange.length) {

                                    if (spn2 != null && spn2.text.endsWith("unorderlist") && this.content.charAt(nextBoundary) == '\n') {

                                        this.isSelectingAll = true;
                                        this.setSelectionSafe(selStart,++nextBoundary);
                                        this.isSelectingAll = false;
                                        selStart = this.get_selection_start();
                                        nextBoundary = this.get_selection_end();
                                        selectionLength = nextBoundary - selStart;
                                    }
                                }
                            }
                        } else {
                            isBlockSel = nextBoundary >= currentRange.start + currentRange.length;
                        }

                        // This applies only when the selection starts at the span's end and
                        // reaches the end of the block.
                        if (selStart == spanRange.start + spanRange.length && isBlockSel) {

                            if (expandBackward) {

                                this.isSelectingAll = true;
                                // Moves the start back to the block start and keeps the old length
                                // plus the span's length.
                                this.setSelectionSafe(currentRange.start,currentRange.start + selectionLength + spanRange.length);
                                this.isSelectingAll = false;
                                selStart = this.get_selection_start();
                                nextBoundary = this.get_selection_end();
                                selectionLength = nextBoundary - selStart;
                            }

                            if (expandForward && nextBoundary < this.content.length()) {

                                NumberMarginSpan spn2 = this.findListSpanAt(currentRange.start + currentRange.length);
                                if (spn2 != null) {

                                    String s3 = spn2.text;
                                    if (s3.endsWith("unorderlist")
                                            || s3.endsWith("heading")
                                            || s3.endsWith("quote")
                                            || s3.endsWith("codeblock")
                                            || s3.endsWith("commentblock")) {

                                        // newEnd is a length measured from selStart: the span
                                        // length, plus the selection length, plus one when a
                                        // newline follows the selection.
                                        int newEnd = getSpanRangeAt(currentRange.start).length + selectionLength
                                                + ((int) (this.content.charAt(nextBoundary) == '\n' ? 1 : 0));
                                        this.setSelectionSafe(selStart,selStart + newEnd);
                                        // If the start did not hold, the selection is put back to
                                        // its previous length.
                                        if (this.get_selection_start() != selStart) {

                                            this.isSelectingAll = true;
                                            this.setSelectionSafe(selStart,selStart + selectionLength);
                                            this.isSelectingAll = false;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The passed builder is used only when there is no cellText and no markdownDocument. cellText
     * always takes precedence, and a document alone means nothing is changed. When expand is true,
     * an empty target is left untouched.
     */
    public final void trimTrailingMarkers(boolean expand, boolean suffix, StringBuilder target) {

        if (cellText != null) {
            target = cellText;
        } else if (this.markdownDocument != null) {
            target = null;
        }

        if (target != null && (!expand || !TextUtils.isEmpty(target))) {

            // Each blank line holding a single space collapses to one newline. The search resumes
            // just past the newline that was kept.
            int pos = target.indexOf("\n \n");
            while (pos != -1) {
                target.replace(pos,3 + pos,"\n");
                pos = target.indexOf("\n \n",1 + pos);
            }

            // Strips an empty marker left on the last line. Each case deletes exactly the marker
            // and keeps the newline before it.
            if (DisplayUtils.endsWith("\n`` ",target)) {
                target.delete(target.length() - 3,target.length());
            } else if (DisplayUtils.endsWith("\n> ",target)) {
                target.delete(target.length() - 2,target.length());
            } else if (DisplayUtils.endsWith("\n%% ",target)) {
                target.delete(target.length() - 3,target.length());
            } else if (DisplayUtils.endsWith("\n- ",target)) {
                target.delete(target.length() - 2,target.length());
            } else if (DisplayUtils.endsWith("\n ",target)) {
                target.delete(target.length() - 1,target.length());
            }

            // With suffix, the text ends up ending in at least two newlines: "abc" becomes
            // "abc\n\n", and "abc\n" gains one more. Without suffix, one newline is added unless
            // two are already there.
            if (suffix) {
                if (DisplayUtils.endsWith("\n\n",target)) {
                    return;
                }
                if (DisplayUtils.endsWith("\n",target)) {
                    target.append("\n");
                    return;
                }
                target.append("\n\n");
            } else if (!DisplayUtils.endsWith("\n\n",target)) {
                target.append("\n");
            }
        }
    }

    /**
     * Flips the item's state and adds or removes its block style. Nothing happens in read-only
     * mode, or when the item is neither toggleable nor of a kind listed in blockTypes.
     */
    public final void toggleTask(BulletItem item) {
        int trailingLen = item.level;
        int cursorPos = item.position;
        String key = item.key;

        // The state is flipped even when no range is found to reset.
        if (!this.readOnly && (item.hasChildren || this.blockTypes.contains(key))) {

            boolean wasOn = item.active;
            item.active = !wasOn;
            if (!wasOn) {

                this.applyBlockStyle(cursorPos,trailingLen,key,true);
            } else {

                TextRange existingRange = this.getRangeAt(cursorPos);
                if (existingRange != null) {
                    this.resetListSpans(key,existingRange,trailingLen,true);
                }
            }
        }
    }

    /**
     * Replays redo steps from clipListener as one gesture. Nothing happens once the host behind
     * the history's weak reference is gone.
     */
    public final void handleTouchSequence() {

        UndoHistory stack = this.clipListener;
        EditorHost host = (EditorHost) stack.editorRef.get();
        if (host == null) {
            return;
        }

        do {

            // Steps of type 6 are replayed one after another by the loop condition. The loop ends
            // when a step of another type comes up, redo runs out, or applying fails.
            if (!stack.canRedo() || stack.head.next.kind != 6) {

                if (!stack.canRedo()) {
                    return;
                }

                UndoNode parent = stack.head.next;
                UndoNode child = parent.next;
                int type = parent.kind;
                long time = parent.timestamp;
                if (!stack.applyEdit(host,false)) {
                    return;
                }

                // keep applying following steps of the same kind made within two seconds of each other
                while (true) {

                    // A step type of zero or less replays only that single step.
                    if (type <= 0 || child == null) {
                        return;
                    }
                    int sType = child.kind;
                    if (sType != type || Math.abs(time - child.timestamp) > 2000L) {

                        // A type 4 step is applied even when its type or time differ, and its type
                        // and time become the new reference for the steps after it. Any other
                        // mismatch ends the group. For example, with steps 3, 3 one second later,
                        // and 3 five seconds later, only the first two are replayed.
                        if (sType != 4) {
                            break;
                        }

                        UndoNode worker = stack.head.next;
                        if (worker == null) {
                            return;
                        }

                        child = worker.next;
                        type = worker.kind;
                        time = worker.timestamp;
                        if (!stack.applyEdit(host,false)) {
                            return;
                        }

                    } else {

                        UndoNode worker = stack.head.next;
                        if (worker == null) {
                            return;
                        }

                        child = worker.next;
                        time = worker.timestamp;
                        type = worker.kind;
                        if (!stack.applyEdit(host,false)) {
                            return;
                        }
                    }
                }

                return;
            }

        } while (stack.applyEdit(host,false));
    }

    /**
     * Copies the selection after first widening its start back to the whole block, so block
     * markers go along with it.
     */
    public final void copySelection() {
        boolean success;
        
        if (this.hasSelection()) {

            this.toggleBlock(false, true);
            ChipSpan imgSpan = this.getSelectedSpan();
            
            // A selected chip span is copied as an object: an image, a link or a table. Plain text
            // takes the other branch.
            if (imgSpan != null) {
                if (imgSpan instanceof ImageAttachmentSpan) {
                    ImageRef imgModel = ((ImageAttachmentSpan) imgSpan).model;
                    File originalFile = AttachmentCache.getInstance().getOriginal(imgModel.alt);
                    // The image is copied into the cache directory as "img_" plus its alt value.
                    // An existing copy is reused, and a copy failure is ignored, so the URI may
                    // point at a missing file.
                    File duplicate = FileHolder.getCacheDirectory();
                    String imgFileName = "img_" + imgModel.alt;
                    File imageFile = new File(duplicate, imgFileName);
                    
                    if (!imageFile.exists()) {
                        try {
                            FileCopier.copy(originalFile, imageFile);
                            imageFile.setLastModified(new Date().getTime());
                        } catch (IOException e) {}
                    }
                    
                    // The authority must match the FileProvider declared for the package name plus
                    // ".fileprovider". Otherwise getUriForFile throws.
                    Uri uri = FileProvider.getUriForFile(
                            wm_Application.instance,
                            wm_Application.instance.getPackageName() + ".fileprovider",
                            imageFile);
                    String mime = wm_Application.instance.getContentResolver().getType(uri);
                    
                    String[] mimeTypes = new String[2];
                    // Falls back to a generic image type when the resolver reports none.
                    mimeTypes[0] = mime == null ? "image/*" : mime;
                    mimeTypes[1] = ClipDescription.MIMETYPE_TEXT_PLAIN;
                    android.content.ClipDescription cd = new android.content.ClipDescription("image", mimeTypes);
                    
                    android.os.PersistableBundle meta = new android.os.PersistableBundle();
                    // Every clip carries its markdown source under this key, next to the formats
                    // that other apps read.
                    meta.putString("co.renbevio.original", imgModel.toMarkdown());
                    // EXTRA_IS_SENSITIVE exists only from Android 13 (API 33) on, so older
                    // versions skip it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        meta.putBoolean(android.content.ClipDescription.EXTRA_IS_SENSITIVE, true);
                    }
                    cd.setExtras(meta);

                    String displayText = "[" + this.getResources().getString(R.string.flag_img) + "]";
                    android.content.ClipData.Item item = new android.content.ClipData.Item(displayText, null, uri);
                    
                    success = setClipboardData(new ClipData(cd, item));
                    // Feedback is shown only while the listener is still reachable. A failed copy
                    // is flagged differently from a successful one.
                    if (this.listenerRef != null && this.listenerRef.get() != null) {
                        if (success) {
                            ((EditorListener) this.listenerRef.get()).setFlag(R.string.copied, false);
                        } else {
                            ((EditorListener) this.listenerRef.get()).setFlag(R.string.copy_failed, true);
                        }
                    }
                    return;
                } else if (imgSpan instanceof LabelSpan) {
                    LinkBlock linkModel = ((LabelSpan) imgSpan).model;
                    
                    // The anchor takes its href from the model's title, its title attribute from
                    // subtitle, and its text from url. A null field becomes an empty string. Only
                    // the title attribute and the text are HTML-encoded.
                    StringBuilder builder = new StringBuilder("<a href=\"");
                    String href = linkModel.title;
                    String hrefStr = StringConstants.DEFAULT_TEXT;
                    if (href == null) {
                        href = "";
                    }
                    builder.append(href);
                    
                    builder.append("\" title=\"");
                    String title = linkModel.subtitle;
                    if (title == null) {
                        title = "";
                    }
                    builder.append(TextUtils.htmlEncode(title));
                    
                    builder.append("\">");
                    String display = linkModel.url;
                    if (display == null) {
                        display = "";
                    }
                    builder.append(TextUtils.htmlEncode(display));
                    
                    builder.append("</a>");
                    String htmlFormat = builder.toString();
                    
                    String[] arr = new String[2];
                    arr[0] = "text/plain";
                    arr[1] = "text/html";
                    android.content.ClipDescription cd = new android.content.ClipDescription("html", arr);
                    
                    android.os.PersistableBundle meta = new android.os.PersistableBundle();
                    meta.putString("co.renbevio.original", linkModel.toMarkdown());
                    cd.setExtras(meta);

                    // The plain-text form of a link is its url alone.
                    String url = linkModel.url;
                    if (url == null) {
                        url = "";
                    }
                    String clipboarded = url;
                    android.content.ClipData.Item item = new android.content.ClipData.Item(clipboarded, htmlFormat);
                    
                    success = setClipboardData(new ClipData(cd, item));
                    if (this.listenerRef != null && this.listenerRef.get() != null) {
                        if (success) {
                            ((EditorListener) this.listenerRef.get()).setFlag(R.string.copied, false);
                        } else {
                            ((EditorListener) this.listenerRef.get()).setFlag(R.string.copy_failed, true);
                        }
                    }
                    return;
                } else if (imgSpan instanceof TableDrawable) {
                    TableBlock tableModel = ((TableDrawable) imgSpan).table;
                    String md = tableModel.rawText;
                    String mdStr = StringConstants.DEFAULT_TEXT;
                    if (md == null) {
                        md = "";
                    }
                    // The table's raw markdown is rendered once into both the plain-text and the
                    // HTML clip formats.
                    TableDocument mdDoc = new TableDocument(md);
                    TaggedText textFormat = new TaggedText();
                    TaggedText htmlFormat = new TaggedText();
                    mdDoc.renderToHtml(textFormat, htmlFormat, true);
                    
                    String[] arr = new String[2];
                    arr[0] = "text/plain";
                    arr[1] = "text/html";
                    android.content.ClipDescription cd = new android.content.ClipDescription("html", arr);
                    
                    android.os.PersistableBundle meta = new android.os.PersistableBundle();
                    meta.putString("co.renbevio.original", tableModel.toMarkdown());
                    cd.setExtras(meta);

                    android.content.ClipData.Item item = new android.content.ClipData.Item(textFormat.text, htmlFormat.text);
                    success = setClipboardData(new ClipData(cd, item));
                    if (this.listenerRef != null && this.listenerRef.get() != null) {
                        if (success) {
                            ((EditorListener) this.listenerRef.get()).setFlag(R.string.copied, false);
                        } else {
                            ((EditorListener) this.listenerRef.get()).setFlag(R.string.copy_failed, true);
                        }
                    }
                    return;
                }
            } else {
                String selectedText = this.content.subSequence(get_selection_start(), this.get_selection_end()).toString();
                int rangeStart = this.getSelectionRange().start;
                NumberMarginSpan ml = this.findListSpanAt(rangeStart);
                String mlKey = ml.text;
                // Inside a code block, the block marker is put back in front of text copied from
                // the middle of it, so the copy keeps its code styling.
                if (mlKey.endsWith("codeblock")) {
                    if (!selectedText.startsWith("`` ")) {
                        selectedText = "`` ".concat(selectedText);
                    }
                } else {
                    int start = this.get_selection_start();
                    // When the first selected character is inside an inline code span, the opening
                    // backtick is restored.
                    ArrayList wrappers = DisplayUtils.getSpans(this.content, start, start + 1, TextHolder.class);
                    String marker = !wrappers.isEmpty() ? ((TextHolder) wrappers.get(0)).value : null;
                    if ("`".equals(marker) && !selectedText.startsWith("`")) {
                        selectedText = "`".concat(selectedText);
                    }
                }
                
                // Both formats are rendered from the markdown after any marker has been restored.
                String htmlText = new SizedHtmlRenderer().renderToString(selectedText);
                String plainText = new MarkdownStringExporter().toPlainText(selectedText);
                
                String[] arr = new String[2];
                arr[0] = "text/plain";
                arr[1] = "text/html";
                android.content.ClipDescription cd = new android.content.ClipDescription("html", arr);
                
                android.os.PersistableBundle meta = new android.os.PersistableBundle();
                meta.putString("co.renbevio.original", selectedText);
                cd.setExtras(meta);

                android.content.ClipData.Item item = new android.content.ClipData.Item(plainText, htmlText);
                
                success = setClipboardData(new ClipData(cd, item));
                if (this.listenerRef != null && this.listenerRef.get() != null) {
                    if (success) {
                        ((EditorListener) this.listenerRef.get()).setFlag(R.string.copied, false);
                    } else {
                        ((EditorListener) this.listenerRef.get()).setFlag(R.string.copy_failed, true);
                    }
                }
            }
        }
    }

    /**
     * Removes one indent level from the unordered list lines in the selected block. Top-level
     * lines are only touched when firstLine is set. Empty content does nothing.
     */
    public final void unindentLists(boolean firstLine) {
        if (this.content.length() != 0) {
            // TextRange holds a start and a length in its end field, so the end offset is always
            // start + end.
            TextRange selectionRange = new TextRange(this.get_selection_start(), this.get_selection_end() - this.get_selection_start());
            TextRange blockRange = this.clampRange(selectionRange);
            ArrayList listSpans1 = DisplayUtils.getSpans(this.content, blockRange.start, blockRange.start + blockRange.length, NumberMarginSpan.class);

            // Unindenting happens when firstLine is set, or when a nested list item starts exactly
            // at the block start.
            boolean shouldUnindent = firstLine;
            HashSet types = this.blockTypes;

            for (Object item : listSpans1) {
                NumberMarginSpan listSpans1Item = (NumberMarginSpan) item;
                if (types.contains(listSpans1Item.text)) {
                    this.removeBlockSpan(listSpans1Item);
                }

                int listSpansItemStart = this.content.getSpanStart(listSpans1Item);
                if (!shouldUnindent && blockRange.start == listSpansItemStart && listSpans1Item.level > 0) {
                    shouldUnindent = true;
                }
            }

            if (!shouldUnindent) {
                return;
            }
            ArrayList listSpans2 = DisplayUtils.getSpans(this.content, blockRange.start, blockRange.start + blockRange.length, NumberMarginSpan.class);
            // Spans are edited from the last to the first. If the spans arrive in text order, this
            // means that shortening one line never moves the start of a line that is still waiting
            // to be processed.
            Collections.reverse(listSpans2);

            this.batching = true;
            int offset = 0;
            int top = 0;

            for (Object item : listSpans2) {
                NumberMarginSpan listSpans2Item = (NumberMarginSpan) item;
                String spanName = listSpans2Item.text;
                int unorderedLevel = listSpans2Item.level;
                if (spanName.endsWith("unorderlist") && (unorderedLevel > 0 || firstLine)) {
                    // A top-level line loses two leading characters, such as the "- " of "- item",
                    // which leaves "item". A nested line loses one leading indent character, so
                    // "\t- item" becomes "- item".
                    int trimCount = unorderedLevel == 0 ? 2 : 1;
                    int spanStart = this.content.getSpanStart(listSpans2Item);
                    int spanEnd = this.content.getSpanEnd(listSpans2Item);

                    // remove the deeper nested items that follow this line
                    nested:
                    while (true) {
                        TextRange lineRange = this.getRangeAt(spanStart);
                        if (lineRange == null) {
                            break;
                        }

                        int nextLineStart = lineRange.start + lineRange.length + 1;
                        if (this.content.length() <= nextLineStart) {
                            break;
                        }

                        ArrayList listSpans = DisplayUtils.getSpans(this.content, nextLineStart, this.content.length(), NumberMarginSpan.class);
                        if (listSpans.isEmpty()) {
                            break;
                        }

                        for (Object child : listSpans) {
                            NumberMarginSpan listSpansItem = (NumberMarginSpan) child;
                            if (!listSpansItem.text.endsWith("unorderlist") || listSpansItem.level <= unorderedLevel) {
                                break;
                            }
                            String articleId = (String) this.spanMap.get(listSpansItem.text);
                            if (!TextUtils.isEmpty(articleId)) {
                                this.removeArticle(articleId);
                                // removeArticle changes the text, so the scan starts again from
                                // this line instead of continuing with stale spans.
                                continue nested;
                            }
                        }
                        // Reaching here means nothing deeper was removed in this pass, so the scan
                        // ends.
                        break;
                    }

                    // The span must cover at least trimCount characters, or substring throws.
                    String cleanedText = this.content.subSequence(spanStart, spanEnd).toString().substring(trimCount);

                    this.isInternalEdit = true;
                    // The trailing newline is left out of the replaced range, so the line break
                    // and the lines after it stay where they are.
                    if (cleanedText.endsWith("\n")) {
                        this.replaceRange(spanStart, spanEnd - 1, cleanedText.substring(0, cleanedText.length() - 1), true);
                    } else {
                        this.replaceRange(spanStart, spanEnd, cleanedText, true);
                    }

                    // The line is now trimCount characters shorter, so its old end moves left by
                    // that much. For example, a span from 10 to 20 with a trim of 2 now ends at
                    // 18.
                    int shiftedEnd = spanEnd - trimCount;
                    if (shiftedEnd < this.content.length()) {
                        String itemType = listSpans2Item.text;
                        ArrayList<Integer> childStarts = new ArrayList<>();
                        ArrayList following = DisplayUtils.getSpans(this.content, shiftedEnd, this.content.length(), NumberMarginSpan.class);

                        for (Object next : following) {
                            NumberMarginSpan nextSpan = (NumberMarginSpan) next;
                            String nextFound = nextSpan.text;
                            int nextLevel = nextSpan.level;

                            // Spans of the same type as the trimmed item are skipped. The first
                            // span that is neither that type nor a deeper unordered item ends the
                            // scan.
                            if (!nextFound.equals(itemType)) {
                                if (!nextFound.endsWith("unorderlist") || nextLevel <= unorderedLevel) {
                                    break;
                                }
                                if (types.contains(nextFound)) {
                                    childStarts.add(this.content.getSpanStart(nextSpan));
                                }
                            }
                        }
                        if (!childStarts.isEmpty()) {
                            for (Integer childStart : childStarts) {
                                NumberMarginSpan childSpan = this.findListSpanAt(childStart);
                                if (types.contains(childSpan.text)) {
                                    this.removeBlockSpan(childSpan);
                                }
                            }
                        }

                        ArrayList listSpans3 = DisplayUtils.getSpans(this.content, shiftedEnd, this.content.length(), NumberMarginSpan.class);
                        for (Object next : listSpans3) {
                            NumberMarginSpan nextSpan = (NumberMarginSpan) next;
                            int nextOffsetStart = this.content.getSpanStart(nextSpan);
                            String nextFoundItem = nextSpan.text;
                            int nextFoundLevel = nextSpan.level;

                            if (!nextFoundItem.equals(itemType)) {
                                if (!nextSpan.text.endsWith("unorderlist") || nextFoundLevel <= unorderedLevel) {
                                    break;
                                }
                                // Each deeper child loses one leading character so that it moves
                                // up one level together with its parent. The span start is read
                                // again on every pass, so earlier deletions do not shift it.
                                this.deleteRange(nextOffsetStart, nextOffsetStart + 1);
                            }
                        }
                    }

                    this.isInternalEdit = false;
                    // offset totals the characters removed across all lines. top keeps only the
                    // trim of the line that starts the block.
                    offset += trimCount;
                    if (spanStart == blockRange.start) {
                        top = trimCount;
                    }
                }

                this.batching = false;
            }

            if (offset > 0) {
                selectionRange.start -= top;
                // The start moves left by the trim of the line at the block start. The length
                // shrinks by the total trim minus that part. For example, start 10, length 30, and
                // two lines trimmed by 2 each with the first at the block start gives top 2 and
                // offset 4, so the selection becomes start 8, length 28.
                selectionRange.length = selectionRange.length - offset + top;
            }

            this.refreshAfterEdit(selectionRange);
            int selectionStart = selectionRange.start;
            // The range holds a length, so the end offset passed is start + length.
            this.setSelectionSafe(selectionStart, selectionRange.length + selectionStart);
            this.scrollToSelection();
        }
    }

    /**
     * Without a sheet, the view gets empty content and is disabled. A read-only sheet shows the
     * parsed spannable and disables the view. An editable sheet shows only the plain text.
     */
    public final void loadDocument() {
        Sheet lastSheet = this.sheet;
        if (lastSheet != null) {
            if (lastSheet.loaded && !this.readOnly) {
                lastSheet.unload();
            }
            // Styles are loaded before parseBlock so that the parse uses them.
            MarkdownParser2.getInstance().loadStyles();
            this.initResources();

            if (!TextUtils.isEmpty(this.sheet.text)) {
                // loadingText is true only while the parsed text is being set.
                this.loadingText = true;
                AttributedString parsed = MarkdownParser2.getInstance().parseBlock(-1, this.sheet.text, null, 0);

                // the spannable is built even when only the plain text is shown
                EditableText spannable = this.content = parsed.getSpannable(false);

                if (this.readOnly) {
                    this.setText(spannable);
                } else {
                    this.setText(parsed.text.toString());
                }

                // Clearing history after the load keeps the load itself from being an undoable
                // step.
                this.clipListener.clear();
                this.loadingText = false;
            } else {
                if (this.getEditableText() != null) {
                    this.getEditableText().clear();
                }
                this.content = new EditableText();
            }
            if (this.readOnly) {
                this.setEnabled(false);
            }
            return;
        }
        MarkdownParser2.getInstance().loadStyles();
        this.initResources();
        if (this.getEditableText() != null) {
            this.getEditableText().clear();
        }
        this.content = new EditableText();
        this.setEnabled(false);
    }

    /**
     * Returns true when the key was handled here.
     */
    public final boolean onBackspace() {
        if (!this.applyingRewrite && this.hasSelection()) {
            Reference ref = this.listenerRef;
            if (ref != null && ref.get() != null) {
                this.toggleBlock(false, true);
                // When a listener is present, a whole-document selection of at least five
                // characters is handed to a task on "main", and the key counts as consumed.
                if (this.get_selection_start() == 0 && this.get_selection_end() == this.content.length() && this.content.length() >= 5) {
                    TaskRunner.execute("main", new EditorTask(this, 8));
                    return true;
                }
            }
        }

        // applyingRewrite only skips the hand-off once. Every path past here clears it.
        this.applyingRewrite = false;

        TextRange r = this.getSelectionRange();
        NumberMarginSpan listSpan = this.findListSpanAt(r.start);
        int s = this.get_selection_start();
        int start = r.start;
        TextRange located = null;

        // For a nested unordered item inside span bounds, start moves to the end of that span's
        // range, which is start + length.
        if (this.findSpanBounds(start, null, null) && listSpan != null && listSpan.text.endsWith("unorderlist") && listSpan.level > 0) {
            TextRange sp = this.getSpanRangeAt(start);
            if (sp != null) {
                start = sp.start + sp.length;
            }
        }

        // This only applies with the cursor at that start, no selection, and text before it.
        if (s == start && !this.hasSelection() && r.start > 0) {
            NumberMarginSpan prevSpan = this.findListSpanAt(r.start - 1);
            if (prevSpan != null && prevSpan.text.endsWith("unorderlist") && prevSpan.numbered) {
                // The loop repeats while a LineHeightAdjustSpan still sits just before the cursor.
                for (LineHeightAdjustSpan imgSpan = this.getImageSpanAt(r.start - 1);
                     imgSpan != null; imgSpan = this.getImageSpanAt(r.start - 1)) {
                    NumberMarginSpan imgOwner = this.findListSpanAt(this.content.getSpanStart(imgSpan) - 1);
                    if (imgOwner != null) {
                        this.removeBlockSpan(imgOwner);
                    }
                }
            }
        }

        boolean result;
        end:
        {
            if (r.length != 0 && !this.hasSelection() && listSpan != null) {
                String spanType = listSpan.text;
                span:
                {
                    if (spanType.endsWith("unorderlist")) {
                        int deleteStart = r.start;
                        int trim = s - deleteStart;
                        String prefix = this.content.subSequence(deleteStart, s).toString();
                        int len = prefix.length();

                        // skip the leading tabs and spaces
                        int indent;
                        int next;
                        // indent counts the leading tabs and spaces before the marker. For
                        // example, the prefix "\t- " gives indent 1 and marker "- ".
                        for (indent = 0; indent < len; indent = next) {
                            next = indent + 1;
                            if (!"\t ".contains(prefix.substring(indent, next))) {
                                break;
                            }
                        }

                        String marker;
                        if (indent >= len) {
                            marker = "";
                        } else {
                            marker = prefix.substring(indent);
                        }

                        if (marker.equals("* ") || marker.equals("- ") || marker.equals("+ ") || marker.equals("• ")) {
                            if (this.blockTypes.contains(spanType)) {
                                this.removeBlockSpan(listSpan);
                            }

                            // an indented marker also takes the preceding line break
                            if (deleteStart > 0 && indent > 0 && this.content.charAt(deleteStart - 1) == '\n') {
                                trim++;
                                deleteStart--;
                            }

                            this.deleteRange(deleteStart, deleteStart + trim);
                            // The cursor moves left by exactly what was removed. For example, s 12
                            // with trim 2 lands at 10. With the preceding newline taken as well,
                            // trim becomes 3 and the cursor lands at 9.
                            int shifted = s - trim;
                            this.setSelectionSafe(shifted, shifted);
                            break span;
                        }
                    } else if (spanType.endsWith("orderedlist")) {
                        // At least one digit plus ". " is needed. For example, the prefix "12. "
                        // has length 4 and leaves the number "12".
                        if (s - r.start >= 3) {
                            String prefix = this.content.subSequence(r.start, s).toString();
                            String number = prefix.substring(0, prefix.length() - 2);

                            if (TextUtils.isDigitsOnly(number) && !TextUtils.isEmpty(number) && prefix.endsWith(". ")) {
                                this.deleteRange(r.start, prefix.length() + r.start);
                                int shifted = s - prefix.length();
                                this.setSelectionSafe(shifted, shifted);
                                break span;
                            }
                        }
                    } else if (spanType.endsWith("heading")) {
                        String prefix_1 = this.content.subSequence(r.start, s).toString();

                        // Only one to six hashes followed by a single space count. Any other
                        // prefix falls through to the bracket check.
                        if (prefix_1.equals("# ") || prefix_1.equals("## ") || prefix_1.equals("### ") || prefix_1.equals("#### ")
                                || prefix_1.equals("##### ") || prefix_1.equals("###### ")) {
                            this.deleteRange(r.start, prefix_1.length() + r.start);
                            int shifted = s - prefix_1.length();
                            this.setSelectionSafe(shifted, shifted);
                            break span;
                        }
                    } else if (spanType.endsWith("quote")) {
                        String prefix_2 = this.content.subSequence(r.start, s).toString();

                        if (prefix_2.equals("> ")) {
                            this.deleteRange(r.start, prefix_2.length() + r.start);
                            int shifted = s - prefix_2.length();
                            this.setSelectionSafe(shifted, shifted);
                            break span;
                        }
                    } else if (spanType.endsWith("codeblock")) {
                        String prefix_3 = this.content.subSequence(r.start, s).toString();

                        if (prefix_3.equals("`` ")) {
                            this.deleteRange(r.start, prefix_3.length() + r.start);
                            int shifted = s - prefix_3.length();
                            this.setSelectionSafe(shifted, shifted);
                            break span;
                        }
                    } else if (spanType.endsWith("commentblock")) {
                        String prefix_4 = this.content.subSequence(r.start, s).toString();

                        if (prefix_4.equals("%% ")) {
                            this.deleteRange(r.start, prefix_4.length() + r.start);
                            int shifted = s - prefix_4.length();
                            this.setSelectionSafe(shifted, shifted);
                            break span;
                        }
                    }

                    // The bracket pair check needs the option turned on and a cursor strictly
                    // inside the text, so that both s - 1 and s + 1 are valid offsets.
                    if (!ReadingSettings.getInstance().completeQuotes || s >= this.content.length() || s <= 0) {
                        result = false;
                        break end;
                    }

                    // delete an empty pair of brackets around the cursor
                    String before = this.content.subSequence(s - 1, s).toString();
                    String after = this.content.subSequence(s, s + 1).toString();
                    if (!(before.equals("(") && after.equals(")") || before.equals("（") && after.equals("）")
                            || before.equals("{") && after.equals("}") || before.equals("「") && after.equals("」")
                            || before.equals("[") && after.equals("]") || before.equals("【") && after.equals("】")
                            || before.equals("<") && after.equals(">") || before.equals("《") && after.equals("》"))) {
                        result = false;
                        break end;
                    }
                    // Both brackets go together, and the cursor ends up where the opening bracket
                    // was.
                    this.deleteRange(s - 1, s + 1);
                    this.setSelectionSafe(s - 1, s - 1);
                }
                // Every handled prefix breaks out of the inner block and lands here as consumed.
                result = true;
            } else {
                result = false;
            }
        }

        if (!result) {
            this.toggleBlock(false, false);
            if (this.hasSelection()) {
                this.deleteRange(this.get_selection_start(), this.get_selection_end());
                return true;
            }

            int where = this.get_selection_start();
            // At offset 0 there is nothing to delete, and false is returned.
            if (where > 0) {
                int deleteStart = where - 1;

                // A chip just before the cursor is deleted as a whole. located holds its start and
                // its length.
                ChipSpan chipSpan = this.getSpanAt(deleteStart);
                if (chipSpan != null) {
                    int chipStart = this.content.getSpanStart(chipSpan);
                    int chipEnd = this.content.getSpanEnd(chipSpan);
                    located = new TextRange(chipStart, chipEnd - chipStart);
                }

                if (located != null) {
                    synchronized (this.lock) {
                        // Every list span at the cursor is stripped from content, from the view
                        // text and from activeSpans2. The last name stripped stays in
                        // lastInputName.
                        for (NumberMarginSpan spanAtCursor = this.findListSpanAt(where); spanAtCursor != null; spanAtCursor = this.findListSpanAt(where)) {
                            this.lastInputName = spanAtCursor.text;
                            this.content.removeSpan(spanAtCursor);
                            this.getEditableText().removeSpan(spanAtCursor);
                            this.activeSpans2.remove(spanAtCursor);
                        }

                        // a chip is deleted as a whole
                        this.deleteRange(located.start, located.length + located.start);
                    }
                    return true;
                }

                // keep surrogate pairs together
                if (Character.isLowSurrogate(this.content.charAt(deleteStart)) && deleteStart > 0) {
                    // The high half sits one character earlier, so both halves of the pair are
                    // deleted.
                    deleteStart = where - 2;
                }

                if (this.replaceText(deleteStart, where, "")) {
                    synchronized (this.lock) {
                        for (NumberMarginSpan spanAtCursor = this.findListSpanAt(where); spanAtCursor != null; spanAtCursor = this.findListSpanAt(where)) {
                            this.lastInputName = spanAtCursor.text;
                            this.content.removeSpan(spanAtCursor);
                            this.getEditableText().removeSpan(spanAtCursor);
                            this.activeSpans2.remove(spanAtCursor);
                        }

                        this.deleteRange(deleteStart, where);
                    }
                    return true;
                }
                return true;
            }
        }
        return result;
    }

    /**
     * Replaces the range from offset to mEnd in the view text. The cursor is hidden for the whole
     * edit.
     */
    public final void replaceRange(int offset, int mEnd, String keyTitle, boolean offsetCursor) {
        Editable mbs = this.getEditableText();

        this.setCursorVisible(false);

        this.settingSelection = true;
        // settingSelection is true only around this call, so selection handling can tell that the
        // move comes from here.
        super.setSelection(offset, offset);
        this.settingSelection = false;

        // isLayoutDirty is true only while the replace runs.
        this.isLayoutDirty = true;
        mbs.replace(offset, mEnd, keyTitle);
        this.isLayoutDirty = false;

        if (offsetCursor) {
            // The cursor goes after the inserted text, capped at the text length. For example,
            // offset 5 with "abc" puts it at 8.
            int shifted = keyTitle.length() + offset;
            if (shifted > mbs.length()) {
                shifted = mbs.length();
            }

            this.setSelectionSafe(shifted, shifted);
        }

        this.setCursorVisible(true);
    }

    public final boolean onEnter() {
        // A caret inside a cached chat block is consumed without any edit.
        if (!this.hasSelection() && this.isSelectionInsideSpan()) {
            return true;
        }

        if (!this.applyingRewrite && this.hasSelection()) {
            Reference ref = this.listenerRef;
            if (ref != null && ref.get() != null) {
                this.toggleBlock(false, true);
                if (this.get_selection_start() == 0 && this.get_selection_end() == this.content.length() && this.content.length() >= 5) {
                    // This is the same whole-document hand-off as in onBackspace, with a different
                    // task code.
                    TaskRunner.execute("main", new EditorTask(this, 5));
                    return true;
                }
            }
        }

        this.applyingRewrite = false;

        HashSet list = this.blockTypes;
        TextRange r = this.getSelectionRange();
        boolean result;

        if (r.length != 0) {
            if (this.hasSelection()) {
                NumberMarginSpan listSpan = this.findListSpanAt(r.start);
                // A selection of exactly one newline inside an unordered list is consumed without
                // any edit.
                if (listSpan == null || !listSpan.text.endsWith("unorderlist") || this.get_selection_end() - this.get_selection_start() != 1
                        || this.content.charAt(this.get_selection_start()) != '\n') {
                    result = false;
                } else {
                    result = true;
                }
            } else {
                NumberMarginSpan listSpan = this.findListSpanAt(r.start);
                int offset_2 = this.get_selection_start();
                if (listSpan == null) {
                    result = false;
                } else {
                    String spanName = listSpan.text;
                    int lineEnd = r.start + r.length;

                    if (spanName.endsWith("unorderlist")) {
                        // This only applies when the line ends in a newline and the cursor sits
                        // just before it.
                        if (!this.content.subSequence(r.start, lineEnd).toString().endsWith("\n") || offset_2 != lineEnd - 1) {
                            result = false;
                        } else {
                            if (list.contains(spanName)) {
                                this.removeBlockSpan(listSpan);
                            }

                            int deleteCount = 1;
                            if (lineEnd < this.content.length()) {
                                NumberMarginSpan nextSpan = this.findListSpanAt(lineEnd);
                                if (nextSpan != null && nextSpan.text != null && nextSpan.text.endsWith("unorderlist")) {
                                    if (list.contains(nextSpan.text)) {
                                        this.removeBlockSpan(nextSpan);
                                    }

                                    TextRange blockRange = this.getSpanRangeAt(this.content.getSpanStart(nextSpan));
                                    if (blockRange != null && blockRange.length > 0) {
                                        // The deletion covers the newline plus the following
                                        // item's whole length. For example, a following item of
                                        // length 6 gives a deleteCount of 7.
                                        deleteCount = blockRange.length + 1;
                                    }
                                }
                            }

                            this.deleteRange(offset_2, deleteCount + offset_2);
                            result = true;
                        }
                    } else if (spanName.endsWith("quote")) {
                        if (lineEnd < this.content.length() && lineEnd > 0 && this.content.charAt(lineEnd - 1) == '\n'
                                && offset_2 == lineEnd - 1) {
                            NumberMarginSpan nextSpan = this.findListSpanAt(lineEnd);
                            int deleteCount;
                            TextRange ownerRange;
                            if (nextSpan != null && nextSpan.text.endsWith("quote")
                                    && (ownerRange = this.getSpanRangeAt(this.content.getSpanStart(nextSpan))) != null && ownerRange.length > 0) {
                                deleteCount = ownerRange.length + 1;
                            } else {
                                deleteCount = 1;
                            }
                            this.deleteRange(offset_2, deleteCount + offset_2);
                            result = true;
                        } else {
                            result = false;
                        }
                    } else if (spanName.endsWith("codeblock")) {
                        if (lineEnd < this.content.length() && lineEnd > 0 && this.content.charAt(lineEnd - 1) == '\n'
                                && offset_2 == lineEnd - 1) {
                            NumberMarginSpan nextSpan = this.findListSpanAt(lineEnd);
                            int deleteCount;
                            TextRange ownerRange;
                            if (nextSpan != null && nextSpan.text.endsWith("codeblock")
                                    && (ownerRange = this.getSpanRangeAt(this.content.getSpanStart(nextSpan))) != null && ownerRange.length > 0) {
                                deleteCount = ownerRange.length + 1;
                            } else {
                                deleteCount = 1;
                            }
                            this.deleteRange(offset_2, deleteCount + offset_2);
                            result = true;
                        } else {
                            result = false;
                        }
                    } else if (spanName.endsWith("commentblock") && lineEnd < this.content.length()) {
                        if (lineEnd > 0 && this.content.charAt(lineEnd - 1) == '\n' && offset_2 == lineEnd - 1) {
                            NumberMarginSpan nextSpan = this.findListSpanAt(lineEnd);
                            int deleteCount;
                            TextRange ownerRange;
                            if (nextSpan != null && nextSpan.text.endsWith("commentblock")
                                    && (ownerRange = this.getSpanRangeAt(this.content.getSpanStart(nextSpan))) != null && ownerRange.length > 0) {
                                deleteCount = ownerRange.length + 1;
                            } else {
                                deleteCount = 1;
                            }
                            this.deleteRange(offset_2, deleteCount + offset_2);
                            result = true;
                        } else {
                            result = false;
                        }
                    } else {
                        result = false;
                    }
                }
            }
        } else {
            result = false;
        }

        if (!result) {
            this.toggleBlock(true, false);
            if (this.hasSelection()) {
                this.deleteRange(this.get_selection_start(), this.get_selection_end());
                return true;
            }

            int where = this.get_selection_start();
            // List spans at the cursor are removed, but result stays false.
            if (where >= 0) {
                synchronized (this.lock) {
                    for (NumberMarginSpan spanAtCursor = this.findListSpanAt(where); spanAtCursor != null; spanAtCursor = this.findListSpanAt(where)) {
                        this.lastInputName = spanAtCursor.text;
                        this.content.removeSpan(spanAtCursor);
                        this.getEditableText().removeSpan(spanAtCursor);
                        this.activeSpans2.remove(spanAtCursor);
                    }
                }
                return result;
            }
        }
        return result;
    }

    /**
     * The range holds a start and a length, so the end offset is start + length.
     */
    public final void replaceSpanText(TextRange range, String text) {
        this.replaceRange(range.start, range.length + range.start, text, true);
    }

	/**
	 * Scans the margin spans from pos to the end of the content to find where the block run stops,
	 * then deletes pos up to that point. Only a non-heading span whose text equals kind sets
	 * level, and nothing is deleted while level stays -1.
	 */
	public final void toggleBlockStyle(int pos, String kind) {
		ArrayList<String> removed = new ArrayList<>();
		ArrayList<NumberMarginSpan> blocks = DisplayUtils.getSpans(content, pos, content.length(), NumberMarginSpan.class);
		int startPos = -1;
		int level = -1;
		// after a matching heading, one following block of at most one character is passed over
		boolean afterHeading = false;
		for (NumberMarginSpan block : blocks) {
			int spanStart = content.getSpanStart(block);
			int spanEnd = content.getSpanEnd(block);
			boolean stop = false;
			if (block.text.equals(kind)) {
				if (kind.endsWith("heading")) {
					afterHeading = true;
					level = -1;
				} else {
					removed.add(block.text);
					level = block.level;
					afterHeading = false;
				}
			} else {
				if (block.text.endsWith("unorderlist")) {
					// Deeper unorderlist spans belong to the matched block and are taken in. One
					// at the same or a shallower level ends the run. For example, a match at level
					// 1 takes in an unorderlist at level 2 and stops at the next one at level 1.
					if (block.level > level) {
						removed.add(block.text);
					} else {
						stop = true;
					}
				} else if (!afterHeading || (spanEnd - spanStart) > 1) {
					stop = true;
				}
				afterHeading = false;
			}
			if (stop) {
				startPos = spanStart;
				break;
			}
		}

		// If no span stopped the scan, the deletion runs to the end of the content.
		if (startPos < 0) {
			startPos = content.length();
		}
		// TextRange here holds a start and a length in end, so start + end is the exclusive end of
		// the range.
		TextRange textRange = (level >= 0) ? new TextRange(pos, startPos - pos) : null;
		if (textRange != null) {
			if (!removed.isEmpty()) {
				for (String s : removed) {
					blockTypes.remove(s);
				}
			}
			// Records whether the list span just past the deleted range has its type in
			// blockTypes. After the delete, the span now at the range start gets that type back
			// and the text is restyled.
			boolean hasList = false;
			// findListSpanAt is only asked about a position inside the content.
			if (((textRange.start + textRange.length) < content.length())) {
				NumberMarginSpan listSpan = findListSpanAt((textRange.start + textRange.length));
				if (listSpan != null) {
					hasList = blockTypes.contains(listSpan.text);
				}
			}

			deleteRange(textRange.start, (textRange.start + textRange.length));
			if (hasList) {
				NumberMarginSpan listSpan = findListSpanAt(textRange.start);
				if (listSpan != null) {
					blockTypes.add(listSpan.text);
					restyleVisibleText();
				}
			}
		}
	}

	/**
	 * Rebuilds every paint, bitmap and inset from the current theme and reading settings, then
	 * clears the block, heading and search state and asks the listener to refresh and hide the
	 * keyboard.
	 */
	public final void initResources() {
		if (!DisplayUtils.isTablet() && !readOnly) {
			// Only phones in editable mode set ImageRef.UNSET_VALUE, to the screen width minus the
			// horizontal padding.
			ImageRef.UNSET_VALUE = wm_Application.getScreenWidth() - getPaddingLeft() - getPaddingRight();
		}

		textPaint = new TextPaint();
		textPaint.setColor(ThemeManager.getInstance().defaultTheme.getSecondaryTextColor());
		textPaint.setTextSize(DisplayUtils.dpToPx(12f, true));

		quotePaint2 = new TextPaint();
		quotePaint2.setColor(ThemeManager.getInstance().defaultTheme.bodyTextColor());
		quotePaint2.setTextSize(bulletIndent);
		quotePaint2.setTypeface(ReadingSettings.getInstance().monoTypefaceAlt);

		codePaint3 = new TextPaint();
		codePaint3.setColor(ThemeManager.getInstance().defaultTheme.bodyTextColor());
		codePaint3.setTextSize(DisplayUtils.dpToPx(11f, true));
		codePaint3.setTypeface(ReadingSettings.getInstance().monoTypeface);

		boldIcon = BitmapFactory.decodeResource(getResources(), ThemeManager.getInstance().commentsIconRes);
		bulletIcon = BitmapFactory.decodeResource(getResources(), ThemeManager.getInstance().bulletIconRes);
		expandedBitmap = BitmapFactory.decodeResource(getResources(), ThemeManager.getInstance().tableButtonIconRes);
		checkedBitmap = BitmapFactory.decodeResource(getResources(), ThemeManager.getInstance().bulletFoldedIconRes);
		collapsedBitmap = BitmapFactory.decodeResource(getResources(), ThemeManager.getInstance().mindmapButtonIconRes);

		fillPaint = new Paint();
		fillPaint.setStyle(Paint.Style.FILL);

		cursorPaint2 = new Paint();
		cursorPaint2.setStyle(Paint.Style.FILL);
		cursorPaint2.setColor(ThemeManager.getInstance().defaultTheme.highlightColor());

		float dashSize = DisplayUtils.dpToPx(4f, true);
		backgroundPaint = new Paint();
		backgroundPaint.setStyle(Paint.Style.STROKE);
		backgroundPaint.setColor(ThemeManager.getInstance().defaultTheme.listItemColor());
		backgroundPaint.setPathEffect(new DashPathEffect(new float[]{dashSize, dashSize}, 0));
		backgroundPaint.setStrokeWidth(hairlineWidth);

		quotePaint = new TextPaint();
		quotePaint.setColor(ThemeManager.getInstance().defaultTheme.inputBackgroundColor());
		quotePaint.setTextSize(DisplayUtils.dpToPx(17f, true));

		codePaint = new TextPaint();
		codePaint.setColor(ThemeManager.getInstance().defaultTheme.canvasLineColor());
		codePaint.setTextSize(DisplayUtils.dpToPx(17f, true));

		listPaint = new TextPaint();
		listPaint.setColor(ThemeManager.getInstance().defaultTheme.getSecondaryTextColor());
		listPaint.setTextSize(DisplayUtils.dpToPx(16f, true));

		backgroundPaint2 = new Paint();
		backgroundPaint2.setStyle(Paint.Style.STROKE);
		backgroundPaint2.setColor(ThemeManager.getInstance().defaultTheme.borderColor());
		backgroundPaint2.setStrokeWidth(hairlineWidth);

		cursorPaint = new Paint();
		cursorPaint.setStyle(Paint.Style.FILL);
		cursorPaint.setColor(ThemeManager.getInstance().defaultTheme.progressFillColor());

		hintPaint = new TextPaint();
		hintPaint.setColor(ThemeManager.getInstance().defaultTheme.getHintTextColor());
		hintPaint.setTextSize(DisplayUtils.dpToPx(15f, true));

		codePaint2 = new TextPaint();
		switch (ThemeManager.getInstance().defaultTheme.themeMode) {
			case 0:
				codePaint2.setColor(Color.rgb(255, 255, 255));
				break;
			default:
				codePaint2.setColor(Color.rgb(255, 255, 255));
				break;
		}
		codePaint2.setTextSize(DisplayUtils.dpToPx(15f, true));

		placeholderBitmaps[0] = BitmapFactory.decodeResource(getResources(), pro.renbevio.android.R.mipmap.ai_thinking1);
		placeholderBitmaps[1] = BitmapFactory.decodeResource(getResources(), pro.renbevio.android.R.mipmap.ai_thinking2);
		placeholderBitmaps[2] = BitmapFactory.decodeResource(getResources(), pro.renbevio.android.R.mipmap.ai_thinking3);
		iconFrames[0] = BitmapFactory.decodeResource(getResources(), ThemeManager.getInstance().aiUnfoldIconRes);
		iconFrames[1] = BitmapFactory.decodeResource(getResources(), ThemeManager.getInstance().aiDiscardIconRes);
		iconFrames[2] = BitmapFactory.decodeResource(getResources(), pro.renbevio.android.R.mipmap.ai_keep);
		backgroundBitmap = BitmapFactory.decodeResource(getResources(), ThemeManager.getInstance().aiCloseIconRes);

		borderPaint = new Paint();
		borderPaint.setColor(ThemeManager.getInstance().defaultTheme.borderStrongColor());
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(2.0f);

		dividerPaint = new Paint();
		dividerPaint.setColor(ThemeManager.getInstance().defaultTheme.dividerColor());
		dividerPaint.setStyle(Paint.Style.STROKE);
		dividerPaint.setStrokeWidth(1.0f);

		borderPaint2 = new Paint();
		borderPaint2.setColor(ThemeManager.getInstance().defaultTheme.backgroundColor());
		borderPaint2.setStyle(Paint.Style.FILL);

		inlineIconPaint = new Paint();
		inlineIconPaint.setColorFilter(new PorterDuffColorFilter(ThemeManager.getInstance().defaultTheme.idleIconColor(), PorterDuff.Mode.SRC_ATOP));

		linePaint = new Paint();
		linePaint.setColorFilter(new PorterDuffColorFilter(ThemeManager.getInstance().defaultTheme.idleIconColor(), PorterDuff.Mode.SRC_ATOP));

		AttributedString heading = new AttributedString("H1");
		TextSpan headingSpan = new TextSpan(0, 0, null, false, false, false, false, 12, false);
		headingSpan.start = 0;
		headingSpan.length = heading.text.length();
		heading.addSpan(headingSpan);
		// The insets are measured from rendered sample strings, so they follow the typeface and
		// size in use.
		headingIconInset = DisplayUtils.measureWidth(heading.getSpannable(true));

		AttributedString quote = new AttributedString("“");
		TextSpan quoteSpan = new TextSpan(0, 0, ReadingSettings.getInstance().monoTypefaceAlt, false, false, false, false, 20, false);
		quoteSpan.start = 0;
		quoteSpan.length = quote.text.length();
		quote.addSpan(quoteSpan);
		quoteIconInset = DisplayUtils.measureWidth(quote.getSpannable(true));
		leftInset = DisplayUtils.measureHeight(quote.getSpannable(true));

		AttributedString code = new AttributedString("</>");
		TextSpan codeSpan = new TextSpan(0, 0, ReadingSettings.getInstance().monoTypeface, false, false, false, false, 11, false);
		codeSpan.start = 0;
		codeSpan.length = code.text.length();
		code.addSpan(codeSpan);
		codeIconInset = DisplayUtils.measureWidth(code.getSpannable(true));
		topInset = DisplayUtils.measureHeight(code.getSpannable(true));
		// Half the line spacing, rounded. A spacing of 7 gives round(3.5) = 4.
		bottomInset = Math.round(MarkdownParser2.getInstance().defaultPadding / 2.0f);

		setTextSize(TypedValue.COMPLEX_UNIT_SP, ReadingSettings.getInstance().bodySize);
		setTypeface(ReadingSettings.getInstance().regularTypeface);
		setLineSpacing(MarkdownParser2.getInstance().defaultPadding, 1.0f);
		setTextColor(ThemeManager.getInstance().defaultTheme.titleTextColor());
		setBackgroundColor(ThemeManager.getInstance().defaultTheme.backgroundColor());

		// The text model is created only once, so running this again keeps the content.
		if (content == null) content = new EditableText();
		// The cursor drawable and the handle getters need API 29. Older devices keep the default
		// cursor and handles.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			cursorDrawable = new ShapeDrawable(new CursorDrawable(this, 0));
			setTextCursorDrawable(cursorDrawable);

			Drawable selectHandleLeft = getTextSelectHandleLeft();
			if (selectHandleLeft != null) {
				selectHandleLeft.setColorFilter(new BlendModeColorFilter(ThemeManager.getInstance().defaultTheme.accentColor(), BlendMode.SRC_IN));
			}
			Drawable selectHandleRight = getTextSelectHandleRight();
			if (selectHandleRight != null) {
				selectHandleRight.setColorFilter(new BlendModeColorFilter(ThemeManager.getInstance().defaultTheme.accentColor(), BlendMode.SRC_IN));
			}
			Drawable selectHandle = getTextSelectHandle();
			if (selectHandle != null) {
				selectHandle.setColorFilter(new BlendModeColorFilter(ThemeManager.getInstance().defaultTheme.accentColor(), BlendMode.SRC_IN));
			}
		}

		blockTypes.clear();
		headingIndex.clear();
		attachments.clear();
		lastSearchQuery = null;
		if (listenerRef != null && listenerRef.get() != null) {
			listenerRef.get().refresh();
			listenerRef.get().hideKeyboard();
		}
	}

	/**
	 * Nothing changes when replaceText returns false.
	 */
	public final void deleteRange(int pos, int endPos) {
		if (!replaceText(pos, endPos, "")) {
			return;
		}

		Editable editable = getEditableText();
		// The selection is collapsed to pos before the delete, so it never points past the
		// shortened text. settingSelection marks that move as programmatic.
		setCursorVisible(false);
		settingSelection = true;
		super.setSelection(pos, pos);
		settingSelection = false;

		editable.delete(pos, endPos);
		// Clamps pos when the delete left the text shorter than pos.
		if (pos > editable.length()) {
			pos = editable.length();
		}
		setSelectionSafe(pos, pos);
		setCursorVisible(true);
	}

	/**
	 * Does nothing when the requested size equals the current one, which is the caption or else
	 * the default image size.
	 */
	public final void insertImage(String size, ImageAttachmentSpan span) {
		ImageBlock model = span.model;
		String linkSize = TextUtils.isEmpty(model.caption) ? ReadingSettings.getInstance().getImageSize() : model.caption;
		if (size.equals(linkSize)) return;

		int start = get_selection_start();
		int end = get_selection_end();
		int cursorPos = start;
		// For alt "a", query "q", a 100x50 image and size "m", this is "![img:a?q?100x50?m]". That
		// is 19 characters, so the cursor lands at start + 19.
		String replacement = "![img:" + model.alt + "?" + model.query + "?" + model.width + "x" + model.height + "?" + size + "]";
		replaceRange(start, (cursorPos + (end - start)), replacement, true);
		int newCursorPos = cursorPos + replacement.length();
		setSelectionSafe(newCursorPos, newCursorPos);
		scrollToSelection();
	}

	/**
	 * Works in two passes. The first records each ColorSpan start and strips the span from
	 * content, the editable and activeSpans2. The second rebuilds the text at each recorded
	 * position.
	 */
	public final void reloadImageSpans() {
		ArrayList<ColorSpan> spans = DisplayUtils.getSpans(content, 0, content.length(), ColorSpan.class);
		ArrayList<Integer> updates = new ArrayList<>();

		for (ColorSpan colorSpan : spans) {
			int spanEnd = content.getSpanStart(colorSpan);
			updates.add(spanEnd);
			// isInternalEdit is set around each mutation so that change handling can tell these
			// edits apart from user input.
			isInternalEdit = true;
			content.removeSpan(colorSpan);
			getEditableText().removeSpan(colorSpan);
			activeSpans2.remove(colorSpan);
			isInternalEdit = false;
		}
		for (Integer pos : updates) {
			TextRange textRange = getRangeAt(pos);
			if (textRange != null) {
				insertLength = 0;
				String wordAt = getWordAt(pos);
				isInternalEdit = true;
				replaceSpanText(textRange, wordAt);
				isInternalEdit = false;

				saveChanges(textRange);
			}
		}
	}

	/**
	 * Clamps both ends into 0..content.length() and never lets end fall before start. The call is
	 * ignored only when both ends are negative. With length 20, (-3, 50) becomes (0, 20) and (15,
	 * 10) becomes (15, 15).
	 */
	public final void setSelectionSafe(int start, int end) {
		if (start < 0 && end < 0) return;
		if (start < 0) start = 0;
		if (end < 0) end = 0;
		if (start > content.length()) start = content.length();
		if (end > content.length()) end = content.length();
		if (end < start) end = start;
		setSelection(start, end);
	}

	/**
	 * Writes the selection start and the scroll offset into the sheet row keyed by guid. The sync
	 * timer is reset even when no loaded sheet exists.
	 */
	public final void saveSheetState() {
		if (sheet != null && sheet.loaded) {
			sheet.saveToDatabase();
			int start = get_selection_start();
			sheet.localVersion = start;
			sheet.wordCount = getScrollY();
			SheetDatabase database = SheetDatabase.getInstance();
			Monitor monitor = database.lock;
			monitor.enter();
			String query = "UPDATE sheets set pos = ?, scroll_pos = ? where guid = ?";
			database.query(query, new String[]{String.valueOf(sheet.localVersion),
					String.valueOf(sheet.wordCount), sheet.guid});
			monitor.leave();
		}
		SyncManager.getInstance().resetTimer();
	}

	/**
	 * Match starts are cached in attachments and recomputed only when the query changes other than
	 * in case. Matches for which findSpanBounds returns true are skipped.
	 */
	public final boolean selectSearchMatch(String query, boolean reverse, BoolRef hasPrev,
									 BoolRef hasNext) {
		hasPrev.value = false;
		hasNext.value = false;
		if (TextUtils.isEmpty(query)) {
			attachments.clear();
			lastSearchQuery = null;
			return false;
		}
		if (lastSearchQuery == null || !lastSearchQuery.equalsIgnoreCase(query)) {
			attachments.clear();
			// the query is searched as literal text
			Pattern pattern = Pattern.compile(Pattern.quote(query), Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(content);
			while (matcher.find()) {
				if (!findSpanBounds(matcher.start(), null, null)) {
					String subsequence = content.subSequence(matcher.start(),
							matcher.end()).toString();
					if (subsequence.equalsIgnoreCase(query)) {
						attachments.add(matcher.start());
					}
				}
			}
			lastSearchQuery = query;
		}

		if (!attachments.isEmpty()) {
			int cursor = reverse ? get_selection_start() : get_selection_end();

			int matchPos = -1;

			if (cursor < 0) {
				matchPos = 0;
				if (listenerRef != null && listenerRef.get() != null) {
					listenerRef.get().onClose();
				}
				matchPos = attachments.get(matchPos);
				if (attachments.size() > 1) hasNext.value = true;
			} else if (reverse) {
				for (int i = attachments.size() - 1; i >= 0; i--) {
					int candidate = attachments.get(i);

					if ((candidate + query.length()) <= cursor) {
						matchPos = candidate;
						if (i > 0) hasPrev.value = true;
						if (i < attachments.size() - 1) hasNext.value = true;

						break;
					}
				}

			} else {
				for (int i = 0; i < attachments.size(); i++) {
					int candidate = attachments.get(i);

					if (candidate >= cursor) {
						matchPos = candidate;
						if (i > 0) hasPrev.value = true;
						if (i < attachments.size() - 1) hasNext.value = true;

						break;
					}
				}
			}

			// When no match lies in the search direction, the search wraps to the first match.
			if (matchPos < 0 && !attachments.isEmpty()) {
				matchPos = attachments.get(0);
				if (attachments.size() > 1) hasNext.value = true;
			}
			if (matchPos >= 0) {
				final int finalMatchPos = matchPos;
				// The selection itself is applied by a task on the main runner.
				TaskRunner.execute("main", new UiTask(this, finalMatchPos, query, reverse));
				return true;
			}
		}
		return false;
	}

	/**
	 * Re-parses the replaced text as one block and swaps it into content over
	 * deleteStart..deleteEnd, all under lock.
	 */
	public final void replaceTextRange(int deleteStart, int deleteEnd, int replaceStart,
									int replaceEnd, int insertEnd) {
		synchronized (lock) {
			NumberMarginSpan markerSpan = findListSpanAt(deleteStart);
			String replacedText = getEditableText().subSequence(replaceStart, replaceEnd).toString();
			// A single trailing newline does not count. "abc\n" is one block, while "a\nb" is
			// several.
			boolean multiBlock = replacedText.endsWith("\n") ? (replacedText.substring(0,
					replacedText.length() - 1).contains("\n")) : replacedText.contains("\n");
			// The block type carried over is the marker span's text when a node is being appended.
			// Otherwise it is also the marker span's text for a single-block edit with no change
			// during the edit. Failing both, it falls back to lastInputName.
			String alignment = (appendingNode) && (markerSpan != null) ? markerSpan.text :
					((!multiBlock && !changedDuringEdit) && (markerSpan != null) ?
							markerSpan.text : (lastInputName != null) ? lastInputName : null);
			// These one-shot flags are reset on every call, whichever branch used them.
			lastInputName = null;
			changedDuringEdit = false;
			if (appendingNode) {
				appendingNode = false;
			}
			Editable buffer = getEditableText();

			ArrayList<ColorSpan> spans = DisplayUtils.getSpans(buffer, 0, buffer.length(), ColorSpan.class);
			TextRange selectRange = !spans.isEmpty() ?
					new TextRange(buffer.getSpanStart(spans.get(0)),
							buffer.getSpanEnd(spans.get(0)) - buffer.getSpanStart(spans.get(0))) : null;

			// The range is made relative to replaceStart. A span starting at 0 yields no range.
			if (selectRange != null) {
				selectRange = (selectRange.start > 0) ?
						new TextRange(selectRange.start - replaceStart, selectRange.length) :
						null;
			}
			if (insertLength > 0) {
				if (selectRange != null) {
					reloadImageSpans();
				}
				// A pending insert overrides the span range with (insertEnd - deleteStart,
				// insertLength). With neither, (-1, 0) stands for no range.
				selectRange = new TextRange(insertEnd - deleteStart, insertLength);
				insertLength = 0;
			} else if (selectRange == null) {
				selectRange = new TextRange(-1, 0);
			}

			String text = replacedText;
			AttributedString attrStr = MarkdownParser2.getInstance().parseBlock(selectRange.start, text, alignment, selectRange.length);

			// ignoreChanges stays true while spans are stripped and content is replaced.
			ignoreChanges = true;

			if (markerSpan != null) {
				content.removeSpan(markerSpan);
				buffer.removeSpan(markerSpan);
				activeSpans2.remove(markerSpan);
			}
			ArrayList<Object> newSpans = DisplayUtils.getSpans(content, deleteStart, deleteEnd, Object.class);
			if (!newSpans.isEmpty()) {
				for (Object span : newSpans) {
					// An insertion (empty range) keeps the spans that end there: they are the
					// paragraph's above.
					if (deleteStart == deleteEnd && content.getSpanEnd(span) == deleteStart && content.getSpanStart(span) < deleteStart) {
						continue;
					}
					content.removeSpan(span);
					// ChipSpans leave content but stay in the editable and are collected in
					// activeSpans. All other spans are removed from both.
					if (span instanceof ChipSpan) {
						activeSpans.add((ChipSpan) span);
					} else {
						buffer.removeSpan(span);
						activeSpans2.remove(span);
					}
					if (span instanceof NumberMarginSpan) {
						blockTypes.remove((((NumberMarginSpan) span).text));
					}
				}
			}
			content.replace(deleteStart, deleteEnd, attrStr.getSpannable(false));
			ignoreChanges = false;
		}
	}

	/**
	 * 对 start 开始的行块应用样式：其后层级更深的无序列表项合并为一个块，并清除块内的行内样式
	 */
	public final void applyBlockStyle(int start, int level, String type, boolean moveCursor) {
		if (overlapsSpan(start, start)) {
			return;
		}
		blockTypes.add(type);
		// Start and end begin inverted, so if no span qualifies, rangeEnd > rangeStart fails and
		// only the highlight task runs.
		int rangeStart = content.length();
		int rangeEnd = -1;
		ArrayList spans = DisplayUtils.getSpans(content, start, content.length(), NumberMarginSpan.class);
		if (!spans.isEmpty()) {
			for (Object o : spans) {
				NumberMarginSpan span = (NumberMarginSpan) o;
				if (span.text.equals(type)) {
					continue;
				}
				if (!(span.text.endsWith("unorderlist") && span.level > level)) {
					break;
				}
				int spanStart = content.getSpanStart(span);
				if (spanStart < rangeStart) {
					rangeStart = spanStart;
				}
				int spanEnd = content.getSpanEnd(span);
				if (spanEnd > rangeEnd) {
					rangeEnd = spanEnd;
				}
				span.numbered = true;
			}
		}
		if (rangeEnd > rangeStart) {
			Editable editable = getEditableText();
			// Style spans are removed from both content and the editable, and from activeSpans2,
			// so the three stay in sync.
			ArrayList inner = DisplayUtils.getSpans(content, rangeStart, rangeEnd, Object.class);
			for (Object span : inner) {
				if (TextSpan.SUPPORTED_SPANS.contains(span.getClass())) {
					content.removeSpan(span);
					editable.removeSpan(span);
					activeSpans2.remove(span);
					continue;
				}
				if (span instanceof ChipSpan) {
					((ChipSpan) span).pinned = true;
				}
			}
			LineHeightAdjustSpan adjust = new LineHeightAdjustSpan();
			// 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE: text typed at either edge does not extend
			// the merged block.
			editable.setSpan(adjust, rangeStart, rangeEnd, 33);
			content.setSpan(adjust, rangeStart, rangeEnd, 33);
			activeSpans2.add(adjust);
			if (rangeEnd < editable.length() - 1) {
				ArrayList after = DisplayUtils.getSpans(editable, rangeEnd + 1, editable.length(), NumberMarginSpan.class);
				for (Object o : after) {
					NumberMarginSpan span = (NumberMarginSpan) o;
					// Each later block span is set again on the same bounds with flag 17
					// (SPAN_INCLUSIVE_EXCLUSIVE), so text typed at its start joins it.
					editable.setSpan(span, editable.getSpanStart(span), editable.getSpanEnd(span), 17);
				}
			}
		}
		TaskRunner.execute("main", new HighlightTask(this, moveCursor, start, 1));
	}

	public final void refreshSelectionState() {
		if (!isSelectionChanged) {
			isSelectionChanged = true;
		}

		// 光标不可见时关闭浮动栏
		// A selection set while the screen is created comes before the first layout, with no line
		// to test yet.
		if (getLayout() != null && !isOffsetVisible(get_selection_start())) {
			ActionMode mode = this.actionMode;
			if (mode != null) {
				mode.finish();
				this.actionMode = null;
			}
		}

		restyleVisibleText();
	}

	public final LineHeightAdjustSpan getImageSpanAt(int start) {
		int s = lineStartOf(start, content);
		ArrayList spans = DisplayUtils.getSpans(content, s, Math.min(s + 1, content.length()), LineHeightAdjustSpan.class);
		if (!spans.isEmpty()) {
			if (spans.size() > 1)
				spans.sort(new com.google.android.material.button.SpanStartComparator(this, 1));

			return (LineHeightAdjustSpan) spans.get(0);
		}
		return null;
	}

	/**
	 * 选区恰好覆盖一个 ChipSpan 时返回它
	 */
	public final ChipSpan getSelectedSpan() {
		if (get_selection_start() < 0 || !hasSelection()) {
			return null;
		}
		ChipSpan span = getSpanAt(get_selection_start());
		if (span != null) {
			int start = content.getSpanStart(span);
			int end = content.getSpanEnd(span);
			if (start == get_selection_start() && end == get_selection_end()) {
				return span;
			}
		}
		return null;
	}

	/** 滚动到当前选区 */
	public final void scrollToSelection() {
		// Needs a built, clean layout and a live listener; otherwise nothing scrolls.
		if (get_selection_start() < 0 || getLayout() == null || isLayoutDirty) {
			return;
		}
		if (listenerRef == null || listenerRef.get() == null) {
			return;
		}

		int targetY = get_selected_range_top();
		int targetBottom = get_selected_range_bottom();

		Rect rect = new Rect();
		getLocalVisibleRect(rect);
		rect.top -= getPaddingTop();
		rect.bottom = rect.top + ((EditorListener) listenerRef.get()).getLevel();
		// The usable viewport starts scaledBaseHeight below the visible top and spans getLevel()
		// pixels from it.
		rect.top += MarkdownParser2.getInstance().scaledBaseHeight;
		int diff = 0;

		if (targetY >= rect.top && targetBottom <= rect.bottom) {
			// 完全在视口内，不动
			diff = 0;
		} else if (targetY <= rect.top && anchorAtStart == true) {
			// 上方溢出
			int currentBaseline = rect.top;
			diff = targetY - currentBaseline;

		} else {
			// 下方溢出
			diff = targetBottom - rect.bottom;
		}

		anchorAtStart = false;
		if (diff != 0) {
			((EditorListener) listenerRef.get()).setFontSize(diff);
		}
	}

	/**
	 * 有选区时：选区涉及的行块是否全部为无序列表；无选区时：光标所在行块是否为无序列表
	 */
	public final boolean isInUnorderedList() {
		if (hasSelection()) {
			int selStart = get_selection_start();
			int selEnd = get_selection_end();

			int startWord = lineStartOf(selStart, content);
			// The +1 takes in the block under the selection end, clamped to the text length. No
			// block spans in range counts as unordered.
			int endWord = lineStartOf(selEnd, content) + 1;
			if (endWord > content.length()) endWord = content.length();

			ArrayList spans = DisplayUtils.getSpans(content, startWord, endWord, NumberMarginSpan.class);
			if (spans.isEmpty()) {
				return true;
			}

			for (Object span : spans) {
				NumberMarginSpan s = (NumberMarginSpan) span;
				if (!s.text.endsWith("unorderlist")) {
					return false;
				}
			}
			return true;
		} else {
			NumberMarginSpan lastActiveSpan = findListSpanAt(get_selection_start());
			if (lastActiveSpan != null && lastActiveSpan.text.endsWith("unorderlist")) {
				return true;
			}
			return false;
		}
	}

	public final void reformatSpans(boolean needRemoveEmpty, boolean needInsertTail, boolean needRevertTaggedText) {
		if (!isEnabled()) {
			return;
		}
		ArrayList spans2 = DisplayUtils.getSpans(content, 0, content.length(), PageSpan.class);
		if (!spans2.isEmpty()) {
			// Spans are handled back to front, so removing or inserting text behind them leaves
			// the offsets of spans not yet visited valid.
			Collections.reverse(spans2);
			for (Object span : spans2) {
				PageSpan item = (PageSpan) span;
				String guid = item.source.alt;
				LinkInfo info = (LinkInfo) spanCache.get(guid);
				int cs, ms, me;
				if (info != null) {
					cs = info.contentStart;
					ms = info.markerStart;
					me = info.end;
				} else {
					// 缓存没命中时通过 span 本身找回位置
					ms = content.getSpanStart(item);
					me = content.getSpanEnd(item);
					// On a cache miss, the content start lies name-length characters before the
					// marker; -1 when the marker sits too close to the start, and then no refresh
					// runs.
					if (ms >= item.getName().length()) {
						cs = ms - item.getName().length();
					} else {
						cs = -1;
					}
				}

				if (ms >= 0 && me > ms) {
					applyingRewrite = true;
					isInternalEdit = true;
					replaceRange(ms, me, "", true);
					isInternalEdit = false;
					if (cs >= 0) refreshAfterEdit(new TextRange(cs, 0));
					applyingRewrite = false;
				}

				AiChatManager manager = AiChatManager.getInstance();
				((HashMap) manager.cache).remove(guid);
				((HashMap) manager.callbackRef).remove(guid);
			}
		}

		// isInternalEdit and batching stay set for every rewrite below, and are cleared before the
		// single full-text refresh.
		isInternalEdit = true;
		batching = true;
		if (needRevertTaggedText) {
			ArrayList spans = DisplayUtils.getSpans(content, 0, content.length(), NumberMarginSpan.class);
			Collections.reverse(spans);
			for (Object span : spans) {
				NumberMarginSpan a = (NumberMarginSpan) span;
				int begin2 = content.getSpanStart(a);
				int end2 = content.getSpanEnd(a);
				// Code blocks are skipped, so their text is never reparsed as markdown.
				if (a.text.endsWith("_codeblock")) {
					continue;
				}
				String text = content.subSequence(begin2, end2).toString();
				AttributedString as = MarkdownParser2.getInstance().parseBlock(-1, text, null, 0);
				as.visitReversed(new StyledTextAction(this, begin2, as, text));
			}
		}

		if (needRemoveEmpty) {
			// 删除空的普通行、引用行和注释块行
			ArrayList spans = DisplayUtils.getSpans(content, 0, content.length(), NumberMarginSpan.class);
			Collections.reverse(spans);
			for (Object span : spans) {
				NumberMarginSpan a = (NumberMarginSpan) span;
				int a_begin = content.getSpanStart(a);
				int a_end = content.getSpanEnd(a);
				CharSequence subtext = content.subSequence(a_begin, a_end);
				boolean edge = false;
				if (a.text.endsWith("normal")) {
					if ("\n".equals(subtext.toString())) {
						edge = true;
					}
				} else if (a.text.endsWith("quote")) {
					if ("> \n".equals(subtext.toString())) {
						edge = true;
					}
				} else if (a.text.endsWith("commentblock")) {
					if ("%% \n".equals(subtext.toString())) {
						edge = true;
					}
				}

				if (edge) {
					deleteRange(a_begin, a_end);
				}
			}
		}
		if (needInsertTail) {
			// 相邻两个非空行块之间补一个空行
			ArrayList spans = DisplayUtils.getSpans(content, 0, content.length(), NumberMarginSpan.class);
			Collections.reverse(spans);
			// lastEmpty starts true, so nothing is added after the final block. Each later pass
			// inserts at the end of the current block, i.e. before the block visited just before
			// it.
			boolean lastEmpty = true;
			String last_t = "";
			for (Object span : spans) {
				NumberMarginSpan a = (NumberMarginSpan) span;

				int a_begin = content.getSpanStart(a);
				int a_end = content.getSpanEnd(a);
				String t = "";
				if (a.text.endsWith("quote")) {
					t = "> ";
				} else if (a.text.endsWith("commentblock")) {
					t = "%% ";
				} else if (a.text.endsWith("unorderlist")) {
					t = "- ";
				} else if (a.text.endsWith("orderedlist")) {
					t = "1. ";
				} else if (a.text.endsWith("codeblock")) {
					t = "`` ";
				}

				boolean edge = false;
				CharSequence subtext = content.subSequence(a_begin, a_end);
				if (a.text.endsWith("normal")) {
					if ("\n".equals(subtext.toString())) {
						edge = true;
					}
				} else if (a.text.endsWith("quote")) {
					if ("> \n".equals(subtext.toString())) {
						edge = true;
					}
				} else if (a.text.endsWith("commentblock")) {
					if ("%% \n".equals(subtext.toString())) {
						edge = true;
					}
				}

				if (!edge && !lastEmpty) {
					String insert = "";
					// Different prefixes get a bare "\n". Equal prefixes repeat the prefix, e.g.
					// two quote blocks get "> \n" between them. Code and list blocks with equal
					// prefixes get nothing.
					if (t.equals(last_t) == false) {
						insert = "\n";
					} else {
						if (!("`` ".equals(t) || "- ".equals(t) || "1. ".equals(t))) {
							insert = t + "\n";
						}
					}
					if (TextUtils.isEmpty(insert) == false) {
						changedDuringEdit = true;
						replaceRange(a_end, a_end, insert, true);
					}
				}
				lastEmpty = edge;
				last_t = t;
			}
		}
		batching = false;
		isInternalEdit = false;
		refreshAfterEdit(new TextRange(0, content.length()));
	}

	/**
	 * 判断光标（选区起点）是否在指定行块范围内。
	 * 选区终点在文本末尾且文本不以换行结尾时，范围末端也算在内。
	 *
	 * @param spanStart 行块起始偏移
	 * @param spanEnd   行块结束偏移
	 */
	public final boolean isSelectionInRange(int spanStart, int spanEnd) {
		int selStart = get_selection_start();
		if (selStart < 0)
			return false;

		Editable data = content;
		// When the selection ends at the end of text with no trailing newline, the block end
		// counts as inside, so a cursor after the last character still matches.
		if (get_selection_end() < data.length() || data.toString().endsWith("\n")) {
			return selStart >= spanStart && selStart < spanEnd;
		} else {
			return selStart >= spanStart && selStart <= spanEnd;
		}
	}


	/**
	 * 取全文或光标之前的文本，转换为纯 markdown
	 */
	public final String getMarkdownText(boolean full) {
		int end = full ? content.length() : get_selection_start();
		// A negative selection start falls back to the whole text.
		if (end < 0)
			end = content.length();
		return getMarkdownRange(0, end);
	}

	/**
	 * 把 begin 到 end 的文本转换为纯 markdown：去掉注释、删除线、图片和 AI 标记，链接和表格换成其文本
	 */
	public final String getMarkdownRange(int begin, int end) {
		Editable editable = content;
		// Embedded markers (comments, strikethrough, images, AI tags) are stripped before links
		// and tables are flattened.
		String mdText = begin == 0 && end == editable.length() ? editable.toString() : editable.subSequence(begin, end).toString();

		AttributedString tt = MarkdownParser2.getInstance().parseBlock(-1, mdText, null, 0);
		ArrayList zz = tt.spans;

		tt.removeByAttribute("type", "comment");
		tt.removeByAttribute("type", "commentflag");

		tt.removeByAttribute("type", "delete");
		tt.removeByAttribute("type", "deleteflag");

		tt.removeByAttribute("type", "commentblock");
		tt.removeByAttribute("type", "commentblockflag");

		tt.removeByAttribute("image", "1");

		tt.removeByAttribute("ai", "1");
		tt.removeByAttribute("ai_confirm", "1");

		// 先逐个处理链接，每处理一个后从头重新查找
		boolean findOne = true;
		while (findOne) {
			findOne = false;
			int A_size1 = zz.size();
			for (int i2 = 0; i2 < A_size1; ++i2) {
				TextSpan sp = (TextSpan) zz.get(i2);
				if ("1".equals(sp.attributes.get("link"))) {
					String text = (String) sp.attributes.get("text");
					if (TextUtils.isEmpty(text)) {
						tt.deleteRange(sp.start, sp.length);
					} else {
						AttributedString sub = new AttributedString(text);
						tt.replaceRange(sub, sp.start, sp.length);
					}
					// Each replacement shifts offsets and changes tt.spans, so the scan restarts
					// from the first span after every change.
					findOne = !zz.isEmpty();
					break;
				}
			}
		}

		// 再逐个处理表格
		findOne = true;
		while (findOne) {
			findOne = false;
			int A_size2 = zz.size();
			for (int i3 = 0; i3 < A_size2; ++i3) {
				TextSpan sp = (TextSpan) zz.get(i3);
				if ("1".equals(sp.attributes.get("table"))) {
					String text = (String) sp.attributes.get("text");
					if (TextUtils.isEmpty(text)) {
						tt.deleteRange(sp.start, sp.length);
					} else {
						TableDocument tdo = new TableDocument(text);

						TaggedText mto = new TaggedText();
						tdo.renderToHtml(mto, null, false);
						AttributedString sub = new AttributedString(mto.text);

						tt.replaceRange(sub, sp.start, sp.length);
					}
					findOne = !zz.isEmpty();
					break;
				}
			}
		}
		String text2 = tt.text.toString();
		return text2;
	}

	/**
	 * 处理落在 AI 回复块内的编辑：同步块文本并重写对应的 aic 标记。
	 * 返回 true 表示编辑与 AI 回复块无关，由调用方照常处理。
	 */
	public final boolean replaceText(int startIndex, int endIndex, String newText) {
		boolean hasImageChange = newText.contains("![img:")
				|| newText.contains("![lnk:")
				|| newText.contains("![ait:")
				|| newText.contains("![aic:")
				|| newText.contains("![tbl:");

		LinkInfo activeLink = null;

		for (Object val : spanCache.values()) {
			LinkInfo info = (LinkInfo) val;

			// 判定 1: 在块末尾换行处输入
			if (startIndex <= info.markerStart && (endIndex == info.markerStart + 1 && newText.endsWith("\n"))) {
				int relativeStart = startIndex - info.contentStart;
				int replaceLen = endIndex - startIndex;
				StringBuilder sb = new StringBuilder(info.text);
				sb.insert(info.text.length(), '\n');
				sb.replace(relativeStart, relativeStart + replaceLen, newText);

				if (clipListener.isApplying == false && sb.length() == 0) {
					removeBlock(info.key);
					return false;
				}

				// A block that would grow past the size limit refuses the edit and hands off to
				// task 9. For example, a 510-character block gaining 3 characters in case 3 gives
				// 513 > 512.
				if (clipListener.isApplying == false && sb.length() - 1 > info.text.length() && sb.length() > 511 && newText.length() > replaceLen) {
					TaskRunner.execute("main", new EditorTask(this, 9));
					return false;
				}
				// Text carrying an embed marker does not update the block; the search moves on to
				// the next block.
				if (!hasImageChange) {
					info.text = sb.substring(0, sb.length() - 1);
					activeLink = info;
					break;
				}
			}

			// 判定 2: 编辑范围不在块文本内
			else if (((startIndex < info.contentStart || newText.equals("\n")) && startIndex <= info.contentStart) || endIndex > info.markerStart) {
				// Typing a newline right at the block end is left to other blocks or to the
				// caller.
				if (startIndex <= info.markerStart && endIndex == info.markerStart && newText.endsWith("\n")) {
					continue;
				}
				// Outside history replay, edits crossing the block end, the area up to blockLimit,
				// or the marker's first character are refused.
				if ((!clipListener.isApplying && startIndex < info.markerStart && endIndex >= info.markerStart && endIndex <= info.blockLimit)
						|| (!clipListener.isApplying && startIndex >= info.markerStart && startIndex <= info.blockLimit && endIndex > info.blockLimit)
						|| (!clipListener.isApplying && startIndex <= info.markerStart && endIndex >= info.markerStart + 1)) {
					return false;
				}
			}

			// 判定 3: 在块文本内修改
			else {
				int relativeStart = startIndex - info.contentStart;
				int replaceLen = endIndex - startIndex;

				StringBuilder sb = new StringBuilder(info.text);
				sb.replace(relativeStart, relativeStart + replaceLen, newText);

				if (clipListener.isApplying == false && sb.length() == 0) {
					removeBlock(info.key);
					return false;
				}

				if (clipListener.isApplying == false && sb.length() > info.text.length() && sb.length() > 512 && newText.length() > replaceLen) {
					TaskRunner.execute("main", new EditorTask(this, 10));
					return false;
				}

				if (!hasImageChange) {
					info.text = sb.toString();
					activeLink = info;
					break;
				}
			}
		}

		if (activeLink == null)
			return true;

		String key = activeLink.key;
		int markerStart = activeLink.markerStart;
		int markerEnd = activeLink.end;

		// 生成新的 aic 标记
		ArrayList msgs = AiChatManager.loadMessages(activeLink.conversationId);
		AiChatManager.setLastAssistantReply(activeLink.text, msgs);
		String newEncoded = AiChatManager.encodeMessages(msgs);

		String prefix = activeLink.atLineStart ? "" : "\n";
		String newMarkerText = prefix + "![aic:" + key + "?" + newEncoded + "]";

		setCursorVisible(false);

		boolean _oldApplying = clipListener.isApplying;

		AiChatManager manager = AiChatManager.getInstance();
		((HashMap) manager.cache).remove(key);
		((HashMap) manager.callbackRef).remove(key);

		applyingRewrite = true;
		isInternalEdit = true;
		insertingAi = true;

		// 1. 替换旧标记
		batchDepth++;
		replaceText_marker:
		{
			replaceRange(markerStart, markerEnd, newMarkerText, false);
		}
		int raisedDepth = batchDepth--;
		insertingAi = false;
		if (_oldApplying) {
			batchDepth = raisedDepth;
		}

		// 2. 替换用户输入的文字
		replaceRange(startIndex, endIndex, newText, false);
		if (_oldApplying) {
			batchDepth--;
		}
		isInternalEdit = false;
		applyingRewrite = false;
		setCursorVisible(true);

		// For example, replacing 2 characters with 5 gives normalOffset 3. If the marker also
		// grows from 40 to 46, olderOffset is 9 and the refresh reaches markerEnd + 9.
		int normalOffset = newText.length() - (endIndex - startIndex);
		int olderOffset = newMarkerText.length() + normalOffset - (markerEnd - markerStart);
		refreshAfterEdit(new TextRange(startIndex, markerEnd + olderOffset));

		// The cursor is placed only for live edits; history replay keeps its own selection.
		if (_oldApplying == false) {
			int defaultCursor = startIndex + newText.length();
			setSelectionSafe(defaultCursor, defaultCursor);
		}

		return false;
	}

	public final String getMarkdownTextOf(boolean full) {
		return getMarkdownText(full);
	}

	public final void toggleSpanStyle(int off, String type) {
		NumberMarginSpan as = findListSpanAt(off);
		if (as != null) {
			String text2 = as.text;
			if (text2.equals(type)) {
				// Reapplying a type already recorded in blockTypes removes the block style, so
				// calling this twice toggles it.
				if (blockTypes.contains(type)) {
					removeBlockSpan(as);
					return;
				}
				applyBlockStyle(content.getSpanStart(as), as.level, text2, false);
			}
		}
	}

	public final int getOffsetOnNextLine(int offset) {
		// Needs a non-null layout. On the last line the offset comes back unchanged.
		int layoutIndex = getLayout().getLineForOffset(offset);
		if (layoutIndex < getLayout().getLineCount() - 1) {
			offset = getLayout().getOffsetForHorizontal(layoutIndex + 1, getLayout().getPrimaryHorizontal(offset));
		}
		return offset;
	}

	public final void undoLastEdit() {
		UndoHistory br = clipListener;
		EditorHost mgr = (EditorHost) br.editorRef.get();
		if (mgr == null)
			return;
		if (br.canUndo()) {
			UndoNode b2 = br.head;
			UndoNode before = b2.prev;
			int oldKind = b2.kind;
			long ts = b2.timestamp;
			if (br.applyEdit(mgr, true)) {

				// 同类且 2 秒内的相邻记录一并撤销
				while (oldKind > 0 && before != null && (before.kind == oldKind && Math.abs(ts - before.timestamp) <= 2000L || oldKind == 4) && br.canUndo()) {
					before = br.head.prev;
					ts = br.head.timestamp;
					oldKind = br.head.kind;
					if (!br.applyEdit(mgr, true)) {
						break;
					}
				}

				while (true) {
					// Any kind 6 records left at the head are undone as well, so an undo never
					// stops on one.
					if (br.canUndo() && br.head.kind == 6) {
						if (br.applyEdit(mgr, true)) {
							continue;
						}
					}
					break;
				}
			}
		}
	}


	/**
	 * 获取指定偏移量所在的 PlaceholderSpan 的文本范围
	 *
	 * @param offset 位置
	 * @return 文本范围，如果不存在则返回null
	 */
	public final TextRange getSpanRangeAt(int offset) {
		Editable data = content;
		ArrayList spans2 = DisplayUtils.getSpans(data, offset, offset + 1, PlaceholderSpan.class);
		if (!spans2.isEmpty()) {
			int spanStart = data.getSpanStart(spans2.get(0));
			int spanEnd = data.getSpanEnd(spans2.get(0));
			// The range is start and length, not start and end.
			return new TextRange(spanStart, spanEnd - spanStart);
		}
		return null;
	}

    /**
     * Clears list state below a block. The spacing span on the line after the range is removed,
     * and deeper unordered items are un-numbered. List spans after the spacing span are
     * re-created, and the rest runs on the "main" queue with add.
     */
    public final void resetListSpans(String blockType, TextRange range, int blockLevel, boolean add) {
        HashSet types = blockTypes;
        // blockType is dropped first, so the contains checks below see only the other types still
        // listed.
        types.remove(blockType);

        // One character past the range end, this is the start of the line after the block.
        int nextPos = lineStartOf(range.start + range.length + 1, content);
        Editable editable = getEditableText();
        ArrayList list = DisplayUtils.getSpans(content, nextPos, Math.min(nextPos + 1, content.length()), LineHeightAdjustSpan.class);

        int heightSpanEnd;
        if (!list.isEmpty()) {
            LineHeightAdjustSpan heightSpan = (LineHeightAdjustSpan) list.get(0);
            // The end is read before removal. -1 marks that no spacing span was found and skips
            // the re-creation step.
            heightSpanEnd = editable.getSpanEnd(heightSpan);
            editable.removeSpan(heightSpan);
            content.removeSpan(heightSpan);
            activeSpans.remove(heightSpan);
        } else {
            heightSpanEnd = -1;
        }

        ArrayList list2 = DisplayUtils.getSpans(content, range.start, content.length(), NumberMarginSpan.class);
        if (!list2.isEmpty()) {
            // level of the nested list items currently being reset; 0 while none
            int resetLevel = 0;
            Iterator iter = list2.iterator();
            while (iter.hasNext()) {
                NumberMarginSpan spanBlock = (NumberMarginSpan) iter.next();
                String currentType = spanBlock.text;
                int currentLevel = spanBlock.level;
                // Spans of blockType itself are passed over. The scan ends at the first other span
                // that is not a deeper unordered list item.
                if (!currentType.equals(blockType)) {
                    boolean stop;
                    if (currentType.endsWith("unorderlist") && currentLevel > blockLevel) {
                        // resetLevel stays 0 unless the item's type is still in blockTypes. While
                        // it is 0, every deeper unordered item is un-numbered.
                        if (resetLevel == 0) {
                            resetLevel = types.contains(currentType) ? currentLevel : resetLevel;
                            spanBlock.numbered = false;
                            int start = content.getSpanStart(spanBlock);
                            int end = content.getSpanEnd(spanBlock);
                            replaceTextRange(start, end, start, end, start);
                            stop = false;
                        } else if (currentLevel > resetLevel) {
                            stop = false;
                        } else {
                            resetLevel = types.contains(currentType) ? currentLevel : 0;
                            spanBlock.numbered = false;
                            int start = content.getSpanStart(spanBlock);
                            int end = content.getSpanEnd(spanBlock);
                            replaceTextRange(start, end, start, end, start);
                            stop = false;
                        }
                    } else {
                        stop = true;
                    }
                    if (stop) {
                        break;
                    }
                }
            }
        }

        // The search from heightSpanEnd + 1 runs only when that position lies inside the text.
        if (heightSpanEnd >= 0 && heightSpanEnd < content.length() - 1) {
            ArrayList additionalSpans = DisplayUtils.getSpans(content, heightSpanEnd + 1, content.length(), NumberMarginSpan.class);
            Iterator iterator = additionalSpans.iterator();
            while (iterator.hasNext()) {
                NumberMarginSpan spanMargin = (NumberMarginSpan) iterator.next();

                int spanStart = content.getSpanStart(spanMargin);
                int spanEnd = content.getSpanEnd(spanMargin);

                editable.removeSpan(spanMargin);
                content.removeSpan(spanMargin);
                activeSpans.remove(spanMargin);

                // Each span is replaced by a new one with the same fields. The replacement is set
                // on content only, not on the editable text or in activeSpans.
                NumberMarginSpan newMargin = new NumberMarginSpan(spanMargin.text, spanMargin.level, spanMargin.markerType, spanMargin.fallbackMargin, spanMargin.numbered);

                content.setSpan(newMargin, spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        // The task receives add unchanged. removeBlockSpan passes false.
        TaskRunner.execute("main", new com.google.android.material.internal.FlagActionRunnable(this, add, 6));
    }

    /**
     * Returns the first ordered list span covering pos as start and length, or null when none
     * covers it.
     */
    public final TextRange findOrderedListRange(int pos) {
        ArrayList spans = DisplayUtils.getSpans(content, pos, pos + 1, MarkerSpan.class);
        if (!spans.isEmpty()) {
            int spanStart = content.getSpanStart(spans.get(0));
            int spanEnd = content.getSpanEnd(spans.get(0));
            return new TextRange(spanStart, spanEnd - spanStart);
        }
        return null;
    }

    public final void removeBlockSpan(NumberMarginSpan spanBlock) {
        int start = content.getSpanStart(spanBlock);
        int end = content.getSpanEnd(spanBlock);
        resetListSpans(spanBlock.text, new TextRange(start, end - start), spanBlock.level, false);
    }

    /**
     * Returns one map per "_heading" span, holding level, parsed title, start and end. The count
     * is checked after adding, so at most 201 entries are returned.
     */
    public final ArrayList collectHeadings() {
        ArrayList result = new ArrayList<>();
        ArrayList items = DisplayUtils.getSpans(content, 0, content.length(), NumberMarginSpan.class);
        if (!items.isEmpty()) {
            int count = 0;
            for (int i = 0; i < items.size(); i++) {
                NumberMarginSpan headingSpan = (NumberMarginSpan) items.get(i);
                // Null entries and non-heading spans add nothing and do not count.
                if (headingSpan != null && headingSpan.text.endsWith("_heading")) {
                    int start = content.getSpanStart(headingSpan);
                    int end = content.getSpanEnd(headingSpan);
                    String rawText = content.subSequence(start, end).toString();
                    String title = DocumentParser.getInstance().parse(rawText).text.toString();
                    HashMap map = new HashMap<>();
                    map.put("level", headingSpan.level);
                    map.put("title", title);
                    map.put("start", start);
                    map.put("end", end);
                    result.add(map);
                    if (++count > 200) {
                        return result;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Widens a range to whole lines and then back to the start of the line before it. When the
     * range reaches the end of the text, only the last line is used, and null comes back if that
     * lookup fails.
     */
    public final TextRange expandToLines(TextRange textRange) {
        int pos = textRange.start + textRange.length;
        TextRange prevCharRange = null;
        TextRange range;
        if (pos >= content.length()) {
            int pos1 = content.length();
            int start = lineStartOf(pos1, content);
            int end = nextLineStart(pos1, content);
            if (start >= 0 && end >= 0) {
                range = new TextRange(start, end - start);
            } else {
                range = null;
            }
        } else {
            range = clampRange(textRange);
        }

        if (range != null && range.start > 0 && content.length() > 0) {
            int ch = range.start - 1;
            int lineStart = lineStartOf(ch, content);
            int lineEnd = nextLineStart(ch, content);
            if (lineStart >= 0 && lineEnd >= 0) {
                prevCharRange = new TextRange(lineStart, lineEnd - lineStart);
            }
            if (prevCharRange != null) {
                // Starts at the previous line's start, with a length equal to the previous line's
                // length plus the range's length.
                return new TextRange(prevCharRange.start, prevCharRange.length + range.length);
            }
        }
        return range;
    }

    public final void indentListItems() {
        TextRange range = new TextRange(get_selection_start(), get_selection_end() - get_selection_start());
        TextRange adjusted = clampRange(range);

        int start = adjusted.start;
        ArrayList blockSpans = DisplayUtils.getSpans(content, start, adjusted.length + start, NumberMarginSpan.class);
        Iterator iterator = blockSpans.iterator();
        while (iterator.hasNext()) {
            NumberMarginSpan bs = (NumberMarginSpan) iterator.next();
            // Spans whose type is in blockTypes are reset first through resetListSpans, which also
            // drops that type from blockTypes.
            if (blockTypes.contains(bs.text)) {
                removeBlockSpan(bs);
            }
        }

        int ss2 = adjusted.start;
        ArrayList spans = DisplayUtils.getSpans(content, ss2, adjusted.length + ss2, NumberMarginSpan.class);
        if (!spans.isEmpty()) {
            ArrayList<Integer> lineStarts = new ArrayList<>();
            Iterator iter = spans.iterator();
            while (iter.hasNext()) {
                NumberMarginSpan spanBlock = (NumberMarginSpan) iter.next();
                int spanStart = content.getSpanStart(spanBlock);
                if (spanStart >= 0) {
                    lineStarts.add(Integer.valueOf(spanStart));
                }
            }

            batching = true;
            int indentCount = 0;
            for (Integer startPos : lineStarts) {
                // Each earlier indent inserted one tab, so the stored starts shift right by
                // indentCount.
                int a = startPos.intValue() + indentCount;
                NumberMarginSpan marginSpan = findListSpanAt(a);
                // Indenting stops at the first item that is not an unordered list item, and the
                // later items stay unchanged.
                if (marginSpan == null || !marginSpan.text.endsWith("unorderlist")) {
                    break;
                }
                int currentLevel = marginSpan.level;
                int currentEnd = content.getSpanEnd(marginSpan);

                // The line just before the item sets its limit. A non-list line, or a list line
                // that is not unordered, stops indenting.
                NumberMarginSpan previousMarginSpan = findListSpanAt(a - 1);
                int previousLevel;
                if (previousMarginSpan != null && previousMarginSpan.text.endsWith("unorderlist")) {
                    previousLevel = previousMarginSpan.level;
                } else {
                    previousLevel = -1;
                }

                // an item can only be indented below a preceding list item of at least its level
                if (previousLevel < 0 || currentLevel > previousLevel) {
                    break;
                }
                String insertValue = "\t" + content.subSequence(a, currentEnd);

                isInternalEdit = true;
                // When the copied text includes the trailing newline, the replaced range stops
                // before it, so that newline stays in place.
                if (insertValue.endsWith("\n")) {
                    currentEnd--;
                    replaceRange(a, currentEnd, androidx.activity.result.StringConcatUtils.e(1, 0, insertValue), true);
                } else {
                    replaceRange(a, currentEnd, insertValue, true);
                }
                isInternalEdit = false;

                indentCount++;
            }
            batching = false;

            if (indentCount > 0) {
                // Each indent adds one tab at an item's line start. The first tab lands at or
                // before the selection start, so the start moves by one and the end by
                // indentCount. Start 10, length 20 and 3 indented items give start 11, length 22,
                // ending at 33.
                range = new TextRange(range.start + 1, range.length + indentCount - 1);
            }

            refreshAfterEdit(range);

            int ss = range.start;
            setSelectionSafe(ss, range.length + ss);
            scrollToSelection();
        }
    }

    public final void toggleListPrefix() {
        int start = get_selection_start();
        int rawLength = get_selection_end() - get_selection_start();
        // The selection is widened to whole lines. A failed line lookup leaves nothing to do.
        int startLine = lineStartOf(start, content);
        int endLine = nextLineStart(start + rawLength, content);

        TextRange adjusted;
        if (startLine >= 0 && endLine >= 0) {
            adjusted = new TextRange(startLine, endLine - startLine);
        } else {
            adjusted = null;
        }

        if (adjusted != null) {
            int skipStart = adjusted.start;

            // An empty line, or one holding only its newline, gets "- " at its start without any
            // span search.
            if (adjusted.length == 0 || (adjusted.length == 1 && content.charAt(skipStart) == '\n')) {
                changedDuringEdit = true;
                int a2 = adjusted.start;
                replaceRange(a2, a2, "- ", true);
            } else {
                int findStart = adjusted.start;
                ArrayList blockSpans = DisplayUtils.getSpans(content, findStart, adjusted.length + findStart, NumberMarginSpan.class);

                if (!blockSpans.isEmpty()) {
                    isInternalEdit = true;
                    int seo = get_selection_start();
                    int see = get_selection_end();
                    ArrayList<Integer> arrayList = new ArrayList<>();
                    Iterator iterator = blockSpans.iterator();
                    while (iterator.hasNext()) {
                        arrayList.add(Integer.valueOf(content.getSpanStart((NumberMarginSpan) iterator.next())));
                    }
                    int offset = 0;
                    batching = true;
                    Iterator<Integer> iterator2 = arrayList.iterator();
                    while (iterator2.hasNext()) {
                        // Span starts were captured before any edit, and offset adds the net
                        // length change of the earlier conversions. A four-character heading
                        // marker replaced by "- " gives 2 - 4 = -2, which moves every later start
                        // two characters back.
                        int i2 = iterator2.next().intValue() + offset;
                        NumberMarginSpan blockSpan = findListSpanAt(i2);
                        if (blockSpan == null) {
                            break;
                        }
                        String oldFlag = blockSpan.text;
                        int spane = content.getSpanEnd(blockSpan);
                        changedDuringEdit = true;
                        TextRange newRange;
                        // "sep" blocks are replaced whole by "- ", and unordered list items are
                        // left as they are. Marked blocks have their marker range replaced. Types
                        // matched by no branch get "- " inserted in front, adding 2 to offset.
                        if (!oldFlag.endsWith("sep")) {
                            if (oldFlag.endsWith("heading")) {
                                newRange = getSpanRangeAt(i2);
                                if (newRange == null) {
                                    continue;
                                }
                                replaceSpanText(newRange, "- ");
                                int length = 2 - newRange.length;
                                offset += length;
                                // A selection end moves with an edit only when the edit starts at
                                // or before it.
                                if (i2 <= seo) {
                                    seo += length;
                                }
                                if (i2 <= see) {
                                    see += length;
                                }
                            } else if (oldFlag.endsWith("unorderlist")) {
                                continue;
                            } else if (oldFlag.endsWith("orderedlist")) {
                                newRange = findOrderedListRange(i2);
                                if (newRange == null) {
                                    continue;
                                }
                                replaceSpanText(newRange, "- ");
                                int length = 2 - newRange.length;
                                offset += length;
                                if (i2 <= seo) {
                                    seo += length;
                                }
                                if (i2 <= see) {
                                    see += length;
                                }
                            } else if (oldFlag.endsWith("quote")) {
                                newRange = getSpanRangeAt(i2);
                                if (newRange == null) {
                                    continue;
                                }
                                replaceSpanText(newRange, "- ");
                                int length = 2 - newRange.length;
                                offset += length;
                                if (i2 <= seo) {
                                    seo += length;
                                }
                                if (i2 <= see) {
                                    see += length;
                                }
                            } else if (oldFlag.endsWith("codeblock")) {
                                newRange = getSpanRangeAt(i2);
                                if (newRange == null) {
                                    continue;
                                }
                                replaceSpanText(newRange, "- ");
                                int length = 2 - newRange.length;
                                offset += length;
                                if (i2 <= seo) {
                                    seo += length;
                                }
                                if (i2 <= see) {
                                    see += length;
                                }
                            } else if (!oldFlag.endsWith("commentblock")) {
                                replaceRange(i2, i2, "- ", true);
                                offset += 2;
                                if (i2 <= seo) {
                                    seo += 2;
                                }
                                if (i2 <= see) {
                                    see += 2;
                                }
                            } else {
                                newRange = getSpanRangeAt(i2);
                                if (newRange == null) {
                                    continue;
                                }
                                replaceSpanText(newRange, "- ");
                                int length = 2 - newRange.length;
                                offset += length;
                                if (i2 <= seo) {
                                    seo += length;
                                }
                                if (i2 <= see) {
                                    see += length;
                                }
                            }
                        } else {
                            replaceRange(i2, spane, "- ", true);
                            int length = 2 - (spane - i2);
                            offset += length;
                            if (i2 <= seo) {
                                seo += length;
                            }
                            if (i2 <= see) {
                                see += length;
                            }
                        }
                    }
                    isInternalEdit = false;
                    // Here the refresh runs while batching is still set. In indentListItems it
                    // runs after batching is cleared.
                    refreshAfterEdit(adjusted);
                    batching = false;
                    setSelectionSafe(seo, see);
                }
            }
        }
    }

    /**
     * Inserts "![img:id?info?WxH?size]" over the selection and puts the cursor after it. When the
     * selection is inside a span, nothing is inserted and the listener gets the ai_no_image flag.
     */
    public final void insertImageMarkdown(int width, String imageId, String imageInfo, int height) {
        if (!isSelectionInsideSpan()) {
            SessionState sessionState = SessionState.getInstance();
            // This task starts before the selection is checked, so it runs even when the insert
            // returns early.
            TaskRunner.execute("co.renbevio.android.navimgr_set_sheet_thread", new androidx.browser.trusted.DispatchRunnable(15, sessionState, imageId));
            int ss = get_selection_start();
            int se = get_selection_end();
            // With no selection, empty text inserts at 0. Otherwise the fallback start and length
            // are used, and a fallback start still below 0 aborts.
            if (ss < 0) {
                if (TextUtils.isEmpty(content)) {
                    ss = 0;
                    se = 0;
                } else {
                    ss = fallbackSelectionStart;
                    se = fallbackLength + ss;
                }
                if (ss < 0) {
                    return;
                }
            }
            String tempStr = "![img:" + imageId + "?" + imageInfo + "?" + width + "x" + height + "?" + ReadingSettings.getInstance().getImageSize() + "]";
            replaceRange(ss, se, tempStr, true);
            // imageId "a", imageInfo "b", 640 by 480 and size 1 give "![img:a?b?640x480?1]", which
            // is 20 characters, so the cursor lands at ss + 20.
            int cursorPos = tempStr.length() + ss;
            setSelectionSafe(cursorPos, cursorPos);
            scrollToSelection();
            return;
        }
        Reference artifact = listenerRef;
        if (artifact != null && artifact.get() != null) {
            ((EditorListener) listenerRef.get()).setFlag(pro.renbevio.android.R.string.ai_no_image, true);
        }
    }

    /**
     * After an edit, renumbers lists over the widened lines and restyles. With an empty cursor it
     * then completes markers and bracket pairs, and finally pushes the text to the sheet. The
     * completion steps call it again recursively.
     */
    public final void refreshAfterEdit(TextRange range) {
        TextRange adjusted = expandToLines(range);
        UndoHistory history = clipListener;
        // Lists are not renumbered while the undo history is applying.
        if (adjusted != null && !history.isApplying) {
            renumberLists(adjusted, true);
        }

        restyleVisibleText();

        // Completion runs only outside span application, undo replay and batched edits.
        if (!isApplyingSpans && !history.isApplying && !isBatchingEdits) {
            int pos2 = get_selection_start();
            boolean found2 = false;
            int start = -1;
            if (pos2 < content.length()) {
                TextRange tr = getRangeAt(pos2);
                if (tr != null) {
                    int ss = tr.start;
                    ArrayList colorSpans = DisplayUtils.getSpans(content, ss, tr.length + ss, ColorSpan.class);
                    if (!colorSpans.isEmpty()) {
                        ColorSpan colorSpan = (ColorSpan) colorSpans.get(0);
                        start = content.getSpanStart(colorSpan);
                        content.getSpanEnd(colorSpan);
                        found2 = true;
                    }
                }
            }
            if (found2 && start > 0) {
                ArrayList labelSpans = DisplayUtils.getSpans(content, start - 1, start, TextHolder.class);
                if (!labelSpans.isEmpty()) {
                    String label = ((TextHolder) labelSpans.get(0)).value;
                } else {
                    int ss = get_selection_start();
                    int se = get_selection_end();
                    if (isSelectionInsideSpan()) {
                        setSelectionSafe(ss, se);
                    }
                }
            }

            if (!hasSelection()) {
                // charAt is reached only when the cursor is past 0.
                boolean boundaryStart = get_selection_start() == 0
                        || content.charAt(get_selection_start() - 1) == '\n';
                // at the end of a line: close an inline marker that was just opened
                if ((get_selection_start() >= content.length() || content.charAt(get_selection_start()) == '\n')
                        && !boundaryStart) {
                    int pos = get_selection_start();
                    int limit = pos - 1;
                    if (limit >= 0) {
                        char ch = content.charAt(limit);
                        ArrayList list = DisplayUtils.getSpans(content, limit, pos, TextHolder.class);
                        String spanValue;
                        boolean hasSpan;
                        if (!list.isEmpty()) {
                            spanValue = ((TextHolder) list.get(0)).value;
                            hasSpan = true;
                        } else {
                            spanValue = null;
                            hasSpan = false;
                        }
                        // A marker is kept only for "**", "*" and "`". It is also kept for "++",
                        // "~~" and "::" when the character before the cursor is not that marker's
                        // own character. Any other span value, or no span at all, clears it.
                        if (!hasSpan || !"**".equals(spanValue) && !"*".equals(spanValue) && !"`".equals(spanValue)
                                && (!"++".equals(spanValue) || ch == '+') && (!"~~".equals(spanValue) || ch == '~')
                                && (!"::".equals(spanValue) || ch == ':')) {
                            spanValue = null;
                        }
                        if (spanValue != null) {
                            insertLength = spanValue.length();
                            isInternalEdit = true;
                            batchDepth++;
                            replaceRange(get_selection_start(), get_selection_start(), spanValue, true);
                            batchDepth--;
                            isInternalEdit = false;
                            TextRange foundRange = new TextRange(pos, 0);
                            // isApplyingSpans makes the nested refreshAfterEdit skip this
                            // completion block, so the closing marker just inserted is not
                            // completed again.
                            isApplyingSpans = true;
                            refreshAfterEdit(foundRange);
                            isApplyingSpans = false;
                            // The cursor goes back to pos, which leaves it in front of the closing
                            // marker.
                            setSelectionSafe(pos, pos);
                        }
                    }
                }

                // insert the closing counterpart of a just typed bracket or quote
                if (ReadingSettings.getInstance().completeQuotes && !TextUtils.isEmpty(pendingText)) {
                    int pos = get_selection_start();
                    int limit = pos - 1;
                    if (limit >= 0) {
                        String currentChar = content.subSequence(limit, pos).toString();
                        if (pendingText.equals(currentChar)) {
                            String closing;
                            boolean insertBefore = false;
                            if (currentChar.equals("(")) {
                                closing = ")";
                            } else if (currentChar.equals("（")) {
                                closing = "）";
                            } else if (currentChar.equals("｛")) {
                                closing = "｝";
                            } else if (currentChar.equals("{")) {
                                closing = "}";
                            } else if (currentChar.equals("「")) {
                                closing = "」";
                            } else if (currentChar.equals("[")) {
                                closing = "]";
                            } else if (currentChar.equals("【")) {
                                closing = "】";
                            } else if (currentChar.equals("\"")) {
                                closing = "\"";
                            } else if (currentChar.equals("“")) {
                                closing = "”";
                            } else if (currentChar.equals("”")) {
                                closing = "“";
                                insertBefore = true;
                            } else if (currentChar.equals("‘")) {
                                closing = "’";
                            } else if (currentChar.equals("<")) {
                                closing = ">";
                            } else if (currentChar.equals("《")) {
                                closing = "》";
                            } else if (currentChar.equals("［")) {
                                closing = "］";
                            } else {
                                closing = null;
                            }

                            if (closing != null) {
                                // pendingText is cleared before the nested refresh, so that call
                                // does not complete the same character again.
                                pendingText = null;
                                isInternalEdit = true;
                                isApplyingSpans = true;
                                if (insertBefore) {
                                    replaceRange(limit, limit, closing, true);
                                } else {
                                    replaceRange(pos, pos, closing, true);
                                }
                                isApplyingSpans = false;
                                isInternalEdit = false;
                                refreshAfterEdit(new TextRange(pos, 0));
                                setSelectionSafe(pos, pos);
                            }
                        }
                    }
                    // Cleared even when no pair matched, so completion only ever concerns the
                    // character typed just before this refresh.
                    pendingText = null;
                }
            }
        }

        // isBatchingEdits lasts for one refresh and is cleared here on every path.
        isBatchingEdits = false;

        if (!skipSheetUpdate) {
            Sheet noteFile = sheet;
            if (noteFile != null) {
                String newContent = content.toString();
                // The sheet gets the whole text plus the start of the range passed in, not the
                // widened one.
                noteFile.updateContent(range.start, newContent);
                Reference artifact = listenerRef;
                if (artifact != null && artifact.get() != null) {
                    ((EditorListener) listenerRef.get()).applyStyle(content);
                }
                // Attachments and the search query are cleared only when a sheet is set and sheet
                // updates are not skipped.
                attachments.clear();
                lastSearchQuery = null;
            }
        }
    }

    @Override
    public final boolean applyTextChange(int beginAnchor, int endAnchor, String markdownText) {
        boolean applied = replaceText(beginAnchor, endAnchor, markdownText);
        if (applied) {
            // The cleanup range is widened to whole lines, from the start of beginAnchor's line to
            // the end of endAnchor's line.
            int scanStart = lineStartOf(beginAnchor, content);
            int scanEnd = nextLineStart(endAnchor, content);
            // Widen the scanned range over the image spans that reach into the block start
            if (isBlockStartAt(scanStart)) {
                // Each pass looks again at the new scanStart, moving to the line before each image
                // span's start, so stacked spans are walked backward until none is left at
                // scanStart.
                for (LineHeightAdjustSpan imageSpan = getImageSpanAt(scanStart); imageSpan != null; imageSpan = getImageSpanAt(scanStart)) {
                    int spanAnchor = lineStartOf(Math.min(scanStart, content.getSpanStart(imageSpan) - 1), content);
                    scanStart = Math.max(0, spanAnchor);
                    scanEnd = Math.max(scanEnd, content.getSpanEnd(imageSpan));
                }
            }

            // Number margin spans in the widened range are removed before the text is replaced, so
            // none from the old lines remain over the new text.
            ArrayList numberMarginSpans = DisplayUtils.getSpans(content, scanStart, scanEnd, NumberMarginSpan.class);
            if (!numberMarginSpans.isEmpty()) {
                Iterator iterator = numberMarginSpans.iterator();

                while(iterator.hasNext()) {
                    NumberMarginSpan span = (NumberMarginSpan)iterator.next();
                    removeBlockSpan(span);
                }
            }

            // isInternalEdit is true only for the duration of this replaceRange call.
            isInternalEdit = true;
            replaceRange(beginAnchor, endAnchor, markdownText, true);
            isInternalEdit = false;
            // The "![aic:" marker triggers a span reapply from beginAnchor. It is posted to the
            // main runner, so it runs after this method returns and sees the replaced text.
            if (markdownText.contains("![aic:")) {
                Editable editableText = this.getEditableText();
                if (editableText != null) {
                    TaskRunner.execute("main", new SpanReapplyTask(editableText, beginAnchor, markdownText, 1));
                }
            }
        }

        return applied;
    }

    /**
     * False when no list span is found at the offset.
     */
    public final boolean isBlockStartAt(int offset) {
        NumberMarginSpan blockSpan = findListSpanAt(offset);
        return blockSpan != null && blockSpan.numbered;
    }

    @Override
    public final void refreshListener() {
        // The listener is held weakly, so a collected listener is skipped.
        if (listenerRef != null && listenerRef.get() != null) {
            ((EditorListener)listenerRef.get()).refresh();
        }

    }

    /**
     * Both selection ends must fall inside one cached link, with inclusive bounds. Returns false
     * when the cache is empty.
     */
    public final boolean isSelectionInsideSpan() {
        int selectionStart = get_selection_start();
        int selectionEnd = get_selection_end();
        if (!spanCache.isEmpty()) {
            Iterator iterator = spanCache.values().iterator();

            while(iterator.hasNext()) {
                LinkInfo link = (LinkInfo)iterator.next();
                if (selectionStart >= link.start && selectionEnd <= link.end) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * There are three tests: the range runs onto the link's start, the range starts inside and
     * runs past the end, or the range is fully inside. An empty range (start == end) matches
     * anywhere from linkStart to linkEnd inclusive. A range starting before a link and ending
     * after it matches none of the three tests.
     */
    public final boolean overlapsSpan(int start, int end) {
        if (!spanCache.isEmpty()) {
            Iterator iterator = spanCache.values().iterator();

            while(iterator.hasNext()) {
                LinkInfo link = (LinkInfo)iterator.next();
                int linkStart = link.start;
                int linkEnd = link.end;
                if (start <= linkStart && end >= linkStart && end <= linkEnd) {
                    return true;
                }

                if (start >= linkStart && start <= linkEnd && end > linkEnd) {
                    return true;
                }

                if (start >= linkStart && end <= linkEnd) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public final void finalize() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

    }

    /**
     * Stores the incoming values as the fallback selection before anything else, even when no chip
     * is involved.
     */
    public final void updateSelectionState(int selectionStart, int selectionLength) {
        fallbackSelectionStart = selectionStart;
        fallbackLength = selectionLength;
        if (scrollOffset != 0) {
            scrollOffset = 0;
        }

        // On API 29 and later, a collapsed selection with a custom cursor drawable forces a
        // redraw.
        if (Build.VERSION.SDK_INT >= 29 && cursorDrawable != null && !hasSelection()) {
            invalidate();
        }

        boolean isChipSelected = false;
        // Starts from the theme's selection color. It is replaced only when an exactly selected
        // chip lies in a block whose style ends with quote, codeblock or commentblock.
        int highlightColor = ThemeManager.getInstance().defaultTheme.accentIndigoColor();
        if (selectionLength > 0) {
            ChipSpan chipSpanAt = getSpanAt(selectionStart);
            if (chipSpanAt != null) {
                int start = content.getSpanStart(chipSpanAt);
                int end = content.getSpanEnd(chipSpanAt);
                // A chip counts as selected only when the selection covers it exactly
                if (start == selectionStart && end == selectionStart + selectionLength) {
                    chipSpanAt.readOnly = true;
                    // Only one chip is active at a time. The previous one loses readOnly but keeps
                    // pinned set.
                    if (activeSpan != chipSpanAt) {
                        if (activeSpan != null) {
                            activeSpan.readOnly = false;
                            activeSpan.pinned = true;
                        }

                        activeSpan = chipSpanAt;
                        chipSpanAt.pinned = true;
                    }

                    isChipSelected = true;
                    NumberMarginSpan listSpanAt = findListSpanAt(selectionStart);
                    if (listSpanAt != null) {
                        String style = listSpanAt.text;
                        if (style.endsWith("quote")) {
                            highlightColor = ThemeManager.getInstance().defaultTheme.pressedColor();
                        } else if (style.endsWith("codeblock")) {
                            highlightColor = ThemeManager.getInstance().defaultTheme.pressedColor();
                        } else if (style.endsWith("commentblock")) {
                            highlightColor = ThemeManager.getInstance().defaultTheme.pressedColor();
                        }
                    }
                }
            }
        }

        if (isChipSelected) {
            setHighlightColor(highlightColor);
            // The open action mode is finished before a new floating one is started, so at most
            // one stays open.
            if (actionMode != null) {
                actionMode.finish();
                actionMode = null;
            }

            if (isCursorEditable(get_selection_start()) && this.isEnabled()) {
                // The selection read before starting the action mode is reapplied through
                // super.setSelection afterwards.
                int realStart = get_selection_start();
                int realEnd = get_selection_end();
                actionMode = startActionMode(actionCallback, ActionMode.TYPE_FLOATING);
                super.setSelection(realStart, realEnd);
            }
        } else {
            if (activeSpan != null) {
                activeSpan.readOnly = false;
                activeSpan.pinned = true;
                activeSpan = null;
            }

            if (actionMode != null) {
                actionMode.finish();
                actionMode = null;
            }

            TaskRunner.execute("main", new EditorTask(this, 4));
        }

        // anchorAtStart is cleared once the selection is collapsed.
        if (anchorAtStart && selectionLength == 0) {
            anchorAtStart = false;
        }

        // Posted on every call, with or without a chip, carrying the chip state and the chosen
        // color.
        TaskRunner.execute("main", new HighlightTask(this, isChipSelected, highlightColor, 0));
    }

    /**
     * Empty-replacement spans are searched first in [0, offset + 1), and chip spans only when none
     * matched, in [0, offset). For example, offset 5 gives windows [0, 6) and [0, 5). The first
     * span ending past offset fills the holders with its start and length (end − start). Null
     * holders are skipped. Returns false, leaving the holders untouched, when content is null or
     * nothing matches.
     */
    public final boolean findSpanBounds(int offset, IntHolder outStart, IntHolder outLength) {
        if (content == null) {
            return false;
        } else {
            ArrayList spans = DisplayUtils.getSpans(content, 0, Math.min(offset + 1, content.length()), EmptyReplacementSpan.class);
            boolean found = false;
            if (!spans.isEmpty()) {
                Iterator iterator = spans.iterator();

                while(iterator.hasNext()) {
                    EmptyReplacementSpan span = (EmptyReplacementSpan)iterator.next();
                    int start = content.getSpanStart(span);
                    int end = content.getSpanEnd(span);
                    if (end > offset) {
                        if (outStart != null) {
                            outStart.value = start;
                        }

                        if (outLength != null) {
                            outLength.value = end - start;
                        }

                        found = true;
                        break;
                    }
                }
            }

            if (!found) {
                ArrayList chipSpans = DisplayUtils.getSpans(content, 0, Math.min(offset, content.length()), ChipSpan.class);
                if (!chipSpans.isEmpty()) {
                    Iterator iterator = chipSpans.iterator();

                    while(iterator.hasNext()) {
                        ChipSpan span = (ChipSpan)iterator.next();
                        int start = content.getSpanStart(span);
                        int end = content.getSpanEnd(span);
                        if (end > offset) {
                            if (outStart != null) {
                                outStart.value = start;
                            }

                            if (outLength != null) {
                                outLength.value = end - start;
                            }

                            found = true;
                            break;
                        }
                    }
                }
            }

            return found;
        }
    }

    /**
     * This is the larger end, so a backward selection (start 8, end 3) still yields 8.
     */
    public int get_selection_end() {
        int selectionEnd = getSelectionEnd();
        int selectionStart = getSelectionStart();
        return Math.max(selectionStart, selectionEnd);
    }

    /**
     * This is the smaller end, so a backward selection (start 8, end 3) yields 3.
     */
    public int get_selection_start() {
        int selectionEnd = getSelectionEnd();
        int selectionStart = getSelectionStart();
        return Math.min(selectionStart, selectionEnd);
    }

    /**
     * Quoting applies only to the "chat" ext with no guid. If the quoted text is empty, data is
     * inserted unchanged.
     */
    public final void insertWithQuote(String data, String ext, String guid) {
        if ("chat".equals(ext) && TextUtils.isEmpty(guid)) {
            int start = get_selection_start();
            int end = get_selection_end();
            // Quote the selection, or the whole note when nothing is selected
            String quoted;
            if (end > start) {
                quoted = getMarkdownRange(start, end);
            } else {
                quoted = getMarkdownText(false);
            }

            if (!TextUtils.isEmpty(quoted)) {
                insertAiResponse(androidx.activity.result.StringConcatUtils.D(data, "\n>>>>\n", quoted), ext, guid, "");
                return;
            }
        }

        insertAiResponse(data, ext, guid, "");
    }

    /**
     * Runs the AI feature type (polish, summary, translate_eng...) chosen in the AI menu through
     * toggleMarker, so the listener's consent check applies first.
     */
    public final void runAi(String type) {
        toggleMarker(type);
    }

    /**
     * Looks for spans within one character on either side. An offset outside [0, length),
     * including offset == length, gives false. A nearby attachment gives true. An expanded page
     * span gives true only at or after its end, and a collapsed one always gives true.
     */
    public final boolean isCursorEditable(int offset) {
        if (content != null && offset >= 0 && offset < content.length()) {
            EditableText editableText = content;
            int startRange = Math.max(0, offset - 1);
            int endRange = Math.min(offset + 1, content.length());
            boolean noAttachment = DisplayUtils.getSpans(editableText, startRange, endRange, AttachmentSpan.class).isEmpty();
            if (!noAttachment) {
                return true;
            } else {
                ArrayList pageSpans = DisplayUtils.getSpans(content, Math.max(0, offset - 1), Math.min(offset + 1, content.length()), PageSpan.class);
                if (!pageSpans.isEmpty()) {
                    PageSpan pageSpan = (PageSpan)pageSpans.get(0);
                    if (pageSpan.source.streaming) {
                        int spanEnd = content.getSpanEnd(pageSpan);
                        return spanEnd <= offset;
                    }

                    return true;
                } else {
                    return false;
                }
            }
        } else {
            return false;
        }
    }

    /**
     * Nothing happens when validateAiText rejects the text. Earlier history is looked up only when
     * a guid is given, first in the chat cache and then in callbackRef. A found block with a null
     * query counts as "", so it loads no history.
     */
    public final void insertAiResponse(String responseText, String ext, String guid, String question) {
        if (validateAiText(responseText, ext, false)) {
            boolean hasGuid = !TextUtils.isEmpty(guid);
            ArrayList previousMessages = null;
            String emptySuffix = "";
            if (hasGuid) {
                AiChatManager mgr = AiChatManager.getInstance();
                String prevQuery;
                AiChatBlock cachedChat = (AiChatBlock)((HashMap)mgr.cache).get(guid);
                if (cachedChat != null) {
                    prevQuery = cachedChat.query;
                    if (prevQuery == null) {
                        prevQuery = "";
                    }
                } else {
                    AiThinkingBlock thinkingBlock = (AiThinkingBlock)((HashMap)mgr.callbackRef).get(guid);
                    if (thinkingBlock == null) {
                        prevQuery = null;
                    } else {
                        prevQuery = thinkingBlock.query;
                        if (prevQuery == null) {
                            prevQuery = "";
                        }
                    }
                }

                // Keep only the last four messages of the earlier conversation
                if (!TextUtils.isEmpty(prevQuery)) {
                    previousMessages = AiChatManager.loadMessages(prevQuery);
                    if (previousMessages != null && previousMessages.size() > 4) {
                        while(previousMessages.size() > 4) {
                            previousMessages.remove(0);
                        }
                    }
                }
            }

            AiChatManager mgr = AiChatManager.getInstance();
            String conversationId = mgr.saveConversation(responseText, previousMessages,  ext);
            // An empty conversation id inserts nothing and leaves used_ai unchanged.
            if (!TextUtils.isEmpty(conversationId)) {
                Sheet sheet = this.sheet;
                // used_ai is set in memory before the database row is updated, so the update runs
                // at most once per loaded sheet.
                if (!sheet.shared) {
                    sheet.shared = true;
                    SheetDatabase database = SheetDatabase.getInstance();
                    String[] args = {sheet.guid};
                    Monitor lock = database.lock;
                    lock.enter();
                    database.execute("UPDATE sheets set used_ai = 1 where guid = ?", args);
                    lock.leave();
                }

                TextRange range;
                // With a guid, the response goes right after that block. The cached link end is
                // preferred over the page span's end. If no page span matches, it stays at the
                // selection end.
                if (!TextUtils.isEmpty(guid)) {
                    range = new TextRange(get_selection_end(), 0);
                    ArrayList pageSpans = DisplayUtils.getSpans(content, 0, content.length(), PageSpan.class);
                    if (!pageSpans.isEmpty()) {
                        Iterator iterator = pageSpans.iterator();

                        while(iterator.hasNext()) {
                            PageSpan pageSpan = (PageSpan)iterator.next();
                            if (pageSpan.source.alt.equals(guid)) {
                                int spanEnd;
                                LinkInfo linkInfo = (LinkInfo)spanCache.get(guid);
                                if (linkInfo != null) {
                                    spanEnd = linkInfo.end;
                                } else {
                                    spanEnd = content.getSpanEnd(pageSpan);
                                }

                                if (spanEnd >= 0) {
                                    range.start = spanEnd;
                                }
                                break;
                            }
                        }
                    }
                } else if (overlapsSpan(get_selection_start(), get_selection_end()) && !"ext_node".equals(ext)) {
                    // Move the insertion point past any span that overlaps the selection
                    int insertPos;
                    // The scan stops at content.length() − 1. For example, with length 10 it never
                    // goes past 9.
                    for(insertPos = get_selection_end(); overlapsSpan(insertPos, insertPos) && insertPos < content.length() - 1; ++insertPos) {
                    }

                    range = new TextRange(insertPos, 0);
                } else {
                    // A non-empty selection is collapsed to its end before the range is taken.
                    if (get_selection_end() > get_selection_start()) {
                        int pos = get_selection_end();
                        setSelectionSafe(pos, pos);
                    }

                    range = new TextRange(get_selection_start(), get_selection_end() - get_selection_start());
                }

                TextRange beforeRange = getRangeAt(range.start);
                // A leading newline is added only for a collapsed selection where the range before
                // the insertion point is longer than one character.
                boolean needStartNewline = beforeRange != null && beforeRange.length > 1 && get_selection_start() == get_selection_end();
                // A trailing newline is added at the end of content or when the next character is
                // not a newline. The length test keeps charAt in bounds.
                boolean needEndNewline = range.start + range.length >= content.length() || content.charAt(range.start + range.length) != '\n';
                ArrayList messages = new ArrayList();
                messages.add(new ChatMessage("user", responseText));
                StringBuilder builder = new StringBuilder();
                builder.append(needStartNewline ? "\n" : "");
                androidx.activity.result.StringConcatUtils.z(builder, TextUtils.isEmpty(question) ? "" : question, "![ait:", conversationId, "?");
                String followUp = builder.append(AiChatManager.encodeMessages(messages)).append("]").append(needEndNewline ? "\n" : emptySuffix).toString();
                int start = range.start;
                setSelectionSafe(start, start);
                // allowEdit and applyingRewrite are raised only around the replacement itself.
                allowEdit = true;
                applyingRewrite = true;
                replaceSpanText(range, followUp);
                applyingRewrite = false;
                allowEdit = false;
                scrollToSelection();
            }
        }
    }

    /**
     * The listener is reset before the text is handed to the main runner.
     */
    public final void setTextAsync(String markdownText) {
        if (listenerRef != null && listenerRef.get() != null) {
            ((EditorListener)listenerRef.get()).reset();
        }

        int markdownLength = markdownText.length();
        // The estimate is capped at 10000. For example, 25000 characters give 10000, and 300 give
        // 300.
        int estimatedCharCount = Math.min(10000, markdownLength);
        forceRefresh = true;
        TaskRunner.execute("main", new androidx.window.area.ChunkedTextStartRunnable(this, markdownText, estimatedCharCount, markdownLength));
    }

    /**
     * Attachments are searched before page spans, and page spans only when no attachment matched.
     * A page found through the link cache goes with its text, from the anchor. An attachment and
     * such a page also take one trailing newline. A page span without a cache entry does not. The
     * returned range has length 0. It starts at the removed block's start, moved back over one
     * preceding newline, or at the selection end when nothing was found.
     */
    public final TextRange removeBlock(String guid) {
        TextRange selectionRange = new TextRange(get_selection_end(), 0);
        boolean pageMatch = false;
        int start = -1;
        int end = -1;
        ArrayList attachments = DisplayUtils.getSpans(content, 0, content.length(), AttachmentSpan.class);
        if (!attachments.isEmpty()) {
            Iterator iterator = attachments.iterator();

            while(iterator.hasNext()) {
                AttachmentSpan attachmentSpan = (AttachmentSpan)iterator.next();
                if (attachmentSpan.model.alt.equals(guid)) {
                    start = content.getSpanStart(attachmentSpan);
                    end = content.getSpanEnd(attachmentSpan);
                    if (end < content.length() && content.charAt(end) == '\n') {
                        ++end;
                    }

                    pageMatch = true;
                    break;
                }
            }
        }

        if (!pageMatch) {
            ArrayList pageSpans = DisplayUtils.getSpans(content, 0, content.length(), PageSpan.class);
            if (!pageSpans.isEmpty()) {
                Iterator iterator = pageSpans.iterator();

                while(iterator.hasNext()) {
                    PageSpan pageSpan = (PageSpan)iterator.next();
                    if (pageSpan.source.alt.equals(guid)) {
                        LinkInfo linkInfo = (LinkInfo)spanCache.get(guid);
                        if (linkInfo != null) {
                            start = linkInfo.anchor;
                            end = linkInfo.end;
                            if (end < content.length() && content.charAt(end) == '\n') {
                                ++end;
                            }
                        } else {
                            start = content.getSpanStart(pageSpan);
                            end = content.getSpanEnd(pageSpan);
                        }
                        break;
                    }
                }
            }
        }

        // Text is removed only for a non-empty range.
        if (start >= 0 && end > start) {
            selectionRange.start = start;
            if (start > 0 && content.charAt(start - 1) == '\n') {
                --selectionRange.start;
            }

            applyingRewrite = true;
            replaceRange(start, end, "", true);
            applyingRewrite = false;
        }

        // The chat entries for guid are dropped even when no block was found.
        AiChatManager mgr = AiChatManager.getInstance();
        ((HashMap)mgr.callbackRef).remove(guid);
        ((HashMap)mgr.cache).remove(guid);
        return selectionRange;
    }

	// Turns the selected lines into "`` " lines, or removes existing block spans first.
	public final void toggleCode() {
		int selectionStart = this.get_selection_start();
		int selectionLength = this.get_selection_end() - this.get_selection_start();
		int lineStart = lineStartOf(selectionStart, this.content);
		int lineEnd = nextLineStart(selectionStart + selectionLength, this.content);
		TextRange range;
		if (lineStart >= 0 && lineEnd >= 0) {
			range = new TextRange(lineStart, lineEnd - lineStart);
		} else {
			range = null;
		}

		if (range != null) {
			// A range of length 0, or one character that is a newline, takes the else branch and
			// only inserts the prefix at its start.
			if (range.length != 0 && (range.length != 1 || this.content.charAt(range.start) != '\n')) {
				ArrayList spans = DisplayUtils.getSpans(this.content, range.start, range.start + range.length, NumberMarginSpan.class);
				if (!spans.isEmpty()) {
					boolean removed = false;
					Iterator spanIterator = spans.iterator();

					while (spanIterator.hasNext()) {
						NumberMarginSpan span = (NumberMarginSpan) spanIterator.next();
						if (this.blockTypes.contains(span.text)) {
							this.removeBlockSpan(span);
							if (!removed) {
								removed = true;
							}
						}
					}

					// Removing block spans is the whole action for this call; no conversion
					// follows in it. The follow-up task runs on the "main" runner.
					if (removed) {
						TaskRunner.execute("main", new EditorTask(this, 14));
						return;
					}

					this.isInternalEdit = true;
					selectionStart = this.get_selection_start();
					int selectionEnd = this.get_selection_end();
					int offset = 0;
					// Starts are copied out first because replacing text moves the spans
					// themselves while the loop runs.
					ArrayList spanStarts = new ArrayList();
					Iterator iterator = spans.iterator();

					while (iterator.hasNext()) {
						NumberMarginSpan span = (NumberMarginSpan) iterator.next();
						spanStarts.add(this.content.getSpanStart(span));
					}

					this.batching = true;
					iterator = spanStarts.iterator();

					// Positions shift by the length difference of every replaced prefix.
					while (iterator.hasNext()) {
						// Span starts were captured before any edit, so each is corrected by the
						// running offset. A replaced 5-character range gives delta 3 - 5 = -2 and
						// moves every later start 2 to the left.
						int position = (Integer) iterator.next() + offset;
						NumberMarginSpan span = this.findListSpanAt(position);
						// A missing span at a corrected start ends the whole pass, so later lines
						// stay unconverted. The flags below are still reset.
						if (span == null) {
							break;
						}

						String type = span.text;
						int spanEnd = this.content.getSpanEnd(span);
						this.changedDuringEdit = true;
						int delta;
						if (type.endsWith("sep")) {
							// A separator span is replaced whole, from its start to its span end.
							delta = 3 - (spanEnd - position);
							offset += delta;
							this.replaceRange(position, spanEnd, "`` ", true);
							// A replacement at or before a selection edge moves that edge by
							// delta; one after it leaves the edge in place.
							if (position <= selectionStart) {
								selectionStart += delta;
							}

							if (position > selectionEnd) {
								continue;
							}

							selectionEnd += delta;
							continue;
						}

						if (type.endsWith("heading")) {
							TextRange blockRange = this.getSpanRangeAt(position);
							if (blockRange == null) {
								continue;
							}

							delta = 3 - blockRange.length;
							offset += delta;
							this.replaceSpanText(blockRange, "`` ");
							if (position <= selectionStart) {
								selectionStart += delta;
							}

							if (position > selectionEnd) {
								continue;
							}

							selectionEnd += delta;
							continue;
						}

						if (type.endsWith("unorderlist")) {
							TextRange blockRange = this.getSpanRangeAt(position);
							if (blockRange == null) {
								continue;
							}

							delta = 3 - blockRange.length;
							offset += delta;
							this.replaceSpanText(blockRange, "`` ");
							if (position <= selectionStart) {
								selectionStart += delta;
							}

							if (position > selectionEnd) {
								continue;
							}

							selectionEnd += delta;
							continue;
						}

						if (type.endsWith("orderedlist")) {
							TextRange blockRange = this.findOrderedListRange(position);
							if (blockRange == null) {
								continue;
							}

							delta = 3 - blockRange.length;
							offset += delta;
							this.replaceSpanText(blockRange, "`` ");
							if (position <= selectionStart) {
								selectionStart += delta;
							}

							if (position > selectionEnd) {
								continue;
							}

							selectionEnd += delta;
							continue;
						}

						if (type.endsWith("quote")) {
							TextRange blockRange = this.getSpanRangeAt(position);
							if (blockRange == null) {
								continue;
							}

							delta = 3 - blockRange.length;
							offset += delta;
							this.replaceSpanText(blockRange, "`` ");
							if (position <= selectionStart) {
								selectionStart += delta;
							}

							if (position > selectionEnd) {
								continue;
							}

							selectionEnd += delta;
							continue;
						}

						if (type.endsWith("codeblock")) {
							continue;
						}

						// Code block lines are left alone. Any type not matched above gets the
						// prefix inserted in front, a plain 3-character shift.
						if (!type.endsWith("commentblock")) {
							offset += 3;
							this.replaceRange(position, position, "`` ", true);
							if (position <= selectionStart) {
								selectionStart += 3;
							}

							if (position <= selectionEnd) {
								selectionEnd += 3;
							}
							continue;
						}

						TextRange blockRange = this.getSpanRangeAt(position);
						if (blockRange == null) {
							continue;
						}

						delta = 3 - blockRange.length;
						offset += delta;
						this.replaceSpanText(blockRange, "`` ");
						if (position <= selectionStart) {
							selectionStart += delta;
						}

						if (position <= selectionEnd) {
							selectionEnd += delta;
						}
					}

					// isInternalEdit is cleared before refreshAfterEdit, but batching stays on
					// through it and is cleared only before the selection is restored.
					this.isInternalEdit = false;
					this.refreshAfterEdit(range);
					this.batching = false;
					this.setSelectionSafe(selectionStart, selectionEnd);
					return;
				}
			} else {
				this.changedDuringEdit = true;
				this.replaceRange(range.start, range.start, "`` ", true);
			}
		}

	}

	public final void selectRangeOfType(String type) {
		// removeBlock runs right away; only the follow-up with its returned range is posted to the
		// "main" runner.
		TextRange range = this.removeBlock(type);
		TaskRunner.execute("main", new androidx.browser.trusted.DispatchRunnable(17, this, range));
	}

	// Turns the selected lines into "%% " lines, or removes existing block spans first.
	public final void toggleComment() {
		int selectionStart = this.get_selection_start();
		int selectionLength = this.get_selection_end() - this.get_selection_start();
		int lineStart = lineStartOf(selectionStart, this.content);
		int lineEnd = nextLineStart(selectionStart + selectionLength, this.content);
		TextRange range;
		if (lineStart >= 0 && lineEnd >= 0) {
			range = new TextRange(lineStart, lineEnd - lineStart);
		} else {
			range = null;
		}

		if (range != null) {
			if (range.length != 0 && (range.length != 1 || this.content.charAt(range.start) != '\n')) {
				ArrayList spans = DisplayUtils.getSpans(this.content, range.start, range.start + range.length, NumberMarginSpan.class);
				if (!spans.isEmpty()) {
					boolean removed = false;
					Iterator spanIterator = spans.iterator();

					while (spanIterator.hasNext()) {
						NumberMarginSpan span = (NumberMarginSpan) spanIterator.next();
						if (this.blockTypes.contains(span.text)) {
							this.removeBlockSpan(span);
							if (!removed) {
								removed = true;
							}
						}
					}

					if (removed) {
						TaskRunner.execute("main", new EditorTask(this, 13));
						return;
					}

					this.isInternalEdit = true;
					selectionStart = this.get_selection_start();
					int selectionEnd = this.get_selection_end();
					int offset = 0;
					ArrayList spanStarts = new ArrayList();
					Iterator iterator = spans.iterator();

					while (iterator.hasNext()) {
						NumberMarginSpan span = (NumberMarginSpan) iterator.next();
						spanStarts.add(this.content.getSpanStart(span));
					}

					this.batching = true;
					iterator = spanStarts.iterator();

					// Positions shift by the length difference of every replaced prefix.
					while (iterator.hasNext()) {
						int position = (Integer) iterator.next() + offset;
						NumberMarginSpan span = this.findListSpanAt(position);
						if (span == null) {
							break;
						}

						String type = span.text;
						int spanEnd = this.content.getSpanEnd(span);
						this.changedDuringEdit = true;
						int delta;
						if (type.endsWith("sep")) {
							delta = 3 - (spanEnd - position);
							offset += delta;
							this.replaceRange(position, spanEnd, "%% ", true);
							if (position <= selectionStart) {
								selectionStart += delta;
							}

							if (position > selectionEnd) {
								continue;
							}

							selectionEnd += delta;
							continue;
						}

						if (type.endsWith("heading")) {
							TextRange blockRange = this.getSpanRangeAt(position);
							if (blockRange == null) {
								continue;
							}

							delta = 3 - blockRange.length;
							offset += delta;
							this.replaceSpanText(blockRange, "%% ");
							if (position <= selectionStart) {
								selectionStart += delta;
							}

							if (position > selectionEnd) {
								continue;
							}

							selectionEnd += delta;
							continue;
						}

						if (type.endsWith("unorderlist")) {
							TextRange blockRange = this.getSpanRangeAt(position);
							if (blockRange == null) {
								continue;
							}

							delta = 3 - blockRange.length;
							offset += delta;
							this.replaceSpanText(blockRange, "%% ");
							if (position <= selectionStart) {
								selectionStart += delta;
							}

							if (position > selectionEnd) {
								continue;
							}

							selectionEnd += delta;
							continue;
						}

						if (type.endsWith("orderedlist")) {
							TextRange blockRange = this.findOrderedListRange(position);
							if (blockRange == null) {
								continue;
							}

							delta = 3 - blockRange.length;
							offset += delta;
							this.replaceSpanText(blockRange, "%% ");
							if (position <= selectionStart) {
								selectionStart += delta;
							}

							if (position > selectionEnd) {
								continue;
							}

							selectionEnd += delta;
							continue;
						}

						if (type.endsWith("quote")) {
							TextRange blockRange = this.getSpanRangeAt(position);
							if (blockRange == null) {
								continue;
							}

							delta = 3 - blockRange.length;
							offset += delta;
							this.replaceSpanText(blockRange, "%% ");
							if (position <= selectionStart) {
								selectionStart += delta;
							}

							if (position > selectionEnd) {
								continue;
							}

							selectionEnd += delta;
							continue;
						}

						// Here comment block lines are the ones skipped, while code blocks are
						// converted to "%% " below.
						if (!type.endsWith("codeblock")) {
							if (type.endsWith("commentblock")) {
								continue;
							}

							offset += 3;
							this.replaceRange(position, position, "%% ", true);
							if (position <= selectionStart) {
								selectionStart += 3;
							}

							if (position <= selectionEnd) {
								selectionEnd += 3;
							}
							continue;
						}

						TextRange blockRange = this.getSpanRangeAt(position);
						if (blockRange == null) {
							continue;
						}

						delta = 3 - blockRange.length;
						offset += delta;
						this.replaceSpanText(blockRange, "%% ");
						if (position <= selectionStart) {
							selectionStart += delta;
						}

						if (position <= selectionEnd) {
							selectionEnd += delta;
						}
					}

					this.isInternalEdit = false;
					this.refreshAfterEdit(range);
					this.batching = false;
					this.setSelectionSafe(selectionStart, selectionEnd);
					return;
				}
			} else {
				this.changedDuringEdit = true;
				this.replaceRange(range.start, range.start, "%% ", true);
			}
		}

	}

	// Builds a node outline (heading plus bullet list) from the spans after the given position
	// and hands it on as "ext_node" text; the marked heading or item gets the "{**}" tag.
	public final boolean convertToNode(int from, String selectedType) {
		StringBuilder builder = new StringBuilder();
		SpannableStringBuilder text = this.content;
		ArrayList spans = DisplayUtils.getSpans(text, from, text.length(), NumberMarginSpan.class);
		boolean headingSelected;
		int selectedLevel;
		boolean hasBody;
		int insertAt;
		String headingLine;
		if (!spans.isEmpty()) {
			headingLine = "";
			int currentLevel = -1;
			hasBody = false;
			boolean hasHeading = false;
			insertAt = -1;
			boolean passedBlank = false;
			headingSelected = false;
			selectedLevel = -1;
			boolean afterHeading = false;
			Iterator iterator = spans.iterator();

			while (iterator.hasNext()) {
				NumberMarginSpan span = (NumberMarginSpan) iterator.next();
				int spanStart = this.content.getSpanStart(span);
				int spanEnd = this.content.getSpanEnd(span);
				String type = span.text;
				int level = span.level;
				boolean stop;
				if (!type.endsWith("heading")) {
					// A normal span of at most one character is a blank line. One blank directly
					// after the heading is allowed. Any other blank ends the scan and, if no
					// insert point is set yet, puts it before that line.
					if (type.endsWith("normal") && spanEnd - spanStart <= 1) {
						if (!hasBody) {
							hasBody = true;
						}

						if (passedBlank || !hasHeading || !afterHeading) {
							if (headingSelected || hasBody && insertAt < 0) {
								insertAt = spanStart - 1;
							}
							stop = true;
						} else {
							stop = false;
							passedBlank = true;
							afterHeading = false;
						}
					} else if (!type.endsWith("unorderlist")) {
						// Any other block type ends the outline. If no insert point exists yet, it
						// goes just before this span (0 near the text start), and the outline gets
						// a default-titled selected heading.
						if (insertAt < 0) {
							if (spanStart > 1) {
								insertAt = spanStart - 1;
							} else {
								insertAt = 0;
							}
							builder.insert(0, "# {**} " + this.getResources().getString(pro.renbevio.android.R.string.default_title) + "\n");
						}
						stop = true;
					} else {
						if (!hasBody) {
							hasBody = true;
						}

						String line = this.content.subSequence(spanStart, spanEnd).toString();
						String itemText = MarkdownUtils.toPlainText(MarkdownUtils.stripListMarker(line));
						if (builder.length() > 0) {
							builder.append("\n");
						}

						// Every item whose type equals selectedType is tagged. The insert point
						// moves to the end of its line, before the newline.
						if (selectedType.equals(type)) {
							builder.append(String.join("", Collections.nCopies(level, "\t")));
							builder.append("- {**} ");
							builder.append(itemText);
							if (line.endsWith("\n")) {
								insertAt = spanEnd - 1;
							} else {
								insertAt = spanEnd;
							}
							currentLevel = level;
							selectedLevel = currentLevel;
						} else {
							builder.append(String.join("", Collections.nCopies(level, "\t")));
							builder.append("- ");
							builder.append(itemText);
							// Children of the selected item move with it.
							if (currentLevel >= 0) {
								if (level > currentLevel) {
									if (line.endsWith("\n")) {
										insertAt = spanEnd - 1;
									} else {
										insertAt = spanEnd;
									}
								} else {
									// An item at the same or a shallower level ends the run, so
									// later items no longer move the insert point.
									currentLevel = -1;
								}
							}
						}
						stop = false;
						afterHeading = false;
					}
				} else if (hasBody) {
					if (insertAt < 0) {
						if (spanStart > 1) {
							insertAt = spanStart - 1;
						} else {
							insertAt = 0;
						}
						builder.insert(0, "# {**} " + this.getResources().getString(pro.renbevio.android.R.string.default_title) + "\n");
					}
					stop = true;
				} else if (!hasHeading) {
					String title = MarkdownUtils.toPlainText(MarkdownUtils.stripHeadingPrefix(this.content.subSequence(spanStart, spanEnd).toString()));
					if (selectedType.equals(type)) {
						headingLine = "# {**} " + title + "\n";
						stop = false;
						hasHeading = true;
						headingSelected = true;
					} else {
						headingLine = "# " + title + "\n";
						stop = false;
						hasHeading = true;
					}
					afterHeading = true;
				} else {
					// A second heading with no body between ends the scan.
					stop = true;
				}

				if (stop) {
					break;
				}
			}
		} else {
			// With no spans the outline stays empty. It goes at the end of the text if
			// validateAiText accepts it.
			headingLine = "";
			insertAt = -1;
			hasBody = false;
			headingSelected = false;
			selectedLevel = -1;
		}

		// With no insert point found, an outline whose only heading is not selected is refused.
		// Otherwise the outline goes at the end of the text.
		if (insertAt < 0) {
			if (!headingSelected && !TextUtils.isEmpty(headingLine)) {
				return false;
			}
			insertAt = this.content.length();
		}

		if (!TextUtils.isEmpty(headingLine)) {
			builder.insert(0, headingLine);
		} else if (hasBody) {
			builder.insert(0, "# {**} " + this.getResources().getString(pro.renbevio.android.R.string.default_title) + "\n");
		}

		if (this.validateAiText(builder.toString(), "ext_node", false)) {
			// ignoreChanges is held only for the selection move.
			this.ignoreChanges = true;
			this.setSelectionSafe(insertAt, insertAt);
			this.ignoreChanges = false;
			this.scrollToSelection();
			// The prefix is one tab deeper than the selected item. selectedLevel -1 (heading or no
			// item) gives "- ", and level 1 gives two tabs then "- ".
			String prefix = String.join("", Collections.nCopies(selectedLevel + 1, "\t")) + "- ";
			// appendingNode is set before insertAiResponse is called.
			this.appendingNode = true;
			this.insertAiResponse(builder.toString(), "ext_node", "", prefix);
			return true;
		}
		return false;
	}

    // Turns the selected paragraphs into headings of the given level.
    public final void toggleHeading(int level) {
        int selStart = get_selection_start();
        int selectionLen = get_selection_end() - selStart;
        int start = lineStartOf(selStart, content);
        int end = nextLineStart(selStart + selectionLen, content);
        TextRange tr = null;
        if (start >= 0 && end >= 0) {
            tr = new TextRange(start, end - start);
        }
        if (tr == null) {
            return;
        }
        // level 2 builds "## " (prefixLen 3), and level 0 yields just " ". Every later delta is
        // measured against this length.
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < level; i++) {
            builder.append("#");
        }
        builder.append(" ");
        String prefix = builder.toString();
        // An empty paragraph, or one holding only a newline, has no span to rewrite, so the prefix
        // is inserted at its start and nothing else happens.
        if (tr.length == 0 || (tr.length == 1 && content.charAt(tr.start) == '\n')) {
            changedDuringEdit = true;
            replaceRange(tr.start, tr.start, prefix, true);
            return;
        }
        ArrayList<NumberMarginSpan> spans = DisplayUtils.getSpans(
                content, tr.start, tr.start + tr.length, NumberMarginSpan.class);
        // Without a span in the paragraph range there is nothing to convert, and the call exits
        // without touching the text.
        if (spans.isEmpty()) {
            return;
        }
        boolean needFullRefresh = false;
        for (NumberMarginSpan s : spans) {
            if (blockTypes.contains(s.text)) {
                removeBlockSpan(s);
                needFullRefresh = true;
            }
        }
        // Once any block span has been removed, this call makes no further edits here; the rest of
        // the work goes to a task posted to "main", so edits never run against span positions that
        // were just changed.
        if (needFullRefresh) {
            TaskRunner.execute("main",
                    new EditorCursorTask(this, level, 3));
            return;
        }
        isInternalEdit = true;
        int curSelStart = get_selection_start();
        int curSelEnd = get_selection_end();
        // Starts are copied before any edit, because each replacement moves the spans after it.
        // The loop re-derives the live position as the copied start plus the shift built up so
        // far.
        ArrayList<Integer> fixedStarts = new ArrayList<>();
        for (NumberMarginSpan s : spans) {
            fixedStarts.add(content.getSpanStart(s));
        }
        // batching stays true across the whole loop and is cleared only after refreshAfterEdit, so
        // the per-span edits and the refresh run as one batch.
        batching = true;
        int offset = 0;
        int prefixLen = prefix.length();
        for (int fixedStart : fixedStarts) {
            // offset is the net length change of all earlier replacements. Turning "- " (2 chars)
            // into "## " (3 chars) adds 1, so the next copied start is read 1 later.
            int currentStart = fixedStart + offset;
            // The span is looked up again at the shifted position instead of reusing the copied
            // reference, since the replacement may have swapped the span object.
            NumberMarginSpan span = findListSpanAt(currentStart);
            // If no span is found at the expected spot, the position bookkeeping no longer matches
            // the text. The remaining paragraphs are left untouched, but the refresh and selection
            // restore below still run.
            if (span == null) {
                break;
            }
            String spanType = span.text;
            int spanEnd = content.getSpanEnd(span);
            changedDuringEdit = true;
            // A separator is replaced whole, from its start to its span end, so delta is prefix
            // length minus the full separator length and can be negative.
            if (spanType.endsWith("sep")) {
                replaceRange(currentStart, spanEnd, prefix, true);
                int delta = prefixLen - (spanEnd - currentStart);
                offset += delta;
                // Only a selection edge at or after the edited start moves with the text. An edge
                // before it keeps its position.
                if (currentStart <= curSelStart) {
                    curSelStart += delta;
                }
                if (currentStart <= curSelEnd) {
                    curSelEnd += delta;
                }
            } else if (spanType.endsWith("heading")) {
                // For headings only the marker text returned by getSpanRangeAt is replaced, so the
                // heading's own text stays. If no range is found, the span is skipped and offset
                // is unchanged.
                TextRange spanRange = getSpanRangeAt(currentStart);
                // a heading of the same level stays as it is
                if (spanRange == null || span.level == level) {
                    continue;
                }
                replaceSpanText(spanRange, prefix);
                int delta = prefixLen - spanRange.length;
                offset += delta;
                if (currentStart <= curSelStart) {
                    curSelStart += delta;
                }
                if (currentStart <= curSelEnd) {
                    curSelEnd += delta;
                }
            } else if (spanType.endsWith("orderedlist")) {
                // Ordered items use findOrderedListRange for their marker range, not
                // getSpanRangeAt.
                TextRange spanRange = findOrderedListRange(currentStart);
                if (spanRange == null) {
                    continue;
                }
                replaceSpanText(spanRange, prefix);
                int delta = prefixLen - spanRange.length;
                offset += delta;
                if (currentStart <= curSelStart) {
                    curSelStart += delta;
                }
                if (currentStart <= curSelEnd) {
                    curSelEnd += delta;
                }
            } else if (spanType.endsWith("unorderlist")
                    || spanType.endsWith("quote")
                    || spanType.endsWith("codeblock")
                    || spanType.endsWith("commentblock")) {
                TextRange spanRange = getSpanRangeAt(currentStart);
                if (spanRange == null) {
                    continue;
                }
                replaceSpanText(spanRange, prefix);
                int delta = prefixLen - spanRange.length;
                offset += delta;
                if (currentStart <= curSelStart) {
                    curSelStart += delta;
                }
                if (currentStart <= curSelEnd) {
                    curSelEnd += delta;
                }
            } else {
                // A plain paragraph has no marker to replace, so the prefix is inserted and the
                // shift is the full prefix length.
                replaceRange(currentStart, currentStart, prefix, true);
                offset += prefixLen;
                if (currentStart <= curSelStart) {
                    curSelStart += prefixLen;
                }
                if (currentStart <= curSelEnd) {
                    curSelEnd += prefixLen;
                }
            }
        }
        // isInternalEdit is cleared before the refresh, and the selection is restored last, using
        // positions already corrected for every shift.
        isInternalEdit = false;
        refreshAfterEdit(tr);
        batching = false;
        setSelectionSafe(curSelStart, curSelEnd);
    }

    // Collects the leading heading and the following list items into the text for "gen_article".
    public final boolean generateArticle(int type) {
        int articleEnd = -1;
        String heading = "";
        boolean hasTitle = false;
        boolean hasText = false;
        boolean lastBlank = false;
        boolean hasBlank = false;
        StringBuilder previewText = new StringBuilder();
        // type is used as the character offset where the scan starts, and spans are read in order
        // up to the end of the text.
        ArrayList<NumberMarginSpan> spans = DisplayUtils.getSpans(
                content, type, content.length(), NumberMarginSpan.class);

        if (!spans.isEmpty()) {
            int len = spans.size();
            for (int p = 0; p < len; p++) {
                NumberMarginSpan span = spans.get(p);
                int p0 = content.getSpanStart(span);
                int p1 = content.getSpanEnd(span);
                boolean stop = false;

                if (span.text.endsWith("heading")) {
                    if (hasText) {
                        if (articleEnd < 0) {
                            // For a heading that follows collected text, the article ends one
                            // character before the heading. A heading at offset 0 or 1 gives 0.
                            articleEnd = p0 > 1 ? p0 - 1 : 0;
                        }
                        stop = true;
                    } else if (!hasTitle) {
                        String source = content
                                .subSequence(p0, p1)
                                .toString();
                        String title = MarkdownUtils
                                .stripHeadingPrefix(source);
                        String pageText = MarkdownUtils
                                .toPlainText(title);
                        heading = "# " + pageText + "\n";
                        // hasBlank marks that a single blank paragraph may follow the title. A
                        // list item clears it.
                        hasBlank = true;
                        hasTitle = true;
                    } else {
                        stop = true;
                    }
                } else if (!span.text.endsWith("normal")
                        || (p1 - p0) > 1) {
                    if (!span.text.endsWith("unorderlist")) {
                        stop = true;
                    } else {
                        if (!hasText) {
                            hasText = true;
                        }
                        String source = content
                                .subSequence(p0, p1).toString();
                        String text = MarkdownUtils
                                .stripListMarker(source);
                        String itemText = MarkdownUtils
                                .toPlainText(text);
                        if (previewText.length() > 0) {
                            previewText.append("\n");
                        }
                        // Each list level adds a tab. A level 2 item reads "\t\t- text", and items
                        // are joined by newlines.
                        String indent = String.join("",
                                Collections.nCopies(span.level, "\t"));
                        previewText.append(indent).append("- ").append(itemText);
                        hasBlank = false;
                    }
                } else {
                    if (!hasText) {
                        hasText = true;
                    }
                    // A blank paragraph is accepted at most once, only after a title and before
                    // any list item. Any other blank paragraph ends the scan.
                    if (!lastBlank && hasTitle && hasBlank) {
                        hasBlank = false;
                        lastBlank = true;
                    } else {
                        stop = true;
                    }
                }

                if (stop) {
                    break;
                }
                // articleEnd moves to the end of each accepted span, so it always marks the last
                // span taken into the article.
                articleEnd = p1;
            }
        }

        // If the first span stopped the scan, or there were no spans, the insertion point falls
        // back to the end of the text.
        if (articleEnd < 0) {
            articleEnd = content.length();
        }
        if (!TextUtils.isEmpty(heading)) {
            previewText.insert(0, heading);
        }
        // When validation fails, the method returns false before the selection moves or anything
        // is inserted.
        if (!validateAiText(previewText.toString(), "gen_article", false)) {
            return false;
        }
        // isSelectingAll is true only for the duration of this selection change.
        isSelectingAll = true;
        setSelectionSafe(articleEnd, articleEnd);
        isSelectingAll = false;
        scrollToSelection();
        insertWithQuote(previewText.toString(), "gen_article", "");
        return true;
    }

    public final void toggleOrderedList() {
        int selStart = get_selection_start();
        int selectionLen = get_selection_end() - selStart;
        int start = lineStartOf(selStart, content);
        int end = nextLineStart(selStart + selectionLen, content);
        TextRange tr = null;
        if (start >= 0 && end >= 0) {
            tr = new TextRange(start, end - start);
        }
        if (tr == null) {
            return;
        }
        if (tr.length == 0 || (tr.length == 1 && content.charAt(tr.start) == '\n')) {
            changedDuringEdit = true;
            replaceRange(tr.start, tr.start, "1. ", true);
            return;
        }
        ArrayList<NumberMarginSpan> spans = DisplayUtils.getSpans(
                content, tr.start, tr.start + tr.length, NumberMarginSpan.class);
        if (spans.isEmpty()) {
            return;
        }
        boolean needFullRefresh = false;
        for (NumberMarginSpan s : spans) {
            if (blockTypes.contains(s.text)) {
                removeBlockSpan(s);
                needFullRefresh = true;
            }
        }
        if (needFullRefresh) {
            TaskRunner.execute("main",
                    new EditorTask(this, 15));
            return;
        }
        isInternalEdit = true;
        int curSelStart = get_selection_start();
        int curSelEnd = get_selection_end();
        ArrayList<Integer> fixedStarts = new ArrayList<>();
        // Same offset scheme as toggleHeading, but with the fixed prefix "1. ". prefixLen 3 must
        // equal that string's length, or every later start and selection edge drifts.
        for (NumberMarginSpan s : spans) {
            fixedStarts.add(content.getSpanStart(s));
        }
        batching = true;
        int offset = 0;
        int prefixLen = 3;
        for (int fixedStart : fixedStarts) {
            int currentStart = fixedStart + offset;
            NumberMarginSpan span = findListSpanAt(currentStart);
            if (span == null) {
                break;
            }
            String spanType = span.text;
            int spanEnd = content.getSpanEnd(span);
            changedDuringEdit = true;
            if (spanType.endsWith("sep")) {
                replaceRange(currentStart, spanEnd, "1. ", true);
                int delta = prefixLen - (spanEnd - currentStart);
                offset += delta;
                if (currentStart <= curSelStart) {
                    curSelStart += delta;
                }
                if (currentStart <= curSelEnd) {
                    curSelEnd += delta;
                }
            } else if (spanType.endsWith("heading")) {
                TextRange spanRange = getSpanRangeAt(currentStart);
                if (spanRange == null) {
                    continue;
                }
                replaceSpanText(spanRange, "1. ");
                int delta = prefixLen - spanRange.length;
                offset += delta;
                if (currentStart <= curSelStart) {
                    curSelStart += delta;
                }
                if (currentStart <= curSelEnd) {
                    curSelEnd += delta;
                }
            } else if (spanType.endsWith("unorderlist")) {
                TextRange spanRange = getSpanRangeAt(currentStart);
                if (spanRange == null) {
                    continue;
                }
                replaceSpanText(spanRange, "1. ");
                int delta = prefixLen - spanRange.length;
                offset += delta;
                if (currentStart <= curSelStart) {
                    curSelStart += delta;
                }
                if (currentStart <= curSelEnd) {
                    curSelEnd += delta;
                }
            } else if (spanType.endsWith("orderedlist")) {
                // already an ordered list
                continue;
            } else if (spanType.endsWith("quote")) {
                TextRange spanRange = getSpanRangeAt(currentStart);
                if (spanRange == null) {
                    continue;
                }
                replaceSpanText(spanRange, "1. ");
                int delta = prefixLen - spanRange.length;
                offset += delta;
                if (currentStart <= curSelStart) {
                    curSelStart += delta;
                }
                if (currentStart <= curSelEnd) {
                    curSelEnd += delta;
                }
            } else if (spanType.endsWith("codeblock")) {
                TextRange spanRange = getSpanRangeAt(currentStart);
                if (spanRange == null) {
                    continue;
                }
                replaceSpanText(spanRange, "1. ");
                int delta = prefixLen - spanRange.length;
                offset += delta;
                if (currentStart <= curSelStart) {
                    curSelStart += delta;
                }
                if (currentStart <= curSelEnd) {
                    curSelEnd += delta;
                }
            } else if (spanType.endsWith("commentblock")) {
                TextRange spanRange = getSpanRangeAt(currentStart);
                if (spanRange == null) {
                    continue;
                }
                replaceSpanText(spanRange, "1. ");
                int delta = prefixLen - spanRange.length;
                offset += delta;
                if (currentStart <= curSelStart) {
                    curSelStart += delta;
                }
                if (currentStart <= curSelEnd) {
                    curSelEnd += delta;
                }
            } else {
                replaceRange(currentStart, currentStart, "1. ", true);
                offset += prefixLen;
                if (currentStart <= curSelStart) {
                    curSelStart += prefixLen;
                }
                if (currentStart <= curSelEnd) {
                    curSelEnd += prefixLen;
                }
            }
        }
        isInternalEdit = false;
        refreshAfterEdit(tr);
        batching = false;
        setSelectionSafe(curSelStart, curSelEnd);
    }

    // Removes the page span of the given article and drops its cached data.
    public final void removeArticle(String articleGuid) {
        int savedLeft = get_selection_end();
        ArrayList<PageSpan> list = DisplayUtils.getSpans(
                content, 0, content.length(), PageSpan.class);
        int start = -1;
        int end   = -1;
        int currentStart = -1;
        if (!list.isEmpty()) {
            for (PageSpan ps : list) {
                if (!ps.source.alt.equals(articleGuid)) continue;
                // Positions cached in spanCache for this guid take precedence over the span's live
                // start and end.
                LinkInfo savedInfo = spanCache.get(articleGuid);
                if (savedInfo != null) {
                    currentStart = savedInfo.anchor;
                    start = savedInfo.start;
                    end = savedInfo.end;
                } else {
                    start = content.getSpanStart(ps);
                    end = content.getSpanEnd(ps);
                    // Without a cached entry, the anchor is the span start minus the page name
                    // length. It stays -1 when the span starts too close to the text beginning,
                    // and then no refresh follows the deletion.
                    if (start >= ps.getName().length()) {
                        currentStart = start - ps.getName().length();
                    }
                }
                // Only the first page span with a matching guid is considered.
                break;
            }
        }
        // Text is deleted only for a non-empty range. Otherwise the selection goes back to the
        // previous selection end.
        if (start >= 0 && end > start) {
            applyingRewrite = true;
            isInternalEdit = true;
            replaceRange(start, end, "", true);
            isInternalEdit = false;
            if (currentStart >= 0) refreshAfterEdit(new TextRange(currentStart, 0));
            applyingRewrite = false;
            savedLeft = start;
        }
        // The manager's entries for this guid are dropped even when no page span was found.
        AiChatManager agent = AiChatManager.getInstance();
        ((HashMap) agent.cache).remove(articleGuid);
        ((HashMap) agent.callbackRef).remove(articleGuid);
        setSelectionSafe(savedLeft, 0);
        scrollToSelection();
    }

    public final void toggleQuote() {
        int selStart = get_selection_start();
        int selectionLen = get_selection_end() - selStart;
        int start = lineStartOf(selStart, content);
        int end = nextLineStart(selStart + selectionLen, content);
        TextRange tr = null;
        if (start >= 0 && end >= 0) {
            tr = new TextRange(start, end - start);
        }
        if (tr == null) {
            return;
        }
        if (tr.length == 0 || (tr.length == 1 && content.charAt(tr.start) == '\n')) {
            changedDuringEdit = true;
            replaceRange(tr.start, tr.start, "> ", true);
            return;
        }
        ArrayList<NumberMarginSpan> spans = DisplayUtils.getSpans(
                content, tr.start, tr.start + tr.length, NumberMarginSpan.class);
        if (spans.isEmpty()) {
            return;
        }
        boolean needFullRefresh = false;
        for (NumberMarginSpan s : spans) {
            if (blockTypes.contains(s.text)) {
                removeBlockSpan(s);
                needFullRefresh = true;
            }
        }
        if (needFullRefresh) {
            TaskRunner.execute("main",
                    new EditorTask(this, 12));
            return;
        }
        isInternalEdit = true;
        int curSelStart = get_selection_start();
        int curSelEnd = get_selection_end();
        ArrayList<Integer> fixedStarts = new ArrayList<>();
        for (NumberMarginSpan s : spans) {
            fixedStarts.add(content.getSpanStart(s));
        }
        batching = true;
        int offset = 0;
        // prefixLen 2 must equal the length of "> ". Quote paragraphs are skipped without
        // shifting, and the other types follow the same offset scheme as toggleHeading.
        int prefixLen = 2;
        for (int fixedStart : fixedStarts) {
            int currentStart = fixedStart + offset;
            NumberMarginSpan span = findListSpanAt(currentStart);
            if (span == null) {
                break;
            }
            String spanType = span.text;
            int spanEnd = content.getSpanEnd(span);
            changedDuringEdit = true;
            if (spanType.endsWith("sep")) {
                replaceRange(currentStart, spanEnd, "> ", true);
                int delta = prefixLen - (spanEnd - currentStart);
                offset += delta;
                if (currentStart <= curSelStart) {
                    curSelStart += delta;
                }
                if (currentStart <= curSelEnd) {
                    curSelEnd += delta;
                }
            } else if (spanType.endsWith("heading")) {
                TextRange spanRange = getSpanRangeAt(currentStart);
                if (spanRange == null) {
                    continue;
                }
                replaceSpanText(spanRange, "> ");
                int delta = prefixLen - spanRange.length;
                offset += delta;
                if (currentStart <= curSelStart) {
                    curSelStart += delta;
                }
                if (currentStart <= curSelEnd) {
                    curSelEnd += delta;
                }
            } else if (spanType.endsWith("unorderlist")) {
                TextRange spanRange = getSpanRangeAt(currentStart);
                if (spanRange == null) {
                    continue;
                }
                replaceSpanText(spanRange, "> ");
                int delta = prefixLen - spanRange.length;
                offset += delta;
                if (currentStart <= curSelStart) {
                    curSelStart += delta;
                }
                if (currentStart <= curSelEnd) {
                    curSelEnd += delta;
                }
            } else if (spanType.endsWith("orderedlist")) {
                TextRange spanRange = findOrderedListRange(currentStart);
                if (spanRange == null) {
                    continue;
                }
                replaceSpanText(spanRange, "> ");
                int delta = prefixLen - spanRange.length;
                offset += delta;
                if (currentStart <= curSelStart) {
                    curSelStart += delta;
                }
                if (currentStart <= curSelEnd) {
                    curSelEnd += delta;
                }
            } else if (spanType.endsWith("quote")) {
                // already a quote
                continue;
            } else if (spanType.endsWith("codeblock")) {
                TextRange spanRange = getSpanRangeAt(currentStart);
                if (spanRange == null) {
                    continue;
                }
                replaceSpanText(spanRange, "> ");
                int delta = prefixLen - spanRange.length;
                offset += delta;
                if (currentStart <= curSelStart) {
                    curSelStart += delta;
                }
                if (currentStart <= curSelEnd) {
                    curSelEnd += delta;
                }
            } else if (spanType.endsWith("commentblock")) {
                TextRange spanRange = getSpanRangeAt(currentStart);
                if (spanRange == null) {
                    continue;
                }
                replaceSpanText(spanRange, "> ");
                int delta = prefixLen - spanRange.length;
                offset += delta;
                if (currentStart <= curSelStart) {
                    curSelStart += delta;
                }
                if (currentStart <= curSelEnd) {
                    curSelEnd += delta;
                }
            } else {
                replaceRange(currentStart, currentStart, "> ", true);
                offset += prefixLen;
                if (currentStart <= curSelStart) {
                    curSelStart += prefixLen;
                }
                if (currentStart <= curSelEnd) {
                    curSelEnd += prefixLen;
                }
            }
        }
        isInternalEdit = false;
        refreshAfterEdit(tr);
        batching = false;
        setSelectionSafe(curSelStart, curSelEnd);
    }

	/**
	 * Sends markdown to the AI with the given toggle. With no listener any toggle is accepted;
	 * otherwise the listener must support it.
	 */
	public final void toggleMarker(String toggle) {
		if (listenerRef == null || ((EditorListener) listenerRef.get()).isSupported(toggle)) {
			int start = get_selection_start();
			int end = get_selection_end();
			String selectedText;
			boolean isFullDocument = true;
			// A selection of one character counts as none, and the whole document's markdown is
			// used.
			if (end - start > 1) {
				selectedText = getMarkdownRange(start, end);
				isFullDocument = false;
			} else {
				selectedText = getMarkdownText(true);
			}

			if (validateAiText(selectedText, toggle, !isFullDocument)) {
				// 调整选择位置供AI更新
				if (isFullDocument) {
					int len = content.length();
					setSelectionSafe(len, len);
				} else {
					setSelectionSafe(end, end);
				}

				scrollToSelection();
				insertWithQuote(selectedText, toggle, "");
			}
		}
	}

	/**
	 * Wraps or unwraps the selection, or the cursor position, with a markdown marker, keeping
	 * existing chips intact.
	 */
	public final void applyMarker(String markerToApply) {
		if (getEditableText() == null) return;

		int markerLength = markerToApply.length();
		boolean hasSelection = hasSelection();

		if (!hasSelection) {
			// ========== 无选区时的处理 ==========
			if (get_selection_start() < content.length()) {
				int index = get_selection_start();

				// 检查当前位置的span
				List<TextHolder> holders = DisplayUtils.getSpans(content, index, index + 1, TextHolder.class);

				int spanStart = -1;
				int spanLength = 0;
				String spanMkm = null;

				// Only the first TextHolder at the cursor is examined. If its marker matches and
				// the span is exactly twice the marker length (an empty pair, e.g. 4 characters
				// for "**"), the whole pair is deleted instead of adding another.
				if (!holders.isEmpty()) {
					TextHolder holder = holders.get(0);
					spanStart = content.getSpanStart(holder);
					spanLength = content.getSpanEnd(holder) - spanStart;
					spanMkm = holder.value;
				}

				// 检查要应用的标记是否与span标记相同
				if (markerToApply.equals(spanMkm) && spanLength == markerLength * 2) {
					// 相同标记，删除整个span（包括两边的标记）
					deleteRange(spanStart, spanStart + spanLength);
				} else {
					// 不同标记，创建新的span
					int newSelection = get_selection_start() + markerLength;

					// The pair goes in as two edits: the first at the cursor, the second right
					// after it, so the caret ends between them. With the caret at 10 and "**",
					// markers land at 10 and 12 and the caret at 12. insertLength and
					// isInternalEdit are set only around the second insert, and both flags are
					// cleared before the caret moves.
					isApplyingSpans = true;
					replaceRange(newSelection - markerLength, newSelection - markerLength, markerToApply, true);

					// 标记即将插入第二个标记
					insertLength = markerLength;
					isInternalEdit = true;
					replaceRange(newSelection, newSelection, markerToApply, true);
					isInternalEdit = false;
					isApplyingSpans = false;
					setSelectionSafe(newSelection, newSelection);
				}
			} else {
				// 光标在文末，在光标位置插入新的标记对,并更新选择位置
				int newSelection = get_selection_start() + markerLength;

				// Same two-step insert when there is no character at the cursor to look up a span
				// for.
				isApplyingSpans = true;
				replaceRange(newSelection - markerLength, newSelection - markerLength, markerToApply, true);

				// 标记即将插入第二个标记
				insertLength = markerLength;
				isInternalEdit = true;
				replaceRange(newSelection, newSelection, markerToApply, true);
				isInternalEdit = false;

				isApplyingSpans = false;
				setSelectionSafe(newSelection, newSelection);
			}
		} else {
			// ========== 有选区时的处理 ==========
			// 先获取当前选区的TextHolder信息
			int selStartforHolder = get_selection_start();
			// Only the span covering the first selected character decides whether this is a
			// toggle-off.
			List<TextHolder> holders = DisplayUtils.getSpans(content, selStartforHolder, selStartforHolder + 1, TextHolder.class);

			int selListStart = -1;
			int selListEnd = 0;
			String selListMkm = null;

			if (!holders.isEmpty()) {
				TextHolder holder = holders.get(0);
				selListStart = content.getSpanStart(holder);
				selListEnd = content.getSpanEnd(holder) - selListStart;
				selListMkm = holder.value;
			}

			// 计算选区长度（可能包含末尾换行符）
			int selLength = markerLength * 2;

			// A span ending in a newline is measured without it, and the search window then stops
			// before the newline instead of reaching past the closing marker.
			if (!TextUtils.isEmpty(selListMkm)) {
				// 末尾是换行符时，不计入换行符
				if (content.charAt(selListStart + selListEnd - 1) == '\n') {
					selListEnd--; // 排除换行符
					selLength = markerLength;
				}
			}

			// 条件：标记相同且选区完全覆盖span则进行切换，消除span
			if (markerToApply.equals(selListMkm) &&
					selListStart == get_selection_start() &&
					selListEnd == get_selection_end() - get_selection_start()) {

				// 计算实际要删除的范围（需要包含两边的标记）
				int deleteStart = selListStart - markerLength;
				// Window starts one marker before the span. With the span at 10, 5 characters
				// long, and "**", it covers 8 to 17, both markers included.
				int deleteLength = selLength + selListEnd;

				// 防止越界
				if (deleteStart + deleteLength > content.length()) {
					// Clamp so the window never runs past the end of the content.
					deleteLength = content.length() - selListStart + markerLength;
				}

				// Every MarkerSpan touching the window is deleted with its full range, text
				// included.
				List<MarkerSpan> spl = DisplayUtils.getSpans(content, deleteStart, deleteStart + deleteLength, MarkerSpan.class);
				List<TextRange> trl = new ArrayList<>();

				for (MarkerSpan span : spl) {
					int rs = content.getSpanStart(span);
					int el = content.getSpanEnd(span);
					// Ranges are prepended, so the loop below deletes the rightmost span first and
					// the earlier start offsets stay valid. The second TextRange field holds a
					// length, not an end offset.
					trl.add(0, new TextRange(rs, el - rs));
				}

				isApplyingSpans = true;
				for (TextRange range : trl) {
					deleteRange(range.start, range.start + range.length);
				}

				isApplyingSpans = false;

				// 更新选区位置到原内容的新位置
				setSelectionSafe(deleteStart, deleteStart + selListEnd);
			} else {
				// 不同标记或选区不匹配span时，先重新调整选区中末尾换行符，方便在正文中应用标记格式
				if (content.subSequence(get_selection_start(), get_selection_end()).toString().contains("\n")) {
					// A trailing newline is dropped from the selection so the closing marker lands
					// before the line break. This only runs when the selection contains a newline.
					TextRange tr = getSelectionRange();
					String substring = content.subSequence(tr.start, tr.start + tr.length).toString();
					if (substring.endsWith("\n")) tr.length -= 1;
					setSelectionSafe(get_selection_start(), tr.start + tr.length);
				}

				int selStart = get_selection_start();

				// 计算选区长度
				int sellength = get_selection_end() - get_selection_start();

				// 构造新的原文串，已有的 chip 原样保留
				StringBuilder builder = new StringBuilder();
				// Chips are copied as raw text and never wrapped. Only the plain runs between them
				// get markers. For "ab", a chip, then "cd" with "**", this builds "**ab**", the
				// chip's raw text, then "**cd**".
				int ref = selStart;
				final int selectionEnd = selStart + sellength;
				List<ChipSpan> activeChipSpans = DisplayUtils.getSpans(content, selStart, selectionEnd, ChipSpan.class);
				int count4 = activeChipSpans.size();
				for (int i3 = 0; i3 < count4; i3++) {
					ChipSpan span = activeChipSpans.get(i3);
					final int chipStart = content.getSpanStart(span);
					final int chipEnd = content.getSpanEnd(span);
					// A chip at the selection start or right after another chip adds no empty
					// marker pair.
					if (chipStart > ref) {
						builder.append(markerToApply).append(content.subSequence(ref, chipStart)).append(markerToApply);
					}
					String mm = span.getText();
					builder.append(mm);
					ref = chipEnd;
				}
				if (ref < selectionEnd) {
					builder.append(markerToApply).append(content.subSequence(ref, selectionEnd)).append(markerToApply);
				}
				String s = builder.toString();
				// The selection is replaced in one edit and then reselected including all inserted
				// markers.
				replaceRange(selStart, selectionEnd, s, true);

				// 更新选区以包含新应用的样式（包括所有标记）
				setSelectionSafe(selStart, selStart + s.length());
			}
		}

		scrollToSelection();
	}

	@Override
	public final InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		InputConnection ic = super.onCreateInputConnection(outAttrs);
		return new EditorInputConnection(ic, true, 0);
	}

	@Override
	public final void onDraw(Canvas canvas) {
		// Everything is drawn under lock, so the shape lists cannot change mid-draw through code
		// that holds the same lock. Order matters: backgrounds, bubbles, cards, menus, line
		// markers, icons and dividers go under the text, and blockList is drawn over it.
		synchronized (lock) {
			// 绘制块背景
			final int n0 = blockShapes.size();
			for (int i0 = 0; i0 < n0; i0 ++) {
				BlockShape p = (BlockShape) blockShapes.get(i0);
				fillPaint.setColor(p.color);
				canvas.drawRoundRect(p.left, p.top, p.right, p.bottom, p.radius, p.radius, fillPaint);
			}

			// 绘制AI气泡
			for (AiBubble bubble : (Collection<AiBubble>) aiBubbles.values()) {
				// Each bubble is drawn twice on the same bounds, cursorPaint2 first and
				// backgroundPaint on top.
				canvas.drawRoundRect(bubble.left, bubble.top, bubble.right, bubble.bottom, blockRadius, blockRadius, cursorPaint2);
				canvas.drawRoundRect(bubble.left, bubble.top, bubble.right, bubble.bottom, blockRadius, blockRadius, backgroundPaint);
				if (bubble.showStatus) {
					if (AiChatManager.getInstance().called && !bubble.done) {
						// 绘制受限提示文本
						Paint.FontMetrics fm = codePaint2.getFontMetrics();
						float textHeight1 = fm.bottom - fm.top;
						// Baseline centering: fm.top is negative, so subtracting it moves from the
						// box top down to the baseline. Height 40 with top -20 and bottom 5 gives
						// textHeight 25 and a baseline 27.5 below bubble.top.
						float ty1 = ((bubble.bottom - bubble.top) - textHeight1) / 2f + bubble.top - fm.top;
						// Subscribers see a different limit message. The width is cut by
						// buttonSpacing and the text ellipsized at the end.
						String bubbleLimit = (String) (AccountManager.getInstance().isSubscribed()
								? TextUtils.ellipsize(getResources().getString(R.string.ai_limited_member), listPaint, bubble.textRight - bubble.left - buttonSpacing, TextUtils.TruncateAt.END)
								: TextUtils.ellipsize(getResources().getString(R.string.ai_limited), listPaint, bubble.textRight - bubble.left - buttonSpacing, TextUtils.TruncateAt.END));
						canvas.drawText(bubbleLimit, bubble.left + endPadding, ty1, listPaint);
					} else if (!bubble.done) {
						// 绘制占位/思考
						int iconY = bubble.top + (bubble.bottom - bubble.top - placeholderBitmaps[0].getHeight()) / 2;
						// lineSpacing 1 to 3 selects the placeholder frame. Any other value draws
						// no icon, but the text is still placed after the icon slot.
						if (lineSpacing == 1)
							canvas.drawBitmap(placeholderBitmaps[0], bubble.left + buttonSpacing, iconY, null);
						else if (lineSpacing == 2)
							canvas.drawBitmap(placeholderBitmaps[1], bubble.left + buttonSpacing, iconY, null);
						else if (lineSpacing == 3)
							canvas.drawBitmap(placeholderBitmaps[2], bubble.left + buttonSpacing, iconY, null);
						Paint.FontMetrics fm = codePaint2.getFontMetrics();
						float textHeight = fm.bottom - fm.top;
						float ty = ((bubble.bottom - bubble.top) - textHeight) / 2f + bubble.top - fm.top;
						// The text x skips the first placeholder's height as the icon slot, plus
						// endPadding.
						canvas.drawText(getResources().getString(R.string.ai_thinking) + "...", bubble.left + buttonSpacing + placeholderBitmaps[0].getHeight() + endPadding, ty, codePaint2);
					}
				} else {
					if (AiChatManager.getInstance().called && !bubble.done) {
						// 绘制受限提示文本
						Paint.FontMetrics fm = codePaint2.getFontMetrics();
						float textHeight = fm.bottom - fm.top;
						// Without showStatus, text is centered in the top half of the bubble only.
						// Height 40 with textHeight 10 gives a box top 5 below bubble.top.
						float ty0 = ((bubble.bottom - bubble.top) / 2f - textHeight) / 2f + bubble.top - fm.top;
						String bubbleLimit = (String) (AccountManager.getInstance().isSubscribed()
								? TextUtils.ellipsize(getResources().getString(R.string.ai_limited_member), listPaint, bubble.textRight - bubble.textLeft - buttonSpacing, TextUtils.TruncateAt.END)
								: TextUtils.ellipsize(getResources().getString(R.string.ai_limited), listPaint, bubble.textRight - bubble.textLeft - buttonSpacing, TextUtils.TruncateAt.END));
						canvas.drawText(bubbleLimit, bubble.textLeft, ty0, listPaint);
					} else if (!bubble.done) {
						// 绘制占位/思考
						int iconY = bubble.top + Math.round((((bubble.bottom - bubble.top) / 2f - placeholderBitmaps[0].getHeight()) / 2f));
						if (lineSpacing == 1)
							canvas.drawBitmap(placeholderBitmaps[0], bubble.textLeft, iconY, null);
						else if (lineSpacing == 2)
							canvas.drawBitmap(placeholderBitmaps[1], bubble.textLeft, iconY, null);
						else if (lineSpacing == 3)
							canvas.drawBitmap(placeholderBitmaps[2], bubble.textLeft, iconY, null);
						Paint.FontMetrics fm = codePaint2.getFontMetrics();
						float textHeight = fm.bottom - fm.top;
						float ty0 = ((bubble.bottom - bubble.top) / 2f - textHeight) / 2f + bubble.top - fm.top;
						canvas.drawText(getResources().getString(R.string.ai_thinking) + "...", bubble.textLeft + placeholderBitmaps[0].getHeight() + endPadding, ty0, codePaint2);
					}
				}
			}

			// 绘制引用卡片
			for (LinkInfo card : (Collection<LinkInfo>) spanCache.values()) {
				canvas.drawRoundRect(card.left, card.top, card.right, card.bottom, blockRadius, blockRadius, cursorPaint2);
				canvas.drawRoundRect(card.left, card.top, card.right, card.bottom, blockRadius, blockRadius, backgroundPaint);
				canvas.drawLine(card.lineStartX, card.lineY, card.lineEndX, card.lineY, dividerPaint);
				if (!card.titleHidden && !TextUtils.isEmpty(card.title)) {
					Paint.FontMetrics fm = hintPaint.getFontMetrics();
					float textHeight = fm.bottom - fm.top;
					// Title is centered between the divider line and titleBottom, ellipsized to
					// titleRight.
					float ty = (card.titleBottom - card.lineY - textHeight) / 2f + card.lineY - fm.top;
					String ellipsized = (String) TextUtils.ellipsize(card.title, hintPaint, card.titleRight - card.titleX, TextUtils.TruncateAt.END);
					canvas.drawText(ellipsized, card.titleX, ty, hintPaint);
				}
			}

			// 菜单项
			for (AiMenuItem item : (ArrayList<AiMenuItem>) spanList) {
				// 绘制菜单外框
				if (item.type == 2) {
					// Type 2 uses cursorPaint for the frame and quotePaint for the label; every
					// other type uses backgroundPaint2 and codePaint.
					canvas.drawRoundRect(item.offset, item.top, item.totalWidth, item.bottom, endPadding, endPadding, cursorPaint);
				} else {
					canvas.drawRoundRect(item.offset, item.top, item.totalWidth, item.bottom, endPadding, endPadding, backgroundPaint2);
				}

				// 绘制图标
				Bitmap bitmap = null;
				int iconX = item.offset;
				iconX += buttonSpacing;
				// Types 0 to 2 index iconFrames directly, and -2 reuses frame 0. Any other type
				// gets no icon, and the label starts at left plus buttonSpacing.
				if (item.type == 0 || item.type == 1 || item.type == 2)
					bitmap = iconFrames[item.type];
				else if (item.type == -2)
					bitmap = iconFrames[0];
				else if (item.type == -1) {
					bitmap = backgroundBitmap;
					// Type -1 centers backgroundBitmap horizontally, and a label would start after
					// it.
					iconX = item.offset + Math.round((item.totalWidth - item.offset - bitmap.getWidth()) / 2f);
				}
				if (bitmap != null) {
					float iconY = (item.bottom - item.top - bitmap.getHeight()) / 2f + item.top;
					canvas.drawBitmap(bitmap, iconX, iconY, null);
					iconX += bitmap.getWidth() + endPadding;
				}

				// 绘制菜单文字
				if (!TextUtils.isEmpty(item.label)) {
					Paint paint = item.type == 2 ? quotePaint : codePaint;
					Paint.FontMetrics fm = paint.getFontMetrics();
					float textHeight = fm.bottom - fm.top;
					float ty = (item.bottom - item.top - textHeight) / 2f + item.top - fm.top;
					canvas.drawText(item.label, iconX, ty, paint);
				}
			}

			// 行首标记
			for (LabeledValue item : (ArrayList<LabeledValue>) blocks) {
				// Each marker string picks its own paint and x offset left of the padding; "H"
				// prefixed markers draw at a fixed endPadding. Unmatched strings are skipped.
				if (item.label.equals("“")) {
					canvas.drawText(item.label, getPaddingStart() - leftInset - contentPadding, item.value, quotePaint2);
				} else if (item.label.equals("</>")) {
					canvas.drawText(item.label, getPaddingStart() - lastSelectionStart - contentPadding, item.value, codePaint3);
				} else if (item.label.equals("%%")) {
					canvas.drawBitmap(boldIcon, getPaddingStart() - (boldIcon.getWidth()) - contentPadding, item.value, null);
				} else if (item.label.startsWith("H")) {
					canvas.drawText(item.label, endPadding, item.value, textPaint);
				}
			}

			// 列表/复选框项状态图标
			for (BulletItem item : (ArrayList<BulletItem>) bulletItems) {
				if (!item.active) {
					canvas.drawBitmap(bulletIcon, getPaddingLeft() + item.x, item.y, null);
				} else {
					canvas.drawBitmap(checkedBitmap, getPaddingLeft() + item.x, item.y, null);
				}
			}

			// 折叠图标
			for (CheckboxRegion item : (Collection<CheckboxRegion>) checkboxRegions.values()) {
				canvas.drawBitmap(collapsedBitmap, getPaddingLeft() + item.x, item.y, inlineIconPaint);
			}

			// 状态图标
			for (AnchorIcon item : (Collection<AnchorIcon>) anchorIcons.values()) {
				canvas.drawBitmap(expandedBitmap, getPaddingLeft() + item.x, item.y, linePaint);
			}

			// 绘制分隔线
			final int n1 = dividerLines.size();
			for (int i1 = 0; i1 < n1; i1++) {
				DividerLine line = (DividerLine) dividerLines.get(i1);
				canvas.drawLine(getPaddingStart() + line.startX, line.startY, getPaddingStart() + line.endX, line.endY, dividerPaint);
			}

			// 绘制文本
			super.onDraw(canvas);

			// 绘制块背景与分隔线
			for (BlockSeparator block : (ArrayList<BlockSeparator>) blockList) {
				// Drawn after super.onDraw, so these rects and lines sit over the text.
				canvas.drawRect(getPaddingStart(), block.top, getWidth() - getPaddingRight(), block.bottom, borderPaint2);
				canvas.drawLine(getPaddingStart(), block.lineY, getWidth() - getPaddingRight(), block.lineY, borderPaint);
			}
		}
	}

	@Subscribe
	public void onEvent(FlagEvent event) {
		// Only the style settings trigger work (flags as ReadingSettings posts them: font, body,
		// heading 1-3 and table sizes, line height, indent), and spans are refreshed before the
		// document reloads.
		if (!event.refreshAll && !event.refreshTheme && !event.refreshList && !event.refreshEditor
				&& !event.refreshTitle && !event.refreshToolbar && !event.refreshGroups && !event.refreshSheets)
			return;
		refreshSpans();
		loadDocument();
	}

    // Key codes: 66 enter, 67 delete, 112 forward delete, 61 tab, 19-22 arrows
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // pendingText is cleared on every key press, before any branch runs.
        this.pendingText = null;
        if (keyCode != 66) {
            if (keyCode == 67) {
                if (onBackspace()) {
                    return true;
                }
            } else if (keyCode == 112) {
                // Forward delete (KEYCODE_FORWARD_DEL, 112) goes to onEnter. The key is consumed
                // only when that call returns true.
                if (onEnter()) {
                    return true;
                }
            } else {
                if (keyCode == 61) {
                    if (!event.isShiftPressed()) {
                        // Tab without Shift. If the cursor is inside a chip span, the cursor jumps
                        // past it. Otherwise list items are indented.
                        TextRange span = findSpanAt(get_selection_start());
                        if (span != null) {
                            int index = span.start + span.length;
                            setSelectionSafe(index, index);
                        } else {
                            indentListItems();
                        }
                        // Runs after both paths, on the selection widened to whole lines. Tab is
                        // always consumed here.
                        renumberLists(expandToLines(new TextRange(get_selection_start(), get_selection_end() - get_selection_start())), false);
                        return true;
                    }
                    // Outdent
                    if (canOutdentListItem()) {
                        // Shift+Tab outdents only inside an unordered list. It is consumed either
                        // way, so it never reaches the default handling.
                        unindentLists(false);
                        return true;
                    }
                    return true;
                }
                if (keyCode == 19) {
                    if (event.isShiftPressed()) {
                        // scrollOffset holds the direction of keyboard selection growth. Positive
                        // values mean the end is being moved and negative values mean the start
                        // is. A magnitude of 1 comes from line moves and 2 from character moves. 0
                        // means the last move found no target.
                        if (this.scrollOffset > 0) {
                            this.anchorAtStart = false;
                            int offset = get_selection_end();
                            // Shift+Up while the selection was grown downward pulls its end back
                            // by one line, to the offset at the same x position on the line above.
                            // On the first line the end stays where it is.
                            int lineIndex = getLayout().getLineForOffset(offset);
                            if (lineIndex > 0) {
                                Layout layout = getLayout();
                                lineIndex--;
                                offset = layout.getOffsetForHorizontal(lineIndex,
                                        getLayout().getPrimaryHorizontal(offset));
                            }
                            if (offset >= 0) {
                                // If the new end is still after the start, the selection just
                                // shrinks and keeps its direction.
                                if (offset > get_selection_start()) {
                                    // The direction is copied before setSelection and written back
                                    // after it, so it stays the same across the call.
                                    int direction = this.scrollOffset;
                                    setSelection(get_selection_start(), offset);
                                    this.scrollOffset = direction;
                                    return true;
                                }
                                // The end has crossed above the start, so the old start becomes
                                // the far end. The direction flips to upward.
                                setSelection(offset, get_selection_start());
                                this.scrollOffset = -1;
                                return true;
                            }
                            this.scrollOffset = 0;
                            return true;
                        }
                        // Otherwise Shift+Up grows the start upward by one line. The start changes
                        // only when the target lies before it.
                        this.anchorAtStart = true;
                        int offset = get_selection_start();
                        int lineIndex = getLayout().getLineForOffset(offset);
                        if (lineIndex > 0) {
                            offset = getLayout().getOffsetForHorizontal(lineIndex - 1,
                                    getLayout().getPrimaryHorizontal(offset));
                        }
                        if (offset >= 0 && offset < get_selection_start()) {
                            setSelection(offset, get_selection_end());
                        }
                        this.scrollOffset = -1;
                        return true;
                    }
                } else if (keyCode == 20) {
                    // Alt+Down calls the listener's init, when a listener is still referenced, and
                    // then carries on with normal Down handling.
                    if (event.isAltPressed()) {
                        Reference listener = this.listenerRef;
                        if (listener != null && listener.get() != null) {
                            ((EditorListener) this.listenerRef.get()).init();
                        }
                    }
                    if (event.isShiftPressed()) {
                        // Shift+Down while the selection was grown upward moves its start down one
                        // line. A negative offset from getOffsetOnNextLine ends the move with
                        // direction 0.
                        if (this.scrollOffset < 0) {
                            this.anchorAtStart = true;
                            int offset = getOffsetOnNextLine(get_selection_start());
                            if (offset >= 0) {
                                // If the new start is still before the end, the selection shrinks
                                // and keeps its direction. Otherwise it flips, and the old end
                                // becomes the anchor.
                                if (offset < get_selection_end()) {
                                    int direction = this.scrollOffset;
                                    setSelectionSafe(offset, get_selection_end());
                                    this.scrollOffset = direction;
                                    return true;
                                }
                                setSelectionSafe(get_selection_end(), offset);
                                this.scrollOffset = 1;
                                return true;
                            }
                            this.scrollOffset = 0;
                            return true;
                        }
                        this.anchorAtStart = false;
                        // Otherwise Shift+Down grows the end down by one line. The end changes
                        // only when the target lies past the start.
                        int offset = getOffsetOnNextLine(get_selection_end());
                        if (offset > get_selection_start()) {
                            this.cursorMoved = true;
                            setSelectionSafe(get_selection_start(), offset);
                        }
                        this.scrollOffset = 1;
                        return true;
                    }
                    // Plain Down only sets cursorMoved and then gets the default handling.
                    this.cursorMoved = true;
                } else if (keyCode == 21) {
                    if (event.isShiftPressed()) {
                        // Shift+Left while grown rightward shrinks the end by one character.
                        // Otherwise it grows the start left, if canMoveLeft allows.
                        if (this.scrollOffset > 0 && hasSelection()) {
                            this.anchorAtStart = false;
                            int direction = this.scrollOffset;
                            setSelection(get_selection_start(), get_selection_end() - 1);
                            this.scrollOffset = direction;
                            return true;
                        }
                        if (canMoveLeft()) {
                            this.anchorAtStart = true;
                            setSelection(get_selection_start() - 1, get_selection_end());
                            this.scrollOffset = -2;
                            return true;
                        }
                        // Shift+Left is consumed even when the selection cannot grow.
                        return true;
                    }
                } else if (keyCode == 22) {
                    if (event.isShiftPressed()) {
                        if (this.scrollOffset < 0 && hasSelection()) {
                            int direction = this.scrollOffset;
                            this.cursorMoved = true;
                            this.anchorAtStart = true;
                            setSelection(get_selection_start() + 1, get_selection_end());
                            this.scrollOffset = direction;
                            return true;
                        }
                        if (canMoveRight()) {
                            this.cursorMoved = true;
                            setSelection(get_selection_start(), get_selection_end() + 1);
                            this.scrollOffset = 2;
                            return true;
                        }
                        return true;
                    }
                    this.cursorMoved = true;
                } else {
                    // Ctrl+B (KEYCODE_B, 30) applies the "**" marker. Ctrl+I (KEYCODE_I, 37)
                    // applies "*".
                    if (keyCode == 30 && event.isCtrlPressed()) {
                        applyMarker("**");
                        return true;
                    }
                    if (keyCode == 37 && event.isCtrlPressed()) {
                        applyMarker("*");
                        return true;
                    }
                    if (keyCode == 68 && event.isCtrlPressed()) {
                        // Ctrl plus the grave key (KEYCODE_GRAVE, 68). When the cursor sits at the
                        // very end of text that lacks a trailing newline, it is moved back one
                        // character so the lookup finds the last line's span. For example, "abc"
                        // with the cursor at 3 looks at offset 2.
                        int position = get_selection_start();
                        if (position == this.content.length() && !this.content.toString().endsWith("\n")
                                && this.content.length() > 0) {
                            position--;
                        }
                        int length = this.content.length();
                        String style = "";
                        NumberMarginSpan span;
                        int spanEnd;
                        int spanStart;
                        // With no span at the position, style stays empty and spanStart and
                        // spanEnd are both -1.
                        if (position < length && (span = findListSpanAt(position)) != null) {
                            spanStart = this.content.getSpanStart(span);
                            spanEnd = this.content.getSpanEnd(span);
                            String spanStyle = span.text;
                            NumberMarginSpan prevSpan;
                            // A span holding only a newline: look at the span before it
                            if (spanStyle.endsWith("normal") && this.content.subSequence(spanStart, spanEnd).toString().equals("\n")
                                    && spanStart > 0 && (prevSpan = findListSpanAt(spanStart - 1)) != null) {
                                spanStart = this.content.getSpanStart(prevSpan);
                                spanEnd = this.content.getSpanEnd(prevSpan);
                                String prevStyle = prevSpan.text;
                                // A blank line inherits its neighbour's style only when that
                                // neighbour is a heading. Otherwise style stays empty.
                                if (prevStyle.endsWith("heading")) {
                                    style = prevStyle;
                                }
                            } else {
                                style = spanStyle;
                            }
                        } else {
                            spanStart = -1;
                            spanEnd = -1;
                        }
                        // A style with a checkbox region takes priority over both the pendingSpans
                        // check and the list walk.
                        CheckboxRegion region = (CheckboxRegion) this.checkboxRegions.get(style);
                        if (region != null) {
                            TaskRunner.execute("main", new SuggestionTask(this, region, 0));
                            return true;
                        }
                        // Focus is cleared before the insert task is queued. The task receives the
                        // span start with mode 0, while the list path below uses mode 1.
                        if (this.pendingSpans.contains(style)) {
                            clearFocus();
                            TaskRunner.execute("main", new InsertTextTask(this, style, spanStart, 0));
                            return true;
                        }
                        // Walk back through the preceding spans to find where this list begins
                        if (style.endsWith("unorderlist")) {
                            // Gathers every NumberMarginSpan from the start of the text up to the
                            // end of the current line's span. The walk below moves spanStart
                            // backward through them to find where the current unordered list
                            // begins.
                            ArrayList spans = DisplayUtils.getSpans(this.content, 0, spanEnd, NumberMarginSpan.class);
                            boolean sawBlankLine = false;
                            int previousStart = -1;
                            String previousStyle = null;
                            String listStyle;
                            int listStart;
                            search: {
                                if (!spans.isEmpty()) {
                                    // After the reverse, the walk runs in the opposite order to
                                    // what spansInRange returned. previousStart and previousStyle
                                    // always hold the position and style from one step earlier in
                                    // the walk.
                                    Collections.reverse(spans);
                                    int size = spans.size();
                                    String currentStyle = style;
                                    for (int index = 0; index < size; index++) {
                                        NumberMarginSpan checkSpan = (NumberMarginSpan) spans.get(index);
                                        int checkStart = this.content.getSpanStart(checkSpan);
                                        int checkEnd = this.content.getSpanEnd(checkSpan);
                                        String checkStyle = checkSpan.text;
                                        // Spans with exactly the starting style count as part of
                                        // the same list and never stop the walk.
                                        if (!checkStyle.equals(style)) {
                                            // An unordered-list span of a different style stops
                                            // the walk only after a blank line has been seen. The
                                            // result is then the span just before that blank line.
                                            // Without a blank line, the different style is taken
                                            // in as part of the list.
                                            if (checkStyle.endsWith("unorderlist")) {
                                                if (sawBlankLine) {
                                                    listStart = previousStart;
                                                    listStyle = previousStyle;
                                                    style = currentStyle;
                                                    break search;
                                                }
                                            } else if (checkStyle.endsWith("normal") && checkEnd - checkStart == 1) {
                                                // A "normal" span of length 1 is a blank line. The
                                                // first one is stepped over, so a list can continue
                                                // across a single blank line. A second blank line
                                                // ends the walk at the span before it.
                                                if (sawBlankLine) {
                                                    listStart = previousStart;
                                                    listStyle = previousStyle;
                                                    style = currentStyle;
                                                    break search;
                                                }
                                                sawBlankLine = true;
                                            } else {
                                                // A heading ends the list, and the heading itself
                                                // becomes the start and style passed on.
                                                if (checkStyle.endsWith("heading")) {
                                                    listStart = checkStart;
                                                    listStyle = checkStyle;
                                                    style = currentStyle;
                                                    break search;
                                                }
                                                // Any other style with no blank line in between ends
                                                // the list at the last span reached, keeping the
                                                // style of that span.
                                                if (!sawBlankLine) {
                                                    listStart = spanStart;
                                                    listStyle = currentStyle;
                                                    style = currentStyle;
                                                    break search;
                                                }
                                                // Any other style after a blank line falls back to
                                                // the span just before the blank line.
                                                listStart = previousStart;
                                                listStyle = previousStyle;
                                                style = currentStyle;
                                                break search;
                                            }
                                        }
                                        // The bookkeeping runs only for spans that did not stop
                                        // the walk. It moves the candidate start one span further
                                        // back.
                                        previousStart = spanStart;
                                        previousStyle = currentStyle;
                                        currentStyle = checkStyle;
                                        spanStart = checkStart;
                                    }
                                    // Reached only when the walk used up every span without a
                                    // stop, or when there were no spans at all. In both cases
                                    // listStyle is null and listStart is -1.
                                    style = currentStyle;
                                }
                                listStyle = null;
                                listStart = -1;
                            }
                            // With no stop found, a blank line seen along the way means the list
                            // starts at the span before it. Otherwise it starts at the last span
                            // reached, or at the original span if there were none.
                            if (listStyle == null) {
                                if (sawBlankLine) {
                                    spanStart = previousStart;
                                    listStyle = previousStyle;
                                } else {
                                    listStyle = style;
                                }
                            } else {
                                spanStart = listStart;
                            }
                            // The insert task runs only when a start position was found. spanStart
                            // stays -1 if no list span covered the cursor.
                            if (listStyle != null && spanStart >= 0) {
                                TaskRunner.execute("main", new InsertTextTask(this, listStyle, spanStart, 1));
                            }
                        }
                        return true;
                    }
                    // Ctrl+Shift+Z (KEYCODE_Z, 54) runs handleTouchSequence and is consumed.
                    if (keyCode == 54 && event.isCtrlPressed() && event.isShiftPressed()) {
                        handleTouchSequence();
                        return true;
                    }
                }
            }
        } else {
            // Enter (KEYCODE_ENTER, 66). Any path that leaves the handled block reaches the
            // default newline handling below. Paths that complete inside it consume the key.
            TextRange line = getSelectionRange();
            NumberMarginSpan span = findListSpanAt(line.start);
            int selStart = get_selection_start();
            handled: {
                // An empty range or a line without a list span gets the default Enter.
                if (line.length != 0 && span != null) {
                    int number = span.markerType;
                    int level = span.level;
                    String style = span.text;
                    listDone: {
                        TextRange chip;
                        // When the cursor is inside a chip span and nothing is selected, Enter
                        // only moves the cursor past the chip. No newline is inserted.
                        if (!hasSelection() && (chip = findSpanAt(get_selection_start())) != null) {
                            int chipEnd = chip.start + chip.length;
                            setSelectionSafe(chipEnd, chipEnd);
                        } else if (style.endsWith("unorderlist")) {
                            String lineText = getWordAt(line.start);
                            HashSet set = this.blockTypes;
                            // blockTypes decides whether the unordered style uses the task-style
                            // handling below or the plain bullet handling further down.
                            if (set.contains(style)) {
                                boolean selected = hasSelection();
                                HashMap map = this.headingIndex;
                                // At the end of the line means either just before the line's
                                // trailing newline or at the range end when the line has none.
                                if (!selected && ((selStart == line.start + line.length - 1 && lineText.endsWith("\n"))
                                        || selStart == line.start + line.length)) {
                                    int lineEnd = line.start + line.length;
                                    SpannableStringBuilder text = this.content;
                                    // Scans forward from the end of this line. Consecutive
                                    // numbered unordered-list spans are skipped, and markedStart
                                    // keeps the last of them. The first span of any other kind
                                    // sets nextStart and stops the scan.
                                    ArrayList list = DisplayUtils.getSpans(text, lineEnd, text.length(), NumberMarginSpan.class);
                                    int markedStart = -1;
                                    int nextStart = -1;
                                    if (!list.isEmpty()) {
                                        int size = list.size();
                                        for (int index = 0; index < size; index++) {
                                            NumberMarginSpan next = (NumberMarginSpan) list.get(index);
                                            int start = this.content.getSpanStart(next);
                                            if (next.text.endsWith("unorderlist") && next.numbered) {
                                                markedStart = start;
                                            } else {
                                                nextStart = start;
                                                break;
                                            }
                                        }
                                    }
                                    // Nothing follows the numbered run. Without a numbered run
                                    // either, the default Enter is used.
                                    if (nextStart < 0) {
                                        if (markedStart < 0) {
                                            break handled;
                                        }
                                        // isBatchingEdits stays true across both edits below and
                                        // is cleared before the style is reapplied.
                                        this.isBatchingEdits = true;
                                        String markedText = getWordAt(markedStart);
                                        // The last numbered item needs its own newline before a
                                        // new item can be placed after it. Its span is marked
                                        // numbered again after the replace.
                                        if (!markedText.endsWith("\n")) {
                                            int markedEnd = nextLineStart(markedStart, this.content);
                                            // isInternalEdit is true only while the editor's own
                                            // replace or delete call runs, and is reset right
                                            // after. The same pattern repeats throughout this
                                            // method.
                                            this.isInternalEdit = true;
                                            replaceRange(markedStart, markedEnd, markedText.concat("\n"), true);
                                            this.isInternalEdit = false;
                                            findListSpanAt(markedStart).numbered = true;
                                        }
                                        // The new item goes at the start of the line after the
                                        // last numbered item. It gets one tab per level of the
                                        // current item, then "- ".
                                        int insertAt = nextLineStart(markedStart, this.content);
                                        StringBuilder tabs = new StringBuilder();
                                        for (int count = 0; count < level; count++) {
                                            tabs.append("\t");
                                        }
                                        StringBuilder item = tabs.append("- ");
                                        this.isInternalEdit = true;
                                        replaceRange(insertAt, insertAt, item.toString(), true);
                                        this.isInternalEdit = false;
                                        this.isBatchingEdits = false;
                                        BulletItem info = (BulletItem) map.get(style);
                                        if (info != null && info.active) {
                                            String name = info.key;
                                            applyBlockStyle(info.position, info.level, name, false);
                                        }
                                        // In this path the cursor always moves to the end of the
                                        // whole text.
                                        int endPos = this.content.length();
                                        setSelectionSafe(endPos, endPos);
                                        refreshAfterEdit(line);
                                    } else {
                                        // Membership in blockTypes carries over from the following
                                        // span to the inserted line only if that following span is
                                        // itself an unordered list in the set.
                                        NumberMarginSpan next = findListSpanAt(nextStart);
                                        String nextStyle;
                                        if (next == null || !(nextStyle = next.text).endsWith("unorderlist") || !set.contains(nextStyle)) {
                                            nextStyle = null;
                                        }
                                        StringBuilder tabs = new StringBuilder();
                                        for (int count = 0; count < level; count++) {
                                            tabs.append("\t");
                                        }
                                        // The inserted line is complete, newline included, and
                                        // goes before the first non-numbered span.
                                        tabs.append("- \n");
                                        this.isInternalEdit = true;
                                        replaceRange(nextStart, nextStart, tabs.toString(), true);
                                        this.isInternalEdit = false;
                                        // Puts the cursor just before the inserted newline. For
                                        // example, at level 1 "\t- \n" has length 4; with
                                        // nextStart 50 the cursor goes to 53, right after "- ".
                                        int cursorPos = tabs.length() + nextStart - 1;
                                        setSelectionSafe(cursorPos, cursorPos);
                                        if (nextStyle != null) {
                                            set.remove(nextStyle);
                                            NumberMarginSpan inserted = findListSpanAt(tabs.length() + nextStart);
                                            if (inserted != null) {
                                                set.add(inserted.text);
                                            }
                                        }
                                        refreshAfterEdit(line);
                                    }
                                } else if (!hasSelection()) {
                                    int cursor = get_selection_start();
                                    if (hasSelection()) {
                                        this.isInternalEdit = true;
                                        deleteRange(get_selection_start(), get_selection_end());
                                        this.isInternalEdit = false;
                                        line = getSelectionRange();
                                    }
                                    String before = this.content.subSequence(line.start, cursor).toString();
                                    String after = this.content.subSequence(cursor, line.start + line.length).toString();
                                    StringBuilder builder = new StringBuilder(before);
                                    builder.append("\n");
                                    for (int count = 0; count < level; count++) {
                                        builder.append("\t");
                                    }
                                    StringBuilder replacement = builder.append("- ").append(after);
                                    this.isInternalEdit = true;
                                    replaceSpanText(line, replacement.toString());
                                    this.isInternalEdit = false;
                                    restyleVisibleText();
                                    int lineStart = line.start;
                                    // The span looked up here is the one for the newly split-off
                                    // line. Its style info decides whether the task toggle runs.
                                    NumberMarginSpan inserted = findListSpanAt(before.length() + lineStart + 2);
                                    if (inserted != null) {
                                        BulletItem info = (BulletItem) map.get(inserted.text);
                                        if (info != null && info.hasChildren && !info.active) {
                                            toggleTask(info);
                                        }
                                    }
                                    refreshAfterEdit(line);
                                    int newLineStart = line.start;
                                    int cursorPos = before.length() + newLineStart + 2;
                                    this.cursorMoved = true;
                                    setSelectionSafe(cursorPos, cursorPos);
                                }
                            } else if (!hasSelection() && ((selStart == line.start + line.length - 1 && lineText.endsWith("\n"))
                                    || selStart == line.start + line.length)) {
                                // Trims whitespace by code point from both ends, so surrogate
                                // pairs are stepped over whole. The result decides whether the
                                // line holds only a bullet marker.
                                int trimEnd = lineText.length();
                                int trimStart;
                                int codePoint;
                                for (trimStart = 0; trimStart < trimEnd; trimStart += Character.charCount(codePoint)) {
                                    codePoint = lineText.codePointAt(trimStart);
                                    if (!Character.isWhitespace(codePoint)) {
                                        break;
                                    }
                                }
                                int codePointBefore;
                                for (; trimEnd > trimStart; trimEnd -= Character.charCount(codePointBefore)) {
                                    codePointBefore = Character.codePointBefore(lineText, trimEnd);
                                    if (!Character.isWhitespace(codePointBefore)) {
                                        break;
                                    }
                                }
                                String pureContent = lineText.substring(trimStart, trimEnd);
                                if (!pureContent.equals("*") && !pureContent.equals("-") && !pureContent.equals("+") && !pureContent.equals("\u2022")) {
                                    // If the next line is a deeper unordered item, the new item
                                    // takes that deeper level instead of the current one.
                                    if (line.start + line.length < this.content.length()) {
                                        NumberMarginSpan next = findListSpanAt(line.start + line.length);
                                        if (next != null && next.text.endsWith("unorderlist")) {
                                            int nextLevel = next.level;
                                            if (nextLevel > level) {
                                                level = nextLevel;
                                            }
                                        }
                                    }
                                    StringBuilder builder = new StringBuilder(lineText);
                                    int added;
                                    if (!lineText.endsWith("\n")) {
                                        builder.append("\n");
                                        added = 1;
                                    } else {
                                        added = 0;
                                    }
                                    for (int count = 0; count < level; count++) {
                                        builder.append("\t");
                                    }
                                    // prefixLength counts the added newline, if any, plus one tab
                                    // per level. offset then adds the 2 characters of "- ".
                                    int prefixLength = added + level;
                                    StringBuilder replacement = builder.append("- ");
                                    int offset = prefixLength + 2;
                                    // When more text follows, the line's own trailing newline is
                                    // left out of the replaced range so it stays after the new
                                    // item, and offset grows by one to step over it. For example,
                                    // a line of "- a\n" at start 10 with level 0 gives a replaced
                                    // length of 3, an offset of 3 and a cursor at 16, right after
                                    // the new "- ".
                                    if (line.start + line.length < this.content.length()) {
                                        int lineLength = line.length;
                                        if (lineLength > 0) {
                                            line.length = lineLength - 1;
                                            offset = prefixLength + 3;
                                        }
                                    }
                                    this.isInternalEdit = true;
                                    replaceSpanText(line, replacement.toString());
                                    this.isInternalEdit = false;
                                    int cursorPos = line.start + line.length + offset;
                                    setSelectionSafe(cursorPos, cursorPos);
                                    refreshAfterEdit(line);
                                } else {
                                    // An empty bullet ends the list
                                    unindentLists(true);
                                }
                            } else {
                                int cursor = get_selection_start();
                                if (hasSelection()) {
                                    this.isInternalEdit = true;
                                    deleteRange(get_selection_start(), get_selection_end());
                                    this.isInternalEdit = false;
                                    line = getSelectionRange();
                                }
                                String before = this.content.subSequence(line.start, cursor).toString();
                                String after = this.content.subSequence(cursor, line.start + line.length).toString();
                                // A trailing newline is kept out of the replaced range by
                                // shortening line.length by one. The same step appears in the
                                // other split branches.
                                if (after.endsWith("\n")) {
                                    after = androidx.activity.result.StringConcatUtils.e(1, 0, after);
                                    line.length--;
                                }
                                StringBuilder builder = new StringBuilder(before);
                                builder.append("\n");
                                for (int count = 0; count < level; count++) {
                                    builder.append("\t");
                                }
                                StringBuilder replacement = builder.append("- ").append(after);
                                this.isInternalEdit = true;
                                replaceSpanText(line, replacement.toString());
                                this.isInternalEdit = false;
                                refreshAfterEdit(line);
                                int lineStart = line.start;
                                // The cursor lands at the start of the new line, before its tabs
                                // and "- ".
                                int cursorPos = before.length() + lineStart + 1;
                                this.cursorMoved = true;
                                setSelectionSafe(cursorPos, cursorPos);
                            }
                        } else if (style.endsWith("orderedlist")) {
                            String lineText = getWordAt(line.start);
                            if (!hasSelection() && ((selStart == line.start + line.length - 1 && lineText.endsWith("\n"))
                                    || selStart == line.start + line.length)) {
                                int cursor = get_selection_start();
                                int lineStart = line.start;
                                // The empty-item check applies only when at least 3 characters lie
                                // between the line start and the cursor.
                                if (cursor - lineStart >= 3) {
                                    String prefix = this.content.subSequence(lineStart, get_selection_start()).toString();
                                    String digits = androidx.activity.result.StringConcatUtils.e(2, 0, prefix);
                                    // An empty numbered item ends the list
                                    if (TextUtils.isDigitsOnly(digits) && digits.length() > 0 && prefix.endsWith(". ")) {
                                        int start = line.start;
                                        // Deletes the number prefix instead of adding a line.
                                        // breaking out of listDone still queues the EditorTask and
                                        // consumes Enter.
                                        deleteRange(start, prefix.length() + start);
                                        break listDone;
                                    }
                                }
                                StringBuilder builder = new StringBuilder(lineText);
                                int added;
                                if (!lineText.endsWith("\n")) {
                                    builder.append("\n");
                                    added = 1;
                                } else {
                                    added = 0;
                                }
                                // The new item is numbered one past this one. offset covers the
                                // digits, ". " and any added newline. For example, number 9 gives
                                // "10", so offset is 4 plus added.
                                number++;
                                String numberText = String.valueOf(number);
                                StringBuilder replacement = builder.append(numberText).append(". ");
                                int offset = numberText.length() + 2 + added;
                                // When more text follows, the line's own newline is excluded from
                                // the replacement and the cursor steps over it, the same as in the
                                // bullet case.
                                if (line.start + line.length < this.content.length()) {
                                    int lineLength = line.length;
                                    if (lineLength > 0) {
                                        lineLength--;
                                        line.length = lineLength;
                                        offset++;
                                    }
                                }
                                int cursorPos = line.start + line.length + offset;
                                this.isInternalEdit = true;
                                replaceSpanText(line, replacement.toString());
                                this.isInternalEdit = false;
                                refreshAfterEdit(line);
                                setSelectionSafe(cursorPos, cursorPos);
                            } else {
                                // Enter at the very start of a numbered line gets the default
                                // handling.
                                if (selStart == line.start) {
                                    break handled;
                                }
                                int cursor = get_selection_start();
                                if (hasSelection()) {
                                    this.isInternalEdit = true;
                                    deleteRange(get_selection_start(), get_selection_end());
                                    this.isInternalEdit = false;
                                    line = getSelectionRange();
                                }
                                String before = this.content.subSequence(line.start, cursor).toString();
                                String after = this.content.subSequence(cursor, line.start + line.length).toString();
                                if (after.endsWith("\n")) {
                                    after = androidx.activity.result.StringConcatUtils.e(1, 0, after);
                                    line.length--;
                                }
                                String marker = "\n" + (number + 1) + ". ";
                                this.isInternalEdit = true;
                                replaceSpanText(line, before + marker + after);
                                this.isInternalEdit = false;
                                refreshAfterEdit(line);
                                int lineStart = line.start;
                                int markerStart = before.length() + lineStart;
                                // The cursor goes right after the new "\n<number>. " marker.
                                int cursorPos = marker.length() + markerStart;
                                this.cursorMoved = true;
                                setSelectionSafe(cursorPos, cursorPos);
                            }
                        } else if (style.endsWith("heading")) {
                            // A heading is handled only when nothing is selected and the cursor is
                            // exactly at the end of the heading range. Everything else gets the
                            // default Enter.
                            TextRange heading = getSpanRangeAt(line.start);
                            if (heading == null || hasSelection() || selStart != heading.start + heading.length) {
                                break handled;
                            }
                            this.batching = true;
                            getEditableText().insert(line.start, "\n");
                        } else if (style.endsWith("quote")) {
                            String lineText = getWordAt(line.start);
                            if (!hasSelection() && ((selStart == line.start + line.length - 1 && lineText.endsWith("\n"))
                                    || selStart == line.start + line.length)) {
                                StringBuilder builder = new StringBuilder(lineText);
                                int added;
                                if (!lineText.endsWith("\n")) {
                                    builder.append("\n");
                                    added = 1;
                                } else {
                                    added = 0;
                                }
                                StringBuilder replacement = builder.append("> ");
                                // Here offset covers "> " plus any added newline. As with lists,
                                // it grows by one when the line's newline is kept out of the
                                // range.
                                int offset = added + 2;
                                if (line.start + line.length < this.content.length()) {
                                    int lineLength = line.length;
                                    if (lineLength > 0) {
                                        lineLength--;
                                        line.length = lineLength;
                                        offset = added + 3;
                                    }
                                }
                                int cursorPos = line.start + line.length + offset;
                                replaceSpanText(line, replacement.toString());
                                // In the quote, code and comment branches, the cursor is placed by
                                // a task run on "main" rather than set directly. The last argument
                                // differs per block kind.
                                TaskRunner.execute("main", new EditorCursorTask(this, cursorPos, 2));
                            } else {
                                int cursor = get_selection_start();
                                if (hasSelection()) {
                                    this.isInternalEdit = true;
                                    deleteRange(get_selection_start(), get_selection_end());
                                    this.isInternalEdit = false;
                                    line = getSelectionRange();
                                }
                                String before = this.content.subSequence(line.start, cursor).toString();
                                String after = this.content.subSequence(cursor, line.start + line.length).toString();
                                if (after.endsWith("\n")) {
                                    after = androidx.activity.result.StringConcatUtils.e(1, 0, after);
                                    line.length--;
                                }
                                // The quote, code and comment splits place the cursor just after
                                // the inserted newline, before the marker.
                                replaceSpanText(line, before + "\n> " + after);
                                int lineStart = line.start;
                                int cursorPos = before.length() + lineStart + 1;
                                this.cursorMoved = true;
                                setSelectionSafe(cursorPos, cursorPos);
                            }
                        } else if (style.endsWith("codeblock")) {
                            String lineText = getWordAt(line.start);
                            if (!hasSelection() && ((selStart == line.start + line.length - 1 && lineText.endsWith("\n"))
                                    || selStart == line.start + line.length)) {
                                StringBuilder builder = new StringBuilder(lineText);
                                int added;
                                if (!lineText.endsWith("\n")) {
                                    builder.append("\n");
                                    added = 1;
                                } else {
                                    added = 0;
                                }
                                // The code marker "`` " is 3 characters, so offset starts at added
                                // plus 3.
                                StringBuilder replacement = builder.append("`` ");
                                int offset = added + 3;
                                if (line.start + line.length < this.content.length()) {
                                    line.length--;
                                    offset = added + 4;
                                }
                                int cursorPos = line.start + line.length + offset;
                                replaceSpanText(line, replacement.toString());
                                TaskRunner.execute("main", new EditorCursorTask(this, cursorPos, 0));
                            } else {
                                int cursor = get_selection_start();
                                if (hasSelection()) {
                                    this.isInternalEdit = true;
                                    deleteRange(get_selection_start(), get_selection_end());
                                    this.isInternalEdit = false;
                                    line = getSelectionRange();
                                }
                                String before = this.content.subSequence(line.start, cursor).toString();
                                String after = this.content.subSequence(cursor, line.start + line.length).toString();
                                if (after.endsWith("\n")) {
                                    after = androidx.activity.result.StringConcatUtils.e(1, 0, after);
                                    line.length--;
                                }
                                replaceSpanText(line, before + "\n`` " + after);
                                int lineStart = line.start;
                                int cursorPos = before.length() + lineStart + 1;
                                this.cursorMoved = true;
                                setSelectionSafe(cursorPos, cursorPos);
                            }
                        } else {
                            // Any list-span style not matched above gets the default Enter.
                            if (!style.endsWith("commentblock")) {
                                break handled;
                            }
                            String lineText = getWordAt(line.start);
                            if (!hasSelection() && ((selStart == line.start + line.length - 1 && lineText.endsWith("\n"))
                                    || selStart == line.start + line.length)) {
                                StringBuilder builder = new StringBuilder(lineText);
                                int added;
                                if (!lineText.endsWith("\n")) {
                                    builder.append("\n");
                                    added = 1;
                                } else {
                                    added = 0;
                                }
                                // The comment marker "%% " is 3 characters, so offset starts at
                                // added plus 3.
                                StringBuilder replacement = builder.append("%% ");
                                int offset = added + 3;
                                if (line.start + line.length < this.content.length()) {
                                    line.length--;
                                    offset = added + 4;
                                }
                                int cursorPos = line.start + line.length + offset;
                                replaceSpanText(line, replacement.toString());
                                TaskRunner.execute("main", new EditorCursorTask(this, cursorPos, 1));
                            } else {
                                int cursor = get_selection_start();
                                if (hasSelection()) {
                                    this.isInternalEdit = true;
                                    deleteRange(get_selection_start(), get_selection_end());
                                    this.isInternalEdit = false;
                                    line = getSelectionRange();
                                }
                                String before = this.content.subSequence(line.start, cursor).toString();
                                String after = this.content.subSequence(cursor, line.start + line.length).toString();
                                if (after.endsWith("\n")) {
                                    after = androidx.activity.result.StringConcatUtils.e(1, 0, after);
                                    line.length--;
                                }
                                replaceSpanText(line, before + "\n%% " + after);
                                int lineStart = line.start;
                                int cursorPos = before.length() + lineStart + 1;
                                this.cursorMoved = true;
                                setSelectionSafe(cursorPos, cursorPos);
                            }
                        }
                    }
                    // Every list-style Enter that completes, including the chip skip and the
                    // empty-item deletes, queues this task and consumes the key.
                    TaskRunner.execute("main", new EditorTask(this, 1));
                    return true;
                }
            }
            // Runs before the default Enter for lines with no list handling. It sets batching,
            // widens the selection to whole blocks and sets hasTouchDrag.
            this.batching = true;
            toggleBlock(false, false);
            this.hasTouchDrag = true;
        }
        // Keys not consumed above, and plain arrow moves, go to EditText's default handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public final void onSelectionChanged(final int start, final int end) {
        // Selection changes made by the editor itself, or arriving before a layout exists, are
        // ignored. This keeps setSelectionSafe and internal edits from feeding back into this
        // handler.
        if (settingSelection || isInternalEdit || getLayout() == null) {
            return;
        }
        // A negative start means no selection. The active chip is released, any action mode ends,
        // and the highlight color and visible styling are restored.
        if (start < 0) {
            if (listenerRef != null && listenerRef.get() != null) {
                ((EditorListener) listenerRef.get()).onRefreshSetup();
            }
            super.onSelectionChanged(start, end);
            if (activeSpan != null) {
                activeSpan.readOnly = false;
                (activeSpan).pinned = true;
                activeSpan = null;
            }
            if (actionMode != null) {
                actionMode.finish();
                actionMode = null;
            }
            setHighlightColor(highlightColor);
            restyleVisibleText();
            return;
        }
        // The selection is carried as start plus length. For 5..8 that is a=5, b=3.
        // adjustSelection may rewrite both. When it does, the widget is told the adjusted range
        // and the follow-up is queued on "main".
        final IntHolder a = new IntHolder(start);
        final IntHolder b = new IntHolder(end - start);
        final boolean adjustSelection = adjustSelection(fallbackSelectionStart, fallbackLength, a, b, false);
        if (adjustSelection) {
            super.onSelectionChanged(a.value, a.value + b.value);
            TaskRunner.execute("main", new ActionRunnable2(this, a, b, 11));
        } else {
            super.onSelectionChanged(start, end);
            updateSelectionState(start, end - start);
        }
    }

    @Override
    public final boolean onTextContextMenuItem(final int n) {
        if (n == android.R.id.undo) {
            undoLastEdit();
            return true;
        }
        if (n == android.R.id.redo) {
            handleTouchSequence();
            return true;
        }
        if (n == android.R.id.paste) {
            pasteFromClipboard(false);
            return true;
        }
        if (n == android.R.id.pasteAsPlainText) {
            pasteFromClipboard(true);
            return true;
        }
        if (n == android.R.id.cut) {
            if (!this.hasSelection()) {
                return true;
            }
            final int get_selection_start = get_selection_start();
            final int get_selection_end = get_selection_end();
            copySelection();
            // The copied range is reselected before onBackspace, so the delete removes exactly
            // what was copied. Cut with no selection is consumed and does nothing.
            setSelectionSafe(get_selection_start, get_selection_end);
            onBackspace();
            return true;
        }
        if (n == android.R.id.copy) {
            copySelection();
            return true;
        }
        if (n == android.R.id.selectAll) {
            // The flag is raised only for the duration of selectAll, so code reached from it can
            // tell a menu request apart.
            isSelectingAll = true;
            this.selectAll();
            isSelectingAll = false;
            return true;
        }
        return super.onTextContextMenuItem(n);
    }

    @Override
    public final boolean onTouchEvent(final MotionEvent motionEvent) {
        // Move events are neither handled here nor passed to super.
        if (MotionEvent.ACTION_MOVE == motionEvent.getAction()) {
            return false;
        }
        cursorMoved = true;
        // Icon hit tests apply only when editable, and only to DOWN and UP.
        if (!readOnly && (motionEvent.getActionMasked() == MotionEvent.ACTION_UP || motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN)) {
            // Touch slop is 0.8 of the base font size, rounded. A base size of 20 gives 16 px of
            // extra hit area above and below each icon, and on the left of bullets. Checkboxes and
            // anchors get twice that (32 px) on the left. On the right every box reaches only 2 px
            // past the bitmap.
            final int round = (int) Math.round(MarkdownParser2.getInstance().baseHeight * 0.8);
            for (BulletItem item : (ArrayList<BulletItem>) bulletItems) {
                if (motionEvent.getX() >= item.x + this.getPaddingLeft() - round && motionEvent.getX() <= item.x + this.getPaddingLeft() + bulletIcon.getWidth() + 2 && motionEvent.getY() >= item.y - round && motionEvent.getY() <= item.y + bulletIcon.getHeight() + round) {
                    // The DOWN is consumed so that the matching UP comes back to this view. The
                    // action itself runs only on UP.
                    if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        return true;
                    }
                    TaskRunner.execute("main", new androidx.browser.trusted.DispatchRunnable(19, this, item));
                    return true;
                }
            }
            for (CheckboxRegion key : (Collection<CheckboxRegion>) checkboxRegions.values()) {
                if (motionEvent.getX() >= key.x + this.getPaddingLeft() - round * 2 && motionEvent.getX() <= key.x + this.getPaddingLeft() + collapsedBitmap.getWidth() + 2 && motionEvent.getY() >= key.y - round && motionEvent.getY() <= key.y + collapsedBitmap.getHeight() + round) {
                    if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        return true;
                    }
                    TaskRunner.execute("main", new SuggestionTask(this, key, 1));
                    return true;
                }
            }
            for (AnchorIcon key2 : (Collection<AnchorIcon>) anchorIcons.values()) {
                if (motionEvent.getX() >= key2.x + this.getPaddingLeft() - round * 2 && motionEvent.getX() <= key2.x + this.getPaddingLeft() + expandedBitmap.getWidth() + 2 && motionEvent.getY() >= key2.y - round && motionEvent.getY() <= key2.y + expandedBitmap.getHeight() + round) {
                    if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        return true;
                    }
                    TaskRunner.execute("main", new androidx.browser.trusted.DispatchRunnable(20, this, key2));
                    return true;
                }
            }
        }
        ArrayList<ChipSpan> list = null;
        if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP || motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
            final int offsetForPosition = getOffsetForPosition(motionEvent.getX(), motionEvent.getY());
            final IntHolder a = new IntHolder();
            final IntHolder b = new IntHolder();
            int value = offsetForPosition;
            // Inside a span's bounds the probe offset moves to the bounds' end (a + b). A touch
            // right of that offset's x looks at the char after it; otherwise it looks at the char
            // before.
            if (this.findSpanBounds(offsetForPosition, a, b)) {
                value = a.value + b.value;
            }
            if (motionEvent.getX() >= this.getLayout().getPrimaryHorizontal(value) + this.getPaddingLeft()) {
                if (value < content.length()) {
                    list = DisplayUtils.getSpans(content, value, value + 1, ChipSpan.class);
                }
            } else if (value > 0) {
                list = DisplayUtils.getSpans(content, value - 1, value, ChipSpan.class);
            }
            // Only a single chip span at the probe counts. With zero or several, the cursor is
            // shown again after super handles the event.
            if (list != null && list.size() == 1) {
                if (!(list.get(0) instanceof AttachmentSpan) && !(list.get(0) instanceof PageSpan)) {
                    this.setCursorVisible(false);
                } else {
                    // Attachment and page spans never reach super. DOWN is consumed, and UP first
                    // tests the spanList hit boxes. There offset..totalWidth bounds x and
                    // top..bottom bounds y.
                    if (motionEvent.getActionMasked() != MotionEvent.ACTION_UP) {
                        return true;
                    }
                    for (AiMenuItem item2 : (ArrayList<AiMenuItem>) spanList) {
                        if (motionEvent.getX() >= item2.offset && motionEvent.getX() <= item2.totalWidth && motionEvent.getY() >= item2.top && motionEvent.getY() <= item2.bottom) {
                            TaskRunner.execute("main", new androidx.browser.trusted.DispatchRunnable(21, this, item2));
                            return true;
                        }
                    }
                    if (list.get(0) instanceof AttachmentSpan) {
                        final AttachmentSpan attachmentSpan = (AttachmentSpan) list.get(0);
                        if (attachmentSpan.hasLabel()) {
                            TaskRunner.execute("main", new androidx.browser.trusted.DispatchRunnable(22, this, attachmentSpan));
                        }
                        return true;
                    }
                    return true;
                }
            }
        }
        final boolean onTouchEvent = super.onTouchEvent(motionEvent);
        if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP || motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
            inspecting = false;
            if (list != null && list.size() == 1) {
                if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {
                    final ChipSpan chipSpan = list.get(0);
                    TaskRunner.execute("main", new androidx.browser.trusted.DispatchRunnable(23, this, chipSpan));
                    return true;
                }
                // For other chip spans super still sees the event. UP queues the span task, and
                // DOWN only sets inspecting.
                inspecting = true;
                return onTouchEvent;
            } else {
                this.setCursorVisible(true);
            }
        }
        return onTouchEvent;
    }

    public final boolean isSelectionBlank() {
        final int get_selection_start = get_selection_start();
        final int get_selection_end = get_selection_end();
        String substring;
        // Selections longer than one char test their own markdown. A caret or a one-char selection
        // tests the whole document.
        if (get_selection_end - get_selection_start > 1) {
            substring = this.getMarkdownRange(get_selection_start, get_selection_end);
        } else {
            substring = this.getMarkdownText(true);
        }
        final int length = substring.length();
        int i = 0;
        // Whitespace is trimmed by code point from both ends, so surrogate pairs are stepped over
        // whole. An empty string counts as blank.
        while (i < length) {
            final int codePoint = substring.codePointAt(i);
            if (!Character.isWhitespace(codePoint)) {
                break;
            }
            i += Character.charCount(codePoint);
        }
        int j = length;
        while (j > i) {
            final int codePointBefore = Character.codePointBefore(substring, j);
            if (!Character.isWhitespace(codePointBefore)) {
                break;
            }
            j -= Character.charCount(codePointBefore);
        }
        return TextUtils.isEmpty(substring.substring(i, j));
    }

    public final void moveSelectionLeft() {
        if (canMoveLeft()) {
            anchorAtStart = true;
            if (hasSelection()) {
                final int get_selection_start = get_selection_start();
                setSelectionSafe(get_selection_start, get_selection_start);
            } else {
                final int get_selection_start2 = get_selection_start();
                // With no reported selection the fallback start is used. The caret steps one char
                // left; an existing selection collapses to its start instead.
                int n = ((get_selection_start2 < 0) ? fallbackSelectionStart : get_selection_start2) - 1;
                setSelectionSafe(n, n);
            }
        }
        canMoveLeft();
    }

    public final ArrayList getMarkerIds() {
        final ArrayList ids = new ArrayList<>();
        final EditableText content = this.content;
        // The end is at least 1, so an empty document still queries a nonzero range.
        final ArrayList spans = DisplayUtils.getSpans(content, 0, Math.max(1, content.length()), ImageAttachmentSpan.class);
        if (!spans.isEmpty()) {
            for (Object span : spans) {
                ids.add(((ImageAttachmentSpan) span).model.alt);
            }
        }
        return ids;
    }

    public final void moveSelectionRight() {
        if (canMoveRight()) {
            cursorMoved = true;
            anchorAtStart = false;
            if (hasSelection()) {
                final int get_selection_end = get_selection_end();
                setSelectionSafe(get_selection_end, get_selection_end);
            } else {
                final int get_selection_start = get_selection_start();
                int n = ((get_selection_start < 0) ? fallbackSelectionStart : get_selection_start) + 1;
                setSelectionSafe(n, n);
            }
        }
        canMoveRight();
    }

    /**
     * The change applies only when the list span's text equals anObject. It replaces from the
     * marker's end to the span end, minus a trailing newline. With span 10..25 ending in "\n" and
     * marker bounds a=10, b=3, that replaces 13..24.
     */
    public final void updateSpanValue(final int n, final String str, final String anObject) {
        final NumberMarginSpan listSpanAt = this.findListSpanAt(n);
        if (listSpanAt != null) {
            if (!listSpanAt.text.equals(anObject)) {
                return;
            }
            int n2 = content.getSpanStart(listSpanAt);
            final int spanEnd = content.getSpanEnd(listSpanAt);
            final IntHolder a = new IntHolder();
            final IntHolder b = new IntHolder();
            if (this.findSpanBounds(n, a, b)) {
                n2 = a.value + b.value;
            }
            final String string = content.subSequence(n2, spanEnd).toString();
            int n3 = spanEnd;
            if (string.endsWith("\n")) {
                n3 = spanEnd - 1;
            }
            this.replaceRange(n2, n3, str, true);
        }
    }

    public final boolean isOffsetVisible(final int n) {
        final int n2 = getLayout().getLineTop(getLayout().getLineForOffset(n)) + getPaddingTop();
        final int n3 = getLayout().getLineBottom(getLayout().getLineForOffset(n)) + getPaddingTop();
        final Rect rect = new Rect();
        getLocalVisibleRect(rect);
        final Rect rect2 = rect;
        final Rect rect3 = rect;
        // The visible rect is widened upward by the top padding. Its bottom is capped at the
        // listener's level when one is present, and then its top is pushed down by one scaled base
        // line height. Overlap is inclusive at both edges.
        rect2.top -= getPaddingTop();
        if (listenerRef != null && listenerRef.get() != null) {
            rect3.bottom = rect3.top + ((EditorListener) listenerRef.get()).getLevel();
        }
        final Rect rect4 = rect;
        rect4.top += MarkdownParser2.getInstance().scaledBaseHeight;
        return n2 <= rect.bottom && n3 >= rect.top;
    }

    public final ChipSpan getSpanAt(final int n) {
        final EditableText content = this.content;
        // This probes one char at n. At the end of the text the range is empty.
        final ArrayList spans = DisplayUtils.getSpans(content, n, Math.min(n + 1, content.length()), ChipSpan.class);
        if (!spans.isEmpty()) {
            return (ChipSpan) spans.get(0);
        }
        return null;
    }

    @Override
    public final void selectAll() {
        final int get_selection_start = get_selection_start();
        final int get_selection_end = get_selection_end();
        TextRange value = null;
        final HashMap spanCache = this.spanCache;
        Label_0072: {
            // A selection lying inside a cached link range selects just that range. Ranges are
            // checked in HashMap order, so with overlaps the first match is unspecified. Otherwise
            // the whole text is selected.
            if (!spanCache.isEmpty()) {
                for (final LinkInfo linkInfo : (Collection<LinkInfo>) spanCache.values()) {
                    if (get_selection_start >= linkInfo.start && get_selection_end <= linkInfo.end) {
                        value = new TextRange(linkInfo.start, linkInfo.end - linkInfo.start);
                        break Label_0072;
                    }
                }
            }
            value = null;
        }
        if (value != null) {
            final int start = value.start;
            this.setSelectionSafe(start, value.length + start);
            return;
        }
        super.selectAll();
    }

    @Override
    public void setSelection(final int cursorPosition) {
        this.setSelection(cursorPosition, cursorPosition);
    }

    public void set_delegate(final EditorListener editorListener) {
        // Each call replaces the previous listener reference.
        this.listenerRef = new WeakReference<>(editorListener);
    }

    public void set_sheet(final Sheet sheet) {
        final Sheet sheet2 = this.sheet;
        // needsReload: the text has to be parsed again; isOtherSheet: another sheet replaces the current one
        boolean needsReload;
        boolean isOtherSheet;
        // The same guid with both sheets loaded and identical text needs no reload. A different
        // guid, or a null on either side, counts as another sheet.
        if (sheet2 != null && sheet != null && sheet2.guid.equals(sheet.guid)) {
            if (!this.sheet.loaded || !sheet.loaded || !this.sheet.text.equals(sheet.text)) {
                isOtherSheet = false;
                needsReload = true;
            } else {
                needsReload = false;
                isOtherSheet = false;
            }
        } else {
            needsReload = true;
            isOtherSheet = true;
        }
        // While a text set is still in progress, the change is marked dirty and the whole call is
        // retried 100 ms later, instead of replacing content mid-set. A sheet that needs neither a
        // reload nor a swap is dropped.
        if (settingText) {
            if (!isOtherSheet && !needsReload) {
                return;
            }
            isDirty = true;
            MainHandler.postDelayed(new androidx.browser.trusted.DispatchRunnable(16, this, sheet), 100L);
            return;
        } else {
            // The attachment and AI chat caches are cleared only on a reload of an editable
            // editor.
            if (needsReload && !readOnly) {
                AttachmentCache.getInstance().keyMap.clear();
                final AiChatManager chatManager = AiChatManager.getInstance();
                ((HashMap) chatManager.cache).clear();
                ((HashMap) chatManager.callbackRef).clear();
            }
            // Passing the current instance again does nothing beyond the cache clear above.
            if (this.sheet != sheet) {
                if (this.sheet != null) {
                    // The outgoing sheet's state is saved before this.sheet is replaced.
                    this.saveSheetState();
                }
                // The selection is kept for restoring only when the same sheet is reloaded. A
                // different sheet starts without it.
                if (!isOtherSheet) {
                    this.pendingSelectionStart = this.get_selection_start();
                    this.pendingSelectionEnd = this.get_selection_end();
                }
                if (needsReload) {
                    this.initResources();
                }
                this.sheet = sheet;
                // A loaded sheet, or a reload of the same sheet, is parsed. A null or unloaded new
                // sheet leaves an empty editor.
                if (sheet != null && sheet.loaded || !isOtherSheet) {
                    if (needsReload) {
                        final MarkdownParser2 instance = MarkdownParser2.getInstance();
                        final AttributedString block = instance.parseBlock(-1, this.sheet.text, null, 0);
                        final StringBuilder text = block.text;
                        settingText = true;
                        this.content = block.getSpannable(false);
                        // Read-only sets the styled spannable directly and disables the view.
                        // Editable mode sets the plain string.
                        if (this.readOnly) {
                            if (DisplayUtils.isTablet()) {
                                TaskRunner.execute("main", new EditorTask(this, 6));
                            }
                            this.setText(this.content);
                            this.setEnabled(false);
                            clipListener.clear();
                            settingText = false;
                        } else if (text.toString().length() >= 100000) {
                            this.setTextAsync(text.toString());
                        } else {
                            this.setText(text.toString());
                            clipListener.clear();
                            settingText = false;
                        }
                        if (text.length() == 0 && !DisplayUtils.isTablet()) {
                            TaskRunner.execute("main", new EditorTask(this, 7));
                        }
                    }
                } else {
                    if (this.getEditableText() != null) {
                        this.getEditableText().clear();
                    }
                    this.content = new EditableText();
                }
            }
            return;
        }
    }

    public void set_sheet_with_content_updated(final Sheet sheet) {
        // This reloads in place, keeping the selection, when the same instance's text no longer
        // matches the content. It does not save sheet state. Every other case goes through
        // set_sheet.
        if (sheet == this.sheet && sheet.loaded && !sheet.text.equals(content.toString())) {
            AttachmentCache.getInstance().keyMap.clear();
            final AiChatManager chatManager = AiChatManager.getInstance();
            ((HashMap) chatManager.cache).clear();
            ((HashMap) chatManager.callbackRef).clear();
            this.pendingSelectionStart = this.get_selection_start();
            this.pendingSelectionEnd = this.get_selection_end();
            this.initResources();
            final MarkdownParser2 instance = MarkdownParser2.getInstance();
            final AttributedString block = instance.parseBlock(-1, this.sheet.text, null, 0);
            final StringBuilder text = block.text;
            settingText = true;
            this.content = block.getSpannable(false);
            if (this.readOnly) {
                this.setText(this.content);
                this.setEnabled(false);
                clipListener.clear();
                settingText = false;
            } else if (text.toString().length() >= 100000) {
                this.setTextAsync(text.toString());
            } else {
                this.setText(text.toString());
                clipListener.clear();
                settingText = false;
            }
            return;
        }
        this.set_sheet(sheet);
    }

    public final boolean canOutdentListItem() {
        if (content.length() <= 0 || !this.isInUnorderedList()) {
            return false;
        }
        final NumberMarginSpan listSpanAt = this.findListSpanAt(this.get_selection_start());
        if (listSpanAt != null) {
            final String text = listSpanAt.text;
            // Outdent needs an unordered list span whose text is not in spanMap and whose level is
            // above 0.
            if (text.endsWith("unorderlist") && !spanMap.containsKey(text)) {
                return listSpanAt.level > 0;
            }
        }
        return false;
    }

    public final TextRange getSelectionRange() {
        return this.getRangeAt(this.get_selection_start());
    }

    public final boolean isContinuingUnorderedList() {
        if (!this.isInUnorderedList()) {
            return false;
        }
        final NumberMarginSpan listSpanAt = this.findListSpanAt(this.get_selection_start());
        if (listSpanAt != null) {
            final String text = listSpanAt.text;
            if (text.endsWith("unorderlist") && !spanMap.containsKey(text)) {
                final int level = listSpanAt.level;
                final int spanStart = content.getSpanStart(listSpanAt);
                if (spanStart > 0) {
                    final NumberMarginSpan listSpanAt2 = this.findListSpanAt(spanStart - 1);
                    // The previous paragraph must also be an unordered list, at the same or a
                    // deeper level.
                    return listSpanAt2 != null && listSpanAt2.text.endsWith("unorderlist") && level <= listSpanAt2.level;
                }
            }
        }
        return false;
    }

    public final TextRange getRangeAt(final int n) {
        final int start = lineStartOf(n, content);
        final int end = nextLineStart(n, content);
        // Returns null when either paragraph bound is negative. Otherwise the range is start plus
        // length.
        if (start >= 0 && end >= 0) {
            return new TextRange(start, end - start);
        }
        return null;
    }

    public final boolean canMoveLeft() {
        int get_selection_start = get_selection_start();
        if (get_selection_start < 0) {
            get_selection_start = fallbackSelectionStart;
        }
        if (get_selection_start <= 0) {
            return false;
        }
        int n;
        if ((n = get_selection_end()) < 0) {
            n = fallbackLength + get_selection_start;
        }
        final IntHolder a = new IntHolder();
        final IntHolder b = new IntHolder();
        int value;
        // The candidate is the current start when there is a selection, or one char left of it
        // otherwise. Movement is possible when adjustSelection, in clamp mode, leaves the
        // candidate different from the current start and length.
        if (this.hasSelection()) {
            value = get_selection_start;
        } else {
            value = get_selection_start - 1;
        }
        a.value = value;
        final int n2 = n - get_selection_start;
        this.adjustSelection(get_selection_start, n2, a, b, true);
        return a.value != get_selection_start || b.value != n2;
    }

    public final NumberMarginSpan findListSpanAt(final int n) {
        final int start = lineStartOf(n, this.content);
        if (start < 0) {
            return null;
        }
        final EditableText content = this.content;
        // Only the paragraph's first char is checked, so a list span must cover the paragraph
        // start to be found. An empty paragraph at the end has no first char: the span ending
        // there is the paragraph's above.
        final ArrayList spans = DisplayUtils.getSpans(content, start, Math.min(start + 1, content.length()), NumberMarginSpan.class);
        for (Object span : spans) {
            if (content.getSpanEnd(span) > start || content.getSpanStart(span) == start) {
                return (NumberMarginSpan) span;
            }
        }
        return null;
    }

    public final boolean canMoveRight() {
        // False when there is no content yet.
        return content != null && this.get_selection_end() < content.length();
    }

    // Moves the new selection off positions reported by findSpanBounds, isBlockStartAt and
    // isCursorEditable; returns whether start or end was changed.
    public final boolean adjustSelection(int oldSelStart, int oldSelEnd, IntHolder start, IntHolder end, boolean isOneCharDeletion) {
        // Without content nothing is adjusted and the holders are left as given.
        if (this.content == null) {
            return false;
        }
        int selStart = start.value;
        int selEnd = end.value;
        boolean collapsed;
        // selEnd is a length, and 0 means a caret. Select-all skips every span correction.
        if (!this.isSelectingAll && selEnd == 0) {
            if (!this.findSpanBounds(selStart, (IntHolder)null, (IntHolder)null) && !this.isBlockStartAt(start.value) && !this.isCursorEditable(start.value)) {
                collapsed = false;
            } else {
                collapsed = true;
            }

            if (collapsed) {
                // With cursorMoved set, the caret steps forward past spans and non-editable
                // positions, then back off block starts. Otherwise it steps backward, and only
                // searches forward if that reaches 0.
                if (this.cursorMoved) {
                    while(start.value < this.content.length() && (this.findSpanBounds(start.value, (IntHolder)null, (IntHolder)null) || this.isCursorEditable(start.value))) {
                        ++start.value;
                    }

                    while(start.value > 0 && this.isBlockStartAt(start.value)) {
                        --start.value;
                    }
                } else {
                    while(start.value > 0 && (this.findSpanBounds(start.value, (IntHolder)null, (IntHolder)null) || this.isBlockStartAt(start.value) || this.isCursorEditable(start.value))) {
                        --start.value;
                    }

                    if (start.value == 0) {
                        while(start.value < this.content.length() && (this.findSpanBounds(start.value, (IntHolder)null, (IntHolder)null) || this.isBlockStartAt(start.value) || this.isCursorEditable(start.value))) {
                            ++start.value;
                        }
                    }
                }
            }
        } else if (!this.isSelectingAll) {
            // An unchanged start means only the far end moved.
            if (oldSelStart == selStart) {
                if (!this.findSpanBounds(selStart + selEnd, (IntHolder)null, (IntHolder)null) && !this.isBlockStartAt(start.value + end.value) && !this.isCursorEditable(start.value + end.value)) {
                    collapsed = false;
                } else {
                    collapsed = true;
                }

                if (collapsed) {
                    // end.value is a length. If it is no greater than before, the selection shrank
                    // or kept its size and the end retreats; otherwise the end advances.
                    if (oldSelEnd >= end.value) {
                        while(end.value > 0 && (this.findSpanBounds(start.value + end.value, (IntHolder)null, (IntHolder)null) || this.isBlockStartAt(start.value + end.value) || this.isCursorEditable(start.value + end.value))) {
                            --end.value;
                        }

                        // If shrinking pulled the end all the way back to the start, it is pushed
                        // forward instead. The bound of length - 1 keeps the end position inside
                        // the text.
                        if (end.value == 0) {
                            while(start.value + end.value < this.content.length() - 1 && (this.findSpanBounds(start.value + end.value, (IntHolder)null, (IntHolder)null) || this.isBlockStartAt(start.value + end.value) || this.isCursorEditable(start.value + end.value))) {
                                ++end.value;
                            }
                        }
                    } else {
                        while(start.value + end.value < this.content.length() - 1 && (this.findSpanBounds(start.value + end.value, (IntHolder)null, (IntHolder)null) || this.isBlockStartAt(start.value + end.value) || this.isCursorEditable(start.value + end.value))) {
                            ++end.value;
                        }
                    }
                }

                // anchorAtStart records which side is being extended. It is cleared when the end
                // grows and set when the start moves left, except on a one-character deletion.
                if (end.value > oldSelEnd) {
                    this.anchorAtStart = false;
                }
            } else if (oldSelStart > selStart && oldSelEnd > selEnd) {
                // oldSelEnd is a length, so oldEnd is the absolute end of the old selection. The
                // start is moved forward and the length is recomputed so that end stays put.
                // Example: old start 10 with length 5 gives oldEnd 15. If positions 8 and 9 are
                // blocked, start goes from 8 to 10, is bumped to 11 because it equals oldSelStart,
                // and the length becomes 4.
                int oldEnd = oldSelEnd + oldSelStart;
                if (this.findSpanBounds(selStart, (IntHolder)null, (IntHolder)null) || this.isBlockStartAt(start.value) || this.isCursorEditable(start.value)) {
                    while(start.value + end.value < this.content.length() && (this.findSpanBounds(start.value, (IntHolder)null, (IntHolder)null) || this.isBlockStartAt(start.value) || this.isCursorEditable(start.value))) {
                        ++start.value;
                    }

                    if (start.value == oldSelStart) {
                        ++start.value;
                    }

                    end.value = oldEnd - start.value;
                }
            } else if (oldSelStart > selStart) {
                IntHolder newStart = new IntHolder();
                IntHolder newEnd = new IntHolder();
                if (this.findSpanBounds(selStart, newStart, newEnd)) {
                    // The start keeps walking back over blocked positions only when the selection
                    // grew by exactly one character at the front. The length grows by the same
                    // amount, so the end does not move.
                    if (start.value == oldSelStart - 1 && end.value == oldSelEnd + 1) {
                        while(start.value > 0 && (this.findSpanBounds(start.value, (IntHolder)null, (IntHolder)null) || this.isBlockStartAt(start.value) || this.isCursorEditable(start.value))) {
                            --start.value;
                            ++end.value;
                        }
                    } else if (start.value == newStart.value && end.value == newEnd.value) {
                        start.value = newStart.value + newEnd.value;
                        end.value = 0;
                    }
                }

                if (!isOneCharDeletion) {
                    this.anchorAtStart = true;
                }
            }
        }

        if (!this.isSelectingAll) {
            // A selection whose start lies in a span is trimmed to begin after that span, keeping
            // its absolute end. Example: start 4 with length 6 (end 10), inside a span at 2 with
            // length 5, gives start 7 with length 3. A caret (length 0) is left alone.
            IntHolder spanStart = new IntHolder();
            IntHolder spanLength = new IntHolder();
            if (this.findSpanBounds(start.value, spanStart, spanLength)) {
                if (end.value > 0) {
                    int selectionEnd = start.value + end.value;
                    start.value = spanStart.value + spanLength.value;
                    end.value = selectionEnd - start.value;
                }
            }
        }

        if (!this.autoFormat) {
            int colorLength = 0;
            boolean hasColorSpan = false;
            int colorStart = -1;
            int rangeStart = -1;
            TextRange pos;
            if (oldSelStart < this.content.length() && (pos = this.getRangeAt(oldSelStart)) != null) {
                rangeStart = pos.start;
                // TextRange.end is a length, so pos.end + rangeStart is the absolute end of the
                // range.
                ArrayList colorSpans = DisplayUtils.getSpans(this.content, rangeStart, pos.length + rangeStart, ColorSpan.class);
                if (!colorSpans.isEmpty()) {
                    hasColorSpan = true;
                    ColorSpan colorSpan = (ColorSpan)colorSpans.get(0);
                    colorStart = this.content.getSpanStart(colorSpan);
                    colorLength = this.content.getSpanEnd(colorSpan) - colorStart;
                }
            }

            if (hasColorSpan) {
                TextRange selRange = null;
                int lineStart = lineStartOf(start.value, this.content);
                int lineEnd = nextLineStart(start.value + end.value, this.content);
                if (lineStart >= 0 && lineEnd >= 0) {
                    selRange = new TextRange(lineStart, lineEnd - lineStart);
                }

                // Unless this is a one-character deletion, the caret collapses to just after the
                // ColorSpan in two cases: the selection has left the line of the colored range, or
                // it starts past the span's start.
                if ((selRange != null && rangeStart != selRange.start || start.value > colorStart) && !isOneCharDeletion) {
                    // This call is made for its side effect: findSpanAt reloads image spans when
                    // colorStart lies in the first ColorSpan of the content.
                    this.findSpanAt(colorStart);
                    start.value = colorStart + colorLength;
                    end.value = 0;
                }
            }
        }

        // changed is measured against the values received, not against the old selection.
        boolean changed = start.value != selStart || end.value != selEnd;
        // cursorMoved is cleared on every call, so it steers only one adjustment.
        this.cursorMoved = false;
        return changed;
    }

    public final String getWordAt(int pos) {
        // Returns the text from lineStartOf to nextLineStart around pos. It returns "" when either
        // lookup is negative or the end runs past the content.
        int startPos = lineStartOf(pos, this.content);
        int stopPos = nextLineStart(pos, this.content);
        return startPos >= 0 && stopPos >= 0 && stopPos <= this.content.length() ? this.content.toString().substring(startPos, stopPos) : "";
    }

    // Checks that the text is not blank and fits the size limits of the AI feature.
    public final boolean validateAiText(String text, String feature, boolean selection) {
        HashMap flags = (HashMap) AiChatManager.getInstance().featureFlags;
        // The blank-text check runs unless the flag for feature is true (a feature without a flag,
        // such as ext_node or gen_article, gets it). When the flag is true, blank text goes
        // straight to the size checks.
        if (!Boolean.TRUE.equals(flags.get(feature))) {
            int length = text.length();
            int first;
            int codePoint;
            // Whitespace is trimmed from both ends by code point, so surrogate pairs are stepped
            // over whole and Character.isWhitespace decides what counts as whitespace.
            for(first = 0; first < length; first += Character.charCount(codePoint)) {
                codePoint = text.codePointAt(first);
                if (!Character.isWhitespace(codePoint)) {
                    break;
                }
            }

            int count;
            for(count = length; count > first; count -= Character.charCount(codePoint)) {
                codePoint = Character.codePointBefore(text, count);
                if (!Character.isWhitespace(codePoint)) {
                    break;
                }
            }

            // This is reached with first == count when text is empty or only whitespace.
            if (TextUtils.isEmpty(text.substring(first, count))) {
                if (this.listenerRef != null && this.listenerRef.get() != null) {
                    if (selection) {
                        ((EditorListener)this.listenerRef.get()).setFlag(pro.renbevio.android.R.string.ai_seltext_empty, true);
                    } else {
                        ((EditorListener)this.listenerRef.get()).setFlag(pro.renbevio.android.R.string.ai_text_empty, true);
                    }
                }

                return false;
            }
        }

        IntHolder start = new IntHolder();
        IntHolder end = new IntHolder();
        WordCounter.count(text, 12601, start, end);
        // These four features also require end to reach 63. Shorter text is rejected with the same
        // message as blank text.
        if (end.value < 63 && ("ai_review".equals(feature) || "chat_shendu".equals(feature) || "shorten".equals(feature) || "summary".equals(feature))) {
            if (this.listenerRef != null && this.listenerRef.get() != null) {
                if (selection) {
                    ((EditorListener)this.listenerRef.get()).setFlag(pro.renbevio.android.R.string.ai_seltext_empty, true);
                } else {
                    ((EditorListener)this.listenerRef.get()).setFlag(pro.renbevio.android.R.string.ai_text_empty, true);
                }

                return false;
            }

            // The check fails whether or not a listener is there to show the message.
            return false;
        } else if (end.value > 12600) {
            if (this.listenerRef != null && this.listenerRef.get() != null) {
                ((EditorListener)this.listenerRef.get()).setFlag(pro.renbevio.android.R.string.ai_text_too_large, true);
            }

            return false;
        } else {
            return true;
        }
    }

    public final TextRange clampRange(TextRange range) {
        // Widens the range to whole lines; the result's length is s2 - s1. Returns null when
        // either lookup is negative.
        int start = range.start;
        int end = range.length + range.start;
        int s1 = lineStartOf(start, this.content);
        int s2 = nextLineStart(end, this.content);
        return s1 >= 0 && s2 >= 0 ? new TextRange(s1, s2 - s1) : null;
    }

    public final TextRange findSpanAt(int pos) {
        TextRange posRange = null;
        // Only the first ColorSpan in the whole content is considered.
        ArrayList colorSpans = DisplayUtils.getSpans(this.content, 0, this.content.length(), ColorSpan.class);
        if (!colorSpans.isEmpty()) {
            int colorStart = this.content.getSpanStart(colorSpans.get(0));
            int colorEnd = this.content.getSpanEnd(colorSpans.get(0));
            posRange = new TextRange(colorStart, colorEnd - colorStart);
        }

        // Both ends are inclusive, so pos equal to the span's end still matches. A match also
        // reloads image spans.
        if (posRange != null && pos >= posRange.start && pos <= posRange.start + posRange.length) {
            this.reloadImageSpans();
            return posRange;
        } else {
            return null;
        }
    }

    public final void pasteFromClipboard(boolean removeHtml) {
        // The selection is deleted before the clipboard is read, so every overlapsSpan check below
        // sees a collapsed selection.
        this.toggleBlock(false, false);
        if (this.hasSelection()) {
            this.deleteRange(this.get_selection_start(), this.get_selection_end());
        }

        ClipboardManager clipManager = (ClipboardManager) wm_Application.instance.getSystemService("clipboard");
        boolean clipSuccess = false;
        if (clipManager != null && clipManager.hasPrimaryClip()) {
            ClipData clipData = clipManager.getPrimaryClip();
            if (clipData != null && clipData.getItemCount() != 0) {
                ClipDescription desc = clipData.getDescription();
                BaseBundle extras = desc != null ? desc.getExtras() : null;
                if (extras != null) {
                    // Text stored under "co.renbevio.original" in the description extras wins over
                    // every item and is passed with mode 0.
                    String rawText = extras.getString("co.renbevio.original", (String)null);
                    if (rawText != null && !rawText.isEmpty()) {
                        TaskRunner.execute("main", new EditorStringTask(this, rawText, 0));
                        clipSuccess = true;
                    }
                }

                // Items are tried in order, and the first one yielding text ends the loop. HTML is
                // used (mode 1) unless removeHtml is set or the caret is in a span. If getText is
                // null, a URI's coerced text is used (mode 3). Otherwise plain text is used (mode
                // 2). Items with neither text nor URI are skipped.
                for(int clipIndex = 0; !clipSuccess && clipIndex < clipData.getItemCount(); ++clipIndex) {
                    ClipData.Item clipItem = clipData.getItemAt(clipIndex);
                    if (!removeHtml && clipItem.getHtmlText() != null && !this.overlapsSpan(this.get_selection_start(), this.get_selection_end())) {
                        String htmlText = clipItem.getHtmlText();
                        TaskRunner.execute("main", new EditorStringTask(this, htmlText, 1));
                        clipSuccess = true;
                    } else if (clipItem.getText() == null) {
                        if (clipItem.getUri() != null) {
                            CharSequence coerced = clipItem.coerceToText(wm_Application.instance);
                            // Coerced text starting with "intent:" is skipped and the next item is
                            // tried.
                            if (coerced != null && !coerced.toString().startsWith("intent:")) {
                                String uriText = coerced.toString();
                                TaskRunner.execute("main", new EditorStringTask(this, uriText, 3));
                                clipSuccess = true;
                            }
                        }
                    } else {
                        String plainText = clipItem.getText().toString();
                        // Inside a span, newlines become spaces, so the paste adds no line break
                        // there.
                        if (this.overlapsSpan(this.get_selection_start(), this.get_selection_end()) && plainText.contains("\n")) {
                            plainText = plainText.replace("\n", " ");
                        }

                        TaskRunner.execute("main", new EditorStringTask(this, plainText, 2));
                        clipSuccess = true;
                    }
                }
            }
        }
    }

    @Override
    public final void setSelection(int start, int end) {
        // adjustSelection works with a start and a length, so end is converted to a length.
        // Example: setSelection(5, 9) gives start 5 with length 4. The current selection is passed
        // the same way.
        IntHolder startHolder = new IntHolder(start);
        int length = end - start;
        IntHolder endHolder = new IntHolder(length);
        // settingSelection stays true across the adjustment, the platform call and
        // updateSelectionState, and is cleared afterwards.
        settingSelection = true;
        if (adjustSelection(get_selection_start(), get_selection_end() - get_selection_start(), startHolder, endHolder, false)) {
            int adjEnd = startHolder.value + endHolder.value;
            super.setSelection(startHolder.value, adjEnd);
            updateSelectionState(startHolder.value, endHolder.value);
        }
        else {
            super.setSelection(start, end);
            updateSelectionState(start, length);
        }
        settingSelection = false;
    }


    @Subscribe
    public void onEvent(EventMessage msg) {
        if (!readOnly && (msg.changed || msg.removed) && msg.data != null) {
            HashMap p = msg.data;
            String guid = (String) p.get("guid");
            // sheet.guid must be non-null here.
            if (sheet != null && sheet.guid.equals(guid)) {
                set_sheet((Sheet) p.get("object"));
            }
        }
    }

    @Subscribe
    public void onEvent(ViewEvent event) {
        if (!readOnly) {
            if (event.reloadSpans) {
                if (isEnabled()) {
                    Editable editable = getEditableText();
                    if (editable == null) {
                        return;
                    }

                    ArrayList imageSpans = DisplayUtils.getSpans(editable, 0, editable.length(), ImageAttachmentSpan.class);
                    if (!imageSpans.isEmpty()) {
                        for(Object item : imageSpans) {
                            ImageAttachmentSpan imageSpan = (ImageAttachmentSpan) item;
                            if (event.guid.equals(imageSpan.model.alt)) {
                                int spanStart = editable.getSpanStart(imageSpan);
                                int spanEnd = editable.getSpanEnd(imageSpan);
                                if (spanStart >= 0 && spanEnd >= 0) {
                                    // 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE. Re-setting a span at
                                    // its own bounds makes the Editable report a span change for
                                    // the updated image.
                                    editable.setSpan(imageSpan, spanStart, spanEnd, 33);
                                }
                            }
                        }
                    }

                    restyleVisibleText();
                    return;
                }

                // A disabled editor has its text reset from content instead. ignoreChanges is
                // raised around setText so change handling that reads the flag can skip this
                // reload.
                ignoreChanges = true;
                setText(content);
                ignoreChanges = false;
                return;
            }

            // Only the first set flag is handled, and each message needs a live listener.
            if (event.spaceAlmostFull) {
                if (listenerRef != null && listenerRef.get() != null) {
                    ((EditorListener)listenerRef.get()).setHeader(getResources().getString(pro.renbevio.android.R.string.space_almost_full));
                    return;
                }
            } else if (event.spaceFull) {
                if (listenerRef != null && listenerRef.get() != null) {
                    ((EditorListener)listenerRef.get()).setHeader(getResources().getString(pro.renbevio.android.R.string.space_full));
                    return;
                }
            } else if (event.uploadLimited) {
                if (listenerRef != null && listenerRef.get() != null) {
                    ((EditorListener)listenerRef.get()).setFlag(pro.renbevio.android.R.string.upload_limited, true);
                    return;
                }
            } else if (event.imageTooBig && listenerRef != null && listenerRef.get() != null) {
                ((EditorListener)listenerRef.get()).setCaption(String.format(getResources().getString(pro.renbevio.android.R.string.image_too_big), DisplayUtils.formatSize(20971520L)));
                return;
            }
        }
    }

    @Subscribe
    public void onEvent(MessageEvent event) {
        if (!readOnly) {
            // save is checked first, so an event carrying both save and load only saves.
            if (event.save) {
                saveSheetState();
            } else if (event.load) {
                loadDocument();
            }
        }
    }

    @Subscribe
    public void onEvent(SettingsEvent event) {
        if (!readOnly) {
            if (event.aiResult) {
                String threadId = event.guid;
                String responseText = event.text;
                ArrayList fullMessages = event.messages;
                // The censor text and the "![tbl:" marker are checked against the response after
                // stripListMarker. Either one sends the result to the in-place insert branch
                // instead of the query update.
                String response = MarkdownUtils.stripListMarker(responseText);
                boolean appendResult = true;
                String censoredText = "**" + this.getResources().getString(pro.renbevio.android.R.string.ai_censor) + "**";
                if (censoredText.equals(response) || response.contains("![tbl:")) {
                    appendResult = false;
                }

                // Nothing is written without messages, a thread id and response text. dirty is
                // still cleared below in every case.
                if (fullMessages != null && !fullMessages.isEmpty() && !TextUtils.isEmpty(threadId) && !TextUtils.isEmpty(responseText)) {
                    ArrayList image = DisplayUtils.getSpans(this.content, 0, this.content.length(), AttachmentSpan.class);
                    if (!image.isEmpty()) {
                        Iterator imageSpan = image.iterator();
                        while(imageSpan.hasNext()) {
                            AttachmentSpan text = (AttachmentSpan)imageSpan.next();
                            AiThinkingBlock newText = text.model;
                            // Only the first AttachmentSpan whose model key matches threadId is
                            // rewritten; the break stops the search.
                            if (threadId.equals(newText.alt)) {
                                int spanStart = this.content.getSpanStart(text);
                                int spanEnd = this.content.getSpanEnd(text);
                                int cursorPos;
                                if (newText.thinking) {
                                    cursorPos = this.get_selection_start();
                                    StringBuilder replacement = new StringBuilder();
                                    TextRange range = this.getRangeAt(spanStart);
                                    if (range != null) {
                                        NumberMarginSpan marker = this.findListSpanAt(spanStart);
                                        int spanLevel = marker != null ? marker.level : 0;
                                        // The -1 limit keeps trailing empty strings, so a trailing
                                        // newline gives a final "- " line. Example: "a\nb" at list
                                        // level 1 becomes "\t- a\n\t- b".
                                        for(String line : responseText.split("\n", -1)) {
                                            if (replacement.length() > 0) {
                                                replacement.append("\n");
                                            }

                                            replacement.append(String.join("", Collections.nCopies(spanLevel, "\t")));
                                            replacement.append("- ");
                                            replacement.append(line);
                                        }

                                        // pendingMessages is a fresh list, so
                                        // setLastAssistantReply does not change event.messages
                                        // itself.
                                        ArrayList pendingMessages = new ArrayList(fullMessages);
                                        AiChatManager.setLastAssistantReply(replacement.toString(), pendingMessages);
                                        String newText1 = "![aic:" + DisplayUtils.generateId() + "?" + AiChatManager.encodeMessages(pendingMessages) + "]\n";
                                        replacement.append(newText1);
                                        // applyingRewrite is raised only for the duration of the
                                        // replacement.
                                        this.applyingRewrite = true;
                                        this.replaceSpanText(range, replacement.toString());
                                        this.applyingRewrite = false;
                                        // A caret at or after the replaced range moves forward by
                                        // the inserted length. A caret before it keeps its offset.
                                        if (cursorPos >= range.start) {
                                            cursorPos += replacement.length();
                                            this.setSelectionSafe(cursorPos, cursorPos);
                                        } else {
                                            this.setSelectionSafe(cursorPos, cursorPos);
                                        }

                                        // The conversation is deleted only after its result has
                                        // been written into the text.
                                        AiChatManager.getInstance().deleteConversation(threadId);
                                        SyncManager.getInstance().resetTimer();
                                        Editable appliedEditable = this.getEditableText();
                                        if (appliedEditable != null) {
                                            TaskRunner.execute("main", new ActionRunnable2(appliedEditable, range, replacement.toString(), 10));
                                        }
                                    }
                                } else if (appendResult && !this.dirty) {
                                    cursorPos = this.get_selection_start();
                                    this.insertingAi = true;
                                    newText.setQuery(AiChatManager.encodeMessages(fullMessages));
                                    String output = newText.toMarkdown();
                                    this.applyingRewrite = true;
                                    this.replaceRange(spanStart, spanEnd, output, false);
                                    this.applyingRewrite = false;
                                    if (cursorPos >= spanStart) {
                                        cursorPos += output.length();
                                        this.setSelectionSafe(cursorPos, cursorPos);
                                    } else {
                                        this.setSelectionSafe(cursorPos, cursorPos);
                                    }

                                    this.insertingAi = false;
                                    AiChatManager.getInstance().deleteConversation(threadId);
                                    SyncManager.getInstance().resetTimer();
                                } else {
                                    cursorPos = this.get_selection_start();
                                    // A newline is added only on a side where the span is not
                                    // already at a line boundary. Example: a span in the middle of
                                    // a line gets "\n" before and after.
                                    boolean prefixNewline = spanStart > 0 && this.content.charAt(spanStart - 1) != '\n';
                                    boolean suffixNewline = spanEnd < this.content.length() && this.content.charAt(spanEnd) != '\n';
                                    String insertText = (prefixNewline ? "\n" : "") + responseText + "\n![aic:" + DisplayUtils.generateId() + "?" + AiChatManager.encodeMessages(fullMessages) + "]" + (suffixNewline ? "\n" : "");
                                    this.applyingRewrite = true;
                                    this.replaceRange(spanStart, spanEnd, insertText, true);
                                    this.applyingRewrite = false;
                                    if (cursorPos >= spanStart) {
                                        cursorPos += insertText.length();
                                        this.setSelectionSafe(cursorPos, cursorPos);
                                    } else {
                                        this.setSelectionSafe(cursorPos, cursorPos);
                                    }

                                    AiChatManager.getInstance().deleteConversation(threadId);
                                    SyncManager.getInstance().resetTimer();
                                    Editable appliedEditable = this.getEditableText();
                                    if (appliedEditable != null) {
                                        TaskRunner.execute("main", new SpanReapplyTask(appliedEditable, spanStart, insertText, 0));
                                    }
                                }
                                break;
                            }
                        }
                    }
                }

                // dirty is cleared after every aiResult event, whether or not a span matched.
                if (this.dirty) {
                    this.dirty = false;
                }
            } else if (event.changed) {
                restyleVisibleText();
            } else if (event.removeBlock) {
                String bq = event.guid;
                if (!TextUtils.isEmpty(bq)) {
                    this.removeBlock(bq);
                }
            }
        }
    }

	// Converts an HTML element and its children into the editor's markup text.
	public final void convertNode(Element el, StringBuilder sb, boolean escapeText, boolean stripImages) {
		String tag = el.tagName().toLowerCase();
		if ("style".equals(tag)) {
			this.hasHeadingStyle = true;
		} else if ("h1".equals(tag)) {
			this.inH1 = true;
			if (this.listDepth == 0) {
				trimTrailingMarkers(true, true, sb);
			}

			if (!escapeText) {
				appendText("# ", sb);
			}
		} else if ("h2".equals(tag)) {
			this.inH2 = true;
			if (this.listDepth == 0) {
				trimTrailingMarkers(true, true, sb);
			}

			if (!escapeText) {
				appendText("## ", sb);
			}
		} else if ("h3".equals(tag)) {
			this.inH3 = true;
			if (this.listDepth == 0) {
				trimTrailingMarkers(true, true, sb);
			}

			if (!escapeText) {
				appendText("### ", sb);
			}
		} else if ("h4".equals(tag)) {
			this.inH4 = true;
			if (this.listDepth == 0) {
				trimTrailingMarkers(true, true, sb);
			}

			if (!escapeText) {
				appendText("#### ", sb);
			}
		} else if ("h5".equals(tag)) {
			this.inH5 = true;
			if (this.listDepth == 0) {
				trimTrailingMarkers(true, true, sb);
			}

			if (!escapeText) {
				appendText("##### ", sb);
			}
		} else if ("h6".equals(tag)) {
			this.inH6 = true;
			if (this.listDepth == 0) {
				trimTrailingMarkers(true, true, sb);
			}

			if (!escapeText) {
				appendText("###### ", sb);
			}
		} else if ("pre".equals(tag)) {
			this.autoContinue = true;
		} else if ("table".equals(tag)) {
			if (this.markdownDocument == null) {
				this.markdownDocument = new TableDocument("");
				this.colIndex = -1;
				this.cursorWidth = -1;
				this.inTableHead = false;
			}
		} else if ("thead".equals(tag)) {
			if (this.markdownDocument != null) {
				this.inTableHead = true;
			}
		} else if ("tr".equals(tag)) {
			if (this.markdownDocument != null) {
				this.markdownDocument.ensureRows();
				++this.cursorWidth;
				this.colIndex = -1;
			}
		} else if (!"th".equals(tag) && !"td".equals(tag)) {
			if ("ol".equals(tag)) {
				++this.lastCursor;
				this.lastWidth = 0;
			} else if ("ul".equals(tag)) {
				++this.ulDepth;
			} else if ("li".equals(tag)) {
				++this.listDepth;
				trimTrailingMarkers(true, false, sb);
				this.listItemStarted = false;
			} else if ("blockcode".equals(tag)) {
				this.inCodeBlock = true;
				trimTrailingMarkers(true, false, sb);
				this.allowEdits = false;
			} else if ("blockquote".equals(tag)) {
				this.inBlockquote = true;
				trimTrailingMarkers(true, false, sb);
				this.blockquoteLineStarted = false;
			} else if (!"p".equals(tag) && !"div".equals(tag)) {
				if (!"br".equals(tag) && !"br/".equals(tag)) {
					if (!"strong".equals(tag) && !"b".equals(tag)) {
						if (!"em".equals(tag) && !"i".equals(tag)) {
							if (!"s".equals(tag) && !"strike".equals(tag)) {
								if ("code".equals(tag)) {
									if (this.autoContinue) {
										this.inCodeBlock = true;
										trimTrailingMarkers(true, false, sb);
										this.allowEdits = false;
									} else {
										this.inCode = true;
										if (!escapeText) {
											appendText("`", sb);
										}
									}
								} else if ("hr".equals(tag)) {
									if (!escapeText) {
										trimTrailingMarkers(true, false, sb);
										appendText("---\n", sb);
									}
								} else if ("a".equals(tag)) {
									this.inLink = true;
									this.linkHref = el.attr("href");
									if (!TextUtils.isEmpty(this.linkHref)) {
										this.linkHref = DisplayUtils.stripSuffix(DisplayUtils.stripPrefix(this.linkHref, "\""), "\"");
									}

									this.lastInput = el.attr("title");
									if (!TextUtils.isEmpty(this.lastInput)) {
										this.lastInput = DisplayUtils.stripSuffix(DisplayUtils.stripPrefix(this.lastInput, "\""), "\"");
									}
								} else if ("img".equals(tag) && !stripImages) {
									String src = el.attr("src");
									String assetName1 = el.attr("showingsize");
									if (!TextUtils.isEmpty(src)) {
										src = DisplayUtils.stripSuffix(DisplayUtils.stripPrefix(src, "\""), "\"");
										File imageFile;
										if (src.startsWith("file:///")) {
											imageFile = new File(URI.create(src));
											if (imageFile.isFile() && !TextUtils.isEmpty(BitmapUtils.detectImageFormat(imageFile))) {
												IntHolder origW = new IntHolder();
												IntHolder forcedH = new IntHolder();
												TaggedText assetName = new TaggedText();
												String assetID = AttachmentCache.getInstance().storeFile(imageFile, false, origW, forcedH, assetName);
												if (!TextUtils.isEmpty(assetID)) {
													int originalWidth = origW.value;
													int originalHeight = forcedH.value;
													StringBuilder block = new StringBuilder();
													block.append("![img:");
													block.append(assetID);
													block.append("?");
													block.append(assetName.text);
													block.append("?");
													block.append(originalWidth);
													block.append("x");
													block.append(originalHeight);
													block.append("?");
													if ("small".equals(assetName1) || "medium".equals(assetName1) || "medium+".equals(assetName1) || "large".equals(assetName1)) {
														block.append(assetName1);
													} else {
														block.append(ReadingSettings.getInstance().getImageSize());
													}

													block.append("]");
													sb.append(block.toString());
												}
											}
										} else if (src.startsWith("https://") || src.startsWith("http://")) {
											imageFile = FileHolder.createTempFile();
											if (DisplayUtils.download(imageFile, src)) {
												String extension = BitmapUtils.detectImageFormat(imageFile);
												if (!TextUtils.isEmpty(extension)) {
													File targetFile = new File(imageFile.getAbsolutePath() + "." + extension);
													if (imageFile.renameTo(targetFile)) {
														IntHolder forcedW = new IntHolder();
														IntHolder forcedH = new IntHolder();
														TaggedText displayName = new TaggedText();
														String assetID = AttachmentCache.getInstance().storeFile(targetFile, false, forcedW, forcedH, displayName);
														if (!TextUtils.isEmpty(assetID)) {
															sb.append("![img:");
															sb.append(assetID);
															sb.append("?");
															sb.append(displayName.text);
															sb.append("?");
															sb.append(forcedW.value);
															sb.append("x");
															sb.append(forcedH.value);
															sb.append("?");
															sb.append(ReadingSettings.getInstance().getImageSize());
															sb.append("]");
														}

														targetFile.delete();
													}
												}

												if (imageFile.exists()) {
													imageFile.delete();
												}
											}
										}
									}
								}
							} else if (!escapeText) {
								appendText("~~", sb);
							}
						} else if (!escapeText) {
							appendText("*", sb);
						}
					} else if (!escapeText && !this.inH1 && !this.inH2 && !this.inH3 && !this.inH4 && !this.inH5 && !this.inH6) {
						appendText("**", sb);
					}
				} else {
					trimTrailingMarkers(false, false, sb);
					if (this.inCode) {
						appendText("`", sb);
					}
				}
			} else if (!this.inH1 && !this.inH2 && !this.inH3 && !this.inH4 && !this.inH5 && !this.inH6 && !this.inCodeBlock && !this.inBlockquote
					&& sb.length() > 0 && el.childNodeSize() > 0 && this.listDepth == 0) {
				trimTrailingMarkers(true, false, sb);
			} else if (this.inBlockquote && !this.blockquoteLineStarted) {
				if (!escapeText && this.listDepth == 0) {
					appendText("> ", sb);
				}

				this.blockquoteLineStarted = true;
			} else if (this.inCodeBlock && !this.allowEdits) {
				if (!escapeText && this.listDepth == 0) {
					trimTrailingMarkers(true, false, sb);
				}

				this.allowEdits = true;
			}
		} else if (this.markdownDocument != null) {
			++this.colIndex;

			// Widen the table until the current column fits.
			while (true) {
				int colCount = this.markdownDocument.columnCount;
				if (this.colIndex < colCount) {
					break;
				}

				int newCount = colCount + 1;
				if (newCount <= colCount) {
					continue;
				}

				for (int row = 0; row < this.markdownDocument.rowCount; ++row) {
					List cols = (List) this.markdownDocument.cells.get(row);

					for (int col = colCount; col < newCount; ++col) {
						cols.add("");
					}
				}

				this.markdownDocument.columnCount = newCount;
			}

			if (this.inTableHead) {
				this.markdownDocument.hasHeaderRow = true;
			} else if ("th".equals(tag)) {
				if (this.cursorWidth == 0 && this.colIndex > 0) {
					this.markdownDocument.hasHeaderRow = true;
				} else if (this.colIndex == 0 && this.cursorWidth > 0) {
					this.markdownDocument.hasHeaderColumn = true;
				}
			}

			this.cellText = new StringBuilder();
		}

		if (!this.hasHeadingStyle && el.childNodeSize() > 0) {
			if (this.listDepth > 0 && !this.listItemStarted) {
				if (!escapeText) {
					if (this.ulDepth > 0) {
						if (this.ulDepth > 1) {
							for (int i = 0; i < this.ulDepth - 1; ++i) {
								appendText("\t", sb);
							}
						}

						sb.append("- ");
					} else if (this.lastCursor > 0) {
						++this.lastWidth;
						appendText(this.lastWidth + ". ", sb);
					}
				}

				this.listItemStarted = true;
			} else if (this.inCodeBlock && !this.allowEdits) {
				if (!escapeText && this.listDepth == 0) {
					appendText("`` ", sb);
				}

				this.allowEdits = true;
			} else if (this.inBlockquote && !this.blockquoteLineStarted) {
				if (!escapeText && this.listDepth == 0) {
					appendText("> ", sb);
				}

				this.blockquoteLineStarted = true;
			}

			for (Node childNode : (List<Node>) el.childNodesCopy()) {
				if (childNode instanceof Element) {
					this.convertNode((Element) childNode, sb, escapeText, stripImages);
				} else if (childNode instanceof TextNode) {
					if ("body".equals(tag)) {
						String src = ((TextNode) childNode).getWholeText().replace("\t", "").replace("\r", "");
						int start = 0;

						int end;
						int section;
						for (end = src.length(); start < end; start += Character.charCount(section)) {
							section = src.codePointAt(start);
							if (!Character.isWhitespace(section)) {
								break;
							}
						}

						while (end > start) {
							section = Character.codePointBefore(src, end);
							if (!Character.isWhitespace(section)) {
								break;
							}

							end -= Character.charCount(section);
						}

						String text = DisplayUtils.normalizeSpaces(src.substring(start, end));
						if (this.inLink && (!text.equals(this.linkHref) || !TextUtils.isEmpty(this.lastInput))) {
							sb.append("![lnk:").append(DisplayUtils.escape(text)).append("?").append(DisplayUtils.escape(TextUtils.isEmpty(this.linkHref) ? "" : this.linkHref)).append("?").append(DisplayUtils.escape(TextUtils.isEmpty(this.lastInput) ? "" : this.lastInput)).append("]");
						} else if (escapeText) {
							appendText(text, sb);
						} else {
							appendText(MarkdownParser2.renderPlain(text, false), sb);
						}
					} else {
						String src;
						if (!this.autoContinue) {
							src = ((TextNode) childNode).getWholeText().replace("\n", "").replace("\t", "").replace("\r", "");
							int start = 0;

							int end;
							int section;
							for (end = src.length(); start < end; start += Character.charCount(section)) {
								section = src.codePointAt(start);
								if (!Character.isWhitespace(section)) {
									break;
								}
							}

							while (end > start) {
								section = Character.codePointBefore(src, end);
								if (!Character.isWhitespace(section)) {
									break;
								}

								end -= Character.charCount(section);
							}

							src = DisplayUtils.normalizeSpaces(src.substring(start, end));
						} else {
							src = ((TextNode) childNode).getWholeText().replace("\r", "");
							src = DisplayUtils.normalizeSpaces(src);
							if (this.inCodeBlock) {
								// Each line of a code block gets its own "`` " marker.
								String[] paragraphs = src.split("\n", -1);
								boolean empty = false;
								if (paragraphs.length > 0) {
									StringBuilder para = new StringBuilder();

									for (int i = 0; i < paragraphs.length; ++i) {
										String line = paragraphs[i];
										if (i == paragraphs.length - 1 && para.length() > 0 && TextUtils.isEmpty(line)) {
											para.append("\n");
											empty = true;
										} else {
											if (para.length() > 0) {
												para.append("\n`` ");
											}

											para.append(line);
										}
									}

									src = para.toString();
								}

								if (empty) {
									this.allowEdits = false;
								}
							}
						}

						if (this.inLink && (!src.equals(this.linkHref) || !TextUtils.isEmpty(this.lastInput))) {
							if (stripImages) {
								if (escapeText) {
									sb.append(src);
								} else {
									sb.append(MarkdownParser2.renderPlain(src, false));
								}
							} else {
								sb.append("![lnk:").append(DisplayUtils.escape(src)).append("?").append(DisplayUtils.escape(TextUtils.isEmpty(this.linkHref) ? "" : this.linkHref)).append("?").append(DisplayUtils.escape(TextUtils.isEmpty(this.lastInput) ? "" : this.lastInput)).append("]");
							}
						} else if (escapeText || this.inCodeBlock || this.inCode) {
							appendText(src, sb);
						} else {
							appendText(MarkdownParser2.renderPlain(src, false), sb);
						}
					}
				}
			}
		}

		if ("style".equals(tag)) {
			this.hasHeadingStyle = false;
		} else if ("h1".equals(tag)) {
			this.inH1 = false;
			if (this.listDepth == 0) {
				trimTrailingMarkers(false, false, sb);
			}
		} else if ("h2".equals(tag)) {
			this.inH2 = false;
			if (this.listDepth == 0) {
				trimTrailingMarkers(false, false, sb);
			}
		} else if ("h3".equals(tag)) {
			this.inH3 = false;
			if (this.listDepth == 0) {
				trimTrailingMarkers(false, false, sb);
			}
		} else if ("h4".equals(tag)) {
			this.inH4 = false;
			if (this.listDepth == 0) {
				trimTrailingMarkers(false, false, sb);
			}
		} else if ("h5".equals(tag)) {
			this.inH5 = false;
			if (this.listDepth == 0) {
				trimTrailingMarkers(false, false, sb);
			}
		} else if ("h6".equals(tag)) {
			this.inH6 = false;
			if (this.listDepth == 0) {
				trimTrailingMarkers(false, false, sb);
			}
		} else if ("pre".equals(tag)) {
			this.autoContinue = false;
		} else if ("table".equals(tag)) {
			if (this.markdownDocument != null) {
				if (!TextUtils.isEmpty(sb) && !DisplayUtils.endsWith("\n\n", sb)) {
					sb.append("\n");
				}

				sb.append("![tbl:").append(this.markdownDocument.toJson()).append("]\n");
				this.markdownDocument = null;
			}

			this.cellText = null;
		} else if ("thead".equals(tag)) {
			if (this.markdownDocument != null) {
				this.inTableHead = false;
			}
		} else if ("tr".equals(tag)) {
			// a row needs no closing work
		} else if (!"th".equals(tag) && !"td".equals(tag)) {
			if ("ol".equals(tag)) {
				--this.lastCursor;
			} else if ("ul".equals(tag)) {
				--this.ulDepth;
			} else if ("li".equals(tag)) {
				--this.listDepth;
				this.listItemStarted = false;
			} else if ("blockcode".equals(tag)) {
				this.inCodeBlock = false;
				this.allowEdits = false;
			} else if ("blockquote".equals(tag)) {
				this.inBlockquote = false;
				this.blockquoteLineStarted = false;
			} else if (!"p".equals(tag) && !"div".equals(tag)) {
				if (!"strong".equals(tag) && !"b".equals(tag)) {
					if (!"em".equals(tag) && !"i".equals(tag)) {
						if (!"s".equals(tag) && !"strike".equals(tag)) {
							if ("code".equals(tag)) {
								if (this.autoContinue) {
									this.inCodeBlock = false;
									this.allowEdits = false;
								} else {
									this.inCode = false;
									if (!escapeText) {
										appendText("`", sb);
									}
								}
							} else if ("a".equals(tag)) {
								this.inLink = false;
							}
						} else if (!escapeText) {
							appendText("~~", sb);
						}
					} else if (!escapeText) {
						appendText("*", sb);
					}
				} else if (!escapeText && !this.inH1 && !this.inH2 && !this.inH3 && !this.inH4 && !this.inH5 && !this.inH6) {
					appendText("**", sb);
				}
			} else {
				this.blockquoteLineStarted = false;
				this.allowEdits = false;
				if (this.listDepth == 0) {
					trimTrailingMarkers(false, false, sb);
				}
			}
		} else if (this.markdownDocument != null && this.cellText != null && this.cursorWidth >= 0 && this.colIndex >= 0) {
			String cell = this.cellText.toString();
			int start = 0;

			int end;
			int c;
			for (end = cell.length(); start < end; start += Character.charCount(c)) {
				c = cell.codePointAt(start);
				if (!Character.isWhitespace(c)) {
					break;
				}
			}

			while (end > start) {
				c = Character.codePointBefore(cell, end);
				if (!Character.isWhitespace(c)) {
					break;
				}

				end -= Character.charCount(c);
			}

			this.markdownDocument.setCell(this.cursorWidth, this.colIndex, cell.substring(start, end));
			this.cellText = null;
		}
	}

	// Fixes unordered list nesting and renumbers ordered list items from the given range on.
	public final void renumberLists(TextRange range, boolean paintOnly) {
		if (range.start < this.content.length()) {
			int currentDepth;
			if (range.start == 0) {
				currentDepth = -2;
			} else {
				currentDepth = -1;
			}

			ArrayList spans = DisplayUtils.getSpans(this.content, range.start, this.content.length(), NumberMarginSpan.class);
			ArrayList starts = new ArrayList();
			for (Object item : spans) {
				starts.add(this.content.getSpanStart((NumberMarginSpan) item));
			}

			this.allowSpanEdit = true;
			int offset = 0;
			int lastNumber = -1;
			int markerCounter = 0;
			int orderedCounter = 0;
			int changed = 0;
			for (Object startItem : starts) {
				int position = (Integer) startItem + offset;
				NumberMarginSpan span = this.findListSpanAt(position);
				if (span == null) {
					continue;
				}

				int number = span.markerType;
				String style = span.text;
				int nestLevel = span.level;
				int spanEnd = this.content.getSpanEnd(span);
				if (style.endsWith("unorderlist")) {
					if (currentDepth >= 0 && nestLevel - currentDepth > 1) {
						++currentDepth;
						int delta = nestLevel - currentDepth;
						this.isLayoutDirty = true;
						this.deleteRange(position, position + delta);
						offset -= delta;
						changed = 1;
						nestLevel = currentDepth;
					} else if (currentDepth == -2 && nestLevel > 0) {
						this.isLayoutDirty = true;
						this.deleteRange(position, position + nestLevel);
						offset -= nestLevel;
						changed = 1;
						nestLevel = 0;
					} else if (markerCounter >= 5 || position > range.start + range.length + 1) {
						break;
					}

					++markerCounter;
					lastNumber = -1;
					orderedCounter = 0;
				} else if (style.endsWith("orderedlist")) {
					String markerText = this.content.subSequence(position, spanEnd).toString();
					if (!markerText.equals("\n")) {
						if (lastNumber >= 0 && number != ++lastNumber) {
							int markerTextLength = markerText.indexOf(". ");
							if (markerTextLength > 0) {
								String newNumberText = String.valueOf(lastNumber);
								this.replaceRange(position, position + markerTextLength, newNumberText, true);
								offset += newNumberText.length() - markerTextLength;
								changed = 1;
							}
						} else {
							if (orderedCounter >= 5) {
								break;
							}

							lastNumber = number;
						}
					}

					++orderedCounter;
					nestLevel = -2;
					markerCounter = 0;
				} else {
					if (position > range.start + range.length) {
						break;
					}

					nestLevel = -2;
					lastNumber = -1;
					markerCounter = 0;
					orderedCounter = 0;
				}

				currentDepth = nestLevel;
			}

			this.allowSpanEdit = false;
			if (changed != 0 && !paintOnly) {
				this.restyleVisibleText();
			}
		}
	}

	// Inside a table, text goes to the current cell and is dropped outside a cell.
	public final void appendText(String text, StringBuilder sb) {
		if (this.cellText != null) {
			this.cellText.append(text);
		} else if (this.markdownDocument == null) {
			sb.append(text);
		}
	}

    /**
     * Rebuilds the decorations for the lines around the visible area and keeps
     * the spans applied to the editable text in step with that area.
     */
    public final void restyleVisibleText() {
        // Everything below rebuilds shared collections in place. Readers holding the same lock
        // never see a half-built pass.
        synchronized (lock) {
            // No content or no editable text ends the pass without any retry.
            if (this.content != null) {
                Editable editableText = getEditableText();
                if (editableText == null) {
                    return;
                }
                Rect rect = new Rect();
                getLocalVisibleRect(rect);
                float visibleLeft = rect.left;
                // The probe point sits one viewport height above the visible top, clamped at 0.
                // The decorated window therefore starts a screen early, so shapes are ready before
                // they scroll in. For example, with top 1000, height 800 and top padding 20, it
                // probes y = 220.
                int offsetForPosition = getOffsetForPosition(rect.width() / 2.0F + visibleLeft,
                        Math.max(rect.top - rect.height() + getPaddingTop(), 0));
                // The end probe sits one viewport height below the visible bottom, and the result
                // is clamped to the content length. With bottom 1800, height 800 and padding 20,
                // it probes y = 2620. Lines starting past this offset are not decorated.
                int min = Math.min(getOffsetForPosition(rect.right, rect.bottom + rect.height() + getPaddingTop()),
                        this.content.length());
                // While the layout is dirty, the pass is skipped and retried after 6 ms.
                // forceRefresh overrides this once, then clears.
                if (offsetForPosition >= 0 && min >= 0 && (!layoutDirty || forceRefresh)) {
                    forceRefresh = false;
                    // Decoration starts at the beginning of the line that holds the upper probe
                    // offset.
                    int visibleStart = lineStartOf(offsetForPosition, this.content);
                    float extendedLeft = rect.left;
                    // The span window is wider than the decoration window: two viewport heights
                    // above and below. Spans are therefore already attached before their lines
                    // reach the decorated area. With top 1000 and height 800, the upper probe
                    // clamps to y = 0.
                    int extendedOffset = getOffsetForPosition(rect.width() / 2.0F + extendedLeft,
                            Math.max(rect.top - rect.height() * 2 + getPaddingTop(), 0));
                    float extendedRight = rect.right;
                    int bottom = rect.bottom;
                    int extendedEnd = Math.min(getOffsetForPosition(extendedRight, rect.height() * 2 + bottom + getPaddingTop()),
                            this.content.length());
                    int extendedStart = lineStartOf(extendedOffset, this.content);
                    // Every derived collection is emptied first, so consumers see only shapes from
                    // this pass.
                    this.blocks.clear();
                    blockShapes.clear();
                    pendingItems.clear();
                    aiBubbles.clear();
                    this.spanCache.clear();
                    this.spanList.clear();
                    spanMap.clear();
                    blockList.clear();
                    bulletItems.clear();
                    checkboxRegions.clear();
                    pendingSpans.clear();
                    anchorIcons.clear();
                    dividerLines.clear();
                    headingIndex.clear();
                    // Chips from the previous pass are taken off the editable text and forgotten
                    // before new spans are applied.
                    if (!activeSpans.isEmpty()) {
                        ArrayList list = activeSpans;
                        int size = list.size();
                        int index = 0;
                        while (index < size) {
                            Object item = list.get(index);
                            index++;
                            ChipSpan chipSpan = (ChipSpan) item;
                            if (!dirty2) {
                                dirty2 = true;
                            }
                            editableText.removeSpan(chipSpan);
                            activeSpans2.remove(chipSpan);
                        }
                        activeSpans.clear();
                    }
                    if (isEnabled()) {
                        HashSet applied = activeSpans2;
                        // This loop walks a copy, because the set is changed inside it. Only
                        // supported span types past the window end are detached.
                        for (Object span : new HashSet<>(applied)) {
                            if (this.content.getSpanStart(span) > extendedEnd
                                    && TextSpan.SUPPORTED_SPANS.contains(span.getClass())) {
                                if (!dirty2) {
                                    dirty2 = true;
                                }
                                editableText.removeSpan(span);
                                activeSpans2.remove(span);
                            }
                        }
                    }
                    HashMap markers = new HashMap<>();
                    // Spans in the window are copied onto the editable text once, with
                    // activeSpans2 tracking which are already there.
                    ArrayList list = DisplayUtils.getSpans(this.content, extendedStart, extendedEnd, Object.class);
                    int size = list.size();
                    int index = 0;
                    while (index < size) {
                        Object span = list.get(index);
                        index++;
                        // Numbered markers and span types that are not drawn are skipped.
                        if (span instanceof NumberMarginSpan && ((NumberMarginSpan) span).numbered
                                || !TextSpan.KNOWN_SPANS.contains(span.getClass())) {
                            continue;
                        }
                        int spanStart = this.content.getSpanStart(span);
                        if (!activeSpans2.contains(span) && isEnabled()) {
                            int spanEnd = this.content.getSpanEnd(span);
                            // A span reaching past the editable text's length is not applied,
                            // since setSpan would reject it.
                            if (spanEnd <= editableText.length()) {
                                if (!dirty2) {
                                    dirty2 = true;
                                }
                                editableText.setSpan(span, spanStart, spanEnd, 33);
                                activeSpans2.add(span);
                            }
                        }
                        // Markers are looked up by line start. A later marker at the same start
                        // replaces an earlier one.
                        if (span instanceof NumberMarginSpan) {
                            markers.put(spanStart, (NumberMarginSpan) span);
                        }
                    }
                    // These hold state across lines: open blocks, the current list level and
                    // indent, and pending folds. Shapes can then span consecutive lines.
                    BlockShape commentBlock = null;
                    BlockShape codeBlock = null;
                    int textIndent = 0;
                    int blankLine = 0;
                    int lastListBottom = 0;
                    BlockShape quoteBlock = null;
                    int blockEnd = -1;
                    int listLevel = -1;
                    int orderedNumber = -1;
                    CheckboxRegion headingFold = null;
                    BulletItem previousBullet = null;
                    CheckboxRegion listFold = null;
                    CheckboxRegion lastHeadingFold = null;
                    int lastListLevel = -1;
                    // Lines ending before the window are skipped. The loop stops at the first line
                    // starting past min.
                    for (int line = 0; line < getLineCount(); line++) {
                        int lineEnd = getLayout().getLineEnd(line);
                        if (lineEnd >= visibleStart) {
                            int lineStart = getLayout().getLineStart(line);
                            if (lineStart > min) {
                                break;
                            }
                            int lineTop = getLayout().getLineTop(line) + getPaddingTop();
                            int lineBottom = getLayout().getLineBottom(line) + getPaddingTop();
                            // This is the vertical trim applied to shape bottoms. On every line
                            // but the last, bottoms are pulled up by lastSelectionEnd. On the last
                            // line they are pushed down by the same amount. For example, with
                            // lastSelectionEnd 8 and lineBottom 500, a block ends at 492 on an
                            // inner line and at 508 on the last line.
                            int lineGap = line < getLineCount() - 1 ? lastSelectionEnd : -lastSelectionEnd;
                            float baseHeight = MarkdownParser2.getInstance().baseHeight;
                            NumberMarginSpan marker = (NumberMarginSpan) markers.get(lineStart);
                            if (marker != null) {
                                String key = marker.text;
                                blockEnd = this.content.getSpanEnd(marker);
                                listLevel = marker.level;
                                // These nested labels decide which per-line resets run after a
                                // marker line. Breaking to lineStyle skips every reset, as
                                // unordered list items do. Breaking to beforeListReset, as
                                // headings do, resets only previousBullet, listFold and
                                // lastListLevel. Breaking to beforeFoldReset also clears
                                // headingFold. Breaking to beforeIndentReset, as quotes do, also
                                // zeroes textIndent. Falling through, as separators, code blocks
                                // and comment blocks do, also resets blankLine, listLevel,
                                // orderedNumber and quoteBlock. Moving a branch to a different
                                // label changes how much list and fold state survives into the
                                // next line.
                                lineStyle: {
                                    beforeListReset: {
                                        beforeFoldReset: {
                                            beforeIndentReset: {
                                                // The separator is hidden while the selection lies
                                                // in its line. Blocks close, but list and heading
                                                // fold state survive through lastHeadingFold.
                                                if (key.endsWith("sep")) {
                                                    if (!isSelectionInRange(lineStart, lineEnd)) {
                                                        int separatorBottom = lineBottom - lastSelectionEnd;
                                                        BlockSeparator separator = new BlockSeparator(
                                                                (int) (baseHeight / 2.0F + lineTop), lineTop, separatorBottom);
                                                        blockList.add(separator);
                                                    }
                                                    lastHeadingFold = headingFold;
                                                    commentBlock = null;
                                                    codeBlock = null;
                                                } else {
                                                    // A heading line ends any open block and list. It
                                                    // keeps its fold in headingFold so the next list can
                                                    // attach to it.
                                                    if (key.endsWith("_heading")) {
                                                        // Levels 1 to 3 have their own heights. Any other
                                                        // level uses heading4Height.
                                                        float headingHeight = listLevel == 1
                                                                ? MarkdownParser2.getInstance().heading1Height
                                                                : listLevel == 2 ? MarkdownParser2.getInstance().heading2Height
                                                                : listLevel == 3 ? MarkdownParser2.getInstance().heading3Height
                                                                : MarkdownParser2.getInstance().heading4Height;
                                                        float top = lineTop;
                                                        int labelY = Math.round(androidx.activity.result.StringConcatUtils.A(headingHeight,
                                                                headingInset, 2.0F, top) - textPaint.getFontMetrics().top);
                                                        // The gutter label is "H" plus the level, for
                                                        // example "H2".
                                                        String label = "H" + listLevel;
                                                        LabeledValue headingLabel = new LabeledValue(label, labelY);
                                                        this.blocks.add(headingLabel);
                                                        int foldX = getWidth() - getPaddingRight() - collapsedBitmap.getWidth();
                                                        int foldY = Math.round((headingHeight - collapsedBitmap.getHeight())
                                                                / 2.0F + top);
                                                        headingFold = new CheckboxRegion(key, lineStart, foldX, foldY);
                                                        commentBlock = null;
                                                        codeBlock = null;
                                                        blankLine = 0;
                                                        listLevel = -1;
                                                        orderedNumber = -1;
                                                        quoteBlock = null;
                                                        lastHeadingFold = null;
                                                        textIndent = 0;
                                                        break beforeListReset;
                                                    }
                                                    if (!key.endsWith("_commentblock")) {
                                                        if (!key.endsWith("_codeblock")) {
                                                            if (key.endsWith("_quote")) {
                                                                // The first quote line of a run creates the shape.
                                                                // Later lines only move its bottom down. The same
                                                                // holds for code and comment blocks below.
                                                                if (quoteBlock == null) {
                                                                    int color = ThemeManager.getInstance().getAccentColor();
                                                                    int blockLeft = contentPadding;
                                                                    int blockTop = lineTop - lastSelectionEnd;
                                                                    int blockRight = getWidth() - endPadding - contentPadding;
                                                                    int radius = blockRadius;
                                                                    quoteBlock = new BlockShape(color, blockLeft, blockTop, blockRight,
                                                                            lineBottom - lineGap, radius);
                                                                    blockShapes.add(quoteBlock);
                                                                    int labelY = (int) (androidx.activity.result.StringConcatUtils.A(baseHeight,
                                                                            anchorStart, 2.0F, lineTop)
                                                                            - quotePaint2.getFontMetrics().top);
                                                                    LabeledValue quoteLabel = new LabeledValue("\u201c", labelY);
                                                                    this.blocks.add(quoteLabel);
                                                                } else {
                                                                    quoteBlock.bottom = lineBottom - lineGap;
                                                                }
                                                                lastHeadingFold = headingFold;
                                                                commentBlock = null;
                                                                codeBlock = null;
                                                                blankLine = 0;
                                                                listLevel = -1;
                                                                orderedNumber = -1;
                                                                break beforeIndentReset;
                                                            }
                                                            if (key.endsWith("_unorderlist")) {
                                                                if (!marker.numbered) {
                                                                    // The bullet x position is level times the indent.
                                                                    // For example, at level 2 with bulletIndent 40, that
                                                                    // is 80. Large screens use bulletIndentLarge.
                                                                    int bulletX = listLevel
                                                                            * (DisplayUtils.isTablet() ? bulletIndentLarge : bulletIndent);
                                                                    float top = lineTop;
                                                                    int bulletY = Math.round((baseHeight - this.bulletIcon.getHeight())
                                                                            / 2.0F + top);
                                                                    BulletItem bullet = new BulletItem(key, listLevel, lineStart, bulletX,
                                                                            bulletY);
                                                                    bullet.active = blockTypes.contains(key);
                                                                    bulletItems.add(bullet);
                                                                    // A bullet deeper than the previous one marks the
                                                                    // previous one as having children, which drives
                                                                    // whether it can fold.
                                                                    if (previousBullet != null && listLevel > previousBullet.level) {
                                                                        previousBullet.hasChildren = true;
                                                                    }
                                                                    headingIndex.put(key, bullet);
                                                                    // Only one fold is created per list run. listFold
                                                                    // stays set until a non-list marker resets it, and
                                                                    // no fold is made in read-only mode.
                                                                    if (!readOnly && listFold == null) {
                                                                        int foldStart;
                                                                        int foldY;
                                                                        // The list fold attaches to the list's own first
                                                                        // line, unless a heading fold is pending or a blank
                                                                        // line followed a heading block. In those cases it
                                                                        // reuses that heading's key, start and position. The
                                                                        // region and pending key are then stored under the
                                                                        // heading's text, not the list's.
                                                                        if (headingFold == null && lastHeadingFold == null
                                                                                || headingFold == null && blankLine == 0) {
                                                                            foldY = Math.round((baseHeight - collapsedBitmap.getHeight())
                                                                                    / 2.0F + top);
                                                                            foldStart = lineStart;
                                                                        } else if (headingFold != null) {
                                                                            key = headingFold.text;
                                                                            foldStart = headingFold.start;
                                                                            foldY = headingFold.y;
                                                                        } else {
                                                                            key = lastHeadingFold.text;
                                                                            foldStart = lastHeadingFold.start;
                                                                            foldY = lastHeadingFold.y;
                                                                        }
                                                                        int foldX = getWidth() - getPaddingRight()
                                                                                - collapsedBitmap.getWidth();
                                                                        listFold = new CheckboxRegion(key, foldStart, foldX, foldY);
                                                                        checkboxRegions.put(key, listFold);
                                                                        pendingSpans.add(key);
                                                                        previousBullet = bullet;
                                                                    } else {
                                                                        previousBullet = bullet;
                                                                    }
                                                                }
                                                                // Text indent is one bulletIndent plus the level
                                                                // offset. At level 1 with indent 40, that is 80. The
                                                                // level offset alone switches to bulletIndentLarge
                                                                // on large screens.
                                                                int levelIndent = listLevel
                                                                        * (DisplayUtils.isTablet() ? bulletIndentLarge : bulletIndent);
                                                                textIndent = bulletIndent + levelIndent;
                                                                // Continues the guide lines of the enclosing levels down to this item.
                                                                if (listLevel > 0 && lastListLevel < listLevel) {
                                                                    for (int guide = 0; guide <= lastListLevel; guide++) {
                                                                        int guideX = (DisplayUtils.isTablet() ? bulletIndentLarge
                                                                                : bulletIndent) * guide + this.bulletIcon.getWidth() / 2;
                                                                        int guideTop = lastListBottom - lastSelectionEnd;
                                                                        DividerLine divider = new DividerLine(guideX, guideTop, guideX,
                                                                                lineBottom - lineGap);
                                                                        dividerLines.add(divider);
                                                                    }
                                                                }
                                                                lastListLevel = listLevel;
                                                                lastHeadingFold = headingFold;
                                                                lastListBottom = lineBottom;
                                                                commentBlock = null;
                                                                codeBlock = null;
                                                                blankLine = 0;
                                                                orderedNumber = -1;
                                                                quoteBlock = null;
                                                                headingFold = null;
                                                                break lineStyle;
                                                            }
                                                            if (key.endsWith("_orderedlist")) {
                                                                String number = String.valueOf(marker.markerType);
                                                                int levelIndent = listLevel * bulletIndent;
                                                                int digitWidth = MarkdownParser2.digitHeight;
                                                                // Room is left for the number plus three digit
                                                                // widths, plus the level offset. For example, for
                                                                // "12" at level 1 with digitHeight 20 and
                                                                // bulletIndent 40, that is 5 × 20 + 40 = 140.
                                                                // listLevel is then reset, so ordered items draw no
                                                                // guide lines.
                                                                textIndent = (number.length() + 3) * digitWidth + levelIndent;
                                                                orderedNumber = marker.markerType;
                                                                lastHeadingFold = headingFold;
                                                                commentBlock = null;
                                                                codeBlock = null;
                                                                blankLine = 0;
                                                                listLevel = -1;
                                                            } else {
                                                                // This is a blank line when it holds only a newline.
                                                                // A following list can then reattach to the last
                                                                // heading's fold.
                                                                blankLine = lineEnd - lineStart == 1
                                                                        && "\n".equals(getWordAt(lineStart)) ? 1 : 0;
                                                                textIndent = MarkdownParser2.getInstance().listIndent;
                                                                lastHeadingFold = headingFold;
                                                                commentBlock = null;
                                                                codeBlock = null;
                                                                listLevel = -1;
                                                                orderedNumber = -1;
                                                            }
                                                            quoteBlock = null;
                                                            break beforeFoldReset;
                                                        }
                                                        if (codeBlock == null) {
                                                            int color = ThemeManager.getInstance().getBackgroundColor();
                                                            int blockLeft = contentPadding;
                                                            int blockTop = lineTop - lastSelectionEnd;
                                                            int blockRight = getWidth() - endPadding - contentPadding;
                                                            int radius = blockRadius;
                                                            codeBlock = new BlockShape(color, blockLeft, blockTop, blockRight,
                                                                    lineBottom - lineGap, radius);
                                                            blockShapes.add(codeBlock);
                                                            int labelY = (int) (androidx.activity.result.StringConcatUtils.A(baseHeight, anchorEnd,
                                                                    2.0F, lineTop) - codePaint.getFontMetrics().top);
                                                            LabeledValue codeLabel = new LabeledValue("</>", labelY);
                                                            this.blocks.add(codeLabel);
                                                        } else {
                                                            codeBlock.bottom = lineBottom - lineGap;
                                                        }
                                                        lastHeadingFold = headingFold;
                                                        commentBlock = null;
                                                    } else {
                                                        if (commentBlock == null) {
                                                            int color = ThemeManager.getInstance().getTextColor();
                                                            int blockLeft = contentPadding;
                                                            int blockTop = lineTop - lastSelectionEnd;
                                                            int blockRight = getWidth() - endPadding - contentPadding;
                                                            int radius = blockRadius;
                                                            commentBlock = new BlockShape(color, blockLeft, blockTop, blockRight,
                                                                    lineBottom - lineGap, radius);
                                                            blockShapes.add(commentBlock);
                                                            int labelY = (int) androidx.activity.result.StringConcatUtils.A(baseHeight,
                                                                    boldIcon.getHeight(), 2.0F, lineTop);
                                                            LabeledValue commentLabel = new LabeledValue("%%", labelY);
                                                            this.blocks.add(commentLabel);
                                                        } else {
                                                            commentBlock.bottom = lineBottom - lineGap;
                                                        }
                                                        lastHeadingFold = headingFold;
                                                        codeBlock = null;
                                                    }
                                                }
                                                blankLine = 0;
                                                listLevel = -1;
                                                orderedNumber = -1;
                                                quoteBlock = null;
                                            }
                                            textIndent = 0;
                                        }
                                        headingFold = null;
                                    }
                                    previousBullet = null;
                                    listFold = null;
                                    lastListLevel = -1;
                                }
                            } else if (lineEnd <= blockEnd) {
                                if (lineStart == lineEnd) {
                                    commentBlock = null;
                                    listLevel = -1;
                                    codeBlock = null;
                                    textIndent = 0;
                                    quoteBlock = null;
                                    orderedNumber = -1;
                                    previousBullet = null;
                                    lastListLevel = -1;
                                } else {
                                    // At most one of the three blocks is open, so only one bottom
                                    // moves.
                                    if (commentBlock != null) {
                                        commentBlock.bottom = lineBottom - lineGap;
                                    } else if (codeBlock != null) {
                                        codeBlock.bottom = lineBottom - lineGap;
                                    } else if (quoteBlock != null) {
                                        quoteBlock.bottom = lineBottom - lineGap;
                                    }
                                    // Continuation lines keep the indent only inside a list.
                                    if (listLevel < 0 && orderedNumber < 0) {
                                        textIndent = 0;
                                    }
                                }
                            }
                            // On unordered items and their continuation lines, one guide is drawn
                            // per enclosing level. At level 2, with indent 40 and a 20 px bullet,
                            // guides are drawn at x = 10 and x = 50.
                            if (listLevel > 0) {
                                for (int guide = 0; guide < listLevel; guide++) {
                                    int indent;
                                    if (DisplayUtils.isTablet()) {
                                        indent = bulletIndentLarge;
                                    } else {
                                        indent = bulletIndent;
                                    }
                                    int guideX = indent * guide + this.bulletIcon.getWidth() / 2;
                                    int guideTop = lineTop - lastSelectionEnd;
                                    DividerLine divider = new DividerLine(guideX, guideTop, guideX, lineBottom - lineGap);
                                    dividerLines.add(divider);
                                }
                            }
                            ArrayList highlights = DisplayUtils.getSpans(this.content, lineStart, lineEnd, HighlightSpan.class);
                            if (!highlights.isEmpty()) {
                                int highlightCount = highlights.size();
                                int highlightIndex = 0;
                                while (highlightIndex < highlightCount) {
                                    Object item = highlights.get(highlightIndex);
                                    highlightIndex++;
                                    HighlightSpan highlight = (HighlightSpan) item;
                                    int spanStart = this.content.getSpanStart(highlight);
                                    int spanEnd = this.content.getSpanEnd(highlight);
                                    int highlightLeft;
                                    // A highlight that began on an earlier line starts at the text
                                    // indent. Otherwise it starts at its first character. On the
                                    // last line the gap is half of lastSelectionEnd, not the full
                                    // amount.
                                    if (spanStart <= lineStart) {
                                        highlightLeft = Math.round(getLayout().getLineLeft(line)) + textIndent
                                                + getPaddingStart();
                                    } else {
                                        highlightLeft = Math.round(getLayout().getPrimaryHorizontal(spanStart))
                                                + getPaddingStart();
                                    }
                                    int highlightRight = spanEnd >= lineEnd
                                            ? Math.round(getLayout().getLineRight(line) + getPaddingStart())
                                            : Math.round(getLayout().getSecondaryHorizontal(spanEnd))
                                            + getPaddingStart();
                                    int highlightGap = line < getLineCount() - 1 ? lastSelectionEnd : -lastSelectionEnd / 2;
                                    int color = highlight.color;
                                    int highlightBottom = lineBottom - highlightGap;
                                    // The highlight band is scaledBaseHeight tall, measured up
                                    // from its bottom, and has square corners.
                                    int highlightTop = highlightBottom - MarkdownParser2.getInstance().scaledBaseHeight;
                                    BlockShape highlightShape = new BlockShape(color, highlightLeft, highlightTop,
                                            highlightRight, highlightBottom, 0);
                                    blockShapes.add(highlightShape);
                                }
                            }
                            ArrayList chips = DisplayUtils.getSpans(this.content, lineStart, lineEnd, ChipSpan.class);
                            if (!chips.isEmpty()) {
                                int chipCount = chips.size();
                                int chipIndex = 0;
                                while (chipIndex < chipCount) {
                                    Object item = chips.get(chipIndex);
                                    chipIndex++;
                                    ChipSpan chipSpan = (ChipSpan) item;
                                    chipLayout: {
                                        if (chipSpan instanceof AttachmentSpan && !chipSpan.hidden) {
                                            AttachmentSpan attachment = (AttachmentSpan) chipSpan;
                                            int spanStart = this.content.getSpanStart(attachment);
                                            int contentStart;
                                            int bubbleRight;
                                            int bubbleLeft;
                                            // A thinking bubble starts at the span and is getFlag
                                            // wide. It stretches to the full width once a chat is
                                            // active and the span has no label. Other bubbles are
                                            // full width with content starting at the span.
                                            if (attachment.model.thinking) {
                                                bubbleLeft = Math.round(getLayout().getPrimaryHorizontal(spanStart))
                                                        + getPaddingStart();
                                                bubbleRight = attachment.getFlag() + bubbleLeft;
                                                if (AiChatManager.getInstance().called && !attachment.hasLabel()) {
                                                    bubbleRight = getWidth() - endPadding - contentPadding;
                                                }
                                                contentStart = 0;
                                            } else {
                                                bubbleLeft = contentPadding;
                                                bubbleRight = getWidth() - endPadding - contentPadding;
                                                contentStart = Math.round(getLayout().getPrimaryHorizontal(spanStart))
                                                        + getPaddingStart();
                                            }
                                            int menuLeft;
                                            // Menu buttons exist only while a chat is active, the
                                            // span is unlabeled and the editor is writable. The
                                            // first is pinned to the right edge. For example, with
                                            // width 1080, right padding 40 and 28dp = 84 px, it
                                            // spans 956–1040. The second ends 5dp further left and
                                            // is sized by its label.
                                            if (AiChatManager.getInstance().called && !attachment.hasLabel() && !readOnly) {
                                                int lineHeight = lineBottom - lineTop;
                                                int buttonSize = DisplayUtils.dpToPx(28.0F, true);
                                                // Thinking rows centre the button in the whole line.
                                                // Other rows centre it in the upper half.
                                                int buttonTop = attachment.model.thinking
                                                        ? Math.round((lineHeight - buttonSize) / 2.0F + (lineTop - lastSelectionEnd))
                                                        : Math.round((lineHeight / 2.0F - buttonSize) / 2.0F
                                                        + (lineTop - lastSelectionEnd));
                                                AiThinkingBlock model = attachment.model;
                                                String text = model.alt;
                                                int buttonBottom = buttonTop + buttonSize;
                                                int areaTop = lineTop - lastSelectionEnd;
                                                int areaBottom = lineBottom - lineGap;
                                                boolean thinking = model.thinking;
                                                Context context = getContext();
                                                AiMenuItem menuItem = new AiMenuItem(text, -1, buttonTop, buttonBottom, areaTop,
                                                        areaBottom, context);
                                                menuItem.offset = (menuItem.totalWidth = getWidth() - getPaddingRight())
                                                        - buttonSize;
                                                this.spanList.add(menuItem);
                                                AiThinkingBlock model2 = attachment.model;
                                                String text2 = model2.alt;
                                                int areaTop2 = lineTop - lastSelectionEnd;
                                                boolean thinking2 = model2.thinking;
                                                Context context2 = getContext();
                                                AiMenuItem menuItem2 = new AiMenuItem(text2, -2, buttonTop, buttonBottom,
                                                        areaTop2, areaBottom, context2);
                                                menuItem2.offset = (menuItem2.totalWidth = menuItem.offset - DisplayUtils.dpToPx(5.0F, true))
                                                        - menuItem2.getWidth();
                                                this.spanList.add(menuItem2);
                                                menuLeft = menuItem2.offset;
                                            } else {
                                                menuLeft = 0;
                                            }
                                            // The bubble trims half the gap at the top and one and
                                            // a half gaps at the bottom. With a gap of 8, that is
                                            // 4 at the top and 12 at the bottom on inner lines. On
                                            // the last line the bottom grows by 12.
                                            int bubbleTop = lineTop - lastSelectionEnd / 2;
                                            int bubbleBottom = lineBottom - lineGap - lineGap / 2;
                                            boolean thinking = attachment.model.thinking;
                                            boolean labeled = attachment.hasLabel();
                                            AiBubble bubble = new AiBubble(bubbleLeft, bubbleTop, bubbleRight, bubbleBottom,
                                                    contentStart, menuLeft, thinking, labeled);
                                            // Bubbles are keyed by the block's alt, so equal alts share
                                            // one entry.
                                            aiBubbles.put(attachment.model.alt, bubble);
                                        } else {
                                            if (chipSpan instanceof PageSpan) {
                                                PageSpan page = (PageSpan) chipSpan;
                                                if (!chipSpan.hidden) {
                                                    int spanStart = this.content.getSpanStart(page);
                                                    int spanEnd = this.content.getSpanEnd(page);
                                                    int newlineBefore;
                                                    if (spanStart > 0 && this.content.charAt(spanStart - 1) == '\n') {
                                                        newlineBefore = 1;
                                                    } else {
                                                        newlineBefore = 0;
                                                    }
                                                    // The page name must sit directly before the span,
                                                    // with at most one newline between them. This check
                                                    // also keeps nameStart from going negative. For
                                                    // example, with name "Notes", a span at 20 and '\n'
                                                    // at 19, the name covers offsets 14 to 19.
                                                    if (spanStart >= page.getName().length() + newlineBefore) {
                                                        int nameStart = spanStart - page.getName().length() - newlineBefore;
                                                        int nameEnd = page.getName().length() + nameStart;
                                                        String name = this.content.subSequence(nameStart, nameEnd).toString();
                                                        // When the text before the span no longer matches
                                                        // the page name, no entry is built for this page. A
                                                        // task with mode 0 is posted instead, after this
                                                        // pass.
                                                        if (page.getName().equals(name)) {
                                                            int paddingStart = getPaddingStart();
                                                            int rightEdge = getWidth() - getPaddingRight();
                                                            int lineForOffset = getLayout().getLineForOffset(nameStart);
                                                            int nameGap = lineForOffset < getLineCount() - 1 ? lastSelectionEnd
                                                                    : -lastSelectionEnd;
                                                            int blockTop = getLayout().getLineTop(lineForOffset)
                                                                    + getPaddingTop() - nameGap;
                                                            int indent;
                                                            // For a loaded page, each margin marker inside its
                                                            // name maps to the page key in spanMap. Content
                                                            // indent then starts at the page's own widthOffset.
                                                            if (page.isLoaded()) {
                                                                indent = page.source.widthOffset + paddingStart;
                                                                ArrayList nameMarkers = DisplayUtils.getSpans(this.content,
                                                                        nameStart, nameEnd, NumberMarginSpan.class);
                                                                int markerCount = nameMarkers.size();
                                                                int markerIndex = 0;
                                                                while (markerIndex < markerCount) {
                                                                    Object markerItem = nameMarkers.get(markerIndex);
                                                                    markerIndex++;
                                                                    NumberMarginSpan nameMarker = (NumberMarginSpan) markerItem;
                                                                    spanMap.put(nameMarker.text, page.getKey());
                                                                }
                                                            } else {
                                                                indent = paddingStart;
                                                            }
                                                            // The footer strip is 50dp plus half the block
                                                            // spacing. At density 3 with defaultPadding 24, that
                                                            // is 150 + 12 = 162 px. The buttons are centred
                                                            // vertically inside it.
                                                            int footerHeight = DisplayUtils.dpToPx(50.0F, true)
                                                                    + Math.round(MarkdownParser2.getInstance().defaultPadding / 2.0F);
                                                            int menuRight;
                                                            if (!page.hidden && !readOnly) {
                                                                int buttonSize = DisplayUtils.dpToPx(28.0F, true);
                                                                int footerBottom = lineBottom - lineGap;
                                                                int buttonTop = Math.round((footerHeight - buttonSize) / 2.0F
                                                                        + (footerBottom - footerHeight));
                                                                AiMenuItem firstItem;
                                                                int firstWidth;
                                                                if (!page.isLoaded()) {
                                                                    String pageKey = page.getKey();
                                                                    page.isLoaded();
                                                                    Context context = getContext();
                                                                    firstItem = new AiMenuItem(pageKey, 0, buttonTop,
                                                                            buttonTop + buttonSize, blockTop, footerBottom, context);
                                                                    firstItem.offset = paddingStart;
                                                                    firstItem.totalWidth = firstItem.getWidth() + paddingStart;
                                                                    this.spanList.add(firstItem);
                                                                    firstWidth = firstItem.getWidth();
                                                                } else {
                                                                    firstItem = null;
                                                                    firstWidth = 0;
                                                                }
                                                                String pageKey = page.getKey();
                                                                int buttonBottom = buttonTop + buttonSize;
                                                                page.isLoaded();
                                                                Context context = getContext();
                                                                AiMenuItem secondItem = new AiMenuItem(pageKey, 2, buttonTop,
                                                                        buttonBottom, blockTop, footerBottom, context);
                                                                this.spanList.add(secondItem);
                                                                int widest = Math.max(firstWidth, secondItem.getWidth());
                                                                String pageKey2 = page.getKey();
                                                                page.isLoaded();
                                                                Context context2 = getContext();
                                                                AiMenuItem thirdItem = new AiMenuItem(pageKey2, 1, buttonTop,
                                                                        buttonBottom, blockTop, footerBottom, context2);
                                                                this.spanList.add(thirdItem);
                                                                int buttonWidth = Math.max(widest, thirdItem.getWidth());
                                                                // When the page is not loaded, the left button keeps
                                                                // its offset and takes the common width. Content
                                                                // then starts endPadding past its right edge: with
                                                                // paddingStart 40, w 200 and endPadding 24, content
                                                                // starts at 264.
                                                                if (firstItem != null) {
                                                                    int firstRight = firstItem.totalWidth = firstItem.offset
                                                                            + buttonWidth;
                                                                    paddingStart = endPadding + firstRight;
                                                                }
                                                                secondItem.totalWidth = rightEdge;
                                                                // These are the right-aligned footer buttons, all
                                                                // sized to the widest label. secondItem spans
                                                                // rightEdge - w to rightEdge. thirdItem ends
                                                                // buttonSpacing before that and has the same width.
                                                                // menuRight stops endPadding short of thirdItem. For
                                                                // example, with rightEdge 1040, w 200, spacing 16
                                                                // and endPadding 24: second is 840–1040, third is
                                                                // 624–824, and menuRight is 600.
                                                                menuRight = (thirdItem.offset = (thirdItem.totalWidth =
                                                                        (secondItem.offset = rightEdge - buttonWidth) - buttonSpacing)
                                                                        - buttonWidth) - endPadding;
                                                                if (firstItem != null) {
                                                                    int offset;
                                                                    int spacing;
                                                                    // A name equal to the bold-wrapped ai_censor string
                                                                    // shows only one right button. The first and second
                                                                    // buttons are dropped, the third takes the second's
                                                                    // slot, and menuRight is measured from that slot.
                                                                    if (("**" + getResources()
                                                                            .getString(pro.renbevio.android.R.string.ai_censor)
                                                                            + "**").equals(name)) {
                                                                        this.spanList.remove(firstItem);
                                                                        paddingStart = getPaddingStart();
                                                                        this.spanList.remove(secondItem);
                                                                        offset = secondItem.offset;
                                                                        thirdItem.offset = offset;
                                                                        thirdItem.totalWidth = secondItem.totalWidth;
                                                                        spacing = endPadding;
                                                                        menuRight = offset - spacing;
                                                                    } else {
                                                                        // The left button is dropped when it would overlap
                                                                        // the third button, and content falls back to the
                                                                        // view padding. The third button is dropped when it
                                                                        // would start left of the padding.
                                                                        if (firstItem.totalWidth > thirdItem.offset) {
                                                                            this.spanList.remove(firstItem);
                                                                            paddingStart = getPaddingStart();
                                                                        }
                                                                        if (thirdItem.offset < getPaddingStart()) {
                                                                            this.spanList.remove(thirdItem);
                                                                            offset = secondItem.offset;
                                                                            spacing = endPadding;
                                                                            menuRight = offset - spacing;
                                                                        }
                                                                    }
                                                                } else {
                                                                    // For a loaded page, the name is compared after
                                                                    // MarkdownUtils.stripListMarker and EditorLayoutChangeListener.s. On a
                                                                    // match, the third button moves into the second's
                                                                    // slot. menuRight keeps the value computed for three
                                                                    // buttons.
                                                                    String plainName = androidx.savedstate.UiHelpers.trimWhitespace(
                                                                            MarkdownUtils.stripListMarker(name));
                                                                    if (("**" + getResources()
                                                                            .getString(pro.renbevio.android.R.string.ai_censor)
                                                                            + "**").equals(plainName)) {
                                                                        this.spanList.remove(secondItem);
                                                                        thirdItem.offset = secondItem.offset;
                                                                        thirdItem.totalWidth = secondItem.totalWidth;
                                                                    }
                                                                }
                                                            } else {
                                                                menuRight = rightEdge;
                                                            }
                                                            String entryKey = page.getKey();
                                                            int entryLeft = contentPadding;
                                                            int entryRight = getWidth() - endPadding - contentPadding;
                                                            int entryBottom = lineBottom - lineGap;
                                                            int footerTop = entryBottom - footerHeight;
                                                            boolean loaded = page.isLoaded();
                                                            int blockStart = spanStart - newlineBefore;
                                                            AiChatBlock source = page.source;
                                                            String description = source.description;
                                                            String emptyDefault = SheetDatabase.databaseKey;
                                                            String descriptionText = description != null ? description : "";
                                                            String query = source.query;
                                                            String queryText = query != null ? query : "";
                                                            LinkInfo entry = new LinkInfo(entryKey, entryLeft, blockTop,
                                                                    entryRight, entryBottom, paddingStart, footerTop, menuRight,
                                                                    entryBottom, indent, rightEdge, loaded, nameStart, spanEnd,
                                                                    blockStart, spanEnd, nameStart, nameEnd, name, descriptionText,
                                                                    queryText);
                                                            // Entries are keyed by page key. A later page with
                                                            // the same key replaces the earlier entry.
                                                            this.spanCache.put(page.getKey(), entry);
                                                            break chipLayout;
                                                        }
                                                        TaskRunner.execute("main", new EditorActionTask(this, page, 0));
                                                        break chipLayout;
                                                    }
                                                    // Hidden pages get no entry. A task with mode 1 is
                                                    // posted instead.
                                                    TaskRunner.execute("main", new EditorActionTask(this, page, 1));
                                                    break chipLayout;
                                                }
                                            }
                                            // Table icons appear only when the editor is writable.
                                            // They are keyed by span start and dropped down an
                                            // extra 4dp on lines other than the last.
                                            if (!readOnly && chipSpan instanceof TableDrawable) {
                                                TableDrawable table = (TableDrawable) chipSpan;
                                                if (!chipSpan.hidden) {
                                                    int spanStart = this.content.getSpanStart(table);
                                                    int lineForOffset = getLayout().getLineForOffset(spanStart);
                                                    int iconGap = lineForOffset < getLineCount() - 1
                                                            ? -lastSelectionEnd - DisplayUtils.dpToPx(4.0F, true)
                                                            : -lastSelectionEnd;
                                                    int iconTop = getLayout().getLineTop(lineForOffset) + getPaddingTop()
                                                            - iconGap;
                                                    int iconLeft = getWidth() - getPaddingRight() - expandedBitmap.getWidth();
                                                    String title = table.table.rawText;
                                                    String emptyDefault = SheetDatabase.databaseKey;
                                                    if (title == null) {
                                                        title = "";
                                                    }
                                                    AnchorIcon icon = new AnchorIcon(title, spanStart, iconLeft, iconTop);
                                                    anchorIcons.put(spanStart, icon);
                                                }
                                            }
                                        }
                                    }
                                    // Re-applies the span when its last-line state changes, or when it is pinned.
                                    int start;
                                    int end;
                                    int apply;
                                    // A chip's selected flag records whether it was last seen on
                                    // the final layout line. Only a change of that state causes it
                                    // to be set again. PageSpan chips are never toggled. Negative
                                    // start or end means the chip is not attached to the editable
                                    // text, so nothing is applied.
                                    if (line == getLineCount() - 1) {
                                        if (chipSpan.selected || chipSpan instanceof PageSpan) {
                                            start = -1;
                                            end = -1;
                                            apply = 0;
                                        } else {
                                            chipSpan.selected = true;
                                            start = editableText.getSpanStart(chipSpan);
                                            end = editableText.getSpanEnd(chipSpan);
                                            if (start < 0 || end < 0) {
                                                apply = 0;
                                            } else {
                                                apply = 1;
                                            }
                                        }
                                    } else if (!chipSpan.selected || chipSpan instanceof PageSpan) {
                                        start = -1;
                                        end = -1;
                                        apply = 0;
                                    } else {
                                        chipSpan.selected = false;
                                        start = editableText.getSpanStart(chipSpan);
                                        end = editableText.getSpanEnd(chipSpan);
                                        if (start < 0 || end < 0) {
                                            apply = 0;
                                        } else {
                                            apply = 1;
                                        }
                                    }
                                    // Pinned chips are set again on every pass while they are
                                    // still attached, whether or not their state changed.
                                    if (apply == 0 && chipSpan.pinned) {
                                        start = editableText.getSpanStart(chipSpan);
                                        end = editableText.getSpanEnd(chipSpan);
                                        if (start >= 0 && end >= 0) {
                                            apply = 1;
                                        }
                                    }
                                    // Setting an attached span again at its own range keeps the
                                    // range and makes the editable text notify its span watchers.
                                    // That is what makes the new selected state show up. The flag
                                    // 33 is Spanned.SPAN_INCLUSIVE_INCLUSIVE.
                                    if (apply != 0 && isEnabled()) {
                                        editableText.setSpan(chipSpan, start, end, 33);
                                    }
                                }
                            }
                        }
                    }
                    // Pages that start below the decorated window still get cache entries, because
                    // the line loop stopped at min. Their bottom comes from the line holding the
                    // span start. An entry written here replaces one the loop wrote for the same
                    // key.
                    if (min < this.content.length()) {
                        SpannableStringBuilder text = this.content;
                        ArrayList trailingPages = DisplayUtils.getSpans(text, min, text.length(), PageSpan.class);
                        if (!trailingPages.isEmpty()) {
                            int pageCount = trailingPages.size();
                            int pageIndex = 0;
                            while (pageIndex < pageCount) {
                                Object item = trailingPages.get(pageIndex);
                                pageIndex++;
                                PageSpan page = (PageSpan) item;
                                int spanStart = this.content.getSpanStart(page);
                                int spanEnd = this.content.getSpanEnd(page);
                                int lineForOffset = getLayout().getLineForOffset(spanStart);
                                int newlineBefore;
                                if (spanStart > 0 && this.content.charAt(spanStart - 1) == '\n') {
                                    newlineBefore = 1;
                                } else {
                                    newlineBefore = 0;
                                }
                                if (spanStart >= page.getName().length() + newlineBefore) {
                                    int nameStart = spanStart - page.getName().length() - newlineBefore;
                                    int nameEnd = page.getName().length() + nameStart;
                                    String name = this.content.subSequence(nameStart, nameEnd).toString();
                                    if (page.getName().equals(name)) {
                                        int paddingStart = getPaddingStart();
                                        int rightEdge = getWidth() - getPaddingRight();
                                        int spanLineBottom = getLayout().getLineBottom(lineForOffset) + getPaddingTop();
                                        int spanLineGap = lineForOffset < getLineCount() - 1 ? lastSelectionEnd
                                                : -lastSelectionEnd;
                                        int nameLine = getLayout().getLineForOffset(nameStart);
                                        int nameGap = nameLine < getLineCount() - 1 ? lastSelectionEnd : -lastSelectionEnd;
                                        int blockTop = getLayout().getLineTop(nameLine) + getPaddingTop() - nameGap;
                                        int indent;
                                        if (page.isLoaded()) {
                                            indent = page.source.widthOffset + paddingStart;
                                            ArrayList nameMarkers = DisplayUtils.getSpans(this.content, nameStart, nameEnd,
                                                    NumberMarginSpan.class);
                                            int markerCount = nameMarkers.size();
                                            int markerIndex = 0;
                                            while (markerIndex < markerCount) {
                                                Object markerItem = nameMarkers.get(markerIndex);
                                                markerIndex++;
                                                NumberMarginSpan nameMarker = (NumberMarginSpan) markerItem;
                                                spanMap.put(nameMarker.text, page.getKey());
                                            }
                                        } else {
                                            indent = paddingStart;
                                        }
                                        int footerHeight = DisplayUtils.dpToPx(50.0F, true)
                                                + Math.round(MarkdownParser2.getInstance().defaultPadding / 2.0F);
                                        int menuRight;
                                        if (!page.hidden && !readOnly) {
                                            int buttonSize = DisplayUtils.dpToPx(28.0F, true);
                                            int footerBottom = spanLineBottom - spanLineGap;
                                            int buttonTop = Math.round((footerHeight - buttonSize) / 2.0F
                                                    + (footerBottom - footerHeight));
                                            AiMenuItem firstItem;
                                            int firstWidth;
                                            if (!page.isLoaded()) {
                                                String pageKey = page.getKey();
                                                page.isLoaded();
                                                Context context = getContext();
                                                firstItem = new AiMenuItem(pageKey, 0, buttonTop, buttonTop + buttonSize,
                                                        blockTop, footerBottom, context);
                                                firstItem.offset = paddingStart;
                                                firstItem.totalWidth = firstItem.getWidth() + paddingStart;
                                                this.spanList.add(firstItem);
                                                firstWidth = firstItem.getWidth();
                                            } else {
                                                firstItem = null;
                                                firstWidth = 0;
                                            }
                                            String pageKey = page.getKey();
                                            int buttonBottom = buttonTop + buttonSize;
                                            page.isLoaded();
                                            Context context = getContext();
                                            AiMenuItem secondItem = new AiMenuItem(pageKey, 2, buttonTop, buttonBottom,
                                                    blockTop, footerBottom, context);
                                            this.spanList.add(secondItem);
                                            int widest = Math.max(firstWidth, secondItem.getWidth());
                                            String pageKey2 = page.getKey();
                                            page.isLoaded();
                                            Context context2 = getContext();
                                            AiMenuItem thirdItem = new AiMenuItem(pageKey2, 1, buttonTop, buttonBottom,
                                                    blockTop, footerBottom, context2);
                                            this.spanList.add(thirdItem);
                                            int buttonWidth = Math.max(widest, thirdItem.getWidth());
                                            if (firstItem != null) {
                                                int firstRight = firstItem.totalWidth = firstItem.offset + buttonWidth;
                                                paddingStart = endPadding + firstRight;
                                            }
                                            secondItem.totalWidth = rightEdge;
                                            menuRight = (thirdItem.offset = (thirdItem.totalWidth =
                                                    (secondItem.offset = rightEdge - buttonWidth) - buttonSpacing)
                                                    - buttonWidth) - endPadding;
                                            if (firstItem != null) {
                                                Resources resources = getResources();
                                                int offset;
                                                int spacing;
                                                if (("**" + resources.getString(pro.renbevio.android.R.string.ai_censor)
                                                        + "**").equals(name)) {
                                                    this.spanList.remove(firstItem);
                                                    paddingStart = getPaddingStart();
                                                    this.spanList.remove(secondItem);
                                                    offset = secondItem.offset;
                                                    thirdItem.offset = offset;
                                                    thirdItem.totalWidth = secondItem.totalWidth;
                                                    spacing = endPadding;
                                                    menuRight = offset - spacing;
                                                } else {
                                                    if (firstItem.totalWidth > thirdItem.offset) {
                                                        this.spanList.remove(firstItem);
                                                        paddingStart = getPaddingStart();
                                                    }
                                                    if (thirdItem.offset < getPaddingStart()) {
                                                        this.spanList.remove(thirdItem);
                                                        offset = secondItem.offset;
                                                        spacing = endPadding;
                                                        menuRight = offset - spacing;
                                                    }
                                                }
                                            } else {
                                                String plainName = androidx.savedstate.UiHelpers.trimWhitespace(MarkdownUtils.stripListMarker(name));
                                                if (("**"
                                                        + getResources().getString(pro.renbevio.android.R.string.ai_censor)
                                                        + "**").equals(plainName)) {
                                                    this.spanList.remove(secondItem);
                                                    thirdItem.offset = secondItem.offset;
                                                    thirdItem.totalWidth = secondItem.totalWidth;
                                                }
                                            }
                                        } else {
                                            menuRight = rightEdge;
                                        }
                                        String entryKey = page.getKey();
                                        int entryLeft = contentPadding;
                                        int entryRight = getWidth() - endPadding - contentPadding;
                                        int entryBottom = spanLineBottom - spanLineGap;
                                        int footerTop = entryBottom - footerHeight;
                                        boolean loaded = page.isLoaded();
                                        int blockStart = spanStart - newlineBefore;
                                        AiChatBlock source = page.source;
                                        String description = source.description;
                                        String emptyDefault = SheetDatabase.databaseKey;
                                        String descriptionText = description != null ? description : "";
                                        String query = source.query;
                                        String queryText = query != null ? query : "";
                                        LinkInfo entry = new LinkInfo(entryKey, entryLeft, blockTop, entryRight,
                                                entryBottom, paddingStart, footerTop, menuRight, entryBottom, indent, rightEdge,
                                                loaded, nameStart, spanEnd, blockStart, spanEnd, nameStart, nameEnd, name,
                                                descriptionText, queryText);
                                        this.spanCache.put(page.getKey(), entry);
                                    }
                                }
                            }
                        }
                    }
                    invalidate();
                    // Any pending follow-up is cancelled before reposting, so at most one pending
                    // task is queued. The follow-up runs only when this or an earlier pass changed
                    // spans.
                    MainHandler.cancel(pendingRunnable);
                    if (dirty2) {
                        MainHandler.postDelayed(pendingRunnable, 10L);
                    }
                    return;
                }
                // This is reached when a probe offset is negative or the layout is dirty. Each
                // retry posts a new task.
                MainHandler.postDelayed(new EditorTask(this, 0), 6L);
                return;
            }
        }
    }

    public final void insertLink(String label, String href, String title, TextRange range) {
        boolean preexisting = true;

        if (range == null) {
            // With no range given, the current selection is used, or the stored fallback when
            // there is no selection. If both are negative, nothing happens.
            if (get_selection_start() < 0 || get_selection_end() < 0) {
                if (fallbackSelectionStart < 0 || fallbackLength < 0) {
                    return;
                }
                range = new TextRange(fallbackSelectionStart, fallbackLength);
            } else {
                range = new TextRange(get_selection_start(), get_selection_end() - get_selection_start());
            }
            preexisting = false;
        }

        // Label, href and title are encoded and joined with '?' inside one "![lnk:...]" token.
        String encoded = "![lnk:" + DisplayUtils.escape(label) + "?" + DisplayUtils.escape(href) + "?" + DisplayUtils.escape(title) + "]";
        replaceSpanText(range, encoded);
        // The cursor is only moved when the range came from the selection. It lands one character
        // after the start of the replaced range.
        if (!preexisting) {
            cursorMoved = true;
            setSelectionSafe(range.start + 1, range.start + 1);
        }
        scrollToSelection();
    }

    public final void refreshSpans() {
        android.text.Editable editable = getEditableText();
        if (editable != null) {
            int textLengthStart = 0;
            int textLengthEnd = editable.length();
            ArrayList notes = DisplayUtils.getSpans(editable, textLengthStart, textLengthEnd, ChipSpan.class);
            // AI and image blocks are re-rendered only when the text holds at least one chip span.
            if (!notes.isEmpty()) {
                AiChatManager manager = AiChatManager.getInstance();
                for (AiThinkingBlock block : (Collection<AiThinkingBlock>) ((HashMap) manager.callbackRef).values()) {
                    block.render();
                }
                for (AiChatBlock chat : (Collection<AiChatBlock>) ((HashMap) manager.cache).values()) {
                    chat.render();
                }
                for (ImageRef ref : (Collection<ImageRef>) AttachmentCache.getInstance().keyMap.values()) {
                    ref.render();
                }
                // Setting the spans again makes the layout pick up the re-rendered content.
                for (Object note : notes) {
                    ChipSpan chip = (ChipSpan) note;
                    int start = editable.getSpanStart(chip);
                    int end = editable.getSpanEnd(chip);
                    if (start >= 0 && end >= 0) {
                        editable.setSpan(chip, start, end, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
        }
        // The pending flag, layout request and restyle run even when there is no editable.
        hasPendingNode = true;
        requestLayout();

        restyleVisibleText();
    }

    @Override
    public final void refreshRange(int start, int end) {
        // batchDepth is raised around refreshAfterEdit. TextRange takes a start and a length, so
        // refreshRange(10, 15) refreshes TextRange(10, 5).
        batchDepth++;
        TextRange range = new TextRange(start, end - start);
        refreshAfterEdit(range);
        batchDepth--;
        scrollToSelection();
    }

    /**
     * Inserts key as a child item under the list item at insertionPoint. listToken must equal the
     * span's text exactly, or nothing happens.
     */
    public final void insertListItem(int insertionPoint, String key, String listToken, int indentLevel) {
        NumberMarginSpan span = findListSpanAt(insertionPoint);
        if (span == null || !span.text.equals(listToken)) {
            return;
        }
        int spanStart;
        int endIndex = this.content.getSpanEnd(span);
        if (listToken.endsWith("heading")) {
            // For a heading anchor, scan forward span by span until the first list-item span.
            while (span != null && !span.text.endsWith("unorderlist") && endIndex < this.content.length()) {
                endIndex++;
                span = findListSpanAt(endIndex);
                endIndex = this.content.getSpanEnd(span);
            }
        }
        if (span == null || !span.text.endsWith("unorderlist")) {
            return;
        }
        // A block-type span is removed first, and the insertion is retried on the main thread.
        // Nothing is inserted in this call.
        if (blockTypes.contains(span.text)) {
            // Retried on the main thread once the block span is removed.
            removeBlockSpan(span);
            TaskRunner.execute("main", new InsertListItemTask(this, key, listToken, insertionPoint, indentLevel));
            return;
        }
        int listLevel = span.level;
        ArrayList listSpans = DisplayUtils.getSpans(this.content, endIndex, this.content.length(), NumberMarginSpan.class);
        Iterator listSpansIt = listSpans.iterator();
        // The new item goes before the first following span that is not a deeper list item.
        while (true) {
            if (!listSpansIt.hasNext()) {
                spanStart = -1;
                break;
            }
            NumberMarginSpan listSpan = (NumberMarginSpan) listSpansIt.next();
            spanStart = this.content.getSpanStart(listSpan);
            if (!listSpan.text.endsWith("unorderlist") || listSpan.level <= listLevel) {
                break;
            }
        }
        String pad = "";
        int lookupPos;
        // A newline is padded in front when the text does not end with one. lookupPos skips that
        // pad, so it points at the new item.
        if (spanStart < 0) {
            spanStart = this.content.length();
            if (!this.content.toString().endsWith("\n")) {
                lookupPos = spanStart + 1;
                pad = "\n";
            } else {
                lookupPos = spanStart;
            }
        } else {
            lookupPos = spanStart;
        }
        if (spanStart < 0) {
            return;
        }
        boolean spanStartNext = spanStart < this.content.length();
        boolean isBlockTypesList = false;
        if (spanStartNext) {
            NumberMarginSpan nextSpan = findListSpanAt(spanStart);
            if (nextSpan != null && blockTypes.contains(nextSpan.text)) {
                isBlockTypesList = true;
            }
        }
        setSelectionSafe(spanStart, spanStart);
        this.changedDuringEdit = true;
        // The new item is one level deeper than the anchor. A level-1 anchor gives "\t\t- key\n".
        String insertion = androidx.activity.result.StringConcatUtils.u(pad)
                .append(String.join("", Collections.nCopies(listLevel + 1, "\t"))).append("- ").append(key)
                .append("\n").toString();
        replaceRange(spanStart, spanStart, insertion, true);
        // The span that followed the insertion point has moved by insertion.length(). Its text is
        // recorded in blockTypes again and the view is restyled.
        if (isBlockTypesList && (span = findListSpanAt(insertion.length() + spanStart)) != null) {
            blockTypes.add(span.text);
            restyleVisibleText();
        }
        if (this.listenerRef != null && this.listenerRef.get() != null && (span = findListSpanAt(lookupPos)) != null) {
            ((EditorListener) this.listenerRef.get()).bindItem(this.content, span.text);
        }
    }

    public final void insertTable(int offset, String content) {
        if (offset < 0) {
            int start = get_selection_start();
            int end = get_selection_end();
            // When the selection sits on a span, the end is collapsed to the start so the span is
            // kept and the table goes before it.
            if (getSelectedSpan() != null) {
                end = start;
            }
            String newValue2 = androidx.activity.result.StringConcatUtils.l("![tbl:", content, "]\n");
            // A table inserted mid-line starts on its own line. The cursor ends after the trailing
            // newline.
            if (start <= this.content.length() && start > 0 && this.content.charAt(start - 1) != '\n') {
                newValue2 = androidx.activity.result.StringConcatUtils.k("\n", newValue2);
            }
            replaceRange(start, end, newValue2, true);
            start = newValue2.length() + start;
            setSelectionSafe(start, start);
            scrollToSelection();
        } else {
            // With an offset, only the chip span there is replaced, with no newline added. If no
            // span is found there, nothing changes.
            ChipSpan span = this.getSpanAt(offset);
            if (span != null) {
                int spanStart = this.content.getSpanStart(span);
                int spanEnd = this.content.getSpanEnd(span);
                String newValue = androidx.activity.result.StringConcatUtils.l("![tbl:", content, "]");
                replaceRange(spanStart, spanEnd, newValue, true);
            }
        }
    }

    public final void refreshRangeLater(int start, int end) {
        // The refresh is deferred to the main thread rather than run now.
        TaskRunner.execute("main", new UpdateRangeTask(this, start, end));
    }

    /**
     * Inserts pasted markdown at the selection. Bullets are normalised to "- " with tab indents,
     * pipe tables become "![tbl:...]" blocks, and lines continue any quote, code or comment block
     * the cursor is in.
     */
    public final void insertMarkdown(String text, boolean escapePlainText) {
        String body = text;
        if (get_selection_start() < 0) {
            return;
        }
        if (get_selection_start() == get_selection_end() && android.text.TextUtils.isEmpty(text)) {
            return;
        }
        boolean needsBlankLine = false;
        // A trailing newline is held back here and added as a separate edit after the block at the
        // end of this method.
        if (text.endsWith("\n")) {
            needsBlankLine = true;
            body = androidx.activity.result.StringConcatUtils.e(1, 0, text);
        }
        // The limit -1 keeps trailing empty strings, so a pasted blank last line is kept.
        String[] lines = body.split("\n", -1);
        if (lines.length > 1) {
            int selStart = get_selection_start();
            int selEnd = get_selection_end();
            int lineStart = lineStartOf(selStart, this.content);
            int lineEnd = nextLineStart(selEnd, this.content);
            ArrayList listSpans = DisplayUtils.getSpans(this.content, lineStart, lineEnd, NumberMarginSpan.class);
            if (!listSpans.isEmpty()) {
                boolean hasBlockListSpan = false;
                Iterator listSpansIt = listSpans.iterator();
                while (true) {
                    if (!listSpansIt.hasNext()) {
                        break;
                    }
                    NumberMarginSpan span = (NumberMarginSpan) listSpansIt.next();
                    if (blockTypes.contains(span.text)) {
                        removeBlockSpan(span);
                        if (!hasBlockListSpan) {
                            hasBlockListSpan = true;
                        }
                    }
                }
                // The retry is given the original text, not body, so the trailing-newline handling
                // runs again. The task returns before anything is inserted now.
                if (hasBlockListSpan) {
                    // Retried on the main thread once the block spans are removed.
                    TaskRunner.execute("main", new EditorApplyTask(this, selStart, selEnd, text, escapePlainText));
                    return;
                }
            }
        }
        StringBuilder builder = new StringBuilder();
        ArrayList row = new ArrayList<>();
        // Context comes from the span at the start of the cursor's line: a list level, or a quote,
        // code block or comment block.
        NumberMarginSpan existingSpan = findListSpanAt(lineStartOf(get_selection_start(), this.content));
        int existingListLevel = -1;
        boolean inBlockquote = false;
        boolean inCodeBlock = false;
        boolean inCommentBlock = false;
        if (existingSpan != null) {
            String tableJson2 = existingSpan.text;
            if (tableJson2 != null) {
                if (tableJson2.endsWith("unorderlist")) {
                    existingListLevel = existingSpan.level;
                } else {
                    if (tableJson2.endsWith("quote")) {
                        inBlockquote = true;
                    } else if (tableJson2.endsWith("codeblock")) {
                        inCodeBlock = true;
                    } else if (tableJson2.endsWith("commentblock")) {
                        inCommentBlock = true;
                    }
                }
            }
        }
        TableDocument pendingTable = null;
        boolean lastListItemBlank = false;
        int lastListIndent = -1;
        int lastListDepth = -1;
        int unitIndentSize = -1;
        int i = 0;
        while (i < lines.length) {
            int textLength;
            String line = lines[i];
            // A newline separates lines, except while a table is being collected and right after a
            // dropped blank line.
            if (i > 0 && pendingTable == null && !lastListItemBlank) {
                builder.append("\n");
            }
            String nextLine = i < lines.length - 1 ? lines[i + 1] : "";
            String prevLine = i > 0 ? lines[i - 1] : "";
            if (pendingTable == null) {
                boolean isTableRow = false;
                int headerColumnCount = 0;
                // A header row is a line with an unescaped pipe followed by a separator line.
                // Header and body cells always go through renderPlain, whatever escapePlainText
                // says.
                if (MarkdownUtils.containsUnescapedPipe(line) && MarkdownUtils.isTableSeparator(nextLine)) {
                    ArrayList headerCells = MarkdownUtils.splitTableRow(line);
                    if (!headerCells.isEmpty()) {
                        headerColumnCount = headerCells.size();
                        row.clear();
                        row.addAll(headerCells);
                        isTableRow = true;
                    }
                }
                if (isTableRow) {
                    pendingTable = new TableDocument("");
                    pendingTable.hasHeaderRow = true;
                    pendingTable.resize(1, headerColumnCount);
                    for (int col = 0; col < headerColumnCount; ++col) {
                        if (col < row.size()) {
                            pendingTable.setCell(0, col, MarkdownParser2.renderPlain((String) row.get(col), true));
                            continue;
                        }
                        pendingTable.setCell(0, col, "");
                    }
                }
                row.clear();
                if (pendingTable != null) {
                    lastListItemBlank = false;
                    ++i;
                    continue;
                }
            } else {
                if (MarkdownUtils.isTableSeparator(line)) {
                    lastListItemBlank = false;
                    ++i;
                    continue;
                }
                // A line that fails to parse as a row ends the table. The table is flushed as one
                // "![tbl:...]" block and the quote, code and comment modes are reset, then the
                // line falls through to normal handling below.
                boolean rowParsed = MarkdownUtils.tryParseTable(line, row);
                if (rowParsed) {
                    pendingTable.ensureRows();
                    for (int col = 0; col < pendingTable.columnCount; ++col) {
                        if (col < row.size()) {
                            pendingTable.setCell(pendingTable.rowCount - 1, col, MarkdownParser2.renderPlain((String) row.get(col), true));
                            continue;
                        }
                        pendingTable.setCell(pendingTable.rowCount - 1, col, "");
                    }
                } else {
                    if (builder.length() > 0 && !builder.toString().endsWith("\n\n")) {
                        builder.append("\n");
                    }
                    builder.append("![tbl:");
                    builder.append(pendingTable.toJson());
                    builder.append("]\n");
                    pendingTable = null;
                    inBlockquote = false;
                    inCodeBlock = false;
                    inCommentBlock = false;
                }
                row.clear();
                if (rowParsed) {
                    lastListItemBlank = false;
                    ++i;
                    continue;
                }
            }
            if (inBlockquote) {
                // The first line is pasted into a line that already has a "> " marker, so its own
                // marker is stripped. Later lines get the marker added when they lack it.
                if (i == 0 && line.startsWith("> ")) {
                    if (escapePlainText) {
                        builder.append(MarkdownParser2.renderPlain(line.substring(2), true));
                    } else {
                        builder.append(line.substring(2));
                    }
                } else if (i > 0 && !line.startsWith("> ")) {
                    builder.append("> ");
                    if (escapePlainText) {
                        builder.append(MarkdownParser2.renderPlain(line, true));
                    } else {
                        builder.append(line);
                    }
                } else if (escapePlainText) {
                    builder.append(MarkdownParser2.renderPlain(line, true));
                } else {
                    builder.append(line);
                }
                lastListItemBlank = false;
                lastListIndent = -1;
                lastListDepth = -1;

            } else if (inCodeBlock) {
                // Code-block lines are never passed through renderPlain, whatever escapePlainText
                // says.
                if (i == 0 && line.startsWith("`` ")) {
                    builder.append(line.substring(3));
                } else if (i > 0 && !line.startsWith("`` ")) {
                    builder.append("`` ");
                    builder.append(line);
                } else {
                    builder.append(line);
                }
                lastListItemBlank = false;
                lastListIndent = -1;
                lastListDepth = -1;

            } else if (inCommentBlock) {
                if (i == 0 && line.startsWith("%% ")) {
                    if (escapePlainText) {
                        builder.append(MarkdownParser2.renderPlain(line.substring(3), true));
                    } else {
                        builder.append(line.substring(3));
                    }
                } else if (i > 0 && !line.startsWith("%% ")) {
                    builder.append("%% ");
                    if (escapePlainText) {
                        builder.append(MarkdownParser2.renderPlain(line, true));
                    } else {
                        builder.append(line);
                    }
                } else if (escapePlainText) {
                    builder.append(MarkdownParser2.renderPlain(line, true));
                } else {
                    builder.append(line);
                }
                lastListItemBlank = false;
                lastListIndent = -1;
                lastListDepth = -1;

            } else {
                int lineLength = line.length();
                int indent = 0;
                while (indent < lineLength) {
                    String nextCh = line.substring(indent, indent + 1);
                    if (!"\t ".contains(nextCh)) break;
                    ++indent;
                }
                String restOfLine = indent < lineLength ? line.substring(indent) : "";
                if (!restOfLine.startsWith("- ") && !restOfLine.startsWith("+ ") && !restOfLine.startsWith("* ")
                        && !restOfLine.startsWith("\u2022 ")) {
                    int contentStart = 0;
                    while (contentStart < (textLength = line.length()) && Character.isWhitespace(line.codePointAt(contentStart))) {
                        contentStart += Character.charCount(line.codePointAt(contentStart));
                    }
                    int contentEnd = textLength;
                    while (contentEnd > contentStart && Character.isWhitespace(line.codePointBefore(contentEnd))) {
                        contentEnd -= Character.charCount(line.codePointBefore(contentEnd));
                    }
                    String contentOnly = line.substring(contentStart, contentEnd);
                    // A blank line between two ordered list items is dropped.
                    if (android.text.TextUtils.isEmpty(contentOnly) && MarkdownUtils.parseOrderedListNumber(prevLine) >= 0 && MarkdownUtils.parseOrderedListNumber(nextLine) >= 0) {
                        lastListItemBlank = true;
                    } else {
                        if (escapePlainText) {
                            builder.append(MarkdownParser2.renderPlain(line, true));
                        } else {
                            builder.append(line);
                        }
                        android.text.TextUtils.isEmpty(line);
                        lastListItemBlank = false;
                    }
                    // Any non-bullet line resets list tracking, so a later list starts again at
                    // depth 0.
                    lastListIndent = -1;
                    lastListDepth = -1;

                } else {
                    // Nesting depth follows the change of indentation against the previous item.
                    if (indent > lastListIndent) {
                        ++lastListDepth;
                        if (unitIndentSize < 0 && lastListDepth > 0) {
                            // The unit indent is learned from the first step into depth 1 and
                            // reused to climb back out. For example, indents 0, 2, 4, 0 give
                            // depths 0, 1, 2, 0 with a unit of 2, since (4 - 0) / 2 climbs two
                            // levels.
                            unitIndentSize = indent - lastListIndent;
                        }
                    } else if (indent < lastListIndent) {
                        int levelsToClimb;
                        if (unitIndentSize > 0) {
                            levelsToClimb = (lastListIndent - indent) / unitIndentSize;
                            if (levelsToClimb < 1) {
                                levelsToClimb = 1;
                            }
                        } else {
                            levelsToClimb = 1;
                        }
                        lastListDepth -= levelsToClimb;
                    }
                    if (lastListDepth < 0) {
                        lastListDepth = 0;
                    }
                    if (lastListDepth > 0) {
                        for (int d = 0; d < lastListDepth; ++d) {
                            builder.append("\t");
                        }
                    }
                    builder.append("- ");
                    if (escapePlainText) {
                        builder.append(MarkdownParser2.renderPlain(restOfLine.substring(2), true));
                    } else {
                        builder.append(restOfLine.substring(2));
                    }
                    // When pasting into an existing list item, later lines nest relative to that
                    // item's level instead of restarting at 0.
                    if (i == 0 && existingListLevel >= 0) {
                        lastListIndent = indent;
                        lastListDepth = existingListLevel;
                    } else {
                        lastListIndent = indent;
                    }
                    lastListItemBlank = false;
                }
            }
            ++i;
        }
        if (pendingTable != null) {
            if (builder.length() > 0 && !builder.toString().endsWith("\n\n")) {
                builder.append("\n");
            }
            builder.append("![tbl:");
            builder.append(pendingTable.toJson());
            builder.append("]\n");
        }
        CharSequence selectedText = this.content.subSequence(get_selection_start(), get_selection_end());
        boolean hasNewline = selectedText.toString().contains("\n");
        if (!hasNewline && existingSpan != null) {
            String tableJson = existingSpan.text;
            if (tableJson != null && tableJson.endsWith("unorderlist")) {
                // Inside a list item the pasted bullet marker is dropped.
                int listLevel;
                String content3 = builder.toString();
                Pattern levelMatcher = MarkdownUtils.TABLE_SEPARATOR_PATTERN;
                int cpd2 = content3.length();
                int si2 = 0;
                while (si2 < cpd2 && "\t ".contains(content3.substring(si2, si2 + 1))) {
                    ++si2;
                }
                String after2 = si2 < cpd2 ? content3.substring(si2) : "";
                if (after2.startsWith("- ") || after2.startsWith("+ ") || after2.startsWith("* ") || after2.startsWith("\u2022 ")) {
                    listLevel = si2;
                } else {
                    listLevel = -1;
                }
                if (listLevel >= 0) {
                    // Removes the leading tabs and the two-character "- " of the first line, so
                    // the first pasted item merges into the list line the cursor is on. The
                    // selection must not span a newline.
                    builder.delete(0, listLevel + 2);
                }
            }
        }
        int currentCursor = get_selection_start();
        // Block-level content pasted in the middle of a line is pushed onto a new line. This is
        // skipped inside quote, code and comment blocks, which handle markers themselves.
        if (currentCursor <= this.content.length() && currentCursor > 0 && this.content.charAt(currentCursor - 1) != '\n' && !inBlockquote && !inCodeBlock && !inCommentBlock) {
            String newBlockStr = builder.toString();
            boolean isHeading = newBlockStr.startsWith("# ") || newBlockStr.startsWith("## ") || newBlockStr.startsWith("### ") || newBlockStr.startsWith("#### ") || newBlockStr.startsWith("##### ") || newBlockStr.startsWith("###### ");
            boolean needsSeparator = isHeading || newBlockStr.startsWith("> ") || newBlockStr.startsWith("`` ") || newBlockStr.startsWith("%% ") || newBlockStr.startsWith("- ") || newBlockStr.startsWith("![tbl:") || newBlockStr.startsWith("![ait:") || newBlockStr.startsWith("![aic:");
            if (needsSeparator) {
                builder.insert(0, "\n");
            }
        }
        if (lines.length > 1) {
            this.changedDuringEdit = true;
        }
        int insertLen = builder.length();
        // batching stays set across both replaceRange calls. currentCursor is taken before the
        // first one, so the trailing newline goes right after the inserted text.
        this.batching = true;
        replaceRange(get_selection_start(), get_selection_end(), builder.toString(), true);
        if (needsBlankLine) {
            int lineBreakAt = currentCursor + insertLen;
            replaceRange(lineBreakAt, lineBreakAt, "\n", true);
            ++insertLen;
        }
        this.batching = false;
        this.anchorAtStart = false;
        // insertLen counts the extra newline when one was added, so the cursor ends after it.
        this.setSelectionSafe(currentCursor + insertLen, currentCursor + insertLen);
    }

    public final void saveChanges(TextRange updateRange) {
        // The restyle runs even while loading or with no sheet. After that, the sheet gets the
        // whole text together with the range start.
        restyleVisibleText();
        if (this.loading || this.sheet == null) {
            return;
        }
        String content2 = this.content.toString();
        this.sheet.updateContent(updateRange.start, content2);
        if (this.listenerRef != null && this.listenerRef.get() != null) {
            ((EditorListener) this.listenerRef.get()).applyStyle(this.content);
        }
    }

    @Override
    public final boolean bringPointIntoView(int offset) {
        // Returning false skips scrolling while dirty2 or insertingAi is set.
        if (this.dirty2 || this.insertingAi) {
            return false;
        }
        return super.bringPointIntoView(offset);
    }

    @Override
    public final String textBetween(int start, int end) {
        return this.content.subSequence(start, end).toString();
    }

    /**
     * Same placement as insertListItem but without the block-type retry. isSub selects where the
     * scan stops, not the nesting depth.
     */
    public final void insertListItemAt(int insertionPoint, String key, String listToken, boolean isSub) {
        NumberMarginSpan span = findListSpanAt(insertionPoint);
        if (span == null || !span.text.equals(listToken)) {
            return;
        }
        int spanStart;
        int endIndex = this.content.getSpanEnd(span);
        if (listToken.endsWith("heading")) {
            while (span != null && !span.text.endsWith("unorderlist") && endIndex < this.content.length()) {
                endIndex++;
                span = findListSpanAt(endIndex);
                endIndex = this.content.getSpanEnd(span);
            }
        }
        if (span == null || !span.text.endsWith("unorderlist")) {
            return;
        }
        int listLevel = span.level;
        ArrayList listSpans = DisplayUtils.getSpans(this.content, endIndex, this.content.length(), NumberMarginSpan.class);
        Iterator listSpansIt = listSpans.iterator();
        // A sub-item stops before the next item of a lower level, a sibling before the next one of the same level.
        while (true) {
            if (!listSpansIt.hasNext()) {
                spanStart = -1;
                break;
            }
            NumberMarginSpan listSpan = (NumberMarginSpan) listSpansIt.next();
            spanStart = this.content.getSpanStart(listSpan);
            // A sub item skips siblings and deeper items and stops before the next shallower span.
            // A sibling stops right after the anchor's own subtree.
            if (!listSpan.text.endsWith("unorderlist") || isSub && listSpan.level < listLevel || !isSub && listSpan.level <= listLevel) {
                break;
            }
        }
        String pad = "";
        int lookupPos;
        if (spanStart < 0) {
            spanStart = this.content.length();
            if (!this.content.toString().endsWith("\n")) {
                lookupPos = spanStart + 1;
                pad = "\n";
            } else {
                lookupPos = spanStart;
            }
        } else {
            lookupPos = spanStart;
        }
        if (spanStart < 0) {
            return;
        }
        boolean spanStartNext = spanStart < this.content.length();
        boolean isBlockTypesList = false;
        if (spanStartNext) {
            NumberMarginSpan nextSpan = findListSpanAt(spanStart);
            if (nextSpan != null && blockTypes.contains(nextSpan.text)) {
                isBlockTypesList = true;
            }
        }
        setSelectionSafe(spanStart, spanStart);
        this.changedDuringEdit = true;
        // Unlike insertListItem, the new item uses the anchor's own level. A level-1 anchor gives
        // "\t- key\n".
        String insertion = androidx.activity.result.StringConcatUtils.p(androidx.activity.result.StringConcatUtils.u(pad)
                .append(String.join("", Collections.nCopies(listLevel, "\t"))).append("- "), key, "\n");
        replaceRange(spanStart, spanStart, insertion, true);
        if (isBlockTypesList && (span = findListSpanAt(insertion.length() + spanStart)) != null) {
            blockTypes.add(span.text);
            restyleVisibleText();
        }
        if (this.listenerRef != null && this.listenerRef.get() != null && (span = findListSpanAt(lookupPos)) != null) {
            ((EditorListener) this.listenerRef.get()).bindItem(this.content, span.text);
        }
    }

}
