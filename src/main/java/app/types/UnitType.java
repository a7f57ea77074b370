/*
 * Holds the single shared UNIT instance of a TypeKind that declares no members.
 */
package app.types;

import app.base.TypeKind;

public final class UnitType extends TypeKind {
	public static final UnitType UNIT = new UnitType();

}
