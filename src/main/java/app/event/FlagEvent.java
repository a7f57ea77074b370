package app.event;

/**
 * Display, style and list setting change posted on the bus. Each publisher sets one flag and
 * subscribers react to the flags they know.
 */
public final class FlagEvent {
    public boolean refreshLayout;
    public boolean refreshSidebar;
    public boolean refreshStatus;
    public boolean refreshAll;
    public boolean refreshFont;
    public boolean refreshPreview;
    public boolean refreshEditor;
    public boolean refreshTheme;
    public boolean refreshToolbar;
    public boolean refreshGroups;
    public boolean refreshList;
    public boolean refreshSheets;
    public boolean refreshTitle;
    public boolean refreshMenu;
    public boolean refreshCounts;
    public boolean reloadSheets;
    public boolean active;
    public boolean fontChanged;
    public boolean fontSizeChanged;
    public boolean fontStyleChanged;
    public boolean textSizeChanged;
    public boolean layoutChanged;
    public boolean spacingChanged;
    public boolean lineSpacingChanged;
    public boolean paragraphSpacingChanged;
    public boolean indentChanged;
    public boolean widthChanged;
    public boolean headingChanged;
    public boolean themeChanged;
    public boolean themeColorChanged;
    public boolean colorChanged;
    public boolean appearanceChanged;
    public boolean languageChanged;
    public boolean styleChanged;
    public boolean iconChanged;
    public boolean iconColorChanged;
    public boolean settingsIconChanged;
    public boolean outlineChanged;
    public boolean statusBarChanged;
    public boolean toolbarChanged;
    public boolean counterChanged;
    public boolean previewChanged;
    public boolean contentChanged;
    public boolean formatChanged;
    public boolean optionsChanged;
    public boolean itemsChanged;
    public boolean listChanged;
    public boolean orderChanged;
    public boolean stateChanged;
}
