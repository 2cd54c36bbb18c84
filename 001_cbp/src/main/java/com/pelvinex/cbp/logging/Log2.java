/*
 * Offers static logging calls by level, some with throwables, but every method body is empty, so
 * calls record nothing and have no side effects.
 */
package com.pelvinex.cbp.logging;

public class Log2
{
    public static void logDebug (String source, String message) {
    }

    public static void logInfo (String source, String message) {
    }

    public static void logWarning (String source, String message) {
    }

    /**
     * Takes only a throwable and no message text; like every method here, it discards its
     * arguments.
     */
    public static void logError (String source, Throwable throwable) {
    }

    public static void logVerbose (String source, String message) {
    }

    public static void logThrowable (Throwable throwable) {
    }

    public static void logDebugThrowable (String source, String message, Throwable throwable) {
    }

    public static void logInfoThrowable (String source, String message, Throwable throwable) {
    }

    public static void logInfoError (String source, Throwable throwable) {
    }

    public static void logWarningThrowable (String source, String message, Throwable throwable) {
    }

    public static void logVerboseThrowable (String source, String message, Throwable throwable) {
    }

    public static void logWtf (String source, String message) {
    }

    public static void logTrace (String source, String message) {
    }

    public static void logWtfThrowable (String source, String message, Throwable throwable) {
    }

    public static void logTraceThrowable (String source, String message, Throwable throwable) {
    }

    /**
     * Accepts an int value instead of message text; nothing is logged.
     */
    public static void logValue (String source, int value) {
    }

    /**
     * The int level is not mapped to any named level here, and all arguments are ignored.
     */
    public static void logWithLevel (int level, String source, String message) {
    }
}
