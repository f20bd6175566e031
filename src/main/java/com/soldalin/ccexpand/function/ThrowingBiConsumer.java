/*
 * Two-argument consumer whose accept may throw the exception type X.
 */
package com.soldalin.ccexpand.function;

@FunctionalInterface
public interface ThrowingBiConsumer<T, U, X extends Throwable> {
	void accept(T first, U second) throws X;
}
