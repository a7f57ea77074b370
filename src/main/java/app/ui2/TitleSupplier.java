package app.ui2;

/**
 * Supplies a title string on demand through its single get method.
 */
public interface TitleSupplier {

	String get();
}
