package app.diagram.edge;

import co.renbevio.android.mindmap.wm_MindMapView;

/**
 * A lightweight Runnable that executes specific UI modifications
 * on the wm_MindMapView.
 */
public final class MapTask implements Runnable {
    public final wm_MindMapView view;
    public final TreeNode node;
    public final int action;

    public MapTask(wm_MindMapView view, TreeNode node, int action) {
        this.action = action;
        this.view = view;
        this.node = node;
    }


    @Override
    public void run() {
        // Action 0 selects and edits, 1 commits the editor text as the title, 2 scrolls, and any
        // other value (a tap on the node's fold marker) reports the node to the listener.
        switch (action) {
            case 0 ->  {
                view.selectTopic(node);
                view.startEdit(node, true);
            }
            case 1 -> {
                String finalText = view.editor.getText().toString();
                int st = 0;
                int en = finalText.length();

                // Trims by Unicode code points using Character.isWhitespace, so surrogate pairs
                // are stepped over whole.
                while (st < en) {
                    int cp = finalText.codePointAt(st);
                    if (!Character.isWhitespace(cp)) break;
                    st += Character.charCount(cp);
                }
                while (st < en) {
                    int cp = Character.codePointBefore(finalText, en);
                    if (!Character.isWhitespace(cp)) break;
                    en -= Character.charCount(cp);
                }
                // Inner newlines are removed after trimming. "  a\nb " becomes "ab".
                finalText = finalText.substring(st, en).replace("\n", "");
                view.renameTopic(node, finalText);
            }
            case 2 -> {
                view.scrollToTopic(node);
            }
            default ->  {
                EditorCallback callback = view.listener.get();
                callback.onNodeTextChanged(node.start, node.end, node.title);
            }
        }
    }
}
