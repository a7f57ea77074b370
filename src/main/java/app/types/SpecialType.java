/*
 * Provides four shared instances, STRING, ANY, NEVER and NULLABLE, of a SpecialBaseType subclass
 * that declares nothing else.
 */
package app.types;

public final class SpecialType extends SpecialBaseType {
	public static final SpecialType STRING = new SpecialType();
	public static final SpecialType ANY = new SpecialType();
	public static final SpecialType NEVER = new SpecialType();
	public static final SpecialType NULLABLE = new SpecialType();
}
