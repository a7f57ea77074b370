package app.ai;

import java.util.ArrayList;

/**
 * One row of the ai table: its key, messages and AI type, and what its need_sync says: downloaded
 * (0 or -1), notExists (-3) or limited (3). syncConversation skips a session whose messages list
 * is null or empty.
 */
public final class ChatSession
{
    public final String id;
    public final ArrayList messages;
    public final String type;
    public final boolean downloaded;
    public final boolean notExists;
    public final boolean limited;
    
    public ChatSession(final String id, final ArrayList messages, final String type, final boolean downloaded, final boolean notExists, final boolean limited) {
        this.id = id;
        this.messages = messages;
        this.type = type;
        this.downloaded = downloaded;
        this.notExists = notExists;
        this.limited = limited;
    }
}
