package app.events;

import java.util.ArrayList;

/**
 * AI and settings result posted on the bus: an AI reply (aiResult: the conversation key in guid,
 * the reply text and the messages), a removed conversation (removeBlock: its key in guid), or a
 * plain change (an AI request at the limit: the editor restyles, the mind map resets its AI
 * status).
 */
public final class SettingsEvent {
    public String guid;
    public String text;
    public ArrayList messages;
    public boolean changed;
    public boolean aiResult;
    public boolean removeBlock;
}
