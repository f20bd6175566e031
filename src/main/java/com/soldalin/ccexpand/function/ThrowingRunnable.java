/*
 * Argument-less action whose run may throw the exception type X.
 */
package com.soldalin.ccexpand.function;

@FunctionalInterface
public interface ThrowingRunnable<X extends Throwable> {
	void run() throws X;
}
