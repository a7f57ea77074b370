/*
 * Describes a type through its name, nullability, supertype kind, arity with per-index parameter
 * names, arguments and nullability, and an inline flag.
 */
package app.types;

import app.base.TypeKind;

public interface TypeDescriptor {

	String getName();

	boolean isNullable();

	TypeKind getSupertype();

	int getArity();

	String getParameterName(int index);

	TypeDescriptor getArgument(int index);

	boolean isNullableAt(int index);

	boolean isInline();
}
