/*
 * Null-safe equality: two nulls are equal, otherwise a.equals(b) decides.
 */
package se.melroro.common.misc;

public abstract class ObjectUtils {
    public static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
