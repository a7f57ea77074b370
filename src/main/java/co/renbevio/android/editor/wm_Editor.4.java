package co.renbevio.android.editor;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ActionMode;
import android.widget.EditText;

import co.renbevio.android.wm_Application;
import com.google.common.util.concurrent.Monitor;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import app.sync.SheetDatabase;
import app.sync.TaskRunner;
import app.sync.ReadingSettings;
import app.sync.DisplayUtils;
import app.sync.SyncManager;

import ui.SpanStyle;
import app.editor.ui.EditorHost;
import app.editor.ui.EditorTask;
import app.editor.ui.TextRange;
import app.editor.ui.CursorDrawable;
import app.editor.ui.EditorListener;

import markdown.MarkdownParser;
import markdown.ImageRef;
import markdown.AttributedString;
import markdown.TextSpan;
import markdown.ImageBlock;

import app.span.ChipSpan;
import app.span.ImageAttachmentSpan;
import app.span.ColorSpan;
import app.span.NumberMarginSpan;

import app.sheet.Sheet;
import app.settings.UiTask;
import app.theme.ThemeManager;
import util.BoolRef;

@SuppressLint("AppCompatCustomView")
public class wm_Editor extends EditText implements EditorHost {

	public boolean needsRelayout;
	public boolean touchDown;
	public boolean imeComposing;
	public WeakReference<EditorListener> listenerRef;
	public boolean laidOut;
	public int scrollTarget;
	public StringBuilder textBuffer;
	public Sheet sheet = null;
	public final ArrayList spanList = new ArrayList<>();
	public final HashMap spanCache = new HashMap<>();
	public final ArrayList pendingImages = new ArrayList<>();
	public final ArrayList imageLoads = new ArrayList<>();
	public final HashSet activeSpans2 = new HashSet<>();

	public TextPaint textPaint = null;
	public TextPaint quotePaint2 = null;
	public TextPaint codePaint3 = null;

	public Bitmap boldIcon = null;
	public Bitmap bulletIcon = null;
	public Bitmap tableIcon = null;
	public Bitmap checkedBitmap = null;
	public Bitmap collapsedBitmap = null;

	public Paint fillPaint = null;
	public Paint cursorPaint2 = null;
	public Paint backgroundPaint = null;
	public Paint backgroundPaint2 = null;
	public Paint cursorPaint = null;

	public TextPaint hintPaint = null;
	public TextPaint inverseTextPaint = null;
	public Paint borderPaint = null;
	public Paint dividerPaint = null;
	public Paint borderPaint2 = null;
	public Paint inlineIconPaint = null;
	public Paint linePaint = null;

	public int headingIconInset = 0;
	public int quoteIconInset = 0;
	public int leftInset = 0;
	public int codeIconInset = 0;
	public int topInset = 0;
	public int bottomInset = 0;

	public boolean readOnly = false;
	public boolean ignoreChanges = false;
	public boolean settingSelection = false;
	public int resizeHandle = -1;
	public boolean changedDuringEdit = false;
	public boolean isInternalEdit = false;
	public int insertLength = 0;
	public SpanStyle content = null;
	public ShapeDrawable cursorDrawable = null;
	public boolean allowEdits = false;
	public final EditorTask editorTask = new EditorTask(this, 2);
	public ActionMode actionMode = null;
	public final ArrayList<Integer> attachments;
	public String lastSearchQuery;
	public boolean restylePending;
	public boolean replacing;
	public boolean focusPending;
	public final ArrayList activeSpans;
	public boolean imageEditing;
	public final HashSet<String> blockTypes;
	public final HashMap headingIndex;
	public String lastInputName;
	public final Bitmap[] placeholderBitmaps;
	public final Bitmap[] iconFrames;
	public Bitmap backgroundBitmap;
	public TextPaint quotePaint;
	public TextPaint codePaint;
	public TextPaint listPaint;
	public boolean appendingNode;
	public final Object lock;
	public final int mHeight;
	public final int avMargin;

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
			if (((textRange.start + textRange.end) < content.length())) {
				NumberMarginSpan listSpan = findListSpanAt((textRange.start + textRange.end));
				if (listSpan != null) {
					hasList = blockTypes.contains(listSpan.text);
				}
			}

			deleteRange(textRange.start, (textRange.start + textRange.end));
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
		textPaint.setColor(ThemeManager.getInstance().currentTheme.secondaryTextColor());
		textPaint.setTextSize(DisplayUtils.dpToPx(12f, true));

		quotePaint2 = new TextPaint();
		quotePaint2.setColor(ThemeManager.getInstance().currentTheme.quoteMarkColor());
		quotePaint2.setTextSize(avMargin);
		quotePaint2.setTypeface(ReadingSettings.getInstance().monoTypefaceAlt);

		codePaint3 = new TextPaint();
		codePaint3.setColor(ThemeManager.getInstance().currentTheme.codeMarkColor());
		codePaint3.setTextSize(DisplayUtils.dpToPx(11f, true));
		codePaint3.setTypeface(ReadingSettings.getInstance().monoTypeface);

		boldIcon = BitmapFactory.decodeResource(getResources(), ThemeManager.getInstance().boldIconRes);
		bulletIcon = BitmapFactory.decodeResource(getResources(), ThemeManager.getInstance().bulletIconRes);
		tableIcon = BitmapFactory.decodeResource(getResources(), ThemeManager.getInstance().tableIconRes);
		checkedBitmap = BitmapFactory.decodeResource(getResources(), ThemeManager.getInstance().checkedIconRes);
		collapsedBitmap = BitmapFactory.decodeResource(getResources(), ThemeManager.getInstance().collapsedIconRes);

		fillPaint = new Paint();
		fillPaint.setStyle(Paint.Style.FILL);

		cursorPaint2 = new Paint();
		cursorPaint2.setStyle(Paint.Style.FILL);
		cursorPaint2.setColor(ThemeManager.getInstance().currentTheme.highlightColor());

		float dashSize = DisplayUtils.dpToPx(4f, true);
		backgroundPaint = new Paint();
		backgroundPaint.setStyle(Paint.Style.STROKE);
		backgroundPaint.setColor(ThemeManager.getInstance().currentTheme.dashBorderColor());
		backgroundPaint.setPathEffect(new DashPathEffect(new float[]{dashSize, dashSize}, 0));
		backgroundPaint.setStrokeWidth(mHeight);

		quotePaint = new TextPaint();
		quotePaint.setColor(ThemeManager.getInstance().currentTheme.quoteTextColor());
		quotePaint.setTextSize(DisplayUtils.dpToPx(17f, true));

		codePaint = new TextPaint();
		codePaint.setColor(ThemeManager.getInstance().currentTheme.accentTextColor());
		codePaint.setTextSize(DisplayUtils.dpToPx(17f, true));

		listPaint = new TextPaint();
		listPaint.setColor(ThemeManager.getInstance().currentTheme.secondaryTextColor());
		listPaint.setTextSize(DisplayUtils.dpToPx(16f, true));

		backgroundPaint2 = new Paint();
		backgroundPaint2.setStyle(Paint.Style.STROKE);
		backgroundPaint2.setColor(ThemeManager.getInstance().currentTheme.borderColor());
		backgroundPaint2.setStrokeWidth(mHeight);

		cursorPaint = new Paint();
		cursorPaint.setStyle(Paint.Style.FILL);
		cursorPaint.setColor(ThemeManager.getInstance().currentTheme.fillColor());

		hintPaint = new TextPaint();
		hintPaint.setColor(ThemeManager.getInstance().currentTheme.hintTextColor());
		hintPaint.setTextSize(DisplayUtils.dpToPx(15f, true));

		inverseTextPaint = new TextPaint();
		switch (ThemeManager.getInstance().currentTheme.type) {
			case 0:
				inverseTextPaint.setColor(Color.rgb(255, 255, 255));
				break;
			default:
				inverseTextPaint.setColor(Color.rgb(255, 255, 255));
				break;
		}
		inverseTextPaint.setTextSize(DisplayUtils.dpToPx(15f, true));

		placeholderBitmaps[0] = BitmapFactory.decodeResource(getResources(), pro.renbevio.android.R.mipmap.ai_thinking1);
		placeholderBitmaps[1] = BitmapFactory.decodeResource(getResources(), pro.renbevio.android.R.mipmap.ai_thinking2);
		placeholderBitmaps[2] = BitmapFactory.decodeResource(getResources(), pro.renbevio.android.R.mipmap.ai_thinking3);
		iconFrames[0] = BitmapFactory.decodeResource(getResources(), ThemeManager.getInstance().firstFrameIconRes);
		iconFrames[1] = BitmapFactory.decodeResource(getResources(), ThemeManager.getInstance().secondFrameIconRes);
		iconFrames[2] = BitmapFactory.decodeResource(getResources(), pro.renbevio.android.R.mipmap.ai_keep);
		backgroundBitmap = BitmapFactory.decodeResource(getResources(), ThemeManager.getInstance().backgroundIconRes);

		borderPaint = new Paint();
		borderPaint.setColor(ThemeManager.getInstance().currentTheme.frameColor());
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(2.0f);

		dividerPaint = new Paint();
		dividerPaint.setColor(ThemeManager.getInstance().currentTheme.dividerColor());
		dividerPaint.setStyle(Paint.Style.STROKE);
		dividerPaint.setStrokeWidth(1.0f);

		borderPaint2 = new Paint();
		borderPaint2.setColor(ThemeManager.getInstance().currentTheme.backgroundColor());
		borderPaint2.setStyle(Paint.Style.FILL);

		inlineIconPaint = new Paint();
		inlineIconPaint.setColorFilter(new PorterDuffColorFilter(ThemeManager.getInstance().currentTheme.iconTintColor(), PorterDuff.Mode.SRC_ATOP));

		linePaint = new Paint();
		linePaint.setColorFilter(new PorterDuffColorFilter(ThemeManager.getInstance().currentTheme.iconTintColor(), PorterDuff.Mode.SRC_ATOP));

		AttributedString heading = new AttributedString("H1");
		TextSpan headingSpan = new TextSpan(0, 0, null, false, false, false, false, 12, false);
		headingSpan.start = 0;
		headingSpan.length = heading.text.length();
		heading.addSpan(headingSpan);
		// The insets are measured from rendered sample strings, so they follow the typeface and
		// size in use.
		headingIconInset = DisplayUtils.textWidth(heading.getSpannable(true));

		AttributedString quote = new AttributedString("“");
		TextSpan quoteSpan = new TextSpan(0, 0, ReadingSettings.getInstance().monoTypefaceAlt, false, false, false, false, 20, false);
		quoteSpan.start = 0;
		quoteSpan.length = quote.text.length();
		quote.addSpan(quoteSpan);
		quoteIconInset = DisplayUtils.textWidth(quote.getSpannable(true));
		leftInset = DisplayUtils.textHeight(quote.getSpannable(true));

		AttributedString code = new AttributedString("</>");
		TextSpan codeSpan = new TextSpan(0, 0, ReadingSettings.getInstance().monoTypeface, false, false, false, false, 11, false);
		codeSpan.start = 0;
		codeSpan.length = code.text.length();
		code.addSpan(codeSpan);
		codeIconInset = DisplayUtils.textWidth(code.getSpannable(true));
		topInset = DisplayUtils.textHeight(code.getSpannable(true));
		// Half the line spacing, rounded. A spacing of 7 gives round(3.5) = 4.
		bottomInset = Math.round(MarkdownParser.getInstance().lineSpacing / 2.0f);

		setTextSize(TypedValue.COMPLEX_UNIT_SP, ReadingSettings.getInstance().bodySize);
		setTypeface(ReadingSettings.getInstance().regularTypeface);
		setLineSpacing(MarkdownParser.getInstance().lineSpacing, 1.0f);
		setTextColor(ThemeManager.getInstance().currentTheme.textColor());
		setBackgroundColor(ThemeManager.getInstance().currentTheme.backgroundColor());

		// The text model is created only once, so running this again keeps the content.
		if (content == null) content = new SpanStyle();
		// The cursor drawable and the handle getters need API 29. Older devices keep the default
		// cursor and handles.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			cursorDrawable = new ShapeDrawable(new CursorDrawable(this, 0));
			setTextCursorDrawable(cursorDrawable);

			Drawable selectHandleLeft = getTextSelectHandleLeft();
			if (selectHandleLeft != null) {
				selectHandleLeft.setColorFilter(new BlendModeColorFilter(ThemeManager.getInstance().currentTheme.handleColor(), BlendMode.SRC_IN));
			}
			Drawable selectHandleRight = getTextSelectHandleRight();
			if (selectHandleRight != null) {
				selectHandleRight.setColorFilter(new BlendModeColorFilter(ThemeManager.getInstance().currentTheme.handleColor(), BlendMode.SRC_IN));
			}
			Drawable selectHandle = getTextSelectHandle();
			if (selectHandle != null) {
				selectHandle.setColorFilter(new BlendModeColorFilter(ThemeManager.getInstance().currentTheme.handleColor(), BlendMode.SRC_IN));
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
			Monitor monitor = database.monitor;
			monitor.a();
			String query = "UPDATE sheets set pos = ?, scroll_pos = ? where guid = ?";
			database.query(query, new String[]{String.valueOf(sheet.localVersion),
					String.valueOf(sheet.wordCount), sheet.guid});
			monitor.b();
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
						new TextRange(selectRange.start - replaceStart, selectRange.end) :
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
			AttributedString attrStr = MarkdownParser.getInstance().parseBlock(selectRange.start, text, alignment, selectRange.end);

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
}
