package app.ui2;

/**
 * The editor pane as the muse panel holds it: wm_Tablet_EditorMuseView keeps it weakly and casts it
 * back to TabletEditorFragment for each action it forwards.
 */
public interface FragmentRef {
}
