package app.conversation;

/**
 * One exchange of letters. Its envelope, fixed when the conversation starts, heads every Letter
 * built from it.
 */
public final class Conversation {
    public final String envelope;

    public Conversation(String envelope) {
        this.envelope = envelope;
    }

    public String getEnvelope() {
        return this.envelope;
    }
}
