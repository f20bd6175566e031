/** Stand-in for Forge's LazyOptional (not the real program): a value made on first use, until invalidated. */
package net.minecraftforge.common.util;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

public class LazyOptional<T> {
    private static final LazyOptional<Void> EMPTY = new LazyOptional<>(null);

    private Supplier<? extends T> supplier;
    private T value;

    private LazyOptional(Supplier<? extends T> supplier) {
        this.supplier = supplier;
    }

    public static <T> LazyOptional<T> of(Supplier<T> supplier) {
        return new LazyOptional<>(supplier);
    }

    public static <T> LazyOptional<T> empty() {
        return EMPTY.cast();
    }

    /** The same instance viewed as another type, so invalidating one invalidates both. */
    @SuppressWarnings("unchecked")
    public <X> LazyOptional<X> cast() {
        return (LazyOptional<X>) this;
    }

    /**
     * This stub checks only the supplier, while Forge's also resolves the value and reports false
     * when the supplier yields null.
     */
    public synchronized boolean isPresent() {
        return supplier != null;
    }

    public synchronized Optional<T> resolve() {
        if (supplier == null) {
            return Optional.empty();
        }
        if (value == null) {
            value = supplier.get();
        }
        return Optional.ofNullable(value);
    }

    public T orElse(T other) {
        return resolve().orElse(other);
    }

    public void ifPresent(Consumer<? super T> consumer) {
        resolve().ifPresent(consumer);
    }

    public synchronized void invalidate() {
        supplier = null;
        value = null;
    }
}
