/*
 * Shares one non-null value among holders and hands it to a Releaser when the last holder lets go.
 * The count starts at zero, so each release must follow a matching retain; close lets
 * try-with-resources drop one reference.
 */
package se.melroro.common.misc;

import java.util.Objects;

public class RefCounted<T> implements AutoCloseable {

    private T value;
    private int refCount;
    private Releaser<T> onRelease;

    public RefCounted(T value, Releaser<T> onRelease) {
        this.value = Objects.requireNonNull(value);
        this.onRelease = onRelease;
    }

    public T getValue() {
        return value;
    }

    public void retain() {
        refCount++;
    }

    /**
     * Example: retain, retain, release, release runs the releaser on the second release, then
     * clears both fields so getValue returns null.
     */
    public void release() {
        refCount--;

        if (refCount == 0) {
            onRelease.releaseValue(value);
            onRelease = null;
            value = null;
        }
    }

    @Override
    public void close() {
        release();
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RefCounted<?> that = (RefCounted<?>) o;
        return Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(value);
    }
}
