/*
 * Wraps another TypeDescriptor and forwards every query to it except the name, which is a fixed
 * string. Nullability, supertype, arity, per-index parameter names, arguments and nullability, and
 * the inline flag all come from the delegate, so the wrapper differs from it only in the name it
 * reports.
 */
package app.types;

import app.base.TypeKind;

public final class DelegatingTypeDescriptor implements TypeDescriptor {
	public final TypeDescriptor delegate;

	public DelegatingTypeDescriptor(TypeDescriptor delegate) {
		this.delegate = delegate;
	}

	@Override
	public final String getName() {
		// The name ignores the delegate and is the same for every instance.
		return "kotlinx.coroutines.flow.MutableStateFlow";
	}

	@Override
	public final boolean isNullable() {
		return delegate.isNullable();
	}

	@Override
	public final TypeKind getSupertype() {
		return delegate.getSupertype();
	}

	@Override
	public final int getArity() {
		return delegate.getArity();
	}

	@Override
	public final String getParameterName(int index) {
		return delegate.getParameterName(index);
	}

	@Override
	public final TypeDescriptor getArgument(int index) {
		return delegate.getArgument(index);
	}

	@Override
	public final boolean isNullableAt(int index) {
		return delegate.isNullableAt(index);
	}

	@Override
	public final boolean isInline() {
		return delegate.isInline();
	}
}
