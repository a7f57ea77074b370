/*
 * Immutable pair of a display label and an int value.
 */
package app.editor.ui;

public final class LabeledValue {
    public final String label;
    public final int value;

    public LabeledValue(String label, int value) {
        this.label = label;
        this.value = value;
    }

}
