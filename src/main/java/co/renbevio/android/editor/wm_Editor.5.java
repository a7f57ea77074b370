package co.renbevio.android.editor;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.ActionMode;
import android.widget.EditText;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import app.sync.TaskRunner;
import app.sync.TaggedText;
import app.sync.DisplayUtils;

import app.editor.ui.EditableText;
import app.editor.ui.EditorHost;
import app.editor.ui.HistoryNode;
import app.editor.ui.UndoHistory;
import app.editor.ui.EditorTask;
import app.editor.ui.TextRange;
import app.editor.ui.LinkInfo;
import app.editor.ui.EditorListener;
import app.editor.ui.StyledTextAction;
import app.editor.ui.HighlightTask;
import app.ai.AiChatManager;

import markdown.MarkdownParser2;
import markdown.AttributedString;
import markdown.TextSpan;
import app.span.ChipSpan;
import app.span.LineHeightAdjustSpan;
import app.span.NumberMarginSpan;
import app.span.PageSpan;
import app.span.PlaceholderSpan;

import app.sheet.Sheet;
import app.sheet.TableDocument;

@SuppressLint("AppCompatCustomView")
public class wm_Editor extends EditText implements EditorHost {

	public boolean isDirty;
	public boolean pendingCursorAtStart;
	public boolean invalidateRequested;
	public boolean layoutRequested;
	public boolean scrollPending;

	public WeakReference listenerRef;

	public boolean touchActive;
	public boolean longPressed;

	public int scrollY;

	public int keyboardHeight;

	public Sheet sheet = null;

	public final HashMap spanCache = new HashMap<>();

	public final ArrayList spanList = new ArrayList<>();

	public final HashSet pendingSpans = new HashSet<>();

	public final HashSet activeSpans2 = new HashSet<>();

	public TextPaint textPaint = null;
	public TextPaint codePaint3 = null;
	public Bitmap checkedBitmap = null;
	public Paint linePaint = null;
	public int anchorEnd = 0;

	// 选区变化记录
	public int lastSelectionStart = 0;
	public int lastSelectionEnd = 0;

	public boolean readOnly = false;

	public boolean pendingRedraw = false;

	public boolean forceRefresh = false;

	public boolean ignoreChanges = false;

	public boolean allowSpanEdit = false;

	public String pendingText = null;

	public boolean changedDuringEdit = false;

	public boolean isInternalEdit = false;

	public boolean anchorAtStart = false;

	public EditableText content = null;

	public ChipSpan activeSpan = null;

	public boolean isSelectionChanged = false;

	public final EditorTask scrollTask = new EditorTask(this, 2);
	public final EditorTask redrawTask = new EditorTask(this, 3);

	public ActionMode actionMode = null;

	public final UndoHistory clipListener;

	public int batchDepth;

	public boolean isLayoutDirty;

	public boolean editing;
	public boolean composing;

	public boolean batching;

	// 行块样式类型
	public final HashSet blockTypes;

	public final Bitmap[] checkBitmaps;
	public final Bitmap[] uncheckBitmaps;

	public Bitmap backgroundBitmap;

	public TextPaint codePaint2;
	public TextPaint hintPaint;
	public TextPaint listPaint;

	public int lastWidth;

	public boolean applyingRewrite;
	public boolean insertingAi;
	public boolean pendingScroll;

	/**
	 * 对 start 开始的行块应用样式：其后层级更深的无序列表项合并为一个块，并清除块内的行内样式
	 */
	public final void applyBlockStyle(int start, int level, String type, boolean moveCursor) {
		if (isRangeLocked(start, start)) {
			return;
		}
		blockTypes.add(type);
		// Start and end begin inverted, so if no span qualifies, rangeEnd > rangeStart fails and
		// only the highlight task runs.
		int rangeStart = content.length();
		int rangeEnd = -1;
		ArrayList spans = DisplayUtils.collectSpans(content, start, content.length(), NumberMarginSpan.class);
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
				span.dirty = true;
			}
		}
		if (rangeEnd > rangeStart) {
			Editable editable = getEditableText();
			// Style spans are removed from both content and the editable, and from activeSpans2,
			// so the three stay in sync.
			ArrayList inner = DisplayUtils.collectSpans(content, rangeStart, rangeEnd, Object.class);
			for (Object span : inner) {
				if (TextSpan.styleSpanClasses.contains(span.getClass())) {
					content.removeSpan(span);
					editable.removeSpan(span);
					activeSpans2.remove(span);
					continue;
				}
				if (span instanceof ChipSpan) {
					((ChipSpan) span).dirty = true;
				}
			}
			LineHeightAdjustSpan adjust = new LineHeightAdjustSpan();
			// 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE: text typed at either edge does not extend
			// the merged block.
			editable.setSpan(adjust, rangeStart, rangeEnd, 33);
			content.setSpan(adjust, rangeStart, rangeEnd, 33);
			activeSpans2.add(adjust);
			if (rangeEnd < editable.length() - 1) {
				ArrayList after = DisplayUtils.collectSpans(editable, rangeEnd + 1, editable.length(), NumberMarginSpan.class);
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
		if (!isOffsetVisible(get_selection_start())) {
			ActionMode mode = this.actionMode;
			if (mode != null) {
				mode.finish();
				this.actionMode = null;
			}
		}

		restyleVisibleText();
	}

	public final LineHeightAdjustSpan getImageSpanAt(int start) {
		int s = getWordStart(start, content);
		ArrayList spans = DisplayUtils.collectSpans(content, s, Math.min(s + 1, content.length()), LineHeightAdjustSpan.class);
		if (!spans.isEmpty()) {
			if (spans.size() > 1)
				spans.sort(new com.google.android.material.button.a_2(this, 1));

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

			int startWord = getWordStart(selStart, content);
			// The +1 takes in the block under the selection end, clamped to the text length. No
			// block spans in range counts as unordered.
			int endWord = getWordStart(selEnd, content) + 1;
			if (endWord > content.length()) endWord = content.length();

			ArrayList spans = DisplayUtils.collectSpans(content, startWord, endWord, NumberMarginSpan.class);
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
		ArrayList spans2 = DisplayUtils.collectSpans(content, 0, content.length(), PageSpan.class);
		if (!spans2.isEmpty()) {
			// Spans are handled back to front, so removing or inserting text behind them leaves
			// the offsets of spans not yet visited valid.
			Collections.reverse(spans2);
			for (Object span : spans2) {
				PageSpan item = (PageSpan) span;
				String guid = item.source.guid;
				LinkInfo info = (LinkInfo) spanCache.get(guid);
				int cs, ms, me;
				if (info != null) {
					cs = info.contentStart;
					ms = info.markerStart;
					me = info.markerEnd;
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
			ArrayList spans = DisplayUtils.collectSpans(content, 0, content.length(), NumberMarginSpan.class);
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
			ArrayList spans = DisplayUtils.collectSpans(content, 0, content.length(), NumberMarginSpan.class);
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
			ArrayList spans = DisplayUtils.collectSpans(content, 0, content.length(), NumberMarginSpan.class);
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
			else if (((startIndex < info.contentStart || newText.equals("\n")) && startIndex <= info.contentStart) || endIndex > info.rangeEnd) {
				// Typing a newline right at the block end is left to other blocks or to the
				// caller.
				if (startIndex <= info.blockEnd && endIndex == info.blockEnd && newText.endsWith("\n")) {
					continue;
				}
				// Outside history replay, edits crossing the block end, the area up to blockLimit,
				// or the marker's first character are refused.
				if ((!clipListener.isApplying && startIndex < info.blockEnd && endIndex >= info.blockEnd && endIndex <= info.blockLimit)
						|| (!clipListener.isApplying && startIndex >= info.blockEnd && startIndex <= info.blockLimit && endIndex > info.blockLimit)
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
		int markerEnd = activeLink.markerEnd;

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
			HistoryNode b2 = br.head;
			HistoryNode before = b2.previous;
			int oldKind = b2.kind;
			long ts = b2.timestamp;
			if (br.applyEdit(mgr, true)) {

				// 同类且 2 秒内的相邻记录一并撤销
				while (oldKind > 0 && before != null && (before.kind == oldKind && Math.abs(ts - before.timestamp) <= 2000L || oldKind == 4) && br.canUndo()) {
					before = br.head.previous;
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
		ArrayList spans2 = DisplayUtils.collectSpans(data, offset, offset + 1, PlaceholderSpan.class);
		if (!spans2.isEmpty()) {
			int spanStart = data.getSpanStart(spans2.get(0));
			int spanEnd = data.getSpanEnd(spans2.get(0));
			// The range is start and length, not start and end.
			return new TextRange(spanStart, spanEnd - spanStart);
		}
		return null;
	}

}
