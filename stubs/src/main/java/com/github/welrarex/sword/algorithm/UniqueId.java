/*
 * Stand-in for the maker's library (com.github.welrarex.sword), which can't be had: only the
 * members this project calls.
 */
package com.github.welrarex.sword.algorithm;

public final class UniqueId {

    private static final UniqueId INSTANCE = new UniqueId();

    private long lastId;

    public static UniqueId getInstance() {
        return INSTANCE;
    }

    /**
     * Unique increasing ids: the current milliseconds shifted left by 12 bits, or one more than the
     * last id where that is not larger.
     */
    public synchronized long nextId() {
        lastId = Math.max(lastId + 1, System.currentTimeMillis() << 12);
        return lastId;
    }
}
