/*
 * Holds a text buffer together with a list of TextSpan records that style ranges of it, and turns
 * them into an Android spannable for display or plain use. The mutators addSpan, append and
 * replaceRange (with its wrappers) keep span offsets in step with text edits, re-sort the list and
 * drop both cached spannables. Readers either walk the spans as flat non-overlapping runs
 * (visitRuns, visitReversed), list paragraph spans (visitBlocks), or add Android spans for each
 * TextSpan in buildSpannable. buildSpannable also creates and caches image, link, table and AI
 * blocks in shared singletons, and may mark attachments or AI entries for syncing in the database.
 * While batchDepth is above zero, mutators skip sorting, and the walking, building and substring
 * methods force a sort first.
 */
package markdown;

import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;

import com.google.common.util.concurrent.Monitor;

import app.ai.AiChatManager;
import app.ai.ChatSession;
import app.sync.AttachmentCache;
import app.sync.DisplayUtils;
import app.sync.ReadingSettings;
import app.sync.SheetDatabase;
import app.sync.TaskRunner;
import app.editor.ui.EditableText;
import app.sheet.TableDocument;
import app.span.AttachmentSpan;
import app.span.ColorSpan;
import app.span.EmptyReplacementSpan;
import app.span.MarkerSpan;
import app.span.HighlightSpan;
import app.span.ImageAttachmentSpan;
import app.span.LabelSpan;
import app.span.NumberMarginSpan;
import app.span.PageSpan;
import app.span.PlaceholderSpan;
import app.span.TableDrawable;
import app.span.TextHolder;
import app.theme.ThemeManager;
import app.ui.EventPostTask;
import app.util.BoolRef;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Stack;

public final class AttributedString {
	/**
	 * Backing text that span offsets index into; replaceRange adjusts the spans before it edits
	 * this buffer.
	 */
	public final StringBuilder text;
	/**
	 * Styled ranges, kept in sortSpans order except while batching. A span whose start and length
	 * are both at most zero stands for the whole text in append, buildSpannable and replaceRange.
	 */
	public final ArrayList<TextSpan> spans;
	/**
	 * Spannable built with display styling by getSpannable(true); addSpan, append and replaceRange
	 * reset it to null so it is rebuilt on the next request.
	 */
	public EditableText cachedSpannable;
	/**
	 * Counterpart for getSpannable(false), built without the reading typeface and body size
	 * defaults.
	 */
	public EditableText cachedPlainSpannable;
	/**
	 * Positive while a batch of edits is under way: sortSpans(false) then returns without sorting,
	 * and readers call sortSpans(true) before relying on order.
	 */
	public int batchDepth;

	/**
	 * Empty text with no spans.
	 */
	public AttributedString() {
		this("");
	}

	public AttributedString(String initialText) {
		spans = new ArrayList<>();
		cachedSpannable = null;
		cachedPlainSpannable = null;
		batchDepth = 0;
		text = new StringBuilder(initialText);
	}

	/**
	 * Re-sorts after adding, unless a batch defers it, so readers see ordered spans; both cached
	 * spannables are dropped because they no longer match.
	 */
	public final void addSpan(TextSpan span) {
		spans.add(span);
		sortSpans(false);
		cachedSpannable = null;
		cachedPlainSpannable = null;
	}

	/**
	 * Moves the other string's span objects into this one without copying them and changes their
	 * offsets in place, so the other string's spans end up shifted too.
	 */
	public final void append(AttributedString other) {
		ArrayList otherSpans = other.spans;
		StringBuilder otherText = other.text;
		
		int index = 0;
		int spanCount = otherSpans.size();
		while(index < spanCount) {
			Object obj = otherSpans.get(index++);
			TextSpan span = (TextSpan) obj;
			
			// A whole-text span of the other string is pinned to the exact range of its text,
			// since left as it is it would cover this whole string. Example: with this text at 5
			// chars and other at 3, the span becomes start 5, length 3.
			if(span.start <= 0 && span.length <= 0) {
				span.start = text.length();
				span.length = otherText.length();
			} else {
				// Offsets use text.length() from before the other text is appended below, so the
				// append must stay after this loop.
				span.start += text.length();
			}
			
			spans.add(span);
		}
		
		text.append(otherText);
		sortSpans(false);
		cachedSpannable = null;
		cachedPlainSpannable = null;
	}

	/**
	 * Collects spans whose half-open range [start, start + length) contains offset, in list order;
	 * zero-length and whole-text marker spans never match.
	 */
	public final ArrayList spansAt(int offset) {
		ArrayList spanAt = new ArrayList();
		
		int index = 0;
		Object obj;
		TextSpan span;
		int spanStart;
		for(int spanCount = spans.size(); index < spanCount; ) {
			obj = spans.get(index++);
			span = (TextSpan) obj;
			spanStart = span.start;
			
			if(offset >= spanStart && offset < spanStart + span.length) {
				spanAt.add(span);
			}
		}
		
		return spanAt;
	}

	public final String getTypeAt(int offset) {
		ArrayList spans = spansAt(offset);
		// Reversing makes the span that is latest in list order win: the first one with a "type"
		// attribute is returned, or null when no span covering offset has one.
		Collections.reverse(spans);
		
		int i = 0;
		String type = null;
		
		for(int spanCount = spans.size(); i < spanCount; ) {
			Object obj = spans.get(i++);
			TextSpan span = (TextSpan) obj;
			
			type = (String) span.attributes.get("type");
			if(type != null) {
				break;
			}
		}
		
		return type;
	}

	/**
	 * Deleting is replacing the range with an empty string, so spans are clipped, split or dropped
	 * as replaceRange does.
	 */
	public final void deleteRange(int offset, int length) {
		AttributedString attrString = new AttributedString("");
		replaceRange(attrString, offset, length);
	}

	/**
	 * Deletes the text of every span whose attribute key equals value, one match at a time; value
	 * must be non-null because equals is called on it.
	 */
	public final void removeByAttribute(String key, String value) {
		// delete the range of the first matching span, then rescan since the offsets have shifted
		while (true) {
			TextSpan match = null;
			int index = 0;
			
			for(int spanCount = spans.size(); index < spanCount;) {
				Object obj = spans.get(index++);
				TextSpan span = (TextSpan) obj;
				
				if(value.equals(span.attributes.get(key))) {
					match = span;
					break;
				}
			}
			
			if(match == null) {
				return;
			}
			
			// replaceRange drops a matched span that lies inside the deleted range and shifts
			// every later span, so the scan restarts from the beginning.
			deleteRange(match.start, match.length);
			
			if(spans.isEmpty()) {
				return;
			}
		}
	}
	
	/**
	 * Emits non-overlapping runs in order. Gaps take the style of the innermost pending inline
	 * span, else the current paragraph, else a blank TextSpan. Returns false without emitting
	 * anything when there are no spans. A sink stops the walk by setting flag.value. Gap runs are
	 * copies with paragraph cleared, but a span that doesn't overlap its successor is emitted as
	 * the stored object itself.
	 */
	public final boolean visitRuns(SpanSink spanSink) {
		// Runs depend on sorted spans, so a deferred sort is forced here.
		if (batchDepth > 0) {
			sortSpans(true);
		}
		
		// The flag is shared with the sink; once the sink sets it, the walk breaks out of the span
		// loop.
		BoolRef flag = new BoolRef();
		// Inline spans that overlap the span after them and have not ended yet; the top one styles
		// gap text until it is popped.
		Stack fgSpans = new Stack();
		
		if (spans.isEmpty()) {
			return false;
		}
		
		TextSpan lastParagraph = null;
		// Despite its name, this holds the end of the text already emitted, whether that text came
		// from a paragraph or an inline span.
		int lastParagprahEnd = 0;
		
		int i = 0;
		for(int spanCount = spans.size(); i < spanCount;) {
			Object obj = spans.get(i++);
			TextSpan span = (TextSpan) obj;
			
			if (span.paragraph) {
				// handle the remaining text from the previous paragraph, then record this one
				if (lastParagraph != null && lastParagprahEnd < lastParagraph.start + lastParagraph.length) {
					TextSpan fg = null;
					if (!fgSpans.isEmpty()) {
						fg = new TextSpan((TextSpan) fgSpans.lastElement());
					} else {
						fg = new TextSpan(lastParagraph);
					}
					fg.paragraph = false;
					fg.length = lastParagraph.start + lastParagraph.length - lastParagprahEnd;
					fg.start = lastParagprahEnd;
					spanSink.emit(fg, flag);
					
					if (flag.value) {
						break;
					}
					
					lastParagprahEnd = lastParagraph.start + lastParagraph.length;
					
				} else if(lastParagraph == null && lastParagprahEnd < span.start) {
					TextSpan fg = null;
					if (!fgSpans.isEmpty()) {
						fg = new TextSpan((TextSpan) fgSpans.lastElement());
					} else {
						fg = new TextSpan();
					}
					
					fg.length = span.start - lastParagprahEnd;
					fg.start = lastParagprahEnd;
					spanSink.emit(fg, flag);
					
					if (flag.value) {
						break;
					}
					
					lastParagprahEnd = span.start;
				}
				
				// A new paragraph starts with no pending inline spans.
				fgSpans.clear();
				lastParagraph = span;
				
			} else {
				// check if we have any in-between text
				TextSpan nextSpan = null;
				
				// The following span is read ahead to decide whether this one must be cut where
				// that span begins.
				if(i < spanCount) {
					nextSpan = (TextSpan) spans.get(i);
				}
				
				if (lastParagprahEnd < span.start) {
					TextSpan fg = null;
					
					// The gap before this span takes the top pending span's style; that span is
					// popped if it ends no later than the current one.
					if (!fgSpans.isEmpty()) {
						TextSpan curSpan = (TextSpan) fgSpans.lastElement();
						fg = new TextSpan(curSpan);
						
						if (curSpan.start + curSpan.length <= span.start + span.length) {
							fgSpans.pop();
						}
					} else if (lastParagraph != null) {
						fg = new TextSpan(lastParagraph);
					} else {
						fg = new TextSpan();
					}
					
					fg.paragraph = false;
					fg.length = span.start - lastParagprahEnd;
					fg.start = lastParagprahEnd;
					spanSink.emit(fg, flag);
					
					if (flag.value) {
						break;
					}
				}
				
				// When this span overlaps the next one, only the part before the next start is
				// emitted, and the span stays pending so its rest can style later gaps. Example:
				// text of 10 chars, A at [0,10) and B at [4,6): A is emitted as [0,4), B as itself
				// at [4,6), and the tail step gives a copy of A over [6,10).
				if (nextSpan != null && nextSpan.start < span.start + span.length) {
					fgSpans.push(span);
					TextSpan fg = new TextSpan(span);
					fg.length = nextSpan.start - span.start;
					fg.start = span.start;
					lastParagprahEnd = nextSpan.start;
					spanSink.emit(fg, flag);
					
				} else {
					// With no overlap, the stored span is emitted as it is, and pending spans that
					// end within it are finished.
					spanSink.emit(span, flag);
					lastParagprahEnd = span.start + span.length;
					
					while(!fgSpans.isEmpty()) {
						TextSpan fg = (TextSpan) fgSpans.lastElement();
						if (fg.start + fg.length > span.start + span.length) {
							break;
						}
						
						fgSpans.pop();
					}
				}
				
				if (flag.value) {
					break;
				}
			}
		}
		
		// After the loop, the rest of the last paragraph is emitted, then any text past that
		// paragraph as a blank run.
		if(lastParagraph != null && lastParagprahEnd < (lastParagraph.start + lastParagraph.length)) {
			// insert the remaining text
			TextSpan fg = null;
			
			if (!fgSpans.isEmpty()) {
				fg = new TextSpan((TextSpan) fgSpans.lastElement());
			} else {
				fg = new TextSpan(lastParagraph);
			}
			
			fg.paragraph = false;
			fg.length = lastParagraph.start + lastParagraph.length - lastParagprahEnd;
			fg.start = lastParagprahEnd;
			spanSink.emit(fg, flag);
			
			if (lastParagraph.start + lastParagraph.length < text.length()) {
				if (!flag.value) {
					int lastParagraphEnd = lastParagraph.start + lastParagraph.length;
					TextSpan fg2 = new TextSpan();
					fg2.start = lastParagraphEnd;
					fg2.length = text.length() - lastParagraphEnd;
					spanSink.emit(fg2, flag);
				}
			}
		} else {
			// With no paragraph at all, everything from the cursor to the text end becomes one
			// run, styled by a pending span if there is one.
			if (lastParagraph == null) {
				TextSpan fg = null;
				
				if (!fgSpans.isEmpty()) {
					fg = new TextSpan((TextSpan) fgSpans.lastElement());
				} else {
					fg = new TextSpan();
				}
				
				fg.length = text.length() - lastParagprahEnd;
				fg.start = lastParagprahEnd;
				spanSink.emit(fg, flag);
			} else if (!flag.value && lastParagprahEnd < text.length()) {
				TextSpan fg2 = new TextSpan();
				fg2.start = lastParagprahEnd;
				fg2.length = text.length() - lastParagprahEnd;
				spanSink.emit(fg2, flag);
			}
		}
		
		return true;
	}

	/**
	 * Hands each paragraph span that has text to the sink in list order, and stops when the sink
	 * sets the flag.
	 */
	public final void visitBlocks(SpanSink spanSink) {
		if (batchDepth > 0) {
			sortSpans(true);
		}
		
		BoolRef flag = new BoolRef();
		
		int i = 0;
		for(int spanCount = spans.size(); i < spanCount;) {
			Object obj = spans.get(i++);
			TextSpan span = (TextSpan) obj;
			
			if (span.paragraph && span.text != null) {
				spanSink.emit(span, flag);
				
				if(flag.value) {
					return;
				}
			}
		}
	}

	/**
	 * Builds a fresh EditableText over the current text and adds Android spans for each TextSpan.
	 * With textTyped, spans without their own typeface or size take the reading settings' typeface
	 * and body size. Flag 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, and 17, used for paragraph
	 * margins, is SPAN_INCLUSIVE_EXCLUSIVE.
	 */
	public final EditableText buildSpannable(boolean textTyped) {
		EditableText spannable = new EditableText(text);
		DisplayUtils.prepare();
		
		if (batchDepth > 0) {
			sortSpans(true);
		}
		
		int i = 0;
		ArrayList spans = this.spans;
		for(int spanCount = spans.size(); i < spanCount; ) {
			Object obj = spans.get(i++);
			TextSpan span = (TextSpan) obj;
			
			Typeface tf = span.typeface;
			boolean bold = span.bold;
			boolean italic = span.italic;
			int foregroundColor = span.foregroundColor;
			int backgroundColor = span.backgroundColor;
			HashMap attributes = span.attributes;
			
			int startPos = span.start;
			int spanLength = span.length;
			
			// Whole-text marker spans cover the whole text; any other empty span adds nothing.
			if (startPos <= 0 && spanLength <= 0) {
				startPos = 0;
				spanLength = spannable.length();
			}
			
			if (spanLength == 0) {
				continue;
			}
			
			String itemType = (String) attributes.get("type");
			String flag = (String) attributes.get("flag");
			
			// Hidden spans are replaced by a placeholder or an empty replacement and get none of the
			// styling below.
			if (span.hidden) {
				if (itemType != null && itemType.endsWith("flag")) {
					spannable.setSpan(new PlaceholderSpan(), startPos, startPos + spanLength, 33);
				} else {
					spannable.setSpan(new EmptyReplacementSpan(), startPos, startPos + spanLength, 33);
				}
			} else {
				// Paragraph spans get only the number margin here, then fall through to the shared
				// styling below.
				if (span.paragraph) {
					int spanEnd = startPos + spanLength;
					NumberMarginSpan numberSpan = new NumberMarginSpan(
							span.text, span.level, span.listIndex, span.index, false);
					spannable.setSpan(numberSpan, startPos, spanEnd, 17);
					
				} else if ("1".equals(attributes.get("image"))) {
					ImageAttachmentSpan imgSpan = null;
					String key = (String) attributes.get("key");
					String originalName = (String) attributes.get("original_name");
					String sizeAttr = (String) attributes.get("size");
					String forceSize = (String) attributes.get("force_size");
					
					String widthText = (String) attributes.get("w");
					int width = 0;
					// Missing or non-numeric values, including null, make parseInt throw and leave
					// the default 0.
					try {
						width = Integer.parseInt(widthText);
					} catch (Exception ignored) {}
					
					String heightText = (String) attributes.get("h");
					int height = 0;
					try {
						height = Integer.parseInt(heightText);
					} catch (Exception ignored) {}
					
					String fontSizeText = (String) attributes.get("font_size");
					int fontSize = 0;
					try {
						fontSize = Integer.parseInt(fontSizeText);
					} catch (Exception ignored) {}
					
					String indentText = (String) attributes.get("para_left_indent");
					int paragraphLeftIndent = 0;
					try {
						paragraphLeftIndent = Integer.parseInt(indentText);
					} catch (Exception ignored) {}
					
					String levelText = (String) attributes.get("heading_para_level");
					int headingParaLevel = 0;
					try {
						headingParaLevel = Integer.parseInt(levelText);
					} catch (Exception ignored) {}
					
					boolean cropped = SheetDatabase.toBoolean((String) attributes.get("for_single_line"));
					
					AttachmentCache cache = AttachmentCache.getInstance();
					HashMap cacheMap = cache.keyMap;
					
					// load image from cache
					String sizeName;
					
					// Only the five known size names are taken from the span; any other value uses
					// the reader's chosen image size.
					if (!TextUtils.isEmpty(sizeAttr) && (sizeAttr.equals("tag") || sizeAttr.equals("small")
							|| sizeAttr.equals("medium") || sizeAttr.equals("medium+") || sizeAttr.equals("large"))) {
						sizeName = sizeAttr;
					} else {
						sizeName = ReadingSettings.getInstance().getImageSize();
					}
					
					StringBuilder builder = new StringBuilder();
					builder.append(key);
					builder.append("_").append(sizeName);
					builder.append("_");
					
					// The cache key joins key, size, forced size, font size, indent, heading level
					// and line mode, so each variant is rendered once. Example: key k, size small,
					// no forced size, font 0, indent 0, level 2 and single line give
					// k_small__0_0_2single_line.
					String cacheKey = builder.append(!TextUtils.isEmpty(forceSize) ? forceSize : "").append("_")
							.append(fontSize).append("_")
							.append(paragraphLeftIndent).append("_").append(headingParaLevel)
							.append(cropped ? "single_line" : "multi_line").toString();
					
					ImageBlock imgBlock = (ImageBlock) cacheMap.get(cacheKey);
					
					// On a cache miss, a block is filled from the attributes, its bitmap is loaded
					// from the thumbnail when possible, and it is rendered and cached under the
					// key.
					if (imgBlock == null) {
						imgBlock = new ImageBlock(key);
						imgBlock.bitmap = null;
						imgBlock.cropped = cropped;
						imgBlock.width = width;
						imgBlock.height = height;
						imgBlock.query = originalName;
						imgBlock.caption = sizeAttr;
						imgBlock.loadState = 0;
						imgBlock.reservedWidth = paragraphLeftIndent;
						imgBlock.fontStyle = headingParaLevel;
						imgBlock.sizeName = forceSize;
						imgBlock.styleOverride = fontSize;
						File file = cache.getThumbnail(key, sizeName);
						
						if (file != null && file.exists()) {
							imgBlock.bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
							
							// A thumbnail file that fails to decode is deleted, and the block
							// keeps loadState 0 with no bitmap. A decoded one gets state 2 only
							// when its key is in cachedKeys.
							if (imgBlock.bitmap == null) {
								file.delete();
							} else if (cache.cachedKeys.contains(key)) {
								imgBlock.loadState = 2;
							}
							
						} else {
							// With no thumbnail on disk, unless the path is exactly "#", the block
							// gets state 1 and the attachment row is marked for syncing.
							if (file == null || !"#".equals(file.getAbsolutePath())) {
								imgBlock.loadState = 1;
								imgBlock.bitmap = null;
								
								// mark the attachment for syncing
								SheetDatabase db = SheetDatabase.getInstance();
								boolean added = false;
								
								// The database monitor is held across the select and the following
								// update or insert, so both act on the same row state.
								Monitor monitor = db.lock;
								monitor.enter();
								
								ArrayList resultSet
										= db.query("SELECT need_sync FROM attachments WHERE key = ?", new String[]{key});
								
								if (!resultSet.isEmpty()) {
									// A null need_sync reads as empty text, fails to parse and
									// counts as 0, so the row is still marked; only a stored -1 is
									// left alone.
									String str = (String) ((ArrayList) resultSet.get(0)).get(0);
									if (str == null) str = "";
									int syncFlag = 0;
									
									try {
										syncFlag = Integer.parseInt(str);
									} catch (Exception ignored) {}
									
									if (syncFlag != -1) {
										db.query("UPDATE attachments SET need_sync = 1 WHERE key = ?", new String[]{key});
										added = true;
									}
									
								} else {
									// just mark this as a new attachment
									db.query("INSERT INTO attachments (key, original_filename, need_sync) VALUES (?, ?, 1)",
											new String[]{key, originalName});
									added = true;
								}
								
								monitor.leave();
								
								// State -1 when the row was not marked because need_sync was -1,
								// or when the key is already in keySet.
								if (!added || cache.keySet.contains(key)) {
									imgBlock.loadState = -1;
								}
							}
						}
						
						imgBlock.render();
						cacheMap.put(cacheKey, imgBlock);
					}
					
					imgSpan = new ImageAttachmentSpan(imgBlock);
					spannable.setSpan(imgSpan, startPos, startPos + spanLength, 33);
					// Image, link, table and nd spans skip the shared styling that follows.
					continue;
					
				} else if ("1".equals(attributes.get("link"))) {
					// The block's url, title and subtitle come from the text, url and title
					// attributes, in that order.
					String url = (String) attributes.get("text");
					String title = (String) attributes.get("url");
					String subtitle  = (String) attributes.get("title");
					
					String fontSizeText = (String) attributes.get("font_size");
					int fontSize = 0;
					try {
						fontSize = Integer.parseInt(fontSizeText);
					} catch (Exception ignored) {}
					
					String indentText = (String) attributes.get("para_left_indent");
					int paraLeftIndent = 0;
					try {
						paraLeftIndent = Integer.parseInt(indentText);
					} catch (Exception ignored) {}
					
					String levelText = (String) attributes.get("heading_para_level");
					int headingParaLevel = 0;
					try {
						headingParaLevel = Integer.parseInt(levelText);
					} catch (Exception ignored) {}
					
					boolean flagged = SheetDatabase.toBoolean((String) attributes.get("ordered_list"));
					boolean oneLine = SheetDatabase.toBoolean((String) attributes.get("for_single_line"));
					
					AttachmentCache cache = AttachmentCache.getInstance();
					HashMap cacheMap = cache.keyMap;
					
					StringBuilder builder = new StringBuilder();
					builder.append("link_");
					builder.append(url != null ? url : "");
					builder.append("_");
					builder.append(title != null ? title : "").append("_");
					builder.append(subtitle != null ? subtitle : "").append("_").append(fontSize);
					builder.append("_").append(paraLeftIndent).append("_").append(headingParaLevel);
					builder.append("_").append(flagged ? "1" : "0").append("_");
					// The cache key covers each attribute read above, so a change in any of them
					// renders a new block.
					String cacheKey = builder.append(oneLine ? "single_line" : "multi_line").toString();
					
					LinkBlock block = (LinkBlock) cacheMap.get(cacheKey);
					
					if (block == null) {
						block = new LinkBlock("");
						block.url = url;
						block.title = title;
						block.subtitle = subtitle;
						block.reservedWidth = paraLeftIndent;
						block.fontStyle = headingParaLevel;
						block.flagged = flagged;
						block.styleOverride = fontSize;
						block.render();
						cacheMap.put(cacheKey, block);
					}
					
					LabelSpan labelSpan = new LabelSpan(block);
					spannable.setSpan(labelSpan, startPos, startPos + spanLength, 33);
					continue;
					
				} else if ("1".equals(attributes.get("table"))) {
					String tableText = (String) attributes.get("table_text");
					AttachmentCache cache = AttachmentCache.getInstance();
					HashMap cacheMap = cache.keyMap;
					
					StringBuilder builder = new StringBuilder();
					builder.append("table_");
					// Tables are cached by their raw text alone, so each distinct table text is
					// parsed into a TableDocument only once.
					String tableKey = builder.append(tableText != null ? tableText : "").toString();
					TableBlock table = (TableBlock) cacheMap.get(tableKey);
					
					if (table == null) {
						table = new TableBlock("");
						table.maxWidth = 0;
						table.rawText = tableText;
						table.table = new TableDocument(tableText);
						table.render();
						cacheMap.put(tableKey, table);
					}
					
					TableDrawable drawable = new TableDrawable(table);
					spannable.setSpan(drawable, startPos, startPos + spanLength, 33);
					continue;
					
				} else if("1".equals(attributes.get("ai"))) {
					String guid = (String) attributes.get("guid");
					String query = (String) attributes.get("context");
					boolean statusResp = SheetDatabase.toBoolean((String) attributes.get("in_unorderlist"));
					
					String indentText = (String) attributes.get("para_left_indent");
					int paraLeftIndent = 0;
					try {
						paraLeftIndent = Integer.parseInt(indentText);
					} catch (Exception ignored) {}
					
					EditableText aiText = spannable;
					int aiSpanStart = startPos;
					int aiSpanEnd = spanLength + startPos;
					
					AiChatManager chat = AiChatManager.getInstance();
					// Thinking blocks are cached by guid in the manager's callbackRef map, so only
					// the first build for a guid reads the database or schedules work.
					HashMap map = (HashMap) chat.callbackRef;
					
					AiThinkingBlock aiThinking = (AiThinkingBlock) map.get(guid);
					
					if(aiThinking == null) {
						aiThinking = new AiThinkingBlock(guid);
						aiThinking.description = null;
						aiThinking.label = null;
						aiThinking.query = null;
						aiThinking.textHeight = 0;
						aiThinking.thinking = false;
						aiThinking.widthOffset = 0;
						aiThinking.setQuery(query);
						aiThinking.thinking = statusResp;
						aiThinking.widthOffset = paraLeftIndent;
						
						String label = aiThinking.label;
						SheetDatabase db = SheetDatabase.getInstance();
						String entryTitle = (label != null) ? label : "";
						ChatSession request = db.getAiRequest(guid);
						
						// With no stored request and no label after setQuery, the ai row is marked
						// need_sync = 1, and inserted with timestamp 0 if it is absent.
						if (request == null && TextUtils.isEmpty(entryTitle)) {
							// mark the AI entry for syncing
							Monitor monitor = db.lock;
							monitor.enter();
							
							ArrayList resultSet
									= db.query("SELECT need_sync FROM ai WHERE key = ?", new String[]{guid});
							
							if (!resultSet.isEmpty()) {
								db.query("UPDATE ai SET need_sync = 1 WHERE key = ?", new String[]{guid});
							} else {
								db.query("INSERT INTO ai (key, need_sync, timestamp) values(?, 1, 0)", new String[]{guid});
							}
							
							monitor.leave();
						} else if (request != null) {
							if (request.downloaded) {
								AiChatManager.syncConversation(guid);
							} else if (request.notExists) {
								TaskRunner.execute(
										"main",
										new androidx.browser.trusted.DispatchRunnable(13, chat, guid)
								);
								
							} else if (request.limited && chat.called) {
								TaskRunner.execute(
										"main",
										new EventPostTask(1)
								);
							}
						}
						
						aiThinking.render();
						map.put(guid, aiThinking);
					}
					
					// AI and AI-confirm spans do not continue, so the shared styling below also
					// applies to their range.
					AttachmentSpan attachmentSpan = new AttachmentSpan(aiThinking);
					aiText.setSpan(attachmentSpan, aiSpanStart, aiSpanEnd, 33);
					
				} else if("1".equals(attributes.get("ai_confirm"))) {
					String guid = (String) attributes.get("guid");
					String query = (String) attributes.get("context");
					boolean confirming = SheetDatabase.toBoolean((String) attributes.get("in_unorderlist"));
					
					String indentText = (String) attributes.get("para_left_indent");
					int paraLeftIndent = 0;
					try {
						paraLeftIndent = Integer.parseInt(indentText);
					} catch (Exception ignored) {}
					
					AiChatManager aiChatManager = AiChatManager.getInstance();
					HashMap aiChatPages = (HashMap) aiChatManager.cache;
					
					// Chat blocks are cached by guid in the manager's cache map and built only on
					// the first miss.
					AiChatBlock chatBlock = (AiChatBlock) aiChatPages.get(guid);
					
					if(chatBlock == null) {
						chatBlock = new AiChatBlock(guid);
						chatBlock.streaming = false;
						chatBlock.widthOffset = 0;
						chatBlock.label = "";
						chatBlock.description = "";
						chatBlock.query = query;
						
						// Label and description come from the last assistant reply and the last
						// user message loaded for the query. Line breaks and tabs are stripped
						// from the description, so a, newline, b, tab, c becomes abc.
						if(!TextUtils.isEmpty(query)) {
							ArrayList aiMessages = AiChatManager.loadMessages(chatBlock.query);
							
							if (aiMessages != null && !aiMessages.isEmpty()) {
								chatBlock.label = AiChatManager.lastAssistantReply(aiMessages);
								String label1 = AiChatManager.lastUserMessage(aiMessages);
								
								if(!TextUtils.isEmpty(label1)) {
									chatBlock.description = label1.replaceAll("[\n\t]", "");
								}
							}
						}
						
						chatBlock.streaming = confirming;
						chatBlock.widthOffset = paraLeftIndent;
						chatBlock.render();
						aiChatPages.put(guid, chatBlock);
					}
					
					PageSpan pageSpan = new PageSpan(chatBlock);
					spannable.setSpan(pageSpan, startPos, startPos + spanLength, 33);
					
				} else if ("1".equals(attributes.get("nd"))) {
					// nd text only gets the default theme's hint color.
					int themeColor = ThemeManager.getInstance().defaultTheme.hintColor();
					ColorSpan colorSpan = new ColorSpan(themeColor);
					spannable.setSpan(colorSpan, startPos, startPos + spanLength, 33);
					continue;
				}
				
				// Shared styling, reached by paragraph, AI, AI-confirm and plain inline spans.
				if (itemType != null && itemType.endsWith("flag")) {
					MarkerSpan flagSpan = new MarkerSpan();
					spannable.setSpan(flagSpan, startPos, startPos + spanLength, 33);
				}
				
				if (!TextUtils.isEmpty(flag)) {
					TextHolder txtHolder = new TextHolder(flag);
					spannable.setSpan(txtHolder, startPos, startPos + spanLength, 33);
				}
				
				// A color of 0 means unset; selected spans get a HighlightSpan instead of a plain
				// background.
				if (backgroundColor != 0) {
					if (!span.selected) {
						BackgroundColorSpan bgColorSpan = new BackgroundColorSpan(backgroundColor);
						spannable.setSpan(bgColorSpan, startPos, startPos + spanLength, 33);
					} else {
						HighlightSpan highlightSpan = new HighlightSpan(backgroundColor);
						spannable.setSpan(highlightSpan, startPos, startPos + spanLength, 33);
					}
				}
				
				if (foregroundColor != 0) {
					ForegroundColorSpan colorSpan = new ForegroundColorSpan(foregroundColor);
					spannable.setSpan(colorSpan, startPos, startPos + spanLength, 33);
				}
				
				// An explicit typeface wins. Otherwise, on display builds, italic takes precedence
				// over bold when both are set, and the remaining text gets the regular reading
				// typeface.
				if (tf != null) {
					TypefaceSpan tfSpan = new TypefaceSpan(tf);
					spannable.setSpan(tfSpan, startPos, startPos + spanLength, 33);
					
				} else if(textTyped) {
					if (italic && ReadingSettings.getInstance().italicTypeface != null) {
						TypefaceSpan tfSpan = new TypefaceSpan(ReadingSettings.getInstance().italicTypeface);
						spannable.setSpan(tfSpan, startPos, startPos + spanLength, 33);
						
					} else if(bold && ReadingSettings.getInstance().boldTypeface != null) {
						TypefaceSpan tfSpan = new TypefaceSpan(ReadingSettings.getInstance().boldTypeface);
						spannable.setSpan(tfSpan, startPos, startPos + spanLength, 33);
						
					} else {
						TypefaceSpan tfSpan = new TypefaceSpan(ReadingSettings.getInstance().regularTypeface);
						spannable.setSpan(tfSpan, startPos, startPos + spanLength, 33);
					}
				}
				
				// StyleSpan 2 is Typeface.ITALIC and 1 is Typeface.BOLD; the visible flag also
				// makes the text bold.
				if(italic) {
					StyleSpan styleSpan = new StyleSpan(2);
					spannable.setSpan(styleSpan, startPos, startPos + spanLength, 33);
				}
				
				if (bold || span.visible) {
					StyleSpan boldSpan = new StyleSpan(1);
					spannable.setSpan(boldSpan, startPos, startPos + spanLength, 33);
				}
				
				if (span.strikethrough) {
					StrikethroughSpan strikethroughSpan = new StrikethroughSpan();
					spannable.setSpan(strikethroughSpan, startPos, startPos + spanLength, 33);
				}
				
				// Sizes are in dip because the second argument is true; a size of 0 or less falls
				// back to the body size only on display builds.
				if (span.size > 0) {
					AbsoluteSizeSpan absSpan = new AbsoluteSizeSpan(span.size, true);
					spannable.setSpan(absSpan, startPos, startPos + spanLength, 33);
					
				} else if(textTyped) {
					AbsoluteSizeSpan absSpan = new AbsoluteSizeSpan(ReadingSettings.getInstance().bodySize, true);
					spannable.setSpan(absSpan, startPos, startPos + spanLength, 33);
				}
			}
		}
		
		return spannable;
	}

	/**
	 * Only spans covering offset 0 are examined, so an image starting later is not found.
	 */
	public final TextSpan firstImageSpan() {
		int i = 0;
		for(ArrayList spanAt = spansAt(0); i < spanAt.size(); ) {
			Object spanObj = spanAt.get(i++);
			TextSpan span = (TextSpan) spanObj;
			
			if ("1".equals(span.attributes.get("image"))) {
				return span;
			}
		}
		
		return null;
	}

	/**
	 * Same check as firstImageSpan, but it returns only whether a match exists.
	 */
	public final boolean hasImage() {
		boolean bool = false;
		int i = 0;
		ArrayList list = spansAt(0);
		
		for(int listSize = list.size(); i < listSize; ) {
			Object spanObj = list.get(i++);
			TextSpan span = (TextSpan) spanObj;
			
			if ("1".equals(span.attributes.get("image"))) {
				bool = true;
				break;
			}
		}
		
		return bool;
	}

	/**
	 * Removes every paragraph span. After the first removal it rescans from the start each time,
	 * because removing shifts the indices of the list being walked. Removal keeps the remaining
	 * order, so no re-sort is needed.
	 */
	public final void removeBlockSpans() {
		int i = 0;
		for(int spanSize = spans.size(); i < spanSize; ) {
			Object spanObj = spans.get(i++);
			TextSpan span = (TextSpan) spanObj;
			
			if (span.paragraph) {
				spans.remove(span);
				
				// remove the remaining paragraph spans, rescanning after each removal
				rescan:
				while (true) {
					int j = 0;
					
					for(int listSize = spans.size(); j < listSize; ) {
						spanObj = spans.get(j++);
						span = (TextSpan) spanObj;
						
						if(span.paragraph) {
							spans.remove(span);
							continue rescan;
						}
					}
					
					return;
				}
			}
		}
	}

	/**
	 * Replaces length characters at startIdx with the buffer's text and spans. Existing spans are
	 * adjusted first, over a snapshot because the loop adds and removes entries; then the buffer's
	 * spans are copied in, the list is sorted, and only then is the text edited.
	 */
	public final void replaceRange(AttributedString buffer, int startIdx, int length) {
		StringBuilder bufferText = buffer.text;
		ArrayList spanSnapshot = new ArrayList(spans);
		
		int i = 0;
		for(int listSize = spanSnapshot.size(); i < listSize; ) {
			Object spanObj = spanSnapshot.get(i++);
			TextSpan span = (TextSpan) spanObj;
			
			// Paragraph spans are reset to start at 0 and grow or shrink by the size change.
			// Example: length 20, replacing 5 chars with 3 gives 18.
			if (span.paragraph) {
				int paragraphLength = span.length - length + bufferText.length();
				span.start = 0;
				span.length = paragraphLength;
				
			} else {
				int traverseStart = span.start;
				
				// Whole-text marker spans stay as they are.
				if (traverseStart > 0 || span.length > 0) {
					if (traverseStart < startIdx) {
						int spanLen = span.length;
						int traverseEnd = traverseStart + spanLen;
						
						// A span ending before the edited range is left untouched.
						if (traverseEnd < startIdx) {
							continue;
						}
						
						// A span ending inside the range is cut at startIdx.
						if (traverseEnd < startIdx + length) {
							span.start = traverseStart;
							span.length = startIdx - traverseStart;
							
						} else {
							// A span covering the whole range keeps its part before the range, and
							// its part after the range becomes a new span placed after the
							// inserted text. Example: span [2,12), replacing 3 chars at 5 with 2
							// chars, becomes [2,5) plus a copy at [7,11). The inserted text is not
							// covered by the original span, even for a pure insertion inside it.
							span.start = traverseStart;
							span.length = startIdx - traverseStart;
							int remainingLength = spanLen - span.length - length;
							
							if (remainingLength > 0) {
								TextSpan newSpan = new TextSpan(span);
								newSpan.start = bufferText.length() + startIdx;
								newSpan.length = spanLen - span.length - length;
								spans.add(newSpan);
							}
						}
					} else {
						int sFlag = startIdx + length;
						
						// A span starting at or after the range end is shifted by the change in
						// length.
						if (traverseStart >= sFlag) {
							int start = traverseStart - length + bufferText.length();
							int spanLength = span.length;
							span.start = start;
							span.length = spanLength;
							
						} else {
							// A span lying wholly inside the range is removed; otherwise its tail
							// past the range is kept and moved to follow the inserted text.
							if (traverseStart + span.length <= sFlag) {
								spans.remove(span);
								
							} else {
								int start = bufferText.length() + startIdx;
								int spanLength = span.length - (sFlag - span.start);
								span.start = start;
								span.length = spanLength;
							}
						}
					}
				} else {
					continue;
				}
			}
		}
		
		i = 0;
		ArrayList buffSpans = buffer.spans;
		for(int spanSize = buffSpans.size(); i < spanSize; ) {
			Object spanObj = buffSpans.get(i++);
			TextSpan span = (TextSpan) spanObj;
			
			TextSpan newSpan = new TextSpan(span);
			
			// Buffer spans are copied and offset by startIdx; a whole-text marker becomes a span
			// over exactly the inserted text.
			if (span.start <= 0 && span.length <= 0) {
				newSpan.start = startIdx;
				newSpan.length = bufferText.length();
			} else {
				newSpan.start = span.start + startIdx;
				newSpan.length = span.length;
			}
			
			spans.add(newSpan);
		}
		
		sortSpans(false);
		String str = bufferText.toString();
		// The text changes last, because the span arithmetic above uses the old offsets and only
		// the buffer's length.
		text.replace(startIdx, startIdx + length, str);
		
		cachedSpannable = null;
		cachedPlainSpannable = null;
	}

	/**
	 * Replays the runs of visitRuns from last to first. The runs are gathered through the
	 * collector into targetSpans before the reversed pass, and nothing is emitted when there are
	 * no spans.
	 */
	public final void visitReversed(SpanSink paramSpanSink) {
		ArrayList targetSpans = new ArrayList();
		SpanCollector collector = new SpanCollector(targetSpans);
		
		if(!visitRuns(collector)) {
			return;
		}
		
		BoolRef flag = new BoolRef();
		
		for(int i = targetSpans.size() - 1; i >= 0; i--) {
			TextSpan span = (TextSpan) targetSpans.get(i);
			paramSpanSink.emit(span, flag);
			
			if(flag.value) {
				break;
			}
		}
	}

	/**
	 * Sorts the spans with the comparator built here; while batchDepth is positive, only a forced
	 * call sorts. subString and visitRuns treat the list as ordered by start.
	 */
	public final void sortSpans(boolean ignoreUpdateState) {
		if (!ignoreUpdateState && batchDepth > 0) {
			return;
		}
		
		androidx.constraintlayout.core.utils.ListSortComparator comparator = new androidx.constraintlayout.core.utils.ListSortComparator(3);
		spans.sort(comparator);
	}

	/**
	 * Returns the cached spannable for the mode, building and storing it on first use. The same
	 * object comes back until a mutator clears the cache, so callers share it.
	 */
	public final EditableText getSpannable(boolean forDisplay) {
		if (forDisplay && cachedSpannable != null) {
			return cachedSpannable;
		}
		
		if (!forDisplay && cachedPlainSpannable != null) {
			return cachedPlainSpannable;
		}
		
		EditableText spannable;
		
		if (forDisplay) {
			EditableText textName = buildSpannable(true);
			cachedSpannable = textName;
			spannable = textName;
		} else {
			EditableText textFile = buildSpannable(false);
			cachedPlainSpannable = textFile;
			spannable = textFile;
		}
		
		return spannable;
	}

	/**
	 * Copies the text [startIdx, startIdx + length) and every span overlapping it, shifted and
	 * clipped to the new string; out-of-range bounds make substring throw.
	 */
	public final AttributedString subString(int startIdx, int length) {
		if (batchDepth > 0) {
			sortSpans(true);
		}
		
		int endIdx = startIdx + length;
		AttributedString substringBuffer = new AttributedString(text.substring(startIdx, endIdx));
		int i = 0;
		int listSize = spans.size();
		
		while(i < listSize) {
			Object spanObj = spans.get(i++);
			TextSpan span = (TextSpan) spanObj;
			
			int spanEnd = span.start + span.length;
			// Spans ending at or before startIdx are skipped, and the loop ends at the first span
			// starting at or after the end.
			if (spanEnd > startIdx) {
				if (span.start >= endIdx) {
					break;
				}
				
				TextSpan newSpan = new TextSpan(span);
				newSpan.start = span.start - startIdx;
				newSpan.length = span.length;
				
				// clip spans that begin before the substring
				int clippedStart = newSpan.start >= 0 ? newSpan.start : 0;
				newSpan.length -= clippedStart - newSpan.start;
				newSpan.start = clippedStart;
				// The end is clipped too. Example: startIdx 5, length 4, span [3,8): start -2
				// becomes 0, length 5 becomes 3, and min(3, 4) keeps [0,3).
				newSpan.length = Math.min(newSpan.length, length - clippedStart);
				// addSpan re-sorts after each copy, because the new string is not batching.
				substringBuffer.addSpan(newSpan);
			}
		}
		
		return substringBuffer;
	}
	
	@Override
	public final String toString() {
		// Debug text: a header line, the text, then one line per span in list order.
		StringBuilder builder = new StringBuilder();
		builder.append("AttributedString:\n").append(text.toString()).append("\n");
		
		int i = 0;
		for(int spanSize = spans.size(); i < spanSize; ) {
			Object spanObj = spans.get(i++);
			TextSpan span = (TextSpan) spanObj;
			
			builder.append(span.toString()).append("\n");
		}
		
		return builder.toString();
	}
}
