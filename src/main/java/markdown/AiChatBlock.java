/*
 * Sizes a chat block as a fixed-height strip and encodes its query as the target string after a
 * "?" separator.
 */
package markdown;

import android.text.TextUtils;
import android.util.Size;

import co.renbevio.android.wm_Application;

import app.sync.DisplayUtils;

public final class AiChatBlock extends ImageRef {

    public String query;
    public String label;
    public String description;
    public boolean streaming;
    public int widthOffset;

    @Override
    public final void render() {
        // Height is a constant 50dp. Width is the screen width, capped by UNSET_VALUE, minus
        // widthOffset. The same Size goes into both intrinsicSize and displaySize.
        int height = DisplayUtils.dpToPx(50.0F, true);
        int parentWidth = Math.min(UNSET_VALUE, wm_Application.getScreenWidth());
        int displayWidth = parentWidth - widthOffset;
        Size size = new Size(displayWidth, height);
        intrinsicSize = size;
        displaySize = size;
    }

    @Override
    public final String getPrefix() {
        return "aic";
    }

    @Override
    public final String getTarget() {
        StringBuilder sb = new StringBuilder();
        // An empty or null query gives an empty target.
        if (!TextUtils.isEmpty(query)) {
            sb.append("?");
            sb.append(query);
        }
        return sb.toString();
    }

    public AiChatBlock(String alt) {
        super(alt);
    }
}
