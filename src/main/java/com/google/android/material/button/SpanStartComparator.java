/*
 * Sorts editor spans by the offset where each starts in the editor content; mode is stored but
 * never read.
 */
package com.google.android.material.button;

import co.renbevio.android.editor.wm_Editor;

import java.util.Comparator;

/**
 * Orders editor spans by their start in the editor content.
 */
public final class SpanStartComparator implements Comparator {
    public final wm_Editor editor;
    public final int mode;

    public SpanStartComparator(wm_Editor editor, int mode) {
        this.editor = editor;
        this.mode = mode;
    }

    @Override
    public int compare(Object o1, Object o2) {
        // A span not attached to the content has start -1, so it sorts first.
        return Integer.compare(editor.content.getSpanStart(o1), editor.content.getSpanStart(o2));
    }
}
