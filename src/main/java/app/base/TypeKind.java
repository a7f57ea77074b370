package app.base;

/**
 * Common supertype of the kinds a TypeDescriptor reports; each kind is a fixed instance compared
 * by reference.
 */
public abstract class TypeKind {
}
