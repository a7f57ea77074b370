/*
 * Handles a dialog click by trimming three EditText values and, when the trimmed title is
 * non-empty, inserting a link into the target's editor. Mode 0 casts target to wm_EditorActivity
 * and uses show_keyboard. Any other mode casts it to TabletEditorFragment and uses focusView
 * instead. A supplied TextRange with non-negative start and length goes to insertLink; otherwise
 * the editor requests focus and null is passed. The which argument is ignored, so every button
 * given this listener acts the same.
 */
package app.ui;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.EditText;

import app.editor.ui.TextRange;
import app.ui2.TabletEditorFragment;
import co.renbevio.android.activities.wm_EditorActivity;

public final class SaveClickListener implements DialogInterface.OnClickListener {
    /**
     * Picks the target type; a target that does not match its mode fails with ClassCastException
     * on click.
     */
    public final int mode;
    public final Object target;
    public final EditText titleField;
    public final EditText descField;
    public final EditText noteField;
    /**
     * May be null; it is read only at click time, so insertLink receives the range it holds then.
     */
    public final TextRange selection;

    public SaveClickListener(Object target, EditText titleField, EditText descField, EditText noteField, TextRange selection, int mode) {
        this.mode = mode;
        this.target = target;
        this.titleField = titleField;
        this.descField = descField;
        this.noteField = noteField;
        this.selection = selection;
    }

    @Override
    public final void onClick(DialogInterface d, int which) {
        int mode = this.mode;
        Object objTarget = this.target;
        EditText titleField = this.titleField;
        EditText descField = this.descField;
        EditText noteField = this.noteField;
        TextRange selection = this.selection;
        switch (mode) {
            case 0: {
                wm_EditorActivity activity = (wm_EditorActivity) objTarget;
                // Each field is trimmed of leading and trailing whitespace
                String titleText = titleField.getText().toString();
                int titleStart = 0;
                int titleEnd = titleText.length();
                // Walks forward by code point, so a surrogate pair counts as one unit and advances
                // start by 2; for "  Go " start stops at 2.
                while (titleStart < titleEnd) {
                    int codePoint = titleText.codePointAt(titleStart);
                    if (!Character.isWhitespace(codePoint)) {
                        break;
                    }
                    titleStart += Character.charCount(codePoint);
                }
                // Walks backward but never past start, so an all-whitespace title ends with start
                // == end and an empty string; for "  Go " end stops at 4, giving "Go".
                while (titleEnd > titleStart) {
                    int codePoint = Character.codePointBefore(titleText, titleEnd);
                    if (!Character.isWhitespace(codePoint)) {
                        break;
                    }
                    titleEnd -= Character.charCount(codePoint);
                }
                // Unlike String.trim, which drops only chars up to U+0020, this uses
                // Character.isWhitespace: a U+2003 em space is removed, but a U+00A0 no-break
                // space is kept.
                String stripped = titleText.substring(titleStart, titleEnd);
                String descText = descField.getText().toString();
                int descStart = 0;
                int descEnd = descText.length();
                while (descStart < descEnd) {
                    int codePoint = descText.codePointAt(descStart);
                    if (!Character.isWhitespace(codePoint)) {
                        break;
                    }
                    descStart += Character.charCount(codePoint);
                }
                while (descEnd > descStart) {
                    int codePoint = Character.codePointBefore(descText, descEnd);
                    if (!Character.isWhitespace(codePoint)) {
                        break;
                    }
                    descEnd -= Character.charCount(codePoint);
                }
                // The description and note may trim to empty strings and are passed to insertLink
                // as they are; only the title gates the insert.
                String descStripped = descText.substring(descStart, descEnd);
                String noteText = noteField.getText().toString();
                int noteStart = 0;
                int noteEnd = noteText.length();
                while (noteStart < noteEnd) {
                    int codePoint = noteText.codePointAt(noteStart);
                    if (!Character.isWhitespace(codePoint)) {
                        break;
                    }
                    noteStart += Character.charCount(codePoint);
                }
                while (noteEnd > noteStart) {
                    int codePoint = Character.codePointBefore(noteText, noteEnd);
                    if (!Character.isWhitespace(codePoint)) {
                        break;
                    }
                    noteEnd -= Character.charCount(codePoint);
                }
                String noteStripped = noteText.substring(noteStart, noteEnd);
                // A blank title ends the click with no insert and no focus change.
                if (!TextUtils.isEmpty(stripped)) {
                    // A selection is used only when it exists and both ends are non-negative.
                    // Otherwise the editor gets focus before insertLink receives null, and the
                    // keyboard is shown afterwards.
                    if (selection != null && selection.start >= 0 && selection.length >= 0) {
                        // With a usable range, the editor is neither focused nor shown a keyboard
                        // here.
                        activity.editor.insertLink(stripped, descStripped, noteStripped, selection);
                    } else {
                        activity.editor.requestFocus();
                        activity.editor.insertLink(stripped, descStripped, noteStripped, null);
                        // Runs after insertLink, so the keyboard appears once the link is in
                        // place.
                        activity.show_keyboard(activity.editor);
                    }
                }
                return;
            }
            default: {
                // Applies the same trimming as mode 0 to the same three fields.
                TabletEditorFragment fragment = (TabletEditorFragment) objTarget;
                String titleText = titleField.getText().toString();
                int titleStart = 0;
                int titleEnd = titleText.length();
                while (titleStart < titleEnd) {
                    int codePoint = titleText.codePointAt(titleStart);
                    if (!Character.isWhitespace(codePoint)) {
                        break;
                    }
                    titleStart += Character.charCount(codePoint);
                }
                while (titleEnd > titleStart) {
                    int codePoint = Character.codePointBefore(titleText, titleEnd);
                    if (!Character.isWhitespace(codePoint)) {
                        break;
                    }
                    titleEnd -= Character.charCount(codePoint);
                }
                // A title such as "\t\n" trims to "" here and stops the insert below.
                String stripped = titleText.substring(titleStart, titleEnd);
                String descText = descField.getText().toString();
                int descStart = 0;
                int descEnd = descText.length();
                while (descStart < descEnd) {
                    int codePoint = descText.codePointAt(descStart);
                    if (!Character.isWhitespace(codePoint)) {
                        break;
                    }
                    descStart += Character.charCount(codePoint);
                }
                while (descEnd > descStart) {
                    int codePoint = Character.codePointBefore(descText, descEnd);
                    if (!Character.isWhitespace(codePoint)) {
                        break;
                    }
                    descEnd -= Character.charCount(codePoint);
                }
                String descStripped = descText.substring(descStart, descEnd);
                String noteText = noteField.getText().toString();
                int noteStart = 0;
                int noteEnd = noteText.length();
                while (noteStart < noteEnd) {
                    int codePoint = noteText.codePointAt(noteStart);
                    if (!Character.isWhitespace(codePoint)) {
                        break;
                    }
                    noteStart += Character.charCount(codePoint);
                }
                while (noteEnd > noteStart) {
                    int codePoint = Character.codePointBefore(noteText, noteEnd);
                    if (!Character.isWhitespace(codePoint)) {
                        break;
                    }
                    noteEnd -= Character.charCount(codePoint);
                }
                String noteStripped = noteText.substring(noteStart, noteEnd);
                // The gate and the selection check match mode 0; only the final focus step
                // differs.
                if (!TextUtils.isEmpty(stripped)) {
                    if (selection != null && selection.start >= 0 && selection.length >= 0) {
                        fragment.editor.insertLink(stripped, descStripped, noteStripped, selection);
                    } else {
                        fragment.editor.requestFocus();
                        fragment.editor.insertLink(stripped, descStripped, noteStripped, null);
                        // focusView takes the place of show_keyboard for the fragment and runs
                        // only on the fallback path, after insertLink.
                        fragment.focusView(fragment.editor);
                    }
                }
                return;
            }
        }
    }
}
