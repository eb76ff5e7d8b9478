/*
 * Callback that receives the held value once a RefCounted count returns to zero.
 */
package se.melroro.common.misc;

public interface Releaser<T> {
    void releaseValue(T value);
}
