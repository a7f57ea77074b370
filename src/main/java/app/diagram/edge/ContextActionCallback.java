/*
 * Runs the floating action mode for the mind map's selected topic. It offers edit and delete
 * entries and anchors the menu over the topic. On a tap it either starts editing or reports the
 * deletion to the view's EditorCallback, then finishes the mode.
 */
package app.diagram.edge;

import android.graphics.Rect;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import co.renbevio.android.mindmap.wm_MindMapView;

import pro.renbevio.android.R;

/**
 * Handles the ActionMode (the context menu that pops up to Rename/Delete).
 */
public final class ContextActionCallback extends ActionMode.Callback2 {
    public final wm_MindMapView view;

    public ContextActionCallback(wm_MindMapView view) {
        this.view = view;
    }
    @Override public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // The edit entry (id 0) appears for any selected topic; the delete entry (id 1) appears
        // only when the topic's orientation is above 0.
        if (view.selectedTopic != null) {menu.add(0, 0, 0, view.getResources().getString(R.string.edit_mindmap));
            if (view.selectedTopic.orientation > 0) menu.add(0, 1, 0, view.getResources().getString(R.string.del_mindmap));}
        return true;
    }

    @Override public void onGetContentRect(ActionMode mode, View view, Rect outRect) {
        if (this.view.selectedTopic != null) {
            // Topic bounds are mapped to view pixels by adding the pan offset and then multiplying
            // by scale; with left 10, offsetX 5 and scale 2 the left edge is 30. The top is used
            // for both vertical edges, so the rectangle has zero height along the topic's top
            // edge.
            outRect.set(Math.round((this.view.selectedTopic.bounds.left + this.view.offsetX) * this.view.scale), Math.round((this.view.selectedTopic.bounds.top + this.view.offsetY) * this.view.scale),
                    Math.round((this.view.selectedTopic.bounds.right + this.view.offsetX) * this.view.scale), Math.round((this.view.selectedTopic.bounds.top + this.view.offsetY) * this.view.scale));
        } else super.onGetContentRect(mode, view, outRect);
    }

    @Override public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return false; /* No dynamic changes needed */ }

    @Override public void onDestroyActionMode(ActionMode mode) { }

    @Override public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (item.getItemId() == 0) {
            if (view.selectedTopic != null) view.startEdit(view.selectedTopic, false);
        } else if (item.getItemId() == 1) {
            // Deletion also needs an editable map, a non-zero orientation and a listener that is
            // still referenced; otherwise the tap only closes the mode.
            if (!view.readOnly && view.selectedTopic != null && view.selectedTopic.orientation != 0 && view.listener != null && view.listener.get() != null) {
                EditorCallback callback = view.listener.get();
                callback.onDeleteNode(view.selectedTopic.start, view.selectedTopic.end, view.selectedTopic.title);
            }
        }
        mode.finish(); // Close menu after selection
        if (view.actionMode != null)view.actionMode = null;
        return true;
    }
}
