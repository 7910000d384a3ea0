/*
 * Stand-in for the maker's library (com.github.welrarex.Constants), which can't be had: only the
 * members this project calls.
 */
package com.github.welrarex;

import java.util.UUID;

public final class Constants {

    public static final class NetworkConfig {

        /** Milliseconds. */
        public static final Integer NETWORK_DEFAULT_CONNECTION_TIMEOUT = 10000;

        /** Milliseconds. */
        public static final Integer NETWORK_DEFAULT_READ_TIMEOUT = 30000;
    }

    public static final class Contexts {

        private static final ThreadLocal<String> TRACE_ID = ThreadLocal.withInitial(() -> UUID.randomUUID().toString().replace("-", ""));

        /**
         * The trace id of the current thread, made at its first use.
         */
        public static String currentTraceId() {
            return TRACE_ID.get();
        }

        /**
         * The header the trace id travels under.
         */
        public static String getTraceKey() {
            return "X-Trace-Id";
        }
    }
}
