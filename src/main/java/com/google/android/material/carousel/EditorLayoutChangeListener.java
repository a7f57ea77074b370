package com.google.android.material.carousel;

import android.view.View;

import co.renbevio.android.editor.wm_Editor;

/**
 * Layout change listener of the editor; a is the mode.
 */
public final class EditorLayoutChangeListener implements View.OnLayoutChangeListener {
    public final int a;
    public final wm_Editor b;

    public EditorLayoutChangeListener(int mode, wm_Editor editor) {
        a = mode;
        b = editor;
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // A new width changes how wide images and blocks are drawn.
        if (a == 2 && right - left != oldRight - oldLeft) {
            b.refreshSpans();
        }
    }
}
