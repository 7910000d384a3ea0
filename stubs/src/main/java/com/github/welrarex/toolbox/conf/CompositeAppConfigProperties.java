/*
 * Stand-in for the maker's library (com.github.welrarex.toolbox), which can't be had: only the
 * members this project calls.
 */
package com.github.welrarex.toolbox.conf;

import com.github.welrarex.toolbox.ToolBox;

/**
 * Settings from the system properties, then the environment.
 */
public final class CompositeAppConfigProperties {

    private static final CompositeAppConfigProperties INSTANCE = new CompositeAppConfigProperties();

    public static CompositeAppConfigProperties getInstance() {
        return INSTANCE;
    }

    /**
     * The value of the first key that is set, else the default.
     */
    public String getValueOrDefault(String[] keys, String defaultValue) {
        for (String key : keys) {
            String value = ToolBox.Systems.getSystemProperty(key);
            if (ToolBox.Strings.isBlank(value)) {
                value = System.getenv(key);
            }
            if (ToolBox.Strings.isNotBlank(value)) {
                return value;
            }
        }
        return defaultValue;
    }
}
