/*
 * Stand-in for the maker's library (com.github.welrarex.toolbox), which can't be had: only the
 * members this project calls.
 */
package com.github.welrarex.toolbox.cache.redis;

import java.util.StringJoiner;

/**
 * Builds one key from its parts joined by ':', e.g. custom("wxmp").dir("user").end("1") gives
 * "wxmp:user:1".
 */
public final class RedisKeys {

    private final StringJoiner parts = new StringJoiner(":");

    public static RedisKeys custom(String prefix) {
        return new RedisKeys().dir(prefix);
    }

    public RedisKeys dir(String part) {
        parts.add(part);
        return this;
    }

    public RedisKeys end(String part) {
        return dir(part);
    }

    public String build() {
        return parts.toString();
    }
}
