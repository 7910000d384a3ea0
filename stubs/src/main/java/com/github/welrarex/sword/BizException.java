/*
 * Stand-in for the maker's library (com.github.welrarex.sword), which can't be had: only the
 * members this project calls.
 */
package com.github.welrarex.sword;

public class BizException extends RuntimeException {

    public BizException(String message) {
        super(message);
    }

    public BizException(String message, Throwable cause) {
        super(message, cause);
    }

    public BizException(Throwable cause) {
        super(cause);
    }
}
