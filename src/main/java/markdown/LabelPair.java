/*
 * Immutable label and value pair; the constructor takes the label first.
 */
package markdown;

public final class LabelPair {
	public final String value;
	public final String label;

    public LabelPair(String label, String value) {
        this.value = value;
        this.label = label;
    }
}
