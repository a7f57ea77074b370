/*
 * Timer task whose run() switches on the constant and casts the stored object to the type that
 * branch expects, so the constant and the object must be paired correctly or run() throws
 * ClassCastException. Constant 0 and any value above 3 retry payment of a pending order on a phone
 * or tablet subscribe screen. Constant 1 schedules a background sync while a user is logged in.
 * Constants 2 and 3 step a four-frame counter on an editor or mind map view and redraw it.
 */
package app.settings;

import co.renbevio.android.activities.settings.wm_SubscribeActivity;
import co.renbevio.android.editor.wm_Editor;
import co.renbevio.android.mindmap.wm_MindMapView;
import co.renbevio.android.tablet.wm_Tablet_SettingsSubscribeActivity;

import java.util.HashSet;
import java.util.TimerTask;

import app.identity.IdentityProvider;
import app.diagram.edge.MessageLayout;
import app.sync.SyncManager;
import app.sync.SyncTask2;
import app.sync.TaskRunner;
import app.sync.AccountManager;
import app.ui2.SubscribeResultListener;

public final class RefreshTask extends TimerTask {
    public final int constant;
    public final Object field;

    public RefreshTask(int i, Object obj) {
        this.constant = i;
        this.field = obj;
    }

    @Override // java.util.TimerTask, java.lang.Runnable
    public final void run() {
        switch (this.constant) {
            case 0:
                wm_SubscribeActivity wm_subscribeactivity = (wm_SubscribeActivity) this.field;
                String str = wm_subscribeactivity.lastUrl;
                // Pays only while the current trade number is still pending. A null lastUrl does
                // nothing.
                if (str != null && wm_subscribeactivity.activeTasks.contains(str)) {
                    IdentityProvider.getMainProvider().payOrder(wm_subscribeactivity.lastUrl, new SubscribeResultCallback(wm_subscribeactivity, 2));
                    return;
                }
                return;
            case 1:
                SyncManager syncManager = (SyncManager) this.field;
                if (AccountManager.getInstance().isLoggedIn()) {
                    // The sync work runs through TaskRunner on a named scheduler thread, not on
                    // the timer thread, and is skipped entirely when no user is logged in.
                    TaskRunner.execute("co.renbevio.android.apischeduler_thread", new SyncTask2(syncManager, 3));
                    return;
                }
                return;
            case 2:
                wm_Editor wm_editor = (wm_Editor) this.field;
                if (!wm_editor.aiBubbles.isEmpty()) {
                    // The frame change is posted to the view so the field update and invalidate
                    // run on the UI thread rather than the timer thread.
                    wm_editor.post(() -> {
                        // The counter cycles 0, 1, 2, 3 and back to 0: from 3 it becomes 4, which
                        // is over 3, so it resets.
                        int i = wm_editor.lineSpacing + 1;
                        wm_editor.lineSpacing = i;
                        if (i > 3) {
                            wm_editor.lineSpacing = 0;
                        }
                        wm_editor.invalidate();
                    });
                    return;
                }
                return;
            case 3:
                // The animation only advances while the mind map exists and its thinking flag is
                // set; a null mindMap skips the frame.
                MessageLayout messageLayout = ((wm_MindMapView) this.field).mindMap;
                if (messageLayout != null && messageLayout.thinking) {
                    wm_MindMapView wm_mindmapview = (wm_MindMapView) this.field;
                    wm_mindmapview.post(() -> {
                        int i2 = wm_mindmapview.thinkingFrameIndex + 1;
                        wm_mindmapview.thinkingFrameIndex = i2;
                        if (i2 > 3) {
                            wm_mindmapview.thinkingFrameIndex = 0;
                        }
                        wm_mindmapview.invalidate();
                    });
                    return;
                }
                return;
            default:
                wm_Tablet_SettingsSubscribeActivity wm_tablet_settingssubscribeactivity = (wm_Tablet_SettingsSubscribeActivity) this.field;
                HashSet hashSet = wm_tablet_settingssubscribeactivity.pendingKeys;
                // A null pending set skips the retry, and the order is paid only while pendingUrl
                // is still in that set.
                if (hashSet != null && hashSet.contains(wm_tablet_settingssubscribeactivity.pendingUrl)) {
                    IdentityProvider.getMainProvider().payOrder(wm_tablet_settingssubscribeactivity.pendingUrl, new SubscribeResultListener(wm_tablet_settingssubscribeactivity, 1));
                    return;
                }
                return;
        }
    }
}
