package app.ui;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import co.renbevio.android.activities.wm_EditorActivity;
import co.renbevio.android.mindmap.wm_MindMapView;

/**
 * Touch listener for views of {@link wm_EditorActivity} and for
 * {@link wm_MindMapView}; {@code kind} selects the behaviour.
 */
public final class EditorTouchListener implements View.OnTouchListener {

    /*
     * kind = 0: clears the activity flag on ACTION_UP over the editor
     * kind = 1: tap below the editor content moves the cursor to the end
     * other:    delegates to MindMapView.gestureDetector
     */
    public final int kind;
    /**
     * target is cast to wm_EditorActivity for kinds 0 and 1 and to wm_MindMapView otherwise, so a
     * target of the wrong type makes onTouch throw ClassCastException.
     */
    public final KeyEvent.Callback target;

    public EditorTouchListener(KeyEvent.Callback target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {

        switch (kind) {

            case 0: {
                // clear the flag on ACTION_UP over the editor
                wm_EditorActivity a = (wm_EditorActivity) target;
                int action = event.getAction();
                if (action == MotionEvent.ACTION_UP && v == a.editor && a.mindMapShown) {
                    a.mindMapShown = false;
                }
                // Returning false leaves the event unconsumed, so the editor still handles the
                // touch itself.
                return false;
            }

            case 1: {
                // tap below content to move cursor to the end
                wm_EditorActivity a = (wm_EditorActivity) target;
                if (v == a.scrollView && event.getAction() == MotionEvent.ACTION_UP) {
                    float y = event.getY();
                    int editorHeight = a.editor.getHeight();
                    // The y coordinate is relative to the scroll view, so only taps past the
                    // editor's height count. For example, y=700 with a 600 px editor moves the
                    // cursor.
                    if (y > editorHeight) {
                        CharSequence text = a.editor.getText();
                        if (text != null) {
                            int len = text.length();
                            a.editor.requestFocus();
                            // The delayed task runs on the same thread 100 ms later, after focus
                            // and the selection set below are already applied.
                            a.editor.postDelayed(new EditorTaskRunnable(a, 1), 100);
                            a.editor.setSelection(len);
                            // Consuming this ACTION_UP stops the scroll view from handling the tap
                            // as well.
                            return true;
                        }
                    }
                }
                return false;
            }

            default: {
                // delegate to MindMapView.gestureDetector
                wm_MindMapView mv = (wm_MindMapView) target;
                return mv.gestureDetector.onTouchEvent(event);
            }
        }
    }
}
