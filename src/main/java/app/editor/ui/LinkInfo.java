package app.editor.ui;

/**
 * Layout of one AI chat block as the last restyle pass found it, cached by the block's key. The
 * chat text runs from contentStart to markerStart, its marker from start to end; anchor is where
 * the block is refreshed from after it is removed and blockLimit where edits around it stop. The
 * rest places the card: its box, the footer divider (lineStartX..lineEndX at lineY) and the
 * footer title (titleX..titleRight, above titleBottom).
 */
public final class LinkInfo {
    public final String key;
    public final int left;
    public final int top;
    public final int right;
    public final int bottom;
    public final int titleX;
    public final int lineY;
    public final int titleRight;
    public final int titleBottom;
    public final int lineStartX;
    public final int lineEndX;
    public final boolean titleHidden;
    public final int contentStart;
    public final int blockLimit;
    public final int start;
    public final int end;
    public final int anchor;
    public final int markerStart;
    public String text;
    public final String title;
    public final String conversationId;
    public boolean atLineStart;

    public LinkInfo(String key, int left, int top, int right, int bottom, int titleX, int lineY, int titleRight,
            int titleBottom, int lineStartX, int lineEndX, boolean titleHidden, int contentStart, int blockLimit,
            int start, int end, int anchor, int markerStart, String text, String title, String conversationId) {
        this.key = key;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.titleX = titleX;
        this.lineY = lineY;
        this.titleRight = titleRight;
        this.titleBottom = titleBottom;
        this.lineStartX = lineStartX;
        this.lineEndX = lineEndX;
        this.titleHidden = titleHidden;
        this.contentStart = contentStart;
        this.blockLimit = blockLimit;
        this.start = start;
        this.end = end;
        this.anchor = anchor;
        this.markerStart = markerStart;
        this.text = text;
        this.title = title;
        this.conversationId = conversationId;
    }
}
