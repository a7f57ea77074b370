/*
 * Writes the inline text spans of a run to an Exporter through renderText, and keeps a shared flag
 * recording whether the previous span was an image.
 */
package export;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import app.sync.DisplayUtils;

import markdown.AttributedString;
import markdown.SpanSink;
import markdown.TextSpan;
import app.util.BoolRef;

public final class InlineSpanHandler implements SpanSink {

                public InlineSpanHandler(Exporter renderer, AttributedString state, String text, AtomicBoolean imageFlag, String suffix, int depth) {
                        this.renderer = renderer;
                        this.state = state;
                        this.text = text;
                        this.imageFlag = imageFlag;
                        this.suffix = suffix;
                }
                public final Exporter renderer;
                public final AttributedString state;
                /**
                 * Text that each span's start and length are cut from.
                 */
                public final String text;
                public final AtomicBoolean imageFlag;
                public final String suffix;
                @Override
                public final void emit(TextSpan merged, BoolRef bx) {
                        HashMap<String, String> attr = merged.attributes;
                        boolean isMeta = "1".equals(attr.get("flag"));
                        // A flagged span writes nothing and resets imageFlag, so the span after it
                        // is not treated as following an image.
                        if (isMeta) {
                                imageFlag.set(false);
                                return;
                        }
                        String format = attr.get("format");
                        // image and link spans add no text here
                        if (!"image".equals(format) && !"link".equals(format)) {
                                // Cut by start and length, then spaces are normalised and every
                                // newline is removed.
                                String txt = text.substring(merged.start, merged.length + merged.start);
                                String cacheOfText = DisplayUtils.removeAll(DisplayUtils.normalizeSpaces(txt), "\n");

                                boolean isCommentBlock = "1".equals(attr.get("comment"));
                                boolean isDelete = "1".equals(attr.get("delete"));
                                boolean isBold = "bold".equals(format);
                                boolean isItalic = "italic".equals(format);
                                boolean isLink = "url".equals(format);
                                boolean isCode = "code".equals(format);
                                boolean isMarked = "marked".equals(format);

                                // Read before the update below, so afterImage tells renderText
                                // whether the previous span was an image.
                                boolean isImageFlag = imageFlag.get();

                                // suffix is passed on unchanged for every span; MarkdownExporter
                                // forwards it to writeSpan as the block format.
                                renderer.renderText(cacheOfText, suffix, isBold, isItalic, isLink, isCode, isCommentBlock, isDelete, isMarked, isImageFlag);
                        }

                        // Image spans set the flag even though they write nothing here; any other
                        // span clears it.
                        if ("image".equals(format)) imageFlag.set(true);
                        else imageFlag.set(false);                }
        }
