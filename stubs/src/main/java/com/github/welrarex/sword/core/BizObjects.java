/*
 * Stand-in for the maker's library (com.github.welrarex.sword), which can't be had: only the
 * members this project calls.
 */
package com.github.welrarex.sword.core;

import com.github.welrarex.toolbox.ToolBox;

public final class BizObjects {

    /**
     * Throws BizException with the message when the value is null or blank.
     */
    public static void requireNotEmpty(Object value, String message) {
        ToolBox.Objects.requireNotEmpty(value, message);
    }
}
