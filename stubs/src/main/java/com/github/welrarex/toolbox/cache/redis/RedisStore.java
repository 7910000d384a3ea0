/*
 * Stand-in for the maker's library (com.github.welrarex.toolbox), which can't be had: only the
 * members this project calls. The values live in a real Redis server, reached through Jedis.
 */
package com.github.welrarex.toolbox.cache.redis;

import com.github.welrarex.toolbox.ToolBox;
import com.github.welrarex.toolbox.conf.CompositeAppConfigProperties;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

public final class RedisStore {

    private static volatile RedisStore publicStore;

    private final JedisPool pool;

    private RedisStore(String host, int port) {
        this.pool = new JedisPool(host, port);
    }

    /**
     * The shared store, on the server that the settings redis.host and redis.port name,
     * localhost:6379 where none are set.
     */
    public static RedisStore defaultPublic() {
        if (null == publicStore) {
            synchronized (RedisStore.class) {
                if (null == publicStore) {
                    CompositeAppConfigProperties conf = CompositeAppConfigProperties.getInstance();
                    String host = conf.getValueOrDefault(new String[]{"redis.host", "REDIS_HOST"}, "localhost");
                    String port = conf.getValueOrDefault(new String[]{"redis.port", "REDIS_PORT"}, "6379");
                    publicStore = new RedisStore(host, ToolBox.Numbers.parseInt(port));
                }
            }
        }
        return publicStore;
    }

    public String get(String key) {
        try (Jedis jedis = pool.getResource()) {
            return jedis.get(key);
        }
    }

    public void set(String key, String value) {
        try (Jedis jedis = pool.getResource()) {
            jedis.set(key, value);
        }
    }

    /**
     * Keeps the value for the given seconds.
     */
    public void set(String key, String value, long seconds) {
        try (Jedis jedis = pool.getResource()) {
            jedis.setex(key, seconds, value);
        }
    }
}
