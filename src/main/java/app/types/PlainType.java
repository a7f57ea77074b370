/*
 * Offers two shared instances, DEFAULT and ALTERNATE, of a TypeKind that declares no members.
 */
package app.types;

import app.base.TypeKind;

public final class PlainType extends TypeKind {
	public static final PlainType DEFAULT = new PlainType();
	public static final PlainType ALTERNATE = new PlainType();
}
