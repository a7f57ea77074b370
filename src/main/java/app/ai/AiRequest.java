/*
 * Holds a key, text, integer kind and message list as given; the list is stored by reference, not
 * copied.
 */
package app.ai;

import java.util.ArrayList;

public final class AiRequest
{
    public final String key;
    public final String text;
    public final int kind;
    public final ArrayList messages;
    
    public AiRequest(final String key, final String text, final int kind, final ArrayList messages) {
        this.key = key;
        this.text = text;
        this.kind = kind;
        this.messages = messages;
    }
}
