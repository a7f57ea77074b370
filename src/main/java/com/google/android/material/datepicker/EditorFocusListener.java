package com.google.android.material.datepicker;

import android.view.View;

import app.editor.ui.EditorListener;

import co.renbevio.android.editor.wm_Editor;
import co.renbevio.android.editor.wm_KeyboardView;

/**
 * Focus listener, picked by mode.
 */
public final class EditorFocusListener implements View.OnFocusChangeListener {
    public final int mode;
    public final Object target;

    public EditorFocusListener(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        switch (mode) {
            case 1: {
                // The editor's host shows or hides its editing state with the focus.
                wm_Editor editor = (wm_Editor) target;
                if (editor.listenerRef != null && editor.listenerRef.get() != null) {
                    ((EditorListener) editor.listenerRef.get()).setVisible(hasFocus);
                }
                return;
            }
            case 2:
                // Focusing the AI input closes the style popup, as tapping it does.
                if (hasFocus) {
                    ((wm_KeyboardView) target).dismissStylePopup();
                }
                return;
            default:
                return;
        }
    }
}
