/*
 * Handles clicks on the mind map editor toolbar, with kind choosing the button. The buttons
 * recentre on the root, open the style or AI menu, add a sibling or child topic, close the map, or
 * save the map as an image. Most branches first end the map view's action mode before acting.
 */
package app.ui;

import android.Manifest;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.Gravity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.diagram.edge.AiMenuPopup;
import app.diagram.edge.MindMapMenuPopup;
import app.document.DocumentParser;
import app.sync.TaskRunner;

import co.renbevio.android.activities.wm_EditorActivity;

import pro.renbevio.android.R;

public final class EditorToolbarClickListener implements View.OnClickListener {
    /**
     * Fixed for each listener. Values 0 to 5 are the named buttons, and any other value triggers
     * the image export.
     */
    public final int kind;
    public final wm_EditorActivity activity;
    public EditorToolbarClickListener(wm_EditorActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {

        // The running API level, compared below to decide whether a storage permission is needed.
        int img = Build.VERSION.SDK_INT;
        Bitmap bitmap;
        switch (kind) {
            case 0:
                activity.mindMapView.finishActionMode();
                activity.mindMapView.centerOnRoot(true);
                break;
            case 1: {
                activity.mindMapView.finishActionMode();

                // An open style popup is dismissed and replaced, so repeated clicks don't stack
                // popups.
                if (activity.stylePopup != null) {
                    activity.stylePopup.dismiss();
                    activity.stylePopup = null;
                }
                MindMapMenuPopup stylePopup = new MindMapMenuPopup(activity, activity);
                activity.stylePopup = stylePopup;
                // Maps styleIndex onto the popup's list from the other end. With 5 items and
                // styleIndex 1, |1 - 4| = 3.
                stylePopup.selectedIndex = Math.abs(activity.styleIndex - (stylePopup.items.size() - 1));
                RecyclerView.Adapter adapter = stylePopup.adapter;
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                activity.stylePopup.showAsDropDown(activity.mindMapStyleButton);
                activity.stylePopup.showAtLocation(activity.mindMapStyleButton, Gravity.TOP, 0, 0);
                break;
            }
            case 2:
                activity.mindMapView.finishActionMode();
                if (activity.menuPopup != null) {
                    activity.menuPopup.dismiss();
                    activity.menuPopup = null;
                }
                // The AI menu is built knowing whether a topic is currently selected, and any
                // earlier AI menu is dismissed first.
                activity.menuPopup = new AiMenuPopup(activity, activity.mindMapView.selectedTopic != null, activity);
                activity.menuPopup.showAsDropDown(activity.mindMapAiButton);
                activity.menuPopup.showAtLocation(activity.mindMapAiButton, Gravity.TOP, 0, 0);
                break;

            case 3:
                if (activity.mindMapView != null) {
                    activity.mindMapView.finishActionMode();
                    activity.mindMapView.addSiblingTopic();
                }
                break;
            case 4:
                if (activity.mindMapView != null) {
                    activity.mindMapView.finishActionMode();
                    activity.mindMapView.addChildTopic();
                }
                break;

            case 5:
                activity.closeMindMap();
                break;
            default:
                activity.mindMapView.finishActionMode();

                // On API levels below 30 the export waits for a storage permission. If it is not
                // granted, imagePickPending is set and the launcher requests
                // WRITE_EXTERNAL_STORAGE, and the click ends without exporting.
                if (img < Build.VERSION_CODES.R /*30*/) {
                    if (img >= Build.VERSION_CODES.TIRAMISU/*33*/) {
                        if (!activity.hasPermission(activity, Manifest.permission.READ_MEDIA_IMAGES)) {
                            activity.imagePickPending = true;
                            activity.readImagesPermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            return;
                        }
                    } else if (!activity.hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        activity.imagePickPending = true;
                        activity.readImagesPermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        return;
                    }
                }

                // A null bitmap means nothing could be rendered. The cannot-save message is then
                // passed to setFlag.
                bitmap = activity.mindMapView.exportBitmap();
                if (bitmap != null) {
                    final String m_mindMapTitle;
                    // The title is the root topic's label parsed to plain text, or empty without a
                    // root. The save runs through TaskRunner as ActionRunnable2 kind 0, with a
                    // null runner name.
                    if (activity.mindMapView.rootTopic != null) {
                        m_mindMapTitle = DocumentParser.getInstance().parse(activity.mindMapView.rootTopic.label).text.toString();
                    } else {
                        m_mindMapTitle = "";
                    }
                    TaskRunner.execute(null, new ActionRunnable2(activity, m_mindMapTitle,bitmap,0));
                } else {
                    activity.setFlag(R.string.mindmap_cannot_save, true);
                }
                break;
        }
    }
}
