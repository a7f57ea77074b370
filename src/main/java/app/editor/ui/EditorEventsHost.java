package app.editor.ui;

/**
 * The tablet main screen as its keyboard tool bar sees it: the screen hands itself to
 * wm_KeyboardView.set_delegate, so it answers the same editor actions as the phone editor screen.
 */
public interface EditorEventsHost extends EditorActions {
}
