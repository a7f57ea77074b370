package app.diagram.edge;

/**
 * Receives the layout picked in the mind map's layout menu (MindMapMenuPopup).
 */
public interface NodeActionListener {
    void setMindMapLayoutIndex(int index);
}
