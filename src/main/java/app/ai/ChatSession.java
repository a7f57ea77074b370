package app.ai;

import java.util.ArrayList;

/**
 * syncConversation skips a session whose messages list is null or empty.
 */
public final class ChatSession
{
    public final String id;
    public final ArrayList messages;
    public final String title;
    public final boolean enabled;
    public final boolean synced;
    public final boolean archived;
    
    public ChatSession(final String id, final ArrayList messages, final String title, final boolean enabled, final boolean synced, final boolean archived) {
        this.id = id;
        this.messages = messages;
        this.title = title;
        this.enabled = enabled;
        this.synced = synced;
        this.archived = archived;
    }
}
