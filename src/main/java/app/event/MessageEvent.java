package app.event;

import java.util.HashMap;

/**
 * Screen-level message posted on the bus. The first started receiver that acts on it sets handled;
 * params carries the sheet "guid".
 */
public final class MessageEvent {
    public HashMap params;
    public boolean handled;
    public boolean refreshUi;
    public boolean themeChanged;
    public boolean newMessage;
    public boolean sheetTooBig;
    public boolean authFailed;
    public boolean save;
    public boolean load;
}
