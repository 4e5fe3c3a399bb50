// Stand-in for Forge's net.minecraftforge.common.util.LazyOptional, written from the mod's calls.
package net.minecraftforge.common.util;

import java.util.Objects;

public class LazyOptional<T> {
    private static final LazyOptional<Void> EMPTY = new LazyOptional<>(null);

    private final NonNullSupplier<T> supplier;
    private T resolved;
    private boolean isValid = true;

    private LazyOptional(NonNullSupplier<T> supplier) { this.supplier = supplier; }

    /** of(supplier). */
    public static <T> LazyOptional<T> of(NonNullSupplier<T> supplier) {
        return supplier == null ? empty() : new LazyOptional<>(supplier);
    }

    /** empty(). */
    @SuppressWarnings("unchecked")
    public static <T> LazyOptional<T> empty() { return (LazyOptional<T>) EMPTY; }

    /** cast(). */
    @SuppressWarnings("unchecked")
    public <X> LazyOptional<X> cast() { return (LazyOptional<X>) this; }

    private T getValue() {
        if (!isValid || supplier == null) return null;
        // A null from the supplier throws NullPointerException in this stub, unlike Forge, which
        // throws IllegalStateException.
        if (resolved == null) resolved = Objects.requireNonNull(supplier.get(), "LazyOptional supplier returned null");
        return resolved;
    }

    /** ifPresent(consumer). */
    public void ifPresent(NonNullConsumer<? super T> consumer) {
        T value = getValue();
        if (value != null) consumer.accept(value);
    }

    /** invalidate(). */
    public void invalidate() {
        if (this != EMPTY) isValid = false;
    }
}
