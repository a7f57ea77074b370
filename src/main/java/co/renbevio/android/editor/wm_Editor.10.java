package co.renbevio.android.editor;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import app.sync.DisplayUtils;
import app.sync.UserAccount;

import app.editor.ui.EditorInputConnection;
import app.editor.ui.EditableText;
import app.editor.ui.EditorHost;
import org.greenrobot.eventbus.Subscribe;
import ui.LineSegment;
import app.editor.ui.TextRange;
import ui.ValueProvider;
import ui.GroupLoadRunnable;
import app.editor.ui.AiMenuItem;
import app.editor.ui.LinkInfo;
import ui.AiBubble;
import ui.BulletItem;
import ui.CheckboxRegion;
import ui.BlockBounds;
import app.editor.ui.EditorListener;
import app.editor.ui.LabeledValue;

import app.span.ChipSpan;
import span.MarkerSpan;
import app.span.TextHolder;

import app.sheet.Sheet;
import app.event.FlagEvent;
import app.ai.AiChatManager;
import pro.renbevio.android.R;

@SuppressLint("AppCompatCustomView")
public class wm_Editor extends EditText implements EditorHost {
	public boolean hasPendingFocus;
	public boolean autoContinue;
	public boolean hasPendingEdit;
	public boolean hasPendingLayout;
	public boolean hasPendingUpdate;
	public boolean inLink;
	public WeakReference listenerRef;
	public boolean inH5;
	public boolean hasHeadingStyle;
	public String lastInput;
	public int lastWidth;
	public int lastCursor;
	public Sheet sheet = null;
	public final ArrayList blocks = new ArrayList<>();
	public final ArrayList blockShapes = new ArrayList<>();
	public final HashMap aiBubbles = new HashMap<>();
	public final HashMap spanCache = new HashMap<>();
	public final ArrayList spanList = new ArrayList<>();
	public final HashMap spanMap = new HashMap<>();
	public final ArrayList blockList = new ArrayList<>();
	public final ArrayList bulletItems = new ArrayList<>();
	public final HashMap checkboxRegions = new HashMap<>();
	public final HashSet pendingSpans = new HashSet<>();
	public final HashMap anchorIcons = new HashMap<>();
	public final ArrayList dividerLines = new ArrayList<>();
	public final HashSet activeSpans2 = new HashSet<>();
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
	public int leftInset = 0;
	public int lastSelectionStart = 0;
	public int lastSelectionEnd = 0;
	public boolean pendingSelection = false;
	public boolean isDirty = false;
	public String pendingText = null;
	public boolean isInternalEdit = false;
	public int insertLength = 0;
	public boolean isApplyingSpans = false;
	public EditableText content = null;
	public boolean hasTouchDrag;
	public boolean allowSpanEdit;
	public final HashSet blockTypes;
	public final Bitmap[] placeholderBitmaps;
	public final Bitmap[] iconFrames;
	public Bitmap backgroundBitmap;
	public TextPaint codePaint2;
	public TextPaint listPaint;
	public TextPaint hintPaint;
	public int lineSpacing;
	public final Object lock;
	public final int markerIndent;
	public final int contentPadding;
	public final int endPadding;
	public final int blockRadius;
	public final int buttonSpacing;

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
					deleteRange(range.start, range.start + range.end);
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
					String substring = content.subSequence(tr.start, tr.start + tr.end).toString();
					if (substring.endsWith("\n")) tr.end -= 1;
					setSelectionSafe(get_selection_start(), tr.start + tr.end);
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
					String mm = span.getRawText();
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
				ValueProvider p = (ValueProvider) blockShapes.get(i0);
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
						String bubbleLimit = (String) (UserAccount.getInstance().isSubscribed()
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
						String bubbleLimit = (String) (UserAccount.getInstance().isSubscribed()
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
					canvas.drawRoundRect(item.left, item.top, item.right, item.bottom, endPadding, endPadding, cursorPaint);
				} else {
					canvas.drawRoundRect(item.left, item.top, item.right, item.bottom, endPadding, endPadding, backgroundPaint2);
				}

				// 绘制图标
				Bitmap bitmap = null;
				int iconX = item.left;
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
					iconX = item.left + Math.round((item.right - item.left - bitmap.getWidth()) / 2f);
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
				if (item.text.equals("“")) {
					canvas.drawText(item.text, getPaddingStart() - leftInset - contentPadding, item.y, quotePaint2);
				} else if (item.text.equals("</>")) {
					canvas.drawText(item.text, getPaddingStart() - lastSelectionStart - markerIndent, item.y, codePaint3);
				} else if (item.text.equals("%%")) {
					canvas.drawBitmap(boldIcon, getPaddingStart() - (boldIcon.getWidth()) - contentPadding, item.y, null);
				} else if (item.text.startsWith("H")) {
					canvas.drawText(item.text, endPadding, item.y, textPaint);
				}
			}

			// 列表/复选框项状态图标
			for (BulletItem item : (ArrayList<BulletItem>) bulletItems) {
				if (!item.checked) {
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
			for (GroupLoadRunnable item : (Collection<GroupLoadRunnable>) anchorIcons.values()) {
				canvas.drawBitmap(expandedBitmap, getPaddingLeft() + item.x, item.y, linePaint);
			}

			// 绘制分隔线
			final int n1 = dividerLines.size();
			for (int i1 = 0; i1 < n1; i1++) {
				LineSegment line = (LineSegment) dividerLines.get(i1);
				canvas.drawLine(getPaddingStart() + line.startX, line.startY, getPaddingStart() + line.endX, line.endY, dividerPaint);
			}

			// 绘制文本
			super.onDraw(canvas);

			// 绘制块背景与分隔线
			for (BlockBounds block : (ArrayList<BlockBounds>) blockList) {
				// Drawn after super.onDraw, so these rects and lines sit over the text.
				canvas.drawRect(getPaddingStart(), block.top, getWidth() - getPaddingRight(), block.bottom, borderPaint2);
				canvas.drawLine(getPaddingStart(), block.lineY, getWidth() - getPaddingRight(), block.lineY, borderPaint);
			}
		}
	}

	@Subscribe
	public void onEvent(FlagEvent event) {
		// Only display setting changes trigger work, and spans are refreshed before the document
		// reloads.
		if (!event.fontSizeChanged && !event.fontChanged && !event.paragraphSpacingChanged && !event.indentChanged
				&& !event.widthChanged && !event.themeChanged && !event.headingChanged && !event.lineSpacingChanged)
			return;
		refreshSpans();
		loadDocument();
	}


}
