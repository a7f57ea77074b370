/*
 * Receives the row index of a tapped, enabled popup entry.
 */
package app.diagram.edge;

public interface StyleSelectListener {
    void onPositionSelected(int position);
}
