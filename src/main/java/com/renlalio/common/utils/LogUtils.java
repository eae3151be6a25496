/*
 * Passes each tag and message straight to android.util.Log at debug, info or error level.
 */
package com.renlalio.common.utils;

import android.util.Log;

/**
 * Log wrappers. The message is often e.getMessage(), which may be null; android.util.Log does not
 * take a null message, so it is logged as "null".
 */
public class LogUtils {

    public static void logDebug(String tag, String msg) {
        // msg is typed String, so valueOf resolves to the Object overload, which returns "null"
        // rather than throwing.
        Log.d(tag, String.valueOf(msg));
    }

    public static void logInfo(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void logError(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
