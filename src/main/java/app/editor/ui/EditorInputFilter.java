/*
 * InputFilter used by two kinds of EditText, chosen by mode: mode 0 routes edits through a
 * wm_Editor's replaceText, and any other mode blocks newline input in a SpanEditText.
 */
package app.editor.ui;

import android.text.InputFilter;
import android.text.Spanned;
import android.widget.EditText;

import co.renbevio.android.editor.wm_Editor;

public final class EditorInputFilter implements InputFilter {
    public final int mode;
    public final EditText target;

    public EditorInputFilter(EditText target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        switch (mode) {
            case 0 -> {
                // Mode 0 requires target to be a wm_Editor; otherwise the cast throws
                // ClassCastException.
                wm_Editor editor = (wm_Editor) target;
                // replaceText is tried only when no suppression flag is set and spanCache is
                // non-empty. If it returns false, the edit is cancelled by returning the replaced
                // text, or "" for a pure insertion, so dest stays unchanged. In every other case
                // null accepts the input as typed.
                if (!editor.isInternalEdit && !editor.ignoreChanges && !editor.spanCache.isEmpty()
                        && !editor.applyingRewrite
                        && !editor.replaceText(dstart, dend, source.subSequence(start, end).toString())) {
                    return dstart == dend ? "" : dest.subSequence(dstart, dend);
                }
                return null;
            }
            default -> {
                // Any mode other than 0 requires target to be a SpanEditText.
                SpanEditText topicEditor = (SpanEditText) target;
                // A SpanEditText rejects any input containing a newline unless text is being set or
                // the editor is locked. For example, pasting "a\nb" drops the whole paste.
                if (!topicEditor.settingText && !topicEditor.locked && source.subSequence(start, end).toString().contains("\n")) {
                    return dstart == dend ? "" : dest.subSequence(dstart, dend);
                }
                return null;
            }
        }
    }
}
