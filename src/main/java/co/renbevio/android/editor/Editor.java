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
import app.sync.FileNameHolder;
import app.sync.IntHolder;
import app.sync.ReadingSettings;

import app.markup.Element;
import app.markup.Node;
import app.markup.TextNode;
import app.editor.ui.EditableText;
import app.editor.ui.EditorHost;
import app.editor.ui.EditorTask;
import app.editor.ui.TextRange;

import markdown.MarkdownParser2;
import app.span.NumberMarginSpan;

import app.sheet.Sheet;
import app.sheet.TableDocument;

@SuppressLint("AppCompatCustomView")
public class Editor extends EditText implements EditorHost {
	public boolean inTableHead;
	public boolean hasHeadingStyle;
	public boolean inH1;
	public boolean inH2;
	public boolean inH3;
	public boolean inH4;
	public boolean inH5;
	public boolean inH6;
	public boolean inBlockquote;
	public boolean blockquoteLineStarted;
	public boolean inCodeBlock;
	public boolean allowEdits;
	public boolean inCode;
	public boolean inLink;
	public boolean autoContinue;
	public String linkHref;
	public String lastInput;
	public int ulDepth;
	public int lastCursor;
	public int listDepth;
	public boolean listItemStarted;
	public int lastWidth;
	public TableDocument markdownDocument;
	public int cursorWidth;
	public int colIndex;
	public StringBuilder cellText;
	public Sheet sheet = null;
	public final ArrayList blocks = new ArrayList<>();
	public TextPaint textPaint = null;
	public Paint backgroundPaint2 = null;
	public Paint linePaint = null;
	public boolean isLayoutDirty = false;
	public EditableText content = null;
	public final EditorTask editorTask = new EditorTask(this, 2);
	public int leftOffset;
	public boolean hasPendingFocus;
	public final ArrayList attachments;
	public boolean hasPendingEdit;
	public boolean allowSpanEdit;

	// Converts an HTML element and its children into the editor's markup text.
	public final void convertNode(Element el, StringBuilder sb, boolean escapeText, boolean stripImages) {
		String tag = el.tag.name.toLowerCase();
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
			} else if ("ul".equals(tag)) {
				++this.ulDepth;
			} else if ("li".equals(tag)) {
				++this.listDepth;
				trimTrailingMarkers(true, false, sb);
				this.listItemStarted = false;
			} else if ("blockcode".equals(tag)) {
				this.inCode = true;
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
												FileNameHolder assetName = new FileNameHolder();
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
														FileNameHolder displayName = new FileNameHolder();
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
					&& sb.length() > 0 && el.childNodes.size() > 0 && this.listDepth == 0) {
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

		if (!this.hasHeadingStyle && el.childNodes.size() > 0) {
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
					} else if (markerCounter >= 5 || position > range.start + range.end + 1) {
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
					if (position > range.start + range.end) {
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
}
