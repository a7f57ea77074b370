/*
 * Contract for items that keep a checked flag that callers can read and set.
 */
package app.ui2;

public interface CheckableItem {

	boolean isChecked();

	void setChecked(boolean selected);
}
