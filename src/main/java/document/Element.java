package document;

/**
 * Subclasses that set kind do so in their constructors.
 */
public abstract class Element {
	public int kind; // The object type constant
}
