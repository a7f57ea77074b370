/*
 * An abstract TypeKind with no members of its own, which ValueType extends.
 */
package app.types;

import app.base.TypeKind;

public abstract class BaseType extends TypeKind {
}
