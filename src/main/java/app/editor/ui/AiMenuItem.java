/*
 * Builds one entry of the AI menu from a type code. The constructor picks the icon and the label
 * for types 0, 1, 2, -1 and -2, measures the icon bitmap, and sets totalWidth from getWidth.
 * getWidth measures the label, adds padding, then adds the icon and a gap, and caches the sum in
 * cachedWidth. Any other type leaves both icon and label unset, so its width is 0.
 */
package app.editor.ui;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import pro.renbevio.android.R;

import app.sync.DisplayUtils;
import app.theme.ThemeManager;

import markdown.AttributedString;
import markdown.TextSpan;

/**
 * Represents a single item in the AI menu, like "Keep" or "Delete".
 */
public final class AiMenuItem {
    public final String title;
    public final int type;
    public final int top;
    public final int bottom;
    public final int maxWidth;
    public int iconWidth = 0;
    /** Left edge of the item's box; totalWidth is its right edge. */
    public int offset;
    public int totalWidth;
    public String label = null;

    /**
     * Zero means not yet measured. An item whose width comes out as 0, with no label and no icon,
     * is measured again on every call.
     */
    public int cachedWidth = 0;

    public AiMenuItem(String title, int type, int top, int bottom, int maxWidth, int spacing, Context context) {
        this.title = title;
        this.type = type;
        this.offset = 0;
        this.top = top;
        this.bottom = bottom;
        this.maxWidth = maxWidth;
        // -1 means no icon: the check below skips decoding and leaves iconWidth at 0.
        int iconResId = -1;

        if (type == 0) {
            iconResId = ThemeManager.getInstance().aiUnfoldIconRes;
            label = context.getString(R.string.ai_more);
        } else if (type == 1) {
            iconResId = ThemeManager.getInstance().aiDiscardIconRes;
            label = context.getString(R.string.ai_delete);
        } else if (type == 2) {
            iconResId = R.mipmap.ai_keep;
            label = context.getString(R.string.ai_keep);
        } else if (type == -1) {
            iconResId = ThemeManager.getInstance().aiCloseIconRes;
            label = "";
        } else if (type == -2) {
            iconResId = ThemeManager.getInstance().aiUnfoldIconRes;
            label = context.getString(R.string.trial_hint_ai);
        }
        if (iconResId >= 0)
            iconWidth = BitmapFactory.decodeResource(context.getResources(), iconResId).getWidth();
        // offset is still 0 here, so totalWidth starts equal to the width; nothing here recomputes
        // totalWidth if offset is changed later.
        totalWidth = offset + getWidth();
    }

    /**
     * Example: if the label measures 60 px and 20 dp converts to 40 px, the text part is 100. A 24
     * px icon and a 10 px gap then make 134. Type -1 has an empty label, so its width is the
     * icon's alone.
     */
    public final int getWidth() {
        if (cachedWidth == 0) {
            String text = label;
            if (!TextUtils.isEmpty(text)) {
                AttributedString model = new AttributedString(text);
                TextSpan span = new TextSpan(0, 0, null, false, false, false, false, 15, false);
                int x1 = 0;
                int x2 = model.text.length();
                // The single span covers the whole label, from 0 to its length, so the entire text
                // is measured in one style.
                span.start = x1;
                span.length = x2 - x1;
                model.addSpan(span);
                int measuredTextWidth = DisplayUtils.measureWidth(model.getSpannable(true));
                int totalHorizontalPadding = DisplayUtils.dpToPx(20.0f, true);
                cachedWidth = measuredTextWidth + totalHorizontalPadding;
            }
            if (iconWidth > 0) {
                int gapBetween = DisplayUtils.dpToPx(5.0f, true);
                int visibleTextWidth = cachedWidth;
                if (visibleTextWidth > 0)
                    cachedWidth = iconWidth + visibleTextWidth + gapBetween;
                else
                    cachedWidth = iconWidth;
            }
        }
        return cachedWidth;
    }
}
