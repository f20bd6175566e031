/*
 * Value supplier whose get may throw the exception type X.
 */
package com.soldalin.ccexpand.function;

@FunctionalInterface
public interface ThrowingSupplier<T, X extends Throwable> {
	T get() throws X;
}
