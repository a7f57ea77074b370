/*
 * Turns span-annotated editable text into a measured tree of diagram nodes. The constructors call
 * loadFromText, which walks backward from the cursor to the span whose tag equals the anchor key.
 * It records page-span labels in headingLinks and builds a forest of list-item TreeNodes in
 * rootBlocks, using each item's level. layoutRoot then measures reference text sizes and wraps the
 * heading in a root ElbowEdge. It turns rootBlocks into child edges through buildBlocks and
 * measureBlock, runs the chosen layout, and merges linked node bounds into headingRects.
 * measureBlock reads the width and height fields that layoutRoot sets first, so layoutRoot must
 * run before it.
 */
package app.diagram.edge;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.util.Size;
import android.util.SizeF;

import androidx.exifinterface.media.ExifInterface;

import co.renbevio.android.wm_Application;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import app.ai.AiChatManager;
import app.editor.ui.EditableText;
import app.editor.ui.TextRange;
import app.span.NumberMarginSpan;
import app.span.PageSpan;
import app.sync.AttachmentCache;
import app.sync.DisplayUtils;
import app.sync.EventTask;
import app.sync.ReadingSettings;
import app.sync.TaskRunner;
import app.sync.AccountManager;
import markdown.LabelPair;
import markdown.MarkdownUtils;

import pro.renbevio.android.R;

/**
 * Converts a Markdown message into a layout tree and measures it.
 * Extracts the heading, builds the label hierarchy from outline items,
 * runs the layout algorithm, and produces ready-to-render geometry.
 */
public final class MessageLayout
{
    public final String contentTag;
    /**
     * Set to null by loadFromText when there is nothing to show or the anchor is missing;
     * layoutRoot then returns null, and the copy constructor skips loading.
     */
    public EditableText text;
    public final String anchorKey;
    /**
     * Starting offset for the anchor search; after a successful load it holds the start of the
     * matched anchor span.
     */
    public int cursor;
    /**
     * False from the first constructor and true from the copy constructor; when true, fixed pixel
     * values replace dp conversions and text is measured as a single line.
     */
    public final boolean compact;
    /**
     * Set by measureBlock when a label shows the AI status text instead of content; the copy
     * constructor carries it over.
     */
    public boolean thinking;

    /**
     * Widths of the reference string at the three text tiers; measureBlock uses them as wrap
     * limits for orientation 0, orientation 1, and every other orientation.
     */
    public float maxWidthLarge;
    public float maxWidthMedium;
    public float maxWidthSmall;
    /**
     * Heights of the same reference string per tier; measureBlock uses them as the minimum content
     * height of a label.
     */
    public float heightLarge;
    public float heightMedium;
    public float heightSmall;
    /**
     * Maps a page span's source.alt to the tags of the NumberMarginSpans found in the label text
     * just before that span.
     */
    public final HashMap headingLinks = new HashMap();
    /**
     * Maps the same keys as headingLinks to one rectangle enclosing every laid-out node whose
     * title is in that key's list; cleared and rebuilt on each layoutRoot call.
     */
    public final HashMap headingRects = new HashMap();
    public final ArrayList linkIds = new ArrayList();  // item tags found inside page-span labels
    /**
     * Top-level TreeNodes of the list outline built by loadFromText; layoutRoot passes them to
     * buildBlocks.
     */
    public final ArrayList rootBlocks = new ArrayList();

    /**
     * True only when both a heading text and a heading key were found; becomes the root's marked
     * flag.
     */
    public boolean hasHeading;
    public String heading;
    public String headingKey;
    /**
     * Every node kept during one layoutRoot run, with the root first and then children as
     * buildBlocks accepts them.
     */
    public final ArrayList<TreeNode> allBlocks = new ArrayList<>();
    public TextRange headingRange;  // range of heading block

    /**
     * Loads at once, so content must be non-null: loadFromText calls text.length() before any null
     * check.
     */
    public MessageLayout(int position, String tag, String marker, EditableText content) {
        contentTag = tag;
        text = content;
        anchorKey = marker;
        cursor = position;
        compact = false;
        thinking = false;
        hasHeading = false;
        heading = null;
        headingKey = null;
        headingRange = null;
        loadFromText();
    }

    /**
     * Shares the other instance's EditableText but rebuilds the outline with compact on, so list
     * items containing "![ait:" are dropped and measurement uses the compact sizes.
     */
    public MessageLayout(MessageLayout other) {
        contentTag = other.contentTag;
        text = other.text;
        anchorKey = other.anchorKey;
        cursor = other.cursor;
        compact = true;
        thinking = other.thinking;
        hasHeading = false;
        heading = null;
        headingKey = null;
        headingRange = null;
        if (text != null) loadFromText();
    }

    /**
     * Recursively converts the given outline items into layout nodes.
     * Returns null when the list is null. An enabled item marks the parent
     * hidden and ends the list with the nodes built so far.
     */
    public final ArrayList buildBlocks(ArrayList spans, TreeNode treeNode, int level, int layoutType)
    {
        // A null list gives null, so a parent with no source children keeps null as its children
        // list.
        if (spans == null) return null;

        // Holds only edges that measureBlock accepted; rejected ones are left out of both this
        // list and allBlocks.
        ArrayList result = new ArrayList();
        Iterator items = spans.iterator();
        // The count is read once and the iterator advances once per step, so the list must not
        // change during the loop.
        for (int i = 0, count = spans.size(); i < count; ++i) {
            TreeNode node = (TreeNode)items.next();
            if (node.enabled) {
                treeNode.hidden = true;
                return result;
            }
            ElbowEdge edge;
            // layoutType picks the edge style passed last: 1 gives 0, 2 gives 2, 3 gives 3, 4
            // gives 4, 5 gives 1, and anything else gives 0. This matches the root that layoutRoot
            // builds, so all nodes share one style.
            if (layoutType == 1) {
                edge = new ElbowEdge(node.title, node.start, node.end, node.label, node.tag, level, node.hidden, compact, 0);
            } else if (layoutType == 2) {
                edge = new ElbowEdge(node.title, node.start, node.end, node.label, node.tag, level, node.hidden, compact, 2);
            } else if (layoutType == 3) {
                edge = new ElbowEdge(node.title, node.start, node.end, node.label, node.tag, level, node.hidden, compact, 3);
            } else if (layoutType == 4) {
                edge = new ElbowEdge(node.title, node.start, node.end, node.label, node.tag, level, node.hidden, compact, 4);
            } else if (layoutType == 5) {
                edge = new ElbowEdge(node.title, node.start, node.end, node.label, node.tag, level, node.hidden, compact, 1);
            } else {
                edge = new ElbowEdge(node.title, node.start, node.end, node.label, node.tag, level, node.hidden, compact, 0);
            }
            // Every child edge is marked; only the root's mark depends on hasHeading.
            edge.marked = true;
            edge.parent = treeNode;
            // Measured before its children are built; children get level + 1 and this edge as
            // their parent.
            boolean measured = measureBlock(edge);
            // A hidden flag copied from the source node stops descent, so none of its subtree is
            // laid out.
            if (!edge.hidden && node.children != null && !node.children.isEmpty()) {
                edge.children = (buildBlocks(node.children, edge, level + 1, layoutType));
            }
            if (measured) {
                result.add(edge);
                allBlocks.add(edge);
            }
        }
        return result;
    }

    public final void addHeadingRects(TreeNode node) {
        // Margin added around each node's box: 10 px in compact mode, 5 dp otherwise.
        int padding = compact ? Math.round(10.0f) : DisplayUtils.dpToPx(5.0f, true);
        // Checks each linked key and stops at the first whose list holds this node's title, so a
        // node grows at most one rectangle; HashMap iteration order decides which one.
        Iterator keys = headingLinks.keySet().iterator();
        while (keys.hasNext()) {
            String headingKey = (String)keys.next();
            ArrayList links = (ArrayList)headingLinks.get(headingKey);
            if (links == null || !links.contains(node.title)) continue;
            RectF rect = (RectF)headingRects.get(headingKey);
            if (rect != null) {
                // Grows the existing rectangle to cover the padded node. For example, rect
                // (0,0,100,50), a node with left 120, top 10, bottom 40, width 60 and padding 10
                // gives (0,0,190,50).
                rect = new RectF(Math.min(rect.left, node.bounds.left - padding), Math.min(rect.top, node.bounds.top - padding), Math.max(rect.right, node.bounds.left + node.size.getWidth() + padding), Math.max(rect.bottom, node.bounds.bottom + padding));
            } else {
                // The first matching node starts the rectangle: its padded box, with the right
                // edge taken from size width and the bottom from top plus bounds height.
                rect = new RectF(node.bounds.left - padding, node.bounds.top - padding, node.bounds.left + node.size.getWidth() + padding, node.bounds.top + node.bounds.height() + padding);
            }
            headingRects.put(headingKey, rect);
            break;
        }
        // Recurses depth-first so every node below the root is checked against the links.
        if (node.children != null && !node.children.isEmpty()) {
            Iterator children = node.children.iterator();
            while (children.hasNext()) {
                this.addHeadingRects((TreeNode)children.next());
            }
        }
    }

    public final void loadFromText()
    {
        // Reset here so the defaults near the end apply whenever no heading span is found.
        heading = null;
        headingKey = null;
        // Posts event 9 on the "main" runner and leaves text null, which makes layoutRoot return
        // null.
        if (text.length() == 0 || cursor >= text.length()) {
            text = null;
            TaskRunner.execute("main", new EventTask(9));
            return;
        }
        // Start of -1 marks that no span has matched yet; the backward walk below starts from this
        // range's start.
        TextRange headingSpan = new TextRange(-1, 0);
        String headingLabel;
        // Looks for a NumberMarginSpan covering the character at the cursor; its tag is the first
        // candidate compared with anchorKey.
        List matches = DisplayUtils.getSpans(text, cursor, cursor + 1, NumberMarginSpan.class);
        if (matches.isEmpty()) {
            headingLabel = "";
        } else {
            NumberMarginSpan headingStart = (NumberMarginSpan)matches.get(0);
            headingLabel = headingStart.text;
            int spanBegin = text.getSpanStart(headingStart);
            int spanEnd = text.getSpanEnd(headingStart);
            headingSpan = new TextRange(spanBegin, spanEnd - spanBegin);
        }
        // Walks backward one span at a time. Each step moves the cursor to one before the current
        // range start and looks for a span covering that position up to the range start. If none
        // covers it, the range collapses to zero length at the cursor, so the next step moves one
        // more character back. For example, with the cursor at 50 inside span [40,60) whose tag
        // differs, the next search covers [39,40).
        while (!anchorKey.equals(headingLabel)) {
            if ((cursor = headingSpan.start - 1) < 0) {
                cursor = -1;
                break;
            }
            List matches2 = DisplayUtils.getSpans(text, cursor, headingSpan.start, NumberMarginSpan.class);
            if (matches2.isEmpty()) {
                headingSpan = new TextRange(cursor, 0);
                continue;
            }
            NumberMarginSpan headingStart2 = (NumberMarginSpan)matches2.get(0);
            headingLabel = headingStart2.text;
            int startOfMatch = text.getSpanStart(headingStart2);
            int endOfMatch = text.getSpanEnd(headingStart2);
            headingSpan = new TextRange(startOfMatch, endOfMatch - startOfMatch);
        }
        if (cursor < 0) {
            // anchor not found
            text = null;
            // Event 10 is posted, and the null text makes layoutRoot return null.
            TaskRunner.execute("main", new EventTask(10));
            return;
        }
        // All later span scans start at the matched anchor span, so nothing before it enters the
        // diagram.
        cursor = headingSpan.start;
        TextRange titleRange = new TextRange(-1, 0);
        // Cleared before rebuilding so repeated loads do not pile up nodes or links; headingRects
        // is cleared in layoutRoot instead.
        rootBlocks.clear();
        headingLinks.clear();
        linkIds.clear();
        allBlocks.clear();
        // A page span's label is expected to sit directly before it, optionally with one newline
        // between. For example, name length 4 with the span at 10 and '\n' at 9 gives the label
        // range [5,9).
        List pageSignatures = DisplayUtils.getSpans(text, cursor, text.length(), PageSpan.class);
        if (!pageSignatures.isEmpty()) {
            Iterator entries = pageSignatures.iterator();
            while (entries.hasNext()) {
                PageSpan entry = (PageSpan)entries.next();
                int entryStart = this.text.getSpanStart(entry);
                boolean adjust = entryStart > 0 && this.text.charAt(entryStart - 1) == '\n';
                // Skips spans with too little text before them to hold the name.
                if (entryStart < entry.getName().length() + (adjust ? 1 : 0)) continue;
                int labelStart = entryStart - entry.getName().length() - (adjust ? 1 : 0);
                int labelEnd = labelStart + entry.getName().length();
                String labelText = this.text.subSequence(labelStart, labelEnd).toString();
                // The text found there must equal the name exactly; otherwise the span gives no
                // links.
                if (!entry.getName().equals(labelText)) continue;
                // Each overlapping span tag goes both to this entry's list and to the shared
                // linkIds. A later span with the same alt key replaces the earlier list.
                ArrayList collectedIds = new ArrayList();
                List entryMatches = DisplayUtils.getSpans(this.text, labelStart, labelEnd, NumberMarginSpan.class);
                if (!entryMatches.isEmpty()) {
                    Iterator headers = entryMatches.iterator();
                    while (headers.hasNext()) {
                        NumberMarginSpan header = (NumberMarginSpan)headers.next();
                        collectedIds.add(header.text);
                        linkIds.add(header.text);
                    }
                }
                headingLinks.put(entry.source.alt, collectedIds);
            }
        }
        // Scans the outline spans from the anchor to the end of the text, in the order returned.
        List nodes = DisplayUtils.getSpans(text, cursor, text.length(), NumberMarginSpan.class);
        if (!nodes.isEmpty()) {
            boolean nextIsHeading = false;
            TreeNode currentNode = null;
            Iterator iterator = nodes.iterator();
            while (iterator.hasNext()) {
                NumberMarginSpan nodeRange = (NumberMarginSpan)iterator.next();
                int nodeStart = text.getSpanStart(nodeRange);
                int nodeEnd = text.getSpanEnd(nodeRange);
                String nodeTag = nodeRange.text;
                int nodeLevel = nodeRange.level;
                // The anchor span with a tag ending in "heading" becomes the title: its trailing
                // newline and heading prefix are removed. The flag allows one following
                // one-character span to be skipped.
                if (nodeTag.equals(headingLabel) && nodeTag.endsWith("heading")) {
                    heading = DisplayUtils.stripSuffix(text.subSequence(nodeStart, nodeEnd).toString(), "\n");
                    heading = MarkdownUtils.stripHeadingPrefix(heading);
                    headingKey = nodeTag;
                    titleRange = new TextRange(nodeStart, nodeEnd - nodeStart);
                    nextIsHeading = true;
                    continue;
                }
                // Compact mode leaves out list items that contain an "![ait:" marker.
                if (nodeTag.endsWith("unorderlist")) {
                    String nodeLabel = DisplayUtils.stripSuffix(text.subSequence(nodeStart, nodeEnd).toString(), "\n");
                    if (nodeLabel.contains("![ait:") && compact) continue;
                    // Placement compares this span's level with the previous node's orientation
                    // field.
                    TreeNode newNode = new TreeNode(nodeRange.text, nodeStart, nodeEnd, nodeLabel, nodeLabel, nodeRange.level, nodeRange.numbered, compact);
                    nextIsHeading = false;
                    if (currentNode != null) {
                        // Same value: the new node becomes a sibling under the same parent, or a
                        // root when the previous node has none.
                        if (nodeLevel == currentNode.orientation) {
                            if (currentNode.parent != null) {
                                newNode.parent = currentNode.parent;
                                if (newNode.parent.children == null) {
                                    ArrayList parentChildren = new ArrayList();
                                    parentChildren.add(newNode);
                                    newNode.parent.children = parentChildren;
                                } else {
                                    newNode.parent.children.add(newNode);
                                }
                            } else {
                                rootBlocks.add(newNode);
                            }
                        } else if (nodeLevel > currentNode.orientation) {
                            newNode.parent = currentNode;
                            if (currentNode.children == null) {
                                ArrayList childList = new ArrayList();
                                childList.add(newNode);
                                currentNode.children = childList;
                            } else {
                                currentNode.children.add(newNode);
                            }
                        } else {
                            // Smaller value: climbs until a node with a smaller value is found and
                            // attaches there, or adds a root if none exists. For levels 1, 2, 3
                            // then 2, the climb passes the level-2 node and attaches to the
                            // level-1 node.
                            TreeNode lastNode;
                            for (lastNode = currentNode; lastNode != null && lastNode.orientation >= nodeLevel; lastNode = lastNode.parent) {
                            }
                            if (lastNode != null) {
                                newNode.parent = lastNode;
                                if (newNode.parent.children == null) {
                                    ArrayList childList2 = new ArrayList();
                                    childList2.add(newNode);
                                    newNode.parent.children = childList2;
                                } else {
                                    newNode.parent.children.add(newNode);
                                }
                            } else {
                                rootBlocks.add(newNode);
                            }
                        }
                    } else {
                        rootBlocks.add(newNode);
                    }
                    // The newest item is the reference point for placing the next one.
                    currentNode = newNode;
                    continue;
                }
                // Skips only one single-character span directly after the title, and only once.
                if (nextIsHeading && nodeEnd - nodeStart == 1) {
                    nextIsHeading = false;
                    continue;
                }
                // Any other span ends the scan, so the outline stops at the first content that is
                // not a list item.
                break;
            }
        }
        // Without a heading text or key, the default title string or the key
        // "DEFTITLE_unorderlist" is used and hasHeading is cleared.
        hasHeading = true;
        if (heading == null) {
            heading = wm_Application.getResourceString(R.string.default_title);
            hasHeading = false;
        }
        if (headingKey == null) {
            headingKey = "DEFTITLE_unorderlist";
            hasHeading = false;
        }
        // Uses the title span's range when one was found, and otherwise the anchor range from the
        // backward walk.
        headingRange = titleRange.start >= 0 ? titleRange : headingSpan;
    }

    public final TreeNode layoutRoot(int layoutType)
    {
        // Null text means loading failed, so no tree is built.
        if (text == null) return null;

        LayoutBase layout;
        TreeNode mainNode;
        // Per-run state; buildBlocks and addHeadingRects refill it below.
        allBlocks.clear();
        headingRects.clear();
        // Types 1 and the fallback use TreeLayout(0), 4 uses TreeLayout(1), 2 uses CenteredLayout,
        // 3 uses TreeLayout2, and 5 uses HorizontalLayout. The root's style follows the same
        // mapping as buildBlocks.
        if (layoutType == 1) {
            layout = new TreeLayout(0);
            mainNode = new ElbowEdge(headingKey, headingRange.start, headingRange.start + headingRange.length, heading, heading, 0, false, compact, 0);
        } else if (layoutType == 2) {
            layout = new CenteredLayout();
            mainNode = new ElbowEdge(headingKey, headingRange.start, headingRange.start + headingRange.length, heading, heading, 0, false, compact, 2);
        } else if (layoutType == 3) {
            layout = new TreeLayout2();
            mainNode = new ElbowEdge(headingKey, headingRange.start, headingRange.start + headingRange.length, heading, heading, 0, false, compact, 3);
        } else if (layoutType == 4) {
            layout = new TreeLayout(1);
            mainNode = new ElbowEdge(headingKey, headingRange.start, headingRange.start + headingRange.length, heading, heading, 0, false, compact, 4);
        } else if (layoutType == 5) {
            layout = new HorizontalLayout();
            mainNode = new ElbowEdge(headingKey, headingRange.start, headingRange.start + headingRange.length, heading, heading, 0, false, compact, 1);
        } else {
            layout = new TreeLayout(0);
            mainNode = new ElbowEdge(headingKey, headingRange.start, headingRange.start + headingRange.length, heading, heading, 0, false, compact, 0);
        }

        // Fifteen copies of one wide character set each tier's wrap width, so a label wraps at
        // about fifteen such characters.
        String wideStr = String.join("", Collections.nCopies(15,"我"));
        // The sizes are measureBlock's tier sizes: compact 36 × 2 = 72, 36 × 1.5 = 54 and 36;
        // otherwise 18 × 2 = 36, 27 and 18.
        if (compact) {
            maxWidthLarge = DisplayUtils.measureSingleLine(wideStr, ReadingSettings.getInstance().regularTypeface, Math.round(72.0f), Integer.MAX_VALUE).getWidth();
            maxWidthMedium = DisplayUtils.measureSingleLine(wideStr, ReadingSettings.getInstance().regularTypeface, Math.round(54.0f), Integer.MAX_VALUE).getWidth();
            maxWidthSmall = DisplayUtils.measureSingleLine(wideStr, ReadingSettings.getInstance().regularTypeface, Math.round(36.0f), Integer.MAX_VALUE).getWidth();
            heightLarge = DisplayUtils.measureSingleLine(wideStr, ReadingSettings.getInstance().regularTypeface, Math.round(72.0f), Integer.MAX_VALUE).getHeight();
            heightMedium = DisplayUtils.measureSingleLine(wideStr, ReadingSettings.getInstance().regularTypeface, Math.round(54.0f), Integer.MAX_VALUE).getHeight();
            heightSmall = DisplayUtils.measureSingleLine(wideStr, ReadingSettings.getInstance().regularTypeface, Math.round(36.0f), Integer.MAX_VALUE).getHeight();
        } else {
            maxWidthLarge = DisplayUtils.measureTextWidth(wideStr, ReadingSettings.getInstance().regularTypeface, Math.round(36.0f));
            maxWidthMedium = DisplayUtils.measureTextWidth(wideStr, ReadingSettings.getInstance().regularTypeface, Math.round(27.0f));
            maxWidthSmall = DisplayUtils.measureTextWidth(wideStr, ReadingSettings.getInstance().regularTypeface, 18);
            heightLarge = DisplayUtils.measureTextHeight(wideStr, ReadingSettings.getInstance().regularTypeface, Math.round(36.0f));
            heightMedium = DisplayUtils.measureTextHeight(wideStr, ReadingSettings.getInstance().regularTypeface, Math.round(27.0f));
            heightSmall = DisplayUtils.measureTextHeight(wideStr, ReadingSettings.getInstance().regularTypeface, 18);
        }
        // The root is measured first and kept whatever measureBlock returns, so it is always first
        // in allBlocks.
        measureBlock(mainNode);
        allBlocks.add(mainNode);
        mainNode.marked = hasHeading;
        mainNode.parent = null;
        mainNode.children = buildBlocks(rootBlocks, mainNode, 1, layoutType);

        // Compact values are fixed pixels equal to twice the dp numbers used otherwise, for
        // example 130 px against 65 dp.
        layout.startInset    = compact ? 130.0f : DisplayUtils.dpToPx(65.0f, true);
        layout.endInset      = compact ? 80.0f : DisplayUtils.dpToPx(40.0f, true);
        layout.horizontalSpacing = compact ? 80.0f : DisplayUtils.dpToPx(40.0f, true);
        layout.topSpacing    = compact ? 180.0f : DisplayUtils.dpToPx(90.0f, true);
        layout.verticalSpacing = compact ? 60.0f : DisplayUtils.dpToPx(30.0f, true);
        layout.bottomSpacing = compact ? 60.0f : DisplayUtils.dpToPx(30.0f, true);
        // Runs after every node is measured, since the layout needs their sizes; addHeadingRects
        // then reads the placed bounds.
        layout.layout(mainNode);

        // Skipped when no page span produced links.
        if (!headingLinks.isEmpty()) {
            addHeadingRects(mainNode);
        }

        return mainNode;
    }

    /**
     * Determines the geometry and content for a single label: its inline parts
     * (text and image entries used during rendering) and measured size.
     * Returns false only for an AI-thinking label in compact mode, which is skipped.
     */
    public final boolean measureBlock(TreeNode label)
    {
        // Orientation picks the tier: 0 large, 1 medium, and anything else small. Text tokens are
        // appended to incomingEdges and render entries to outgoingEdges.
        int orientation = label.orientation;
        List textParts = label.incomingEdges;
        List imageParts = label.outgoingEdges;
        // Base size is 36 in compact mode and 18 otherwise; tier 0 doubles it and tier 1
        // multiplies it by 1.5.
        float labelTextSize = compact ? 36.0f : 18.0f;
        float labelTextSize2x = labelTextSize * 2.0f;
        float labelTextSize1x = labelTextSize * 1.5f;
        float labelTextSize0x = labelTextSize;
        float scaledPaddingHorizontal;
        float scaledPaddingVertical;
        // Padding per side is scaled by tier here and doubled again in the final size. For
        // example, with tier 0 and a 30 dp base P, the width gains round(4P).
        if (orientation == 0) {
            scaledPaddingHorizontal = 2.0f * (compact ? 60.0f : DisplayUtils.dpToPx(30.0f, true));
            scaledPaddingVertical = 2.0f * (compact ? 20.0f : DisplayUtils.dpToPx(10.0f, true));
        } else if (orientation == 1) {
            scaledPaddingHorizontal = 1.5f * (compact ? 40.0f : DisplayUtils.dpToPx(20.0f, true));
            scaledPaddingVertical = 1.5f * (compact ? 20.0f : DisplayUtils.dpToPx(10.0f, true));
        } else {
            scaledPaddingHorizontal = compact ? 20.0f : DisplayUtils.dpToPx(10.0f, true);
            scaledPaddingVertical = compact ? 20.0f : DisplayUtils.dpToPx(10.0f, true);
        }
        labelTextSize0x = orientation == 0 ? labelTextSize2x : (orientation == 1 ? labelTextSize1x : labelTextSize0x);
        int maxTextWidth = Math.round(orientation == 0 ? maxWidthLarge : (orientation == 1 ? maxWidthMedium : maxWidthSmall));
        int fontSize = Math.round(orientation == 0 ? heightLarge : (orientation == 1 ? heightMedium : heightSmall));
        int maxParts = 0;
        int totalHeight = 0;
        int contentHeight;
        boolean thinkingFound = false;
        String tag = label.tag;
        boolean isCodeBlock = false;
        // Removes block prefixes before tokenizing: up to six '#', one '>', two backticks (which
        // also marks code), two '%', or leading whitespace plus a list marker.
        if (MarkdownUtils.headingLevel(tag) > 0) {
            tag = DisplayUtils.trimChars(DisplayUtils.removeLeading(tag, '#', 6), " \t");
        } else if (tag.startsWith("> ")) {
            tag = DisplayUtils.trimChars(DisplayUtils.removeLeading(tag, '>', 1), " \t");
        } else if (tag.startsWith("`` ")) {
            isCodeBlock = true;
            tag = DisplayUtils.trimChars(DisplayUtils.removeLeading(tag, '`', 2), " \t");
        } else if (tag.startsWith("%% ")) {
            tag = DisplayUtils.trimChars(DisplayUtils.removeLeading(tag, '%', 2), " \t");
        } else {
            // skip leading tabs and spaces, then drop a list marker if present
            int length = tag.length();
            int pos;
            for (pos = 0; pos < length; pos++) {
                if (!"\t ".contains(tag.substring(pos, pos + 1))) break;
            }
            // Leading whitespace is removed only when a list marker follows; otherwise the tag
            // keeps its original text.
            String stripped = pos >= length ? "" : tag.substring(pos);
            if (stripped.startsWith("- ") || stripped.startsWith("+ ") || stripped.startsWith("* ") || stripped.startsWith("\u2022 ")) {
                tag = stripped.substring(2);
            }
        }
        ArrayList parts = new ArrayList<>();
        // Comment and delete tokens are dropped, so they add nothing to the text or the size.
        if (MarkdownUtils.tokenizeInline(tag, parts, isCodeBlock) > 0)
        {
            Iterator items = parts.iterator();
            while (items.hasNext()) {
                LabelPair entry = (LabelPair)items.next();
                if ("comment".equals(entry.value) || "delete".equals(entry.value)) continue;
                textParts.add(entry);
            }
        }
        // Text tokens pile up in a buffer. Each image first turns the buffered text into a text
        // entry, then adds its own entry, so the entries keep the source order.
        if (!textParts.isEmpty()) {
            StringBuilder targetString = new StringBuilder();
            Iterator textPartsIterator = textParts.iterator();
            while (textPartsIterator.hasNext()) {
                LabelPair markupElement = (LabelPair)textPartsIterator.next();
                String key = markupElement.value;
                String value = markupElement.label;
                if ("image".equals(key)) {
                    Size textSize;
                    if (targetString.length() > 0) {
                        String collectedText = targetString.toString();
                        textSize = compact ? DisplayUtils.measureSingleLine(collectedText, ReadingSettings.getInstance().regularTypeface, Math.round(labelTextSize0x), maxTextWidth) : DisplayUtils.measureWrapped(collectedText, ReadingSettings.getInstance().regularTypeface, Math.round(labelTextSize0x), maxTextWidth);
                        totalHeight += textSize.getHeight();
                        if (textSize.getWidth() > maxParts) {
                            maxParts = textSize.getWidth();
                        }
                        imageParts.add(new ImageEntry("text", collectedText, null, textSize.getHeight(), maxTextWidth));
                    }
                    String attName = value;
                    // Anything after '?' in the attachment name is dropped before the thumbnail
                    // lookup.
                    int queryPos = attName.indexOf("?");
                    if (queryPos >= 0) {
                        attName = attName.substring(0, queryPos);
                    }
                    File imagePath2 = AttachmentCache.getInstance().getThumbnail(attName, "large");

                    if (imagePath2.exists()) {
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        // Reads only the header to get dimensions, so no full bitmap is decoded
                        // until the size is known to be valid.
                        opts.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(imagePath2.getAbsolutePath(), opts);
                        int imgWidth = opts.outWidth;
                        int imgHeight = opts.outHeight;
                        try {
                            ExifInterface exif = new ExifInterface(imagePath2);
                            int orient = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                            if (orient == 6 || orient == 8) { int swapped = imgWidth; imgWidth = imgHeight; imgHeight = swapped; }  // rotated 90/270 swap dimensions
                        } catch (IOException ignored) {}
                        if (imgWidth > 0 && imgHeight > 0) {
                            // Wide images are scaled down to the wrap width. For example, 800×600
                            // with a 400 limit becomes 400 wide and 300 tall.
                            if (imgWidth > maxTextWidth) {
                                imgHeight = imgHeight * maxTextWidth / imgWidth;
                                maxParts = maxTextWidth;
                            } else if (imgWidth > maxParts) {
                                maxParts = imgWidth;
                            }
                            totalHeight += imgHeight;
                            // A missing or undecodable thumbnail adds no entry and no height.
                            Bitmap decoded = BitmapFactory.decodeFile(imagePath2.getAbsolutePath());
                            imageParts.add(new ImageEntry("image", imagePath2.getAbsolutePath(), decoded, imgHeight, Math.min(imgWidth, maxParts)));
                        }
                    }
                    // Starts a new buffer so text after the image becomes a separate entry.
                    targetString = new StringBuilder();
                } else if ("link".equals(key)) {
                    // Only the "![lnk:...]" form adds text. For "![lnk:Doc?t?x]", offset 6 skips
                    // the prefix, "Doc" is unescaped and appended, and "t" and "x" are split off
                    // as tag and parameters.
                    if (value.startsWith("![lnk:")) {
                        int endPos = value.indexOf("]");
                        if (endPos >= 0) {
                            String rawValue = value.substring(6, endPos);
                            String linkTag = null;
                            String paramString = null;
                            int secondQ = rawValue.indexOf("?");
                            if (secondQ >= 0) {
                                String params = rawValue.substring(secondQ + 1);
                                rawValue = rawValue.substring(0, secondQ);
                                int thirdQ = params.indexOf("?");
                                if (thirdQ >= 0) {
                                    linkTag = params.substring(0, thirdQ);
                                    paramString = params.substring(thirdQ + 1);
                                } else {
                                    linkTag = params;
                                }
                            }
                            String linkText = DisplayUtils.unescape(rawValue);
                            DisplayUtils.unescape(linkTag);
                            DisplayUtils.unescape(paramString);
                            targetString.append(linkText);
                        }
                    }
                } else if ("ai_thinking".equals(key)) {
                    targetString = new StringBuilder();
                    thinkingFound = true;
                    break;
                } else if (!"ai_confirm".equals(key) && !key.endsWith("flag")) {
                    targetString.append(value);
                }
            }
            // Flushes the text left after the last image as the final entry.
            if (targetString.length() > 0) {
                String collectedText2 = targetString.toString();
                Size textSize2 = compact ? DisplayUtils.measureSingleLine(collectedText2, ReadingSettings.getInstance().regularTypeface, Math.round(labelTextSize0x), maxTextWidth) : DisplayUtils.measureWrapped(collectedText2, ReadingSettings.getInstance().regularTypeface, Math.round(labelTextSize0x), maxTextWidth);
                totalHeight += textSize2.getHeight();
                if (textSize2.getWidth() > maxParts) {
                    maxParts = textSize2.getWidth();
                }
                imageParts.add(new ImageEntry("text", collectedText2, null, textSize2.getHeight(), maxTextWidth));
            } else if (thinkingFound) {  // AI answer pending: show the thinking status
                // In compact mode the status label is rejected, so buildBlocks leaves it out.
                if (compact) {
                    return false;
                }
                String statusText;
                if (AiChatManager.getInstance().called) {
                    if (AccountManager.getInstance().isSubscribed()) {
                        statusText = wm_Application.getResourceString(R.string.ai_limited_member);
                    } else {
                        statusText = wm_Application.getResourceString(R.string.ai_limited);
                    }
                } else {
                    statusText = wm_Application.getResourceString(R.string.ai_thinking) + "...";
                }

                // Uses base size 18 with no typeface, and the height is at least heightSmall. When
                // the service has not been called, 19 dp of extra width is added.
                int textWidth = DisplayUtils.measureTextWidth(statusText, null, 18);
                int textHeight = DisplayUtils.measureTextHeight(statusText, null, 18);
                textHeight = Math.round(Math.max(textHeight, heightSmall));

                float padH = DisplayUtils.dpToPx(10.0f, true);
                float padV = DisplayUtils.dpToPx(10.0f, true);
                label.size = new SizeF(textWidth + 2.0f * padH + (AiChatManager.getInstance().called ? 0 : DisplayUtils.dpToPx(19.0f, true)), textHeight + 2.0f * padV);
                label.bounds = new RectF(0.0f, 0.0f, label.size.getWidth(), label.size.getHeight());
                // Sets the size directly and returns early, skipping the general sizing below.
                label.laidOut = true;
                thinking = true;
                return true;
            }

            int imgCount = imageParts.size();
            // Adds one gap between neighbouring entries: 10 dp, or 20 px in compact mode. For
            // example, three entries of 40, 100 and 40 with gap g give 180 + 2g.
            contentHeight = totalHeight + (imgCount - 1) * (compact ? Math.round(20.0f) : DisplayUtils.dpToPx(10.0f, true));
        } else {
            // With no tokens, the label falls back to the minimum width and height below.
            maxParts = 0;
            contentHeight = 0;
        }

        // Height is at least the tier's reference height, and width is at least 20 dp (40 px in
        // compact mode).
        label.rank = Math.max(contentHeight, fontSize);
        label.order = Math.round(compact ? 40.0f : DisplayUtils.dpToPx(20.0f, true));
        label.order = Math.max(label.order, maxParts);
        // The final size adds the doubled, rounded padding to the content, and the bounds start at
        // the origin with that size.
        label.size = new SizeF((float)label.order + Math.round(2.0f * scaledPaddingHorizontal), (float)label.rank + Math.round(2.0f * scaledPaddingVertical));
        label.bounds = new RectF(0.0f, 0.0f, label.size.getWidth(), label.size.getHeight());
        return true;
    }
}
