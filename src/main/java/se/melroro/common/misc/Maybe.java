package se.melroro.common.misc;

import java.util.NoSuchElementException;
import java.util.Objects;

/**
 * Absence is represented by a null value, so a present Maybe never holds null.
 */
public class Maybe {

    private Object value;

    private Maybe() {
        value = null;
    }

    /**
     * Null is rejected with NullPointerException; use empty() for absence.
     */
    private Maybe(Object value) {
        this.value = Objects.requireNonNull(value);
    }

    public static Maybe empty() {
        return new Maybe();
    }

    public static Maybe of(Object value) {
        return new Maybe(value);
    }

    /**
     * Throws NoSuchElementException when empty; check isPresent or use orElse.
     */
    public Object get() {
        if (value == null) {
            throw new NoSuchElementException();
        } else {
            return value;
        }
    }

    /**
     * Returns this so ifPresent and ifAbsent can be chained.
     */
    public Maybe ifPresent(ValueConsumer consumer) {
        if (value != null) {
            consumer.apply(value);
        }

        return this;
    }

    public boolean isPresent() {
        return (value != null);
    }

    public Maybe ifAbsent(Runnable runnable) {
        if (value == null) {
            runnable.run();
        }

        return this;
    }

    /**
     * A mapper that returns null throws through Maybe.of instead of producing an empty result.
     */
    public Maybe map(ValueMapper mapper) {
        if (value != null) {
            return Maybe.of(mapper.apply(value));
        } else {
            return Maybe.empty();
        }
    }

    /**
     * Any two empty instances are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Maybe maybe = (Maybe) o;
        return Objects.equals(value, maybe.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(value);
    }

    public Object orElse(Object elseValue) {
        if (value == null) {
            return elseValue;
        } else {
            return value;
        }
    }

    public Object orNull() {
        return value;
    }

    public interface ValueConsumer {
        void apply(Object value);
    }

    public interface ValueMapper {
        Object apply(Object value);
    }
}
