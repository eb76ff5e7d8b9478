package se.melroro.common.backend;

/**
 * A reply's value with the key it came under (the ETag of a cached request).
 */
public class ResultHolder<K, V> {
    public K key;
    public V value;
}
