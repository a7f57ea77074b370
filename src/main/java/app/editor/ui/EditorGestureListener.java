/*
 * Routes GestureDetector callbacks to one of four targets. The mode chooses the target, which is
 * cast from target on each call, so a target of the wrong class throws ClassCastException. For the
 * scroll bar, onDown clears offset and label, and the first onScroll of the drag records in label
 * whether the drag began inside touchRegion. Later onScroll calls turn the finger's travel into
 * scrollBy steps. onDown must run first, or a stale label and offset carry over from the last
 * drag. Mode 3 turns horizontal flings into steps between tablet layout modes 1, 2 and 3.
 */
package app.editor.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.core.widget.NestedScrollView;

import co.renbevio.android.editor.wm_ScrollBar;
import co.renbevio.android.mindmap.wm_MindMapView;
import co.renbevio.android.tablet.wm_Tablet_MainActivity;

import app.gesture.GestureHelper;
import app.ui2.TabletEditorFragment;

/**
 * Gesture listener shared by the scroll bar, the mind map view, a gesture helper
 * and the tablet activity; the mode selects the target.
 */
public final class EditorGestureListener extends GestureDetector.SimpleOnGestureListener {
    public final int mode;
    public final Object target;

    public EditorGestureListener(final int mode, final Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        switch (mode) {
            case 1:
                // Mode 1 passes true to handleTap only here; single tap and long press pass false.
                wm_MindMapView.handleTap((wm_MindMapView) target, e.getX(), e.getY(), true);
                return super.onDoubleTap(e);
            default:
            case 2:
            case 3:
                break;
        }
        return super.onDoubleTap(e);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        switch (mode) {
            case 0:
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    wm_ScrollBar scrollBar = (wm_ScrollBar) target;
                    scrollBar.offset = 0;
                    scrollBar.label = null;
                }
                // Returning true reports the down event as consumed for the scroll bar.
                return true;
            default:
                return super.onDown(e);
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        switch (mode) {
            case 2:
                ((GestureHelper) target).getClass();
                return false;
            case 3:
                wm_Tablet_MainActivity activity = (wm_Tablet_MainActivity) target;
                // With no start event, or with the layout locked, the fling is not handled.
                if (activity.layoutLocked || e1 == null)
                    return false;

                // Left swipe.
                if (Math.abs(e1.getRawY() - e2.getRawY()) < 100 && (e1.getRawX() - e2.getRawX()) > 300) {
                    // Left swipes step the layout mode down, from 3 to 2 to 1. At 1 nothing
                    // changes, but the fling is still reported as handled. postLoad runs only when
                    // leaving mode 3.
                    if (activity.layoutMode == 3) {
                        TabletEditorFragment editorFragment = activity.editorFragment;
                        if (editorFragment != null) editorFragment.postLoad();
                        activity.setLayoutMode(2);
                    } else if (activity.layoutMode == 2) {
                        activity.setLayoutMode(1);
                    }
                    return true;
                }
                // Right swipe.
                else if (Math.abs(e1.getRawY() - e2.getRawY()) < 100 && (e2.getRawX() - e1.getRawX()) > 300) {
                    // Right swipes step up, from 1 to 2 to 3. They call postLoad before any mode
                    // change, even at mode 3, where the mode stays.
                    TabletEditorFragment editorFragment = activity.editorFragment;
                    if (editorFragment != null) editorFragment.postLoad();
                    if (activity.layoutMode == 1) {
                        activity.setLayoutMode(2);
                    } else if (activity.layoutMode == 2) {
                        activity.setLayoutMode(3);
                    }
                    return true;
                }
                return false;
            default:
                return super.onFling(e1, e2, velocityX, velocityY);
        }
    }

    @Override
    public void onLongPress(MotionEvent e) {
        switch (mode) {
            case 1:
                wm_MindMapView.handleTap((wm_MindMapView) target, e.getX(), e.getY(), false);
                super.onLongPress(e);
                break;
            case 2:
                // Mode 2 forwards the long press to the helper's listener with its view and skips
                // the default handling.
                final GestureHelper helper = (GestureHelper) target;
                if (helper.longClickListener != null)
                    helper.longClickListener.onLongClick(helper.view);
                break;
            case 3:
            default:
                super.onLongPress(e);
                break;
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        switch (mode) {
            case 0:
                final wm_ScrollBar scrollBar = (wm_ScrollBar) target;
                // The delegate receives onResumeSetup on every scroll event of the bar, whether
                // the drag is inside the touch region or not.
                if (scrollBar.delegate != null && scrollBar.delegate.get() != null)
                    scrollBar.delegate.get().onResumeSetup();

                // label is decided once per drag from the start point e1 and then reused. A drag
                // that begins outside the region never scrolls, even if it later enters it.
                if (scrollBar.label == null && e1 != null) {
                    int x = (int) e1.getX();
                    int y = (int) e1.getY();
                    scrollBar.label = scrollBar.touchRegion.contains(x, y) ? "YES" : "NO";
                }
                if ("YES".equals(scrollBar.label)) {
                    if (scrollBar.scrollView != null) {
                        int touchRegionHeight = scrollBar.touchRegion.getBounds().height();
                        int availableHeight = scrollBar.getHeight() - touchRegionHeight;
                        // A zero track would make the fraction infinite, so the step is skipped
                        // and offset is kept.
                        if (availableHeight != 0) {
                            // newOffset is the drag distance as a fraction of the track the thumb
                            // can travel. Example: a 1000 px bar with a 200 px touch region leaves
                            // 800 px, and a 200 px drag gives 0.25. With a range of 5000 and a
                            // 1000 px viewport, the first step scrolls 4000 × 0.25 = 1000 px. A
                            // later event at 0.3 scrolls only the 0.05 difference, which is 200
                            // px.
                            float newOffset = (e2.getY() - e1.getY()) / availableHeight;
                            final NestedScrollView scroll = scrollBar.scrollView;
                            if (scroll != null) {
                                final int range = (scroll == null ? 0 : scroll.computeVerticalScrollRange());
                                final float scrollAmount = (range - scrollBar.scrollView.getHeight()) * (newOffset - scrollBar.offset);
                                scroll.scrollBy(0, (int) scrollAmount);
                            }
                            scrollBar.offset = newOffset;
                        }
                    }
                    return true;
                }
            // A drag whose label is "NO" falls through to here and returns the default result.
            case 1:
                break;
            default:
                break;
        }
        return super.onScroll(e1, e2, distanceX, distanceY);
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        switch (mode) {
            case 0:
                final wm_ScrollBar scrollBar = (wm_ScrollBar) target;
                // The tap is confirmed only when the delegate is present and the bar's alpha is at
                // least 0.4.
                if (scrollBar.delegate != null && scrollBar.delegate.get() != null && scrollBar.getAlpha() >= 0.4f)
                    scrollBar.delegate.get().onTapConfirmed();
                return super.onSingleTapUp(e);
            case 1:
                wm_MindMapView.handleTap((wm_MindMapView) target, e.getX(), e.getY(), false);
                return super.onSingleTapUp(e);
            default:
                return super.onSingleTapUp(e);
        }
    }
}
