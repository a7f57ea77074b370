package app.types;

import app.base.TypeKind;

/**
 * Common supertype of the SpecialType kinds.
 */
public abstract class SpecialBaseType extends TypeKind {
}
