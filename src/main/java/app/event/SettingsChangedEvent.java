package app.event;

/**
 * Reading settings change posted on the bus; the parser restyles on the display-related flags.
 */
public final class SettingsChangedEvent {
    public boolean fontChanged;
    public boolean fontSizeChanged;
    public boolean headingSizeChanged;
    public boolean lineHeightChanged;
    public boolean indentChanged;
    public boolean themeChanged;
    public boolean typefaceChanged;
}
