package co.renbevio.android.editor;

import android.annotation.SuppressLint;
import android.graphics.Paint;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.widget.EditText;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import app.sync.TaskRunner;
import app.sync.DisplayUtils;

import app.editor.ui.EditableText;
import app.editor.ui.EditorHost;
import app.editor.ui.EditorTask;
import app.editor.ui.TextRange;
import markdown.MarkdownUtils;
import app.span.NumberMarginSpan;

import app.sheet.Sheet;

@SuppressLint("AppCompatCustomView")
public class wm_Editor extends EditText implements EditorHost {

	public boolean shouldRefreshLater;
	public Sheet sheet = null;
	public final ArrayList blocks = new ArrayList<>();
	public final ArrayList blockList = new ArrayList<>();
	public final HashSet pendingSpans = new HashSet<>();
	public TextPaint textPaint = null;
	public Paint fillPaint = null;
	public int lastSelectionEnd = 0;
	public boolean settingSelection = false;
	public boolean isSelectingAll = false;
	public boolean ignoreChanges = false;
	public boolean changedDuringEdit = false;
	public boolean isInternalEdit = false;
	public boolean anchorAtStart = false;
	public EditableText content = null;
	public final EditorTask pendingRunnable = new EditorTask(this, 2);
	public boolean isKeyEvent;
	public boolean autoContinue;
	public boolean batching;
	/**
	 * Spans whose text is in this set are removed rather than converted by toggleCode and
	 * toggleComment.
	 */
	public final HashSet blockTypes;
	public boolean hasPendingNode;
	public boolean appendingNode;
	public boolean applyingRewrite;

	// Turns the selected lines into "`` " lines, or removes existing block spans first.
	public final void toggleCode() {
		int selectionStart = this.get_selection_start();
		int selectionLength = this.get_selection_end() - this.get_selection_start();
		int lineStart = findWordStart(selectionStart, this.content);
		int lineEnd = findWordEnd(selectionStart + selectionLength, this.content);
		TextRange range;
		if (lineStart >= 0 && lineEnd >= 0) {
			range = new TextRange(lineStart, lineEnd - lineStart);
		} else {
			range = null;
		}

		if (range != null) {
			// A range of length 0, or one character that is a newline, takes the else branch and
			// only inserts the prefix at its start. range.end holds a length here, not an end
			// offset.
			if (range.end != 0 && (range.end != 1 || this.content.charAt(range.start) != '\n')) {
				ArrayList spans = DisplayUtils.getSpans(this.content, range.start, range.start + range.end, NumberMarginSpan.class);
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

							delta = 3 - blockRange.end;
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

							delta = 3 - blockRange.end;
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

							delta = 3 - blockRange.end;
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

							delta = 3 - blockRange.end;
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

						delta = 3 - blockRange.end;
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
		TaskRunner.execute("main", new androidx.browser.trusted.c(17, this, range));
	}

	// Turns the selected lines into "%% " lines, or removes existing block spans first.
	public final void toggleComment() {
		int selectionStart = this.get_selection_start();
		int selectionLength = this.get_selection_end() - this.get_selection_start();
		int lineStart = findWordStart(selectionStart, this.content);
		int lineEnd = findWordEnd(selectionStart + selectionLength, this.content);
		TextRange range;
		if (lineStart >= 0 && lineEnd >= 0) {
			range = new TextRange(lineStart, lineEnd - lineStart);
		} else {
			range = null;
		}

		if (range != null) {
			if (range.end != 0 && (range.end != 1 || this.content.charAt(range.start) != '\n')) {
				ArrayList spans = DisplayUtils.getSpans(this.content, range.start, range.start + range.end, NumberMarginSpan.class);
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

							delta = 3 - blockRange.end;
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

							delta = 3 - blockRange.end;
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

							delta = 3 - blockRange.end;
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

							delta = 3 - blockRange.end;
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

						delta = 3 - blockRange.end;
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
}
