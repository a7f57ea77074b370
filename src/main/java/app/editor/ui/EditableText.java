package app.editor.ui;

import android.text.SpannableStringBuilder;

/**
 * The editor's own copy of the document: the text with its block and inline spans, kept beside
 * the widget's editable text.
 */
public class EditableText extends SpannableStringBuilder {

    public EditableText() {
        super();
    }

    public EditableText(CharSequence text) {
        super(text);
    }
}
