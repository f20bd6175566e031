/*
 * One-argument consumer whose accept may throw the exception type X.
 */
package com.soldalin.ccexpand.function;

@FunctionalInterface
public interface ThrowingConsumer<T, X extends Throwable> {
	void accept(T value) throws X;
}
