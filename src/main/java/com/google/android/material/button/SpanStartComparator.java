package com.google.android.material.button;

import co.renbevio.android.editor.wm_Editor;

import java.util.Comparator;

/**
 * Orders editor spans by their start in the editor content.
 */
public final class SpanStartComparator implements Comparator {
    public final wm_Editor a;
    public final int b;

    public SpanStartComparator(wm_Editor editor, int mode) {
        a = editor;
        b = mode;
    }

    @Override
    public int compare(Object o1, Object o2) {
        return Integer.compare(a.content.getSpanStart(o1), a.content.getSpanStart(o2));
    }
}
