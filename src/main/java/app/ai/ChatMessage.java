/*
 * One chat turn: a fixed role, and content that setLastAssistantReply can replace.
 */
package app.ai;

public final class ChatMessage
{
    public final String role;
    public String content;
    
    public ChatMessage(final String role, final String content) {
        this.role = role;
        this.content = content;
    }
}
