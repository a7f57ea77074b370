/*
 * Routes taps on the main activity's mind-map toolbar buttons, chosen by type, to actions on its
 * mind map view and popups. Types 0, 3 and 4 act on the view directly. Types 1 and 2 replace the
 * activity's stored popup with a fresh one anchored on toolButtonThree. Type 5 closes the mind
 * map, and any other type saves the map as a bitmap. Most paths first call finishActionMode, so an
 * open action mode ends before the new action.
 */
package app.ui2;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;

import app.diagram.edge.AiMenuPopup;
import app.diagram.edge.MindMapMenuPopup;
import app.document.DocumentParser;
import app.sync.TaskRunner;
import app.ui.ActionRunnable2;

import co.renbevio.android.mindmap.wm_MindMapView;
import co.renbevio.android.tablet.wm_Tablet_MainActivity;

import pro.renbevio.android.R;

public final class MindMapClickListener implements View.OnClickListener {
    public final int type;
    public final wm_Tablet_MainActivity activity;

    public MindMapClickListener(wm_Tablet_MainActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        int type = this.type;
        String rootTitle;
        wm_Tablet_MainActivity activity = this.activity;
        switch (type) {
        default:
            activity.mindMapView.finishActionMode();
            // When storage permission is still needed, pendingPermissionAction is set to 10 before
            // the request is launched, and no export happens on this click.
            if (activity.needsStoragePermission()) {
                activity.pendingPermissionAction = 10;
                String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
                activity.permissionLauncher.launch(permission);
            } else {
                // A null bitmap leads to the mindmap_cannot_save message instead of a save task.
                Bitmap bitmap = activity.mindMapView.exportBitmap();
                if (bitmap != null) {
                    wm_MindMapView mindMapView = activity.mindMapView;
                    if (mindMapView.rootTopic != null) {
                        // The root label goes through DocumentParser and only its plain text is
                        // kept; with no root topic the title is empty.
                        DocumentParser parser = DocumentParser.getInstance();
                        rootTitle = parser.parse(mindMapView.rootTopic.label).text.toString();
                    } else {
                        rootTitle = "";
                    }
                    ActionRunnable2 runnable = new ActionRunnable2(activity, rootTitle, bitmap, 16);
                    // The bitmap and title are handed to ActionRunnable2 with code 16, which is
                    // run through TaskRunner with no label.
                    TaskRunner.execute(null, runnable);
                } else {
                    int err = R.string.mindmap_cannot_save;
                    activity.showMessage(err);
                }
            }
            return;
        case 5:
            activity.closeMindMap();
            return;
        case 4: {
            wm_MindMapView mindMapView = activity.mindMapView;
            // Types 3 and 4 check for a missing view first and then do nothing, while the other
            // types dereference mindMapView directly.
            if (mindMapView != null) {
                mindMapView.finishActionMode();
                activity.mindMapView.addChildTopic();
            }
            return;
        }
        case 3: {
            wm_MindMapView mindMapView = activity.mindMapView;
            if (mindMapView != null) {
                mindMapView.finishActionMode();
                activity.mindMapView.addSiblingTopic();
            }
            return;
        }
        case 2: {
            activity.mindMapView.finishActionMode();
            PopupWindow oldPopup = activity.menuPopup;
            // Dismissing and clearing the previous popup means menuPopup holds at most one AI
            // menu.
            if (oldPopup != null) {
                oldPopup.dismiss();
                activity.menuPopup = null;
            }
            // The new popup is told whether a topic is currently selected in the view.
            boolean childSelected = false;
            if (activity.mindMapView.selectedTopic != null) {
                childSelected = true;
            }
            AiMenuPopup aiPopup = new AiMenuPopup(activity, childSelected, activity);
            activity.menuPopup = aiPopup;
            View toolBtn = activity.toolButtonThree;
            aiPopup.showAsDropDown(toolBtn);
            int gravity = 48;
            int xOffset = 0;
            int yOffset = 0;
            aiPopup.showAtLocation(toolBtn, gravity, xOffset, yOffset);
            return;
        }
        case 1: {
            activity.mindMapView.finishActionMode();
            PopupWindow popup = activity.mindMapPopup;
            if (popup != null) {
                popup.dismiss();
                activity.mindMapPopup = null;
            }
            MindMapMenuPopup menuPopup = new MindMapMenuPopup(activity, activity);
            activity.mindMapPopup = menuPopup;
            int mindMapMode = activity.mindMapMode;
            int size = menuPopup.items.size();
            // The selected index counts from the end of the item list. Example: with three items,
            // mode 0 gives |0 - 2| = 2 and mode 2 gives 0. Because of Math.abs, mode 4 gives 2
            // again.
            int sel = mindMapMode - (size - 1);
            sel = Math.abs(sel);
            menuPopup.selectedIndex = sel;
            // The adapter may be null; when it exists it is refreshed so the new selection
            // appears.
            RecyclerView.Adapter menuAdapter = menuPopup.adapter;
            if (menuAdapter != null) {
                menuAdapter.notifyDataSetChanged();
            }
            View content = activity.toolButtonThree;
            menuPopup.showAsDropDown(content);
            menuPopup.showAtLocation(content, 48, 0, 0);
            return;
        }
        case 0:
            activity.mindMapView.finishActionMode();
            // Type 0 recentres the view on its root topic, passing true to centerOnRoot.
            activity.mindMapView.centerOnRoot(true);
        }
    }
}
