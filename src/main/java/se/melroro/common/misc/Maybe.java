/*
 * Holds either nothing or one non-null value. Callers branch with isPresent, ifPresent/ifAbsent or
 * orElse/orNull, and map derives a new container from the held value.
 */
package se.melroro.common.misc;

import java.util.NoSuchElementException;
import java.util.Objects;

public class Maybe<T> {

    private T value;

    private Maybe() {
        value = null;
    }

    private Maybe(T value) {
        // Throws NullPointerException for null, so a present Maybe never holds null and value ==
        // null alone marks emptiness.
        this.value = Objects.requireNonNull(value);
    }

    public static <T> Maybe<T> empty() {
        return new Maybe<>();
    }

    public static <T> Maybe<T> of(T value) {
        return new Maybe<>(value);
    }

    public T get() {
        if (value == null) {
            throw new NoSuchElementException();
        } else {
            return value;
        }
    }

    /**
     * Returns this so calls can be chained, e.g. m.ifPresent(...).ifAbsent(...), with exactly one
     * branch running.
     */
    public Maybe<T> ifPresent(ValueConsumer<? super T> consumer) {
        if (value != null) {
            consumer.apply(value);
        }

        return this;
    }

    public boolean isPresent() {
        return (value != null);
    }

    public Maybe<T> ifAbsent(Runnable runnable) {
        if (value == null) {
            runnable.run();
        }

        return this;
    }

    /**
     * The mapper's result goes through Maybe.of, so a mapper that returns null throws
     * NullPointerException rather than yielding an empty Maybe.
     */
    public <R> Maybe<R> map(ValueMapper<? super T, ? extends R> mapper) {
        if (value != null) {
            return Maybe.of(mapper.apply(value));
        } else {
            return Maybe.empty();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Maybe<?> maybe = (Maybe<?>) o;
        // Two empty instances compare equal, since both values are null.
        return Objects.equals(value, maybe.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(value);
    }

    public T orElse(T elseValue) {
        if (value == null) {
            return elseValue;
        } else {
            return value;
        }
    }

    public T orNull() {
        return value;
    }

    public interface ValueConsumer<T> {
        void apply(T value);
    }

    public interface ValueMapper<T, R> {
        R apply(T value);
    }
}
