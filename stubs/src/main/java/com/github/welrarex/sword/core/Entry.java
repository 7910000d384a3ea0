/*
 * Stand-in for the maker's library (com.github.welrarex.sword), which can't be had: only the
 * members this project calls.
 */
package com.github.welrarex.sword.core;

public final class Entry<K, V> {

    private final K key;

    private final V value;

    private Entry(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public static <K, V> Entry<K, V> create(K key, V value) {
        return new Entry<>(key, value);
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }
}
