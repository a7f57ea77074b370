/*
 * Reacts to scroll changes of an editor's scroll view on four screens chosen by mode: 0 for
 * wm_EditorActivity, 1 for wm_HistoryPreviewActivity, 2 for TabletEditorFragment, and any other
 * mode for HistoryPreviewFragment. On a vertical change it refreshes the editor's selection state,
 * cancels the screen's DeferredAction on MainHandler and posts it again with a 100 ms delay. The
 * two editing screens also update their scroll bar and hide their slider bar on any scroll of
 * their view. The preview screens react to vertical moves only.
 */
package app.ui;

import android.view.View;

import app.webview.DeferredAction;
import app.sync.MainHandler;
import app.ui2.HistoryPreviewFragment;
import app.ui2.TabletEditorFragment;
import co.renbevio.android.activities.wm_EditorActivity;
import co.renbevio.android.activities.wm_HistoryPreviewActivity;
import co.renbevio.android.editor.wm_ScrollBar;

public final class ScrollListener implements View.OnScrollChangeListener {
    public final int mode;
    public final Object target;

    public ScrollListener(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        int mode = this.mode;
        Object target = this.target;
        DeferredAction deferredAction;
        switch (mode) {
            case 0:
                wm_EditorActivity editorActivity = (wm_EditorActivity) target;
                deferredAction = editorActivity.deferredAction;
                // Events from any view other than this screen's scrollView are ignored, so a
                // listener attached elsewhere does nothing.
                if (v == editorActivity.scrollView) {
                    // Horizontal-only scrolls, where oldScrollY equals scrollY, skip the refresh
                    // and re-post but still reach the scroll bar update below.
                    if (oldScrollY != scrollY) {
                        editorActivity.editor.refreshSelectionState();
                        MainHandler.cancel(deferredAction);
                        MainHandler.postDelayed(deferredAction, 100L);
                    }
                    // Both bars are null-checked before use; visibility 8 is View.GONE, so the
                    // slider bar hides on every scroll of this view.
                    wm_ScrollBar scrollBar = editorActivity.scrollBar;
                    if (scrollBar != null) {
                        scrollBar.updateVisibility();
                        scrollBar.postInvalidate();
                    }
                    View sliderBar = editorActivity.sliderBar;
                    if (sliderBar != null) {
                        sliderBar.setVisibility(8);
                    }
                }
                break;
            case 1:
                wm_HistoryPreviewActivity historyActivity = (wm_HistoryPreviewActivity) target;
                // On this screen the action comes from the eventHandler field, and there is no
                // scroll bar or slider to update.
                deferredAction = historyActivity.eventHandler;
                if (v == historyActivity.scrollView && oldScrollY != scrollY) {
                    historyActivity.editor.refreshSelectionState();
                    MainHandler.cancel(deferredAction);
                    MainHandler.postDelayed(deferredAction, 100L);
                }
                break;
            case 2:
                TabletEditorFragment tabletEditorFragment = (TabletEditorFragment) target;
                deferredAction = tabletEditorFragment.refreshTask;
                if (v == tabletEditorFragment.scrollView) {
                    if (oldScrollY != scrollY) {
                        tabletEditorFragment.editor.refreshSelectionState();
                        MainHandler.cancel(deferredAction);
                        MainHandler.postDelayed(deferredAction, 100L);
                    }
                    wm_ScrollBar fragmentScrollBar = tabletEditorFragment.scrollBar;
                    if (fragmentScrollBar != null) {
                        fragmentScrollBar.updateVisibility();
                        fragmentScrollBar.postInvalidate();
                    }
                    View fragmentSliderBar = tabletEditorFragment.sliderBar;
                    if (fragmentSliderBar != null) {
                        // 8 is View.GONE, the same as in the activity branch.
                        fragmentSliderBar.setVisibility(8);
                    }
                }
                break;
            default:
                // Any mode other than 0 to 2 lands here, so an unknown mode paired with a
                // different target type fails the cast.
                HistoryPreviewFragment historyPreviewFragment = (HistoryPreviewFragment) target;
                deferredAction = historyPreviewFragment.handler;
                if (v == historyPreviewFragment.scrollView && oldScrollY != scrollY) {
                    historyPreviewFragment.editor.refreshSelectionState();
                    MainHandler.cancel(deferredAction);
                    MainHandler.postDelayed(deferredAction, 100L);
                }
                break;
        }
    }
}
