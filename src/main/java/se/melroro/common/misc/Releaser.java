package se.melroro.common.misc;

/**
 * RefCounted calls this once, with its value, when its count reaches zero.
 */
public interface Releaser {
    void releaseValue(Object value);
}
