/*
 * Supplies one shared BaseType instance for each primitive kind, from BOOLEAN through DOUBLE, plus
 * VOID. The class declares no state of its own, so the constants are told apart by which one a
 * caller holds.
 */
package app.types;

public final class ValueType extends BaseType {
	public static final ValueType BOOLEAN = new ValueType();
	public static final ValueType BYTE = new ValueType();
	public static final ValueType CHAR = new ValueType();
	public static final ValueType SHORT = new ValueType();
	public static final ValueType INT = new ValueType();
	public static final ValueType LONG = new ValueType();
	public static final ValueType FLOAT = new ValueType();
	public static final ValueType DOUBLE = new ValueType();
	public static final ValueType VOID = new ValueType();
}
