package app.event;

/**
 * Display, style and list setting change posted on the bus (EventPostTask codes 10-25, one per
 * ReadingSettings setter). Each publisher sets one flag and subscribers react to the flags they
 * know.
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
    public boolean layoutChanged;
    public boolean styleChanged;
    public boolean formatChanged;
    public boolean optionsChanged;
    public boolean itemsChanged;
    public boolean listChanged;
    public boolean orderChanged;
    public boolean stateChanged;
}
