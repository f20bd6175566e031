/*
 * Three-argument consumer whose accept may throw the exception type X.
 */
package com.soldalin.ccexpand.function;

@FunctionalInterface
public interface ThrowingTriConsumer<T, U, V, X extends Throwable> {
	void accept(T first, U second, V third) throws X;
}
