/*
 * Sizes a chat block that shows either a localized "thinking..." label or a settled view, and
 * loads the text it previews from a saved chat. setQuery fills description from the last user
 * message and label from the last assistant reply of the conversation named by query. render picks
 * its size from the thinking flag, and getTarget encodes query after "?".
 */
package markdown;

import android.text.TextUtils;
import android.util.Size;

import co.renbevio.android.wm_Application;

import java.util.ArrayList;

import app.ai.AiChatManager;
import app.sync.DisplayUtils;

import pro.renbevio.android.R;

public final class AiThinkingBlock extends ImageRef {

    public boolean thinking;
    public int textHeight;
    public String description;
    public String label;
    public String query;
    public int widthOffset;

    @Override
    public final void render() {
        int height;
        int width;
        // While thinking, height follows the parser's base height and width subtracts widthOffset.
        // Otherwise height is a fixed 75dp, textHeight is reset to 0 and widthOffset is ignored.
        if (thinking) {
            String thinkLabel = wm_Application.getResourceString(R.string.ai_thinking) + "...";
            AttributedString as = new AttributedString(thinkLabel);
            TextSpan bodySpan = new TextSpan(0, 0, null, false, false, false, false, 18, false);
            int spanLen = as.text.length();
            bodySpan.start = 0;
            bodySpan.length = spanLen;
            as.addSpan(bodySpan);
            int h = DisplayUtils.measureWidth(as.getSpannable(true));
            textHeight = h + DisplayUtils.dpToPx(39.0F, true);
            // Math.toIntExact throws ArithmeticException if baseHeight does not fit in an int.
            height = Math.toIntExact(MarkdownParser2.getInstance().baseHeight);
            int parentWidth = Math.min(UNSET_VALUE, wm_Application.getScreenWidth());
            width = parentWidth - widthOffset;
        } else {
            textHeight = 0;
            height = DisplayUtils.dpToPx(75.0F, true);
            width = Math.min(UNSET_VALUE, wm_Application.getScreenWidth());
        }
        Size size = new Size(width, height);
        intrinsicSize = size;
        displaySize = size;
    }

    @Override
    public final String getPrefix() {
        return "ait";
    }

    @Override
    public final String getTarget() {
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(query)) {
            sb.append("?");
            sb.append(query);
        }
        return sb.toString();
    }

    public final void setQuery(String query) {
        // Both fields are reset first, so an empty query, or one with no saved messages, leaves
        // them empty rather than holding the previous chat's text.
        description = "";
        label = "";
        this.query = query;
        if (!TextUtils.isEmpty(query)) {
            ArrayList messages = AiChatManager.loadMessages(this.query);
            if (messages != null && !messages.isEmpty()) {
                String last = AiChatManager.lastUserMessage(messages);
                if (!TextUtils.isEmpty(last)) {
                    // Newlines and tabs are removed, e.g. "a\nb" becomes "ab".
                    description = last.replaceAll("[\n\t]", "");
                }
                label = AiChatManager.lastAssistantReply(messages);
            }
        }
    }

    public AiThinkingBlock(String alt) {
        super(alt);
    }
}
