/*
 * Returns the mapped value when the key is present, or the fallback otherwise; a key mapped to
 * null yields null, not the fallback.
 */
package se.melroro.common.misc;

import java.util.Map;

public abstract class MapUtils {

    public static Object getOrDefault(final Map collection, final Object key, final Object fallback) {
        return collection.containsKey(key) ? collection.get(key) : fallback;
    }

}
