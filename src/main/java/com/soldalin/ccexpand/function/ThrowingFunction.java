/*
 * One-argument function whose apply may throw the exception type X.
 */
package com.soldalin.ccexpand.function;

@FunctionalInterface
public interface ThrowingFunction<T, R, X extends Throwable> {
	R apply(T value) throws X;
}
