/*
 * Two-argument function whose apply may throw the exception type X.
 */
package com.soldalin.ccexpand.function;

@FunctionalInterface
public interface ThrowingBiFunction<T, U, R, X extends Throwable> {
	R apply(T first, U second) throws X;
}
