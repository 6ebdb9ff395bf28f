package com.galtatra.utils;

import com.welvelin.android.utility.logger.Logger.LogType;

/**
 * The app's logging calls, handed on to the kit's logger with their tag.
 */
public class Logger {

    public static void log(String tag, String message) {
        // The kit's logger takes the message before the tag, which is the reverse of this class's
        // order.
        com.welvelin.android.utility.logger.Logger.log(LogType.DEBUG, message, tag);
    }

    public static void error(String tag, String message) {
        com.welvelin.android.utility.logger.Logger.log(LogType.ERROR, message, tag);
    }

    public static void error(String tag, String message, Throwable throwable) {
        com.welvelin.android.utility.logger.Logger.log(LogType.ERROR, message, tag, throwable);
    }
}
