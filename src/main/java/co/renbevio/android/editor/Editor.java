/*
 * Turns a jsoup HTML tree into the editor's Markdown-like markup, keeps list markers in the text
 * consistent, and rebuilds on-screen decorations from spans. convertNode walks elements depth
 * first. The public fields near the top carry its state between recursive calls: an open tag sets
 * a flag, the children read it, and the matching close tag clears it. renumberLists edits the text
 * through deleteRange and replaceRange, and runs restyleVisibleText when something changed and
 * paintOnly is false. That pass holds lock, empties the shared decoration collections, attaches
 * spans from content to the editable text for a window around the viewport, and refills the
 * collections from the layout lines.
 */
package co.renbevio.android.editor;

import android.annotation.SuppressLint;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;
import android.widget.EditText;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import app.sync.AttachmentCache;
import app.sync.BitmapUtils;
import app.sync.DisplayUtils;
import app.sync.FileHolder;
import app.sync.TaggedText;
import app.sync.IntHolder;
import app.sync.ReadingSettings;

import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import app.editor.ui.EditableText;
import app.editor.ui.EditorHost;
import app.editor.ui.EditorTask;
import app.editor.ui.TextRange;

import markdown.MarkdownParser2;
import app.span.NumberMarginSpan;

import app.sheet.Sheet;
import app.sheet.TableDocument;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.view.ActionMode;
import java.util.HashMap;
import java.util.HashSet;
import app.ai.AiChatManager;
import app.editor.ui.AiBubble;
import app.editor.ui.AiMenuItem;
import app.editor.ui.AnchorIcon;
import app.editor.ui.BlockSeparator;
import app.editor.ui.BlockShape;
import app.editor.ui.BulletItem;
import app.editor.ui.CheckboxRegion;
import app.editor.ui.DividerLine;
import app.editor.ui.EditorActionTask;
import app.editor.ui.LabeledValue;
import app.editor.ui.SpanCacheEntry;
import app.span.AttachmentSpan;
import app.span.ChipSpan;
import app.span.HighlightSpan;
import app.span.PageSpan;
import app.span.TableDrawable;
import app.sync.MainHandler;
import app.sync.SheetDatabase;
import app.sync.TaskRunner;
import app.theme.ThemeManager;
import markdown.AiChatBlock;
import markdown.MarkdownUtils;
import markdown.TextSpan;

/**
 * This is an EditText that draws Markdown decorations: block shapes, gutter labels, bullets,
 * folds, guides, chat bubbles and page footers. They are computed from spans on content and
 * rebuilt for the area around the viewport.
 */
@SuppressLint("AppCompatCustomView")
public class Editor extends EditText implements EditorHost {
	/**
	 * Set while inside a thead element of the table being built. Any cell opened while it is set
	 * marks the table as having a header row.
	 */
	public boolean inTableHead;
	/**
	 * True while inside a style element. convertNode skips every child of an element while this is
	 * set, so style text never reaches the output.
	 */
	public boolean hasHeadingStyle;
	/**
	 * The six inH flags are set between a heading's open and close tags. While any of them is set,
	 * strong and b write no "**", and a p or div does not take the paragraph branch of the open
	 * phase.
	 */
	public boolean inH1;
	public boolean inH2;
	public boolean inH3;
	public boolean inH4;
	public boolean inH5;
	public boolean inH6;
	/**
	 * Set between blockquote tags. Together with blockquoteLineStarted, it decides when a "> "
	 * prefix is written.
	 */
	public boolean inBlockquote;
	/**
	 * Becomes true once "> " has been written for the current quoted line. A closing p or div
	 * clears it, so the next paragraph in the quote gets its own prefix.
	 */
	public boolean blockquoteLineStarted;
	/**
	 * Set inside a blockcode element, or inside a code element nested in pre. Text under it is
	 * appended raw, not passed through renderPlain.
	 */
	public boolean inCodeBlock;
	/**
	 * Inside code blocks, this records whether the current line already has its "`` " marker. It
	 * is cleared when the block opens, when a p or div closes, and when a text node inside pre
	 * ends with a newline.
	 */
	public boolean allowEdits;
	/**
	 * Set inside inline code, that is, a code element outside pre. A br inside it writes a
	 * backtick.
	 */
	public boolean inCode;
	/**
	 * Set between a tags. Text under it becomes link markup built from linkHref and lastInput.
	 */
	public boolean inLink;
	/**
	 * True while inside a pre element. It makes code elements open code blocks, and it keeps
	 * newlines in text nodes.
	 */
	public boolean autoContinue;
	/**
	 * The href attribute of the open link, passed through DisplayUtils.stripPrefix and stripSuffix
	 * with a double quote when it is not empty.
	 */
	public String linkHref;
	/**
	 * The title attribute of the open link, handled the same way as linkHref. A non-empty title
	 * forces link markup even when the link text equals the href.
	 */
	public String lastInput;
	/**
	 * Nesting depth of ul elements. Above zero, list items get "- ", preceded by one tab for each
	 * level beyond the first.
	 */
	public int ulDepth;
	/**
	 * Counts open ol elements. List items get numbers only when this is above zero and ulDepth is
	 * zero.
	 */
	public int lastCursor;
	/**
	 * Nesting depth of li elements. Above zero, headings and paragraphs skip trimTrailingMarkers,
	 * and quote and code-block line prefixes are not written.
	 */
	public int listDepth;
	/**
	 * Set once the current list item's dash or number has been written, so later child elements of
	 * the same li add no second marker.
	 */
	public boolean listItemStarted;
	/**
	 * Counter for the items of the current ordered list. It is set to 0 when an ol opens and
	 * incremented before each number is written, so items read 1., 2., and so on.
	 */
	public int lastWidth;
	/**
	 * The table being built inside a table element, or null outside one. While it is set,
	 * appendText drops text that is outside a cell.
	 */
	public TableDocument markdownDocument;
	/**
	 * Zero-based index of the current table row. It is -1 until the first tr opens.
	 */
	public int cursorWidth;
	/**
	 * Zero-based index of the current cell within its row. Each tr resets it to -1.
	 */
	public int colIndex;
	/**
	 * Buffer for the open cell's text. While it is non-null, appendText writes here instead of to
	 * the output builder.
	 */
	public StringBuilder cellText;
	public Sheet sheet = null;
    /**
     * This field and the collections after it up to pendingItems are cleared and refilled by each
     * restyle pass.
     */
    public final ArrayList blocks = new ArrayList<>();
	/**
	 * Its font metrics place the heading labels in the gutter.
	 */
	public TextPaint textPaint = null;
	public Paint backgroundPaint2 = null;
	public Paint linePaint = null;
	/**
	 * Set by renumberLists just before it deletes indent characters.
	 */
	public boolean isLayoutDirty = false;
	/**
	 * Source text whose spans drive both list renumbering and decoration. restyleVisibleText sets
	 * the same span objects on the view's editable text.
	 */
	public EditableText content = null;
	public final EditorTask editorTask = new EditorTask(this, 2);
	public int leftOffset;
	public boolean hasPendingFocus;
	public final ArrayList attachments;
	public boolean hasPendingEdit;
	/**
	 * True only while renumberLists walks and edits the list markers. It brackets those edits.
	 */
	public boolean allowSpanEdit;

	// Converts an HTML element and its children into the editor's markup text.
	public final void convertNode(Element el, StringBuilder sb, boolean escapeText, boolean stripImages) {
		// The work runs in three phases. The open tag sets state and writes prefixes, the children
		// are converted under that state, and the close tag writes suffixes and undoes the state.
		// The tag name is lower-cased, so H1 and h1 take the same branch. When escapeText is true,
		// no markup prefix or suffix is written, and text is appended as it is.
		String tag = el.tagName().toLowerCase();
		if ("style".equals(tag)) {
			this.hasHeadingStyle = true;
		} else if ("h1".equals(tag)) {
			// The six heading branches differ only in their flag and prefix: h1 writes "# " and h6
			// writes six hashes and a space. Inside a list item the prefix is still written; only
			// trimTrailingMarkers is skipped.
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
			// This sets a flag only; pre writes nothing itself. Code elements inside it become
			// code blocks, and its text nodes keep their newlines.
			this.autoContinue = true;
		} else if ("table".equals(tag)) {
			// A table nested inside an open table reuses the outer document, because a new one is
			// created only when none is open.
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
				// Each tr advances the row index and restarts the column index, so its first cell
				// becomes column 0.
				this.markdownDocument.ensureRows();
				++this.cursorWidth;
				this.colIndex = -1;
			}
		} else if (!"th".equals(tag) && !"td".equals(tag)) {
			if ("ol".equals(tag)) {
				// The counter is reset for each ol, so a new ordered list starts numbering at 1.
				++this.lastCursor;
				this.lastWidth = 0;
			} else if ("ul".equals(tag)) {
				++this.ulDepth;
			} else if ("li".equals(tag)) {
				// The marker for this item is written later, in the child step, once an element
				// with children is entered.
				++this.listDepth;
				trimTrailingMarkers(true, false, sb);
				this.listItemStarted = false;
			} else if ("blockcode".equals(tag)) {
				// blockcode opens a code block directly. allowEdits is false, so the first child
				// element with children writes a "`` " marker.
				this.inCodeBlock = true;
				trimTrailingMarkers(true, false, sb);
				this.allowEdits = false;
			} else if ("blockquote".equals(tag)) {
				this.inBlockquote = true;
				trimTrailingMarkers(true, false, sb);
				this.blockquoteLineStarted = false;
			} else if (!"p".equals(tag) && !"div".equals(tag)) {
				if (!"br".equals(tag) && !"br/".equals(tag)) {
					// strong and b write "**", em and i write "*", and s and strike write "~~".
					// The close phase writes the same marker again, and strong writes nothing
					// inside any heading.
					if (!"strong".equals(tag) && !"b".equals(tag)) {
						if (!"em".equals(tag) && !"i".equals(tag)) {
							if (!"s".equals(tag) && !"strike".equals(tag)) {
								if ("code".equals(tag)) {
									// Inside pre, code opens a code block instead of inline code,
									// and no backtick is written.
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
									// The rule is written only when markup is allowed. In escape
									// mode, hr produces nothing.
									if (!escapeText) {
										trimTrailingMarkers(true, false, sb);
										appendText("---\n", sb);
									}
								} else if ("a".equals(tag)) {
									this.inLink = true;
									// href and title are read from the a element itself. An empty
									// attribute stays empty and later becomes an empty field in
									// the link markup.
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
									// The showingsize attribute selects the display size for local
									// files only. Downloaded images always get the ReadingSettings
									// default.
									String assetName1 = el.attr("showingsize");
									if (!TextUtils.isEmpty(src)) {
										src = DisplayUtils.stripSuffix(DisplayUtils.stripPrefix(src, "\""), "\"");
										File imageFile;
										// A file URL must point to an existing file whose format
										// BitmapUtils can detect. Otherwise the image is dropped
										// and nothing is written.
										if (src.startsWith("file:///")) {
											imageFile = new File(URI.create(src));
											if (imageFile.isFile() && !TextUtils.isEmpty(BitmapUtils.detectImageFormat(imageFile))) {
												IntHolder origW = new IntHolder();
												IntHolder forcedH = new IntHolder();
												TaggedText assetName = new TaggedText();
												// storeFile fills the width, height and name holders
												// and returns the asset ID. An empty ID drops the
												// image.
												String assetID = AttachmentCache.getInstance().storeFile(imageFile, false, origW, forcedH, assetName);
												if (!TextUtils.isEmpty(assetID)) {
													int originalWidth = origW.value;
													int originalHeight = forcedH.value;
													// The markup holds four question-mark-separated
													// fields: asset ID, name, width x height, and size.
													// For ID a1, name p.png, 640 by 480 and size large,
													// the result is ![img:a1?p.png?640x480?large].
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
													// Only these four names are accepted. Any other
													// value, including a missing attribute, falls back
													// to the ReadingSettings size.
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
											// A remote image is downloaded into a temporary file.
											// A failed download writes nothing and leaves the file
											// as it is.
											imageFile = FileHolder.createTempFile();
											if (DisplayUtils.download(imageFile, src)) {
												String extension = BitmapUtils.detectImageFormat(imageFile);
												if (!TextUtils.isEmpty(extension)) {
													// The detected format is appended to the temporary
													// path as an extension before the file is stored.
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

														// The renamed file is deleted after storeFile,
														// whether or not an ID came back.
														targetFile.delete();
													}
												}

												// When the format was unknown or the rename failed,
												// the original temporary file still exists and is
												// removed here.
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
					// A br runs the closing form of trimTrailingMarkers. Inside inline code, it
					// also writes a backtick.
					trimTrailingMarkers(false, false, sb);
					if (this.inCode) {
						appendText("`", sb);
					}
				}
			} else if (!this.inH1 && !this.inH2 && !this.inH3 && !this.inH4 && !this.inH5 && !this.inH6 && !this.inCodeBlock && !this.inBlockquote
					&& sb.length() > 0 && el.childNodeSize() > 0 && this.listDepth == 0) {
				// A p or div outside headings, code blocks, quotes and lists, having children and
				// following earlier output, runs the opening form of trimTrailingMarkers. The
				// document's first paragraph skips this step because sb is still empty.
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
			// Each th or td advances the column. A cell beyond the widest row so far widens every
			// existing row. For example, with 2 columns and colIndex 2, one empty string is added
			// to each row and columnCount becomes 3.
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

			// Any cell inside thead sets the header row. Otherwise, a th in row 0 at column 1 or
			// later sets the header row, and a th in column 0 of a later row sets the header
			// column. A th at row 0, column 0 sets neither.
			if (this.inTableHead) {
				this.markdownDocument.hasHeaderRow = true;
			} else if ("th".equals(tag)) {
				if (this.cursorWidth == 0 && this.colIndex > 0) {
					this.markdownDocument.hasHeaderRow = true;
				} else if (this.colIndex == 0 && this.cursorWidth > 0) {
					this.markdownDocument.hasHeaderColumn = true;
				}
			}

			// Each cell gets a fresh buffer. appendText routes text here until the cell closes.
			this.cellText = new StringBuilder();
		}

		// Elements without children, such as img, hr and br, skip the marker and child steps, and
		// so do all elements inside style. The close phase below still runs for them.
		if (!this.hasHeadingStyle && el.childNodeSize() > 0) {
			// The item marker is written once per li, when its first element with children is
			// entered. ulDepth wins over an ordered list, so an ol nested in a ul still gets "- ".
			// At ulDepth 3, the marker is two tabs followed by "- ".
			if (this.listDepth > 0 && !this.listItemStarted) {
				if (!escapeText) {
					if (this.ulDepth > 0) {
						if (this.ulDepth > 1) {
							for (int i = 0; i < this.ulDepth - 1; ++i) {
								appendText("\t", sb);
							}
						}

						// The dash is appended straight to sb, while the tabs before it go through
						// appendText.
						sb.append("- ");
					} else if (this.lastCursor > 0) {
						// Numbering starts at 1 because lastWidth was zeroed when the ol opened.
						// The third item writes "3. ".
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

			// Children are converted in document order, with the state set above still in force.
			for (Node childNode : (List<Node>) el.childNodesCopy()) {
				if (childNode instanceof Element) {
					this.convertNode((Element) childNode, sb, escapeText, stripImages);
				} else if (childNode instanceof TextNode) {
					// Text directly under body keeps its newlines, loses tabs and carriage
					// returns, and is trimmed at both ends.
					if ("body".equals(tag)) {
						String src = ((TextNode) childNode).getWholeText().replace("\t", "").replace("\r", "");
						int start = 0;

						int end;
						int section;
						// This loop and the next trim whitespace from both ends one code point at
						// a time, so a surrogate pair is never split.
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
						// Link text becomes ![lnk:text?href?title], with each field passed through
						// DisplayUtils.escape. Link text equal to the href, with no title, is
						// written as plain text instead. Text directly under body does not check
						// stripImages here.
						if (this.inLink && (!text.equals(this.linkHref) || !TextUtils.isEmpty(this.lastInput))) {
							sb.append("![lnk:").append(DisplayUtils.escape(text)).append("?").append(DisplayUtils.escape(TextUtils.isEmpty(this.linkHref) ? "" : this.linkHref)).append("?").append(DisplayUtils.escape(TextUtils.isEmpty(this.lastInput) ? "" : this.lastInput)).append("]");
						} else if (escapeText) {
							appendText(text, sb);
						} else {
							// When markup is allowed, the text passes through
							// MarkdownParser2.renderPlain before appendText.
							appendText(MarkdownParser2.renderPlain(text, false), sb);
						}
					} else {
						String src;
						// Outside pre, newlines, tabs and carriage returns are removed and the
						// text is trimmed, so line breaks in the HTML source do not reach the
						// output.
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
							// Inside pre, only carriage returns are removed. Newlines and
							// whitespace at the edges stay.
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
										// A final empty segment only closes the line. allowEdits
										// is then cleared, so the next element with children
										// starts a fresh marker.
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

						// With stripImages, link text is written without link markup. Otherwise it
						// takes the same ![lnk:...] form as body text.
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

		// In the close phase, each flag set by the open tag is undone, so later siblings see the
		// outer state again.
		if ("style".equals(tag)) {
			this.hasHeadingStyle = false;
		} else if ("h1".equals(tag)) {
			this.inH1 = false;
			// A closing heading runs the closing form of trimTrailingMarkers outside lists. No
			// suffix is written, so headings in lists end without it.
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
			// Leaving pre ends newline-preserving text handling and makes code elements inline
			// again.
			this.autoContinue = false;
		} else if ("table".equals(tag)) {
			if (this.markdownDocument != null) {
				// The table markup starts on its own line. A newline is added first when sb is not
				// empty and DisplayUtils.endsWith("\n\n", sb) is false.
				if (!TextUtils.isEmpty(sb) && !DisplayUtils.endsWith("\n\n", sb)) {
					sb.append("\n");
				}

				// The whole table is written as one ![tbl:...] line holding the output of toJson.
				// The document is then dropped, so text after the table goes to sb again.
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
				// Closing an li lets the next li write its own marker.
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
								// Inside pre, closing code ends the code block. Outside pre, it
								// closes inline code with a backtick.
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
				// Closing a p or div ends the current quote and code lines, so the next paragraph
				// gets a fresh "> " or "`` " prefix.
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
		// Starting at range.start, the walk visits every margin marker up to the end of content.
		// It fixes jumps in unordered nesting and gaps in ordered numbering. It stops early once
		// it reaches a marker that needs no change under the limits below. A range starting at or
		// past the end of content does nothing.
		if (range.start < this.content.length()) {
			int currentDepth;
			// currentDepth holds the previous marker's level. -2 means the walk began at offset 0
			// or the previous marker was not unordered. -1 means the level is unknown, so the
			// first marker of a range in mid-document is checked against nothing.
			if (range.start == 0) {
				currentDepth = -2;
			} else {
				currentDepth = -1;
			}

			ArrayList spans = DisplayUtils.getSpans(this.content, range.start, this.content.length(), NumberMarginSpan.class);
			// Start offsets are collected up front because the edits below move later text. offset
			// carries the running shift, which maps each stored start to its current position.
			ArrayList starts = new ArrayList();
			for (Object item : spans) {
				starts.add(this.content.getSpanStart((NumberMarginSpan) item));
			}

			// allowSpanEdit brackets the whole walk and is cleared again before any restyle
			// starts.
			this.allowSpanEdit = true;
			int offset = 0;
			int lastNumber = -1;
			int markerCounter = 0;
			int orderedCounter = 0;
			int changed = 0;
			for (Object startItem : starts) {
				int position = (Integer) startItem + offset;
				// The marker is looked up again at the shifted position. A stored start with no
				// marker there is skipped.
				NumberMarginSpan span = this.findListSpanAt(position);
				if (span == null) {
					continue;
				}

				int number = span.markerType;
				String style = span.text;
				int nestLevel = span.level;
				int spanEnd = this.content.getSpanEnd(span);
				if (style.endsWith("unorderlist")) {
					// An item more than one level deeper than the previous one is pulled up to
					// exactly one level deeper by deleting the extra leading characters. With the
					// previous level 0 and this level 3, depth becomes 1, two characters at
					// position are deleted, and offset drops by 2.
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
					// The marker's own text, from its start to the span end, holds the number
					// followed by ". ". A marker that is only a newline is counted but never
					// renumbered, and lastNumber carries across it.
					String markerText = this.content.subSequence(position, spanEnd).toString();
					if (!markerText.equals("\n")) {
						// lastNumber advances only when a previous number exists. On a mismatch,
						// the digits before ". " are rewritten. After 9, a marker reading "3. "
						// becomes "10. ". The text grows by one character, so offset increases by
						// 1.
						if (lastNumber >= 0 && number != ++lastNumber) {
							int markerTextLength = markerText.indexOf(". ");
							if (markerTextLength > 0) {
								String newNumberText = String.valueOf(lastNumber);
								this.replaceRange(position, position + markerTextLength, newNumberText, true);
								offset += newNumberText.length() - markerTextLength;
								changed = 1;
							}
						} else {
							// The first item of a run, or an item already holding the expected
							// number, ends the walk once five ordered items have run in a row.
							// Otherwise it becomes the base for the next expected number.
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
			// A follow-up restyle runs only when the text changed and the caller asked for more
			// than painting.
			if (changed != 0 && !paintOnly) {
				this.restyleVisibleText();
			}
		}
	}

	// Inside a table, text goes to the current cell and is dropped outside a cell.
	public final void appendText(String text, StringBuilder sb) {
		// Output goes to the open cell first. Inside a table but outside any cell, text is
		// dropped. Outside tables it is appended to sb. Calls that append to sb directly skip this
		// routing.
		if (this.cellText != null) {
			this.cellText.append(text);
		} else if (this.markdownDocument == null) {
			sb.append(text);
		}
	}
    public boolean hasPendingUpdate;
    public boolean hasPendingLayout;
    /**
     * Rounded rectangles for quote, code and comment blocks, plus square highlight bands, in build
     * order.
     */
    public final ArrayList blockShapes = new ArrayList<>();
    /**
     * AI chat bubbles, keyed by the text of their chat block.
     */
    public final HashMap aiBubbles = new HashMap<>();
    /**
     * Page footer layouts keyed by page key. Both the line loop and the trailing-page step write
     * into it.
     */
    public final HashMap spanCache = new HashMap<>();
    /**
     * Menu buttons for AI bubbles and page footers.
     */
    public final ArrayList spanList = new ArrayList<>();
    /**
     * Maps the text of each margin marker inside a loaded page's name to that page's key.
     */
    public final HashMap spanMap = new HashMap<>();
    /**
     * Separator shapes for lines whose marker text ends in sep.
     */
    public final ArrayList blockList = new ArrayList<>();
    /**
     * Bullets for unordered list items whose marker is not numbered.
     */
    public final ArrayList bulletItems = new ArrayList<>();
    /**
     * List fold regions, keyed by the key they were created under, which may be a heading's key.
     */
    public final HashMap checkboxRegions = new HashMap<>();
    /**
     * Keys of the list folds created in the current pass.
     */
    public final HashSet pendingSpans = new HashSet<>();
    /**
     * Table icons, keyed by the start offset of the table span.
     */
    public final HashMap anchorIcons = new HashMap<>();
    /**
     * Guide lines drawn beside nested unordered list items.
     */
    public final ArrayList dividerLines = new ArrayList<>();
    /**
     * This holds spans from content that are currently attached to the editable text.
     */
    public final HashSet activeSpans2 = new HashSet<>();
    public final ArrayList pendingItems = new ArrayList<>();
    /**
     * Its font metrics place the quote-mark label.
     */
    public TextPaint quotePaint2 = null;
    /**
     * Its font metrics place the code label.
     */
    public TextPaint codePaint = null;
    /**
     * Only its height is used here, to place the comment block label.
     */
    public Bitmap boldIcon = null;
    /**
     * Its height centres bullets on a line, and half its width sets the x position of list guide
     * lines.
     */
    public Bitmap bulletIcon = null;
    public Bitmap checkedBitmap = null;
    /**
     * Its size places heading and list fold regions at the right edge.
     */
    public Bitmap collapsedBitmap = null;
    /**
     * Its width places table icons at the right edge.
     */
    public Bitmap expandedBitmap = null;
    /**
     * Added to the heading height when the heading label is placed.
     */
    public int headingInset = 0;
    /**
     * This is used as the label height when centring the quote mark. anchorEnd plays the same role
     * for the code label.
     */
    public int anchorStart = 0;
    public int anchorEnd = 0;
    /**
     * restyleVisibleText uses this as a pixel gap trimmed from block and highlight edges.
     */
    public int lastSelectionEnd = 0;
    /**
     * When set, the pass creates no list folds, no AI or page buttons and no table icons.
     */
    public boolean readOnly = false;
    /**
     * While true, restyleVisibleText builds nothing and retries after 6 ms, unless forceRefresh is
     * set.
     */
    public boolean layoutDirty = false;
    public boolean forceRefresh = false;
    public String pendingText = null;
    /**
     * Once set, this stays set through later passes. While it is set, each pass reposts
     * pendingRunnable.
     */
    public boolean dirty2 = false;
    /**
     * Posted 10 ms after a pass while dirty2 is set. Every completed pass cancels it first.
     */
    public final EditorTask pendingRunnable = new EditorTask(this, 2);
    public final EditorTask clearTask = new EditorTask(this, 3);
    public ActionMode actionMode = null;
    public boolean textChanged;
    /**
     * Chip spans that the next pass removes from the editable text before it attaches anything
     * else.
     */
    public final ArrayList activeSpans;
    /**
     * Holds the keys of unordered markers. A bullet whose key is present is marked as typed.
     */
    public final HashSet blockTypes;
    /**
     * Maps each unordered marker's text to its BulletItem for the current pass.
     */
    public final HashMap headingIndex;
    public TextPaint labelPaint;
    /**
     * Every restyle pass holds this lock for its whole run.
     */
    public final Object lock;
    /**
     * Left inset of block shapes and bubbles. It is also subtracted on the right, together with
     * endPadding.
     */
    public final int contentPadding;
    /**
     * Extra right inset for blocks. It is also the gap kept between footer buttons and page
     * content.
     */
    public final int endPadding;
    /**
     * Corner radius of quote, code and comment blocks. Highlights use 0.
     */
    public final int blockRadius;
    /**
     * Gap between the two right-aligned page footer buttons.
     */
    public final int buttonSpacing;
    /**
     * Horizontal step per list level on ordinary screens. It is also the base text indent of
     * unordered items, and ordered items use it as their level step on every screen.
     */
    public final int bulletIndent;
    /**
     * Step per list level for unordered items on large screens, as reported by
     * DisplayUtils.isLargeScreen.
     */
    public final int bulletIndentLarge;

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
                // The visible rectangle is in view coordinates, and every probe point below
                // derives from it.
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
                    // The span window also starts at a line start, so spans on a partly visible
                    // first line are included.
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
                    // While the view is disabled, spans past the window stay attached and no new
                    // spans are attached below. Markers are still collected and shapes are still
                    // built.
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
                    // markers maps the start offset of each line to the margin marker that begins
                    // there. The line loop reads it.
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
                            // Layout coordinates exclude padding, so the top padding is added to
                            // get view coordinates.
                            int lineTop = getLayout().getLineTop(line) + getPaddingTop();
                            int lineBottom = getLayout().getLineBottom(line) + getPaddingTop();
                            // This is the vertical trim applied to shape bottoms. On every line
                            // but the last, bottoms are pulled up by lastSelectionEnd. On the last
                            // line they are pushed down by the same amount. For example, with
                            // lastSelectionEnd 8 and lineBottom 500, a block ends at 492 on an
                            // inner line and at 508 on the last line.
                            int lineGap = line < getLineCount() - 1 ? lastSelectionEnd : -lastSelectionEnd;
                            // baseHeight is the height used to centre labels, bullets and folds on
                            // ordinary lines.
                            float baseHeight = MarkdownParser2.getInstance().baseHeight;
                            NumberMarginSpan marker = (NumberMarginSpan) markers.get(lineStart);
                            if (marker != null) {
                                String key = marker.text;
                                // blockEnd marks the end of the current marker's span. Unmarked
                                // lines that end within it count as continuation lines of that
                                // block.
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
                                                        // The separator's first coordinate is the middle of
                                                        // a baseHeight-tall line. With baseHeight 40 and
                                                        // lineTop 400, it is 420. Its bottom is lineBottom
                                                        // minus lastSelectionEnd.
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
                                                        // Folds sit at the right edge, one collapsedBitmap
                                                        // width inside the right padding. Heading folds are
                                                        // centred in the heading's height, not in
                                                        // baseHeight.
                                                        int foldX = getWidth() - getPaddingRight() - collapsedBitmap.getWidth();
                                                        int foldY = Math.round((headingHeight - collapsedBitmap.getHeight())
                                                                / 2.0F + top);
                                                        // The heading's fold is held for a list that may
                                                        // follow. It is not stored in checkboxRegions here.
                                                        headingFold = new CheckboxRegion(key, lineStart, foldX, foldY);
                                                        commentBlock = null;
                                                        codeBlock = null;
                                                        blankLine = 0;
                                                        listLevel = -1;
                                                        orderedNumber = -1;
                                                        quoteBlock = null;
                                                        // A new heading drops any older heading fold that a
                                                        // list might still have attached to.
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
                                                                    // Quote, code and comment blocks share one
                                                                    // horizontal extent: from contentPadding to the
                                                                    // width minus endPadding and contentPadding. With
                                                                    // width 1080 and both paddings 24, that is 24 to
                                                                    // 1032.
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
                                                                // A numbered unordered marker draws no bullet or
                                                                // fold, but it still sets textIndent and guide lines
                                                                // below.
                                                                if (!marker.numbered) {
                                                                    // The bullet x position is level times the indent.
                                                                    // For example, at level 2 with bulletIndent 40, that
                                                                    // is 80. Large screens use bulletIndentLarge.
                                                                    int bulletX = listLevel
                                                                            * (DisplayUtils.isLargeScreen() ? bulletIndentLarge : bulletIndent);
                                                                    float top = lineTop;
                                                                    int bulletY = Math.round((baseHeight - this.bulletIcon.getHeight())
                                                                            / 2.0F + top);
                                                                    BulletItem bullet = new BulletItem(key, listLevel, lineStart, bulletX,
                                                                            bulletY);
                                                                    bullet.typed = blockTypes.contains(key);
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
                                                                            foldY = headingFold.top;
                                                                        } else {
                                                                            key = lastHeadingFold.text;
                                                                            foldStart = lastHeadingFold.start;
                                                                            foldY = lastHeadingFold.top;
                                                                        }
                                                                        int foldX = getWidth() - getPaddingRight()
                                                                                - collapsedBitmap.getWidth();
                                                                        listFold = new CheckboxRegion(key, foldStart, foldX, foldY);
                                                                        checkboxRegions.put(key, listFold);
                                                                        // The fold's key is recorded, which may be the
                                                                        // heading's key when the fold attached to a heading.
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
                                                                        * (DisplayUtils.isLargeScreen() ? bulletIndentLarge : bulletIndent);
                                                                textIndent = bulletIndent + levelIndent;
                                                                // Continues the guide lines of the enclosing levels down to this item.
                                                                if (listLevel > 0 && lastListLevel < listLevel) {
                                                                    // Guides for each level up to the previous item's
                                                                    // level start at the bottom of the previous list
                                                                    // line, linking this item to the one above. With the
                                                                    // previous item at level 0 ending at 300, a level 1
                                                                    // item draws guide 0 from 300 minus the gap down to
                                                                    // this line's bottom.
                                                                    for (int guide = 0; guide <= lastListLevel; guide++) {
                                                                        int guideX = (DisplayUtils.isLargeScreen() ? bulletIndentLarge
                                                                                : bulletIndent) * guide + this.bulletIcon.getWidth() / 2;
                                                                        int guideTop = lastListBottom - lastSelectionEnd;
                                                                        DividerLine divider = new DividerLine(guideX, guideTop, guideX,
                                                                                lineBottom - lineGap);
                                                                        dividerLines.add(divider);
                                                                    }
                                                                }
                                                                // These carry the list run forward: the next item
                                                                // compares its level with this one and starts its
                                                                // guides at this bottom. headingFold is cleared, so
                                                                // only the first list item after a heading can
                                                                // attach to it directly.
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
                                                                // Ordered items step by bulletIndent on every
                                                                // screen, unlike unordered items.
                                                                int levelIndent = listLevel * bulletIndent;
                                                                int digitWidth = MarkdownParser2.digitHeight;
                                                                // Room is left for the number plus three digit
                                                                // widths, plus the level offset. For example, for
                                                                // "12" at level 1 with digitHeight 20 and
                                                                // bulletIndent 40, that is 5 × 20 + 40 = 140.
                                                                // listLevel is then reset, so ordered items draw no
                                                                // guide lines.
                                                                textIndent = (number.length() + 3) * digitWidth + levelIndent;
                                                                // orderedNumber marks the line as inside an ordered
                                                                // item, so its continuation lines keep textIndent.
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
                                                                // Lines with any other marker type take the parser's
                                                                // default listIndent.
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
                                                            // Code blocks use the theme background colour and
                                                            // the "</>" label. Comment blocks below use the text
                                                            // colour and the "%%" label.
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
                                // A zero-length line within the marker's range closes every open
                                // block and list, ending the run.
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
                                    if (DisplayUtils.isLargeScreen()) {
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
                            // Highlights are built line by line, so a highlight covering three
                            // lines gives three separate bands.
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
                                        // textIndent, taken from this line's marker or
                                        // continuation state, is added so the band starts past the
                                        // indent.
                                        highlightLeft = Math.round(getLayout().getLineLeft(line)) + textIndent
                                                + getPaddingStart();
                                    } else {
                                        highlightLeft = Math.round(getLayout().getPrimaryHorizontal(spanStart))
                                                + getPaddingStart();
                                    }
                                    // A highlight that runs on past this line reaches the line's
                                    // right edge. Otherwise it ends at its last character.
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
                                                int buttonSize = DisplayUtils.dp(28.0F);
                                                // Thinking rows centre the button in the whole line.
                                                // Other rows centre it in the upper half.
                                                int buttonTop = attachment.model.thinking
                                                        ? Math.round((lineHeight - buttonSize) / 2.0F + (lineTop - lastSelectionEnd))
                                                        : Math.round((lineHeight / 2.0F - buttonSize) / 2.0F
                                                        + (lineTop - lastSelectionEnd));
                                                AiChatBlock model = attachment.model;
                                                String text = model.text;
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
                                                AiChatBlock model2 = attachment.model;
                                                String text2 = model2.text;
                                                int areaTop2 = lineTop - lastSelectionEnd;
                                                boolean thinking2 = model2.thinking;
                                                Context context2 = getContext();
                                                AiMenuItem menuItem2 = new AiMenuItem(text2, -2, buttonTop, buttonBottom,
                                                        areaTop2, areaBottom, context2);
                                                menuItem2.offset = (menuItem2.totalWidth = menuItem.offset - DisplayUtils.dp(5.0F))
                                                        - menuItem2.measureWidth();
                                                this.spanList.add(menuItem2);
                                                // The second button's left edge is passed to the
                                                // bubble as menuLeft. Without buttons, menuLeft is
                                                // 0.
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
                                            // Bubbles are keyed by chat text, so equal texts share
                                            // one entry.
                                            aiBubbles.put(attachment.model.text, bubble);
                                        } else {
                                            if (chipSpan instanceof PageSpan) {
                                                PageSpan page = (PageSpan) chipSpan;
                                                if (!chipSpan.hidden) {
                                                    int spanStart = this.content.getSpanStart(page);
                                                    int spanEnd = this.content.getSpanEnd(page);
                                                    int newlineBefore;
                                                    // newlineBefore counts the one newline allowed
                                                    // between the page name and its span.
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
                                                            // The block top comes from the line holding the
                                                            // start of the name, which can lie above the span's
                                                            // line.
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
                                                            int footerHeight = DisplayUtils.dp(50.0F)
                                                                    + Math.round(MarkdownParser2.getInstance().defaultPadding / 2.0F);
                                                            int menuRight;
                                                            // Hidden pages and read-only mode get no buttons,
                                                            // and menuRight is then the right edge.
                                                            if (!page.hidden && !readOnly) {
                                                                int buttonSize = DisplayUtils.dp(28.0F);
                                                                int footerBottom = lineBottom - lineGap;
                                                                int buttonTop = Math.round((footerHeight - buttonSize) / 2.0F
                                                                        + (footerBottom - footerHeight));
                                                                AiMenuItem firstItem;
                                                                int firstWidth;
                                                                // The left button exists only for pages that are not
                                                                // loaded. It starts at paddingStart, and later takes
                                                                // the common button width.
                                                                if (!page.isLoaded()) {
                                                                    String pageKey = page.getKey();
                                                                    page.isLoaded();
                                                                    Context context = getContext();
                                                                    firstItem = new AiMenuItem(pageKey, 0, buttonTop,
                                                                            buttonTop + buttonSize, blockTop, footerBottom, context);
                                                                    firstItem.offset = paddingStart;
                                                                    firstItem.totalWidth = firstItem.measureWidth() + paddingStart;
                                                                    this.spanList.add(firstItem);
                                                                    firstWidth = firstItem.measureWidth();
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
                                                                int widest = Math.max(firstWidth, secondItem.measureWidth());
                                                                String pageKey2 = page.getKey();
                                                                page.isLoaded();
                                                                Context context2 = getContext();
                                                                AiMenuItem thirdItem = new AiMenuItem(pageKey2, 1, buttonTop,
                                                                        buttonBottom, blockTop, footerBottom, context2);
                                                                this.spanList.add(thirdItem);
                                                                int buttonWidth = Math.max(widest, thirdItem.measureWidth());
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
                                                                    // MarkdownUtils.stripListMarker and UiHelpers.trimWhitespace. On a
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
                                                            // blockStart includes the newline before the span,
                                                            // so the entry covers it.
                                                            int blockStart = spanStart - newlineBefore;
                                                            AiChatBlock source = page.source;
                                                            String description = source.description;
                                                            String emptyDefault = SheetDatabase.databaseKey;
                                                            String descriptionText = description != null ? description : "";
                                                            String query = source.query;
                                                            String queryText = query != null ? query : "";
                                                            SpanCacheEntry entry = new SpanCacheEntry(entryKey, entryLeft, blockTop,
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
                                                            ? -lastSelectionEnd - DisplayUtils.dp(4.0F)
                                                            : -lastSelectionEnd;
                                                    int iconTop = getLayout().getLineTop(lineForOffset) + getPaddingTop()
                                                            - iconGap;
                                                    int iconLeft = getWidth() - getPaddingRight() - expandedBitmap.getWidth();
                                                    String title = table.table.title;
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
                        // Unlike the line loop, this step posts no tasks. Hidden pages get entries
                        // without buttons, and a page whose name no longer matches is skipped
                        // without any follow-up.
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
                                        // The entry bottom comes from the line holding the span
                                        // start, where the line loop used its current line.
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
                                        int footerHeight = DisplayUtils.dp(50.0F)
                                                + Math.round(MarkdownParser2.getInstance().defaultPadding / 2.0F);
                                        int menuRight;
                                        if (!page.hidden && !readOnly) {
                                            int buttonSize = DisplayUtils.dp(28.0F);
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
                                                firstItem.totalWidth = firstItem.measureWidth() + paddingStart;
                                                this.spanList.add(firstItem);
                                                firstWidth = firstItem.measureWidth();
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
                                            int widest = Math.max(firstWidth, secondItem.measureWidth());
                                            String pageKey2 = page.getKey();
                                            page.isLoaded();
                                            Context context2 = getContext();
                                            AiMenuItem thirdItem = new AiMenuItem(pageKey2, 1, buttonTop, buttonBottom,
                                                    blockTop, footerBottom, context2);
                                            this.spanList.add(thirdItem);
                                            int buttonWidth = Math.max(widest, thirdItem.measureWidth());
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
                                        SpanCacheEntry entry = new SpanCacheEntry(entryKey, entryLeft, blockTop, entryRight,
                                                entryBottom, paddingStart, footerTop, menuRight, entryBottom, indent, rightEdge,
                                                loaded, nameStart, spanEnd, blockStart, spanEnd, nameStart, nameEnd, name,
                                                descriptionText, queryText);
                                        this.spanCache.put(page.getKey(), entry);
                                    }
                                }
                            }
                        }
                    }
                    // The collections were all rebuilt, so the view is redrawn once per completed
                    // pass.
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
}
