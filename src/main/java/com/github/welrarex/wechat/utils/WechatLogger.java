/*
 * Logs a warning or an error only when a required value is missing. alertLog asks isAnyNullOrBlank
 * whether any required value is null or prints as blank, and only then logs format with tipParams.
 */
package com.github.welrarex.wechat.utils;

import com.github.welrarex.toolbox.ToolBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WechatLogger {

    static final Logger log = LoggerFactory.getLogger(WechatLogger.class);

    /**
     * tipParams, not requiredParams, fill the format placeholders; nothing is logged when every
     * required value is present.
     */
    public static void alertLog(boolean error, String format, Object[] requiredParams, Object[] tipParams) {
        if (isAnyNullOrBlank(requiredParams)) {
            if (error) {
                log.error(format, tipParams);
            } else {
                log.warn(format, tipParams);
            }
        }
    }

    /**
     * Stops at the first null or blank entry; an empty array gives false.
     */
    public static boolean isAnyNullOrBlank(Object[] requiredParams) {
        for (Object object : requiredParams) {
            if (isNullOrBlank(object)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any object counts as blank when its toString() is blank, for example a StringBuilder holding
     * only spaces.
     */
    public static boolean isNullOrBlank(Object obj) {
        if (null == obj) {
            return true;
        }
        if (obj instanceof String && ToolBox.Strings.isBlank(obj.toString())) {
            return true;
        }
        return ToolBox.Strings.isBlank(obj.toString());
    }
}
