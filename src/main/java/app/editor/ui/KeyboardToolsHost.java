package app.editor.ui;

/**
 * The editor's keyboard tool bar (wm_KeyboardView), as the popups it opens hold it.
 */
public interface KeyboardToolsHost {
}
