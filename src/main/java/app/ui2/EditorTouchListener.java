/*
 * Watches touches on the editor fragment's views and returns false on every path but one, so the
 * views keep their normal touch handling. Mode 0 treats a still tap on the scroll view below the
 * editor's height as a request to focus the editor with the cursor at the end. Any other mode
 * clears toolPanelShown when a touch on the editor ends.
 */
package app.ui2;

import android.view.MotionEvent;
import android.view.View;

public final class EditorTouchListener implements View.OnTouchListener {
	public final int mode;
	public final TabletEditorFragment fragment;

	public EditorTouchListener(TabletEditorFragment fragment, int mode) {
		this.mode = mode;
		this.fragment = fragment;
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		switch (mode) {
			case 0 -> {
				TabletEditorFragment f = fragment;
				if (v == f.scrollView) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						// Raw x goes into downY and raw y into downX; the ACTION_UP branch
						// subtracts with the same pairing, so each difference compares like with
						// like.
						f.downY = event.getRawX();
						f.downX = event.getRawY();
					}
					if (event.getAction() == MotionEvent.ACTION_UP) {
						if (event.getY() > f.editor.getHeight()) {
							CharSequence text = f.editor.getText();
							float diffX = event.getRawX() - f.downY;
							float diffY = event.getRawY() - f.downX;
							// Only zero movement on both axes counts as a tap; any drag falls
							// through to return false.
							if (text != null && diffX == 0 && diffY == 0) {
								int size = text.length();
								f.editor.requestFocus();
								f.editor.postDelayed(new DelayedFocusRunnable(f, 0), 100);
								// Puts the cursor after the last character (text of length 12 gets
								// selection 12) and consumes the event.
								f.editor.setSelection(size);
								return true;
							}
						}
					}
				}
			}
			default -> {
				TabletEditorFragment f = fragment;
				if (v == f.editor) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						if (f.toolPanelShown) {
							f.toolPanelShown = false;
						}
					}
				}
			}
		}

		// Return false if we have not consumed the event
		return false;
	}
}
