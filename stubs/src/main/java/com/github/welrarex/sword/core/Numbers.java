/*
 * Stand-in for the maker's library (com.github.welrarex.sword), which can't be had: only the
 * members this project calls.
 */
package com.github.welrarex.sword.core;

public final class Numbers {

    /**
     * A short code for an id: the id in base 36, at most 13 characters, so it fits a mini-program
     * QR scene (32 characters).
     */
    public static String generateIdCode(Long id) {
        return Long.toString(id, Character.MAX_RADIX);
    }
}
