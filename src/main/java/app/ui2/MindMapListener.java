package app.ui2;

/**
 * Implemented by the tablet editor pane. postLoad drops the soft keyboard and the editor's focus
 * before an action (the mind map, a swipe between panes, a menu) leaves the editor.
 */
public interface MindMapListener {
    void postLoad();
}
