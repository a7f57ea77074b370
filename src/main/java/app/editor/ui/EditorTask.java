/*
 * Packages deferred editor work as a Runnable, so callers can post a numbered step to run later
 * against the same editor. Each id touches only editor fields, the editor's table spans or its
 * listener. The listener is reached through a weak reference that is checked for null and for a
 * cleared referent before each callback, so a collected listener just skips the call.
 */
package app.editor.ui;

import android.text.Editable;

import co.renbevio.android.editor.wm_Editor;

import java.util.ArrayList;

import app.span.TableDrawable;
import app.sync.DisplayUtils;
import pro.renbevio.android.R;

/**
 * Posted callback that runs one editor action chosen by taskId. Ids 1 and 4 do the same thing, as
 * do 9 and 10. Ids 12 to 14 run toggleQuote, toggleComment and toggleCode again, and any id
 * outside 0–14 runs toggleOrderedList again, once the block spans in their way are removed.
 */
public final class EditorTask implements Runnable {
    public final int taskId;
    public final wm_Editor editor;

    public EditorTask(wm_Editor editor, int n) {
        this.taskId = n;
        this.editor = editor;
    }

    @Override
    public final void run() {
        switch (this.taskId) {
            case 0: {
                this.editor.restyleVisibleText();
                return;
            }
            case 1: {
                this.editor.refreshSelectionState();
                return;
            }
            // Ids 2 and 3 each reset a single editor flag and leave the text alone.
            case 2: {
                this.editor.dirty2 = false;
                return;
            }
            case 3: {
                this.editor.autoFormat = false;
                return;
            }
            case 4: {
                this.editor.refreshSelectionState();
                return;
            }
            // Id 5 lifts read-only mode and id 8 sets it, both through the listener.
            case 5: {
                if (this.editor.listenerRef != null && this.editor.listenerRef.get() != null) {
                    ((EditorListener)this.editor.listenerRef.get()).setReadOnly(false);
                }
                return;
            }
            case 6: {
                // Collects every TableDrawable span over the whole content; an empty result leaves
                // the text untouched.
                ArrayList tableSpans = DisplayUtils.getSpans(this.editor.content, 0, this.editor.content.length(), TableDrawable.class);
                if (!tableSpans.isEmpty()) {
                    Editable editable = this.editor.getEditableText();
                    for (Object tableSpan : tableSpans) {
                        TableDrawable tableDrawable = (TableDrawable)tableSpan;
                        // Each table is capped at the editor's inner width, measured width minus
                        // both paddings, then rendered again. Example: 1080px measured with 48px
                        // padding per side gives 984px.
                        int n = this.editor.getMeasuredWidth() - this.editor.getPaddingLeft() - this.editor.getPaddingRight();
                        tableDrawable.table.maxWidth = n;
                        tableDrawable.table.render();
                        // Setting the same span at its own start and end, with flag 17
                        // (SPAN_INCLUSIVE_EXCLUSIVE), makes the Editable tell its span watchers of
                        // the change, so the re-rendered table is laid out again.
                        editable.setSpan((Object)tableDrawable, editable.getSpanStart((Object)tableDrawable), editable.getSpanEnd((Object)tableDrawable), 17);
                    }
                }
                return;
            }
            case 7: {
                // Moves the caret to the start before telling the listener to close.
                this.editor.setSelection(0);
                if (this.editor.listenerRef != null && this.editor.listenerRef.get() != null) {
                    ((EditorListener)this.editor.listenerRef.get()).onClose();
                }
                return;
            }
            case 8: {
                if (this.editor.listenerRef != null && this.editor.listenerRef.get() != null) {
                    ((EditorListener)this.editor.listenerRef.get()).setReadOnly(true);
                }
                return;
            }
            case 9: {
                if (this.editor.listenerRef != null && this.editor.listenerRef.get() != null) {
                    ((EditorListener)this.editor.listenerRef.get()).setFlag(R.string.ai_text_too_large, true);
                }
                return;
            }
            case 10: {
                if (this.editor.listenerRef != null && this.editor.listenerRef.get() != null) {
                    ((EditorListener)this.editor.listenerRef.get()).setFlag(R.string.ai_text_too_large, true);
                }
                return;
            }
            case 11: {
                if (this.editor.listenerRef != null && this.editor.listenerRef.get() != null) {
                    ((EditorListener)this.editor.listenerRef.get()).dismiss();
                }
                // The clip listener is cleared and both flags reset even when no listener is left
                // to dismiss.
                this.editor.clipListener.clear();
                this.editor.settingText = false;
                this.editor.isDirty = false;
                return;
            }
            case 12: {
                this.editor.toggleQuote();
                return;
            }
            case 13: {
                this.editor.toggleComment();
                return;
            }
            case 14: {
                this.editor.toggleCode();
                return;
            }
            default: {
                this.editor.toggleOrderedList();
            }
        }
    }

}
