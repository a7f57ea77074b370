package com.google.android.material.carousel;

import android.view.View;

import co.renbevio.android.editor.wm_Editor;

/**
 * Layout change listener of the editor, picked by mode.
 */
public final class EditorLayoutChangeListener implements View.OnLayoutChangeListener {
    public final int mode;
    public final wm_Editor editor;

    public EditorLayoutChangeListener(int mode, wm_Editor editor) {
        this.mode = mode;
        this.editor = editor;
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // A new width changes how wide images and blocks are drawn.
        if (mode == 2 && right - left != oldRight - oldLeft) {
            editor.refreshSpans();
        }
    }
}
