/*
 * Three-argument function whose apply may throw the exception type X.
 */
package com.soldalin.ccexpand.function;

@FunctionalInterface
public interface ThrowingTriFunction<T, U, V, R, X extends Throwable> {
	R apply(T first, U second, V third) throws X;
}
