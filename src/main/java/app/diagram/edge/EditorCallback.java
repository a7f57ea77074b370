/*
 * Declares the events a mind map view reports to its host, from selection and edits to saving,
 * sharing and loading; MapTask and ContextActionCallback pass a node's start, end and title.
 */
package app.diagram.edge;

public interface EditorCallback {
    void onNodeSelected(TreeNode data);
    void onMapClosed();
    void onNodeAdded(int type, String name, String data, int path);
    void onNodeUpdated(int type, String name, String data, int path);
    /**
     * Nodes are identified by start, end and title, as callers pass them.
     */
    void onNodeTextChanged(int start, int end, String data);
    void onMapSaved(String mapId, String name, int nodes, int height, boolean isZoomedOut);
    void onShareLink(String url);
    void onTextSubmitted(String text);
    void onDeleteNode(int type, int weight, String data);
    void onMapLoaded();
    void showMessage(int resId);
}
