package app.events;

import java.util.ArrayList;

/**
 * AI and settings result posted on the bus: a reply (text or content, with its messages or replies),
 * a removed request key, or a plain change.
 */
public final class SettingsEvent {
    public String guid;
    public String key;
    public String requestId;
    public String text;
    public String content;
    public String detail;
    public ArrayList messages;
    public ArrayList replies;
    public boolean success;
    public boolean changed;
    public boolean removed;
    public boolean aiResult;
    public boolean restyle;
    public boolean removeBlock;
}
