package com.welvelin.android.utility.logger;

import android.content.Context;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * Static facade over android.util.Log that writes every message under one fixed tag and lets the
 * app switch output off globally.
 */
public class Logger {

    private static final String LOG_TAG = "WelvelinKit";

    /**
     * Shared by all callers with no synchronization, so a change made on one thread may not be
     * seen at once on another.
     */
    private static boolean logEnabled = true;
    private static WeakReference<Context> context;

    /** Enum class containing available log types. */
    public enum LogType {
        VERBOSE,
        DEBUG,
        INFO,
        WARNING,
        ERROR
    }

    public static void initialize(Context context){
        // Only a weak reference is held so the logger never keeps an Activity or other Context
        // alive; nothing in this class reads it back, so logging works without calling initialize.
        Logger.context = new WeakReference<>(context);
    }

    /**
     * Log a message to logcat.
     *
     * @param logType
     *            The type of log to perform.
     * @param message
     *            The message to be associated wih the log.
     */
    public static void log(LogType logType, String message) {
        log(logType, message, LOG_TAG);
    }

    /**
     * Log a message to logcat.
     *
     * @param logType
     *            The type of log to perform.
     * @param message
     *            The message to be associated wih the log.
     * @param tag
     *            Not used; messages are always logged under LOG_TAG.
     */

    public static void log(LogType logType, String message, String tag) {
        // The tag is passed along but dropped further down; every message lands under LOG_TAG, so
        // filtering logcat by a custom tag will not find it.
        log(logType, message, tag, null);
    }

    /**
     * Logs a message to logcat.
     *
     * @param logType
     *            The type of log to perform.
     * @param message
     *            The message to be associated with the log.
     * @param throwable
     *            Throwable class that will be logged.
     */
    public static void log(LogType logType, String message, Throwable throwable) {
        log(logType, message, LOG_TAG, throwable);
    }

    /**
     * Logs a message to logcat.
     *
     * @param logType
     *            The type of log to perform.
     * @param message
     *            The message to be associated with the log.
     * @param tag
     *            Not used; messages are always logged under LOG_TAG.
     * @param throwable
     *            Throwable class that will be logged.
     */
    public static void log(LogType logType, String message, String tag, Throwable throwable) {

        // We can return here if logging is disabled.
        if (!logEnabled) {
            return;
        }

        // A null logType throws NullPointerException here, since switching on a null enum unboxes
        // it; the default branch only catches constants added to LogType without a case of their
        // own.
        switch (logType) {
            case VERBOSE:
                logVerbose(message, throwable);
                break;
            case DEBUG:
                logDebug(message, throwable);
                break;
            case INFO:
                logInfo(message, throwable);
                break;
            case WARNING:
                logWarning(message, throwable);
                break;
            case ERROR:
                logError(message, throwable);
                break;
            default:
                // Default to DEBUG.
                logDebug(message, throwable);
                break;
        }
    }

    /**
     * Perform a verbose level log to logcat.
     *
     * @param message
     *            The message string.
     * @param throwable
     *            A throwable object.
     */
    private static void logVerbose(String message, Throwable throwable) {
        // Android's Log accepts a null throwable and then prints only the message, which is why
        // the overloads without one pass null.
        Log.v(LOG_TAG, message, throwable);
    }

    /**
     * Perform a debug level log to logcat.
     *
     * @param message
     *            The message string.
     * @param throwable
     *            A throwable object.
     */
    private static void logDebug(String message, Throwable throwable) {
        Log.d(LOG_TAG, message, throwable);
    }

    /**
     * Perform a info level log to logcat.
     *
     * @param message
     *            The message string.
     * @param throwable
     *            A throwable object.
     */
    private static void logInfo(String message, Throwable throwable) {
        Log.i(LOG_TAG, message, throwable);
    }

    /**
     * Perform a warning level log to logcat.
     *
     * @param message
     *            The message string.
     * @param throwable
     *            A throwable object.
     */
    private static void logWarning(String message, Throwable throwable) {
        Log.w(LOG_TAG, message, throwable);
    }

    /**
     * Perform a error level log to logcat.
     *
     * @param message
     *            The message string.
     * @param throwable
     *            A throwable object.
     */
    private static void logError(String message, Throwable throwable) {
        Log.e(LOG_TAG, message, throwable);
    }

    /**
     * Sets if logging is enabled or not.
     *
     * Logging is enabled by default.
     *
     * @param doLog
     *            Boolean specifying if logging should be enabled or not.
     */
    public static void setLogEnabled(boolean doLog) {
        logEnabled = doLog;
    }

    /**
     * Get a value indicating if logging is enabled or not.
     *
     * Logging is enabled by default.
     *
     * @return True if logging is enabled.
     */
    public static boolean isLogEnabled() {
        return logEnabled;
    }

    /**
     * Logs each entry of the map at info level. The message is not used.
     */
    public static void log(Map<String,? extends Object> poMap, String psMessage)
    {
        // A null or empty map logs nothing, and psMessage is never written in any case.
        if (poMap == null || poMap.isEmpty())
            return;

        for(Map.Entry<String, ?> logEntry : poMap.entrySet())
        {
            // Each entry goes out as key=value at info level.
            log(LogType.INFO, logEntry.toString());
        }
    }
}
