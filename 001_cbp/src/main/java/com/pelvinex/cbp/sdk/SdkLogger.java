/*
 * Gives the SDK static logging calls by level, each with a tag and a message or a throwable. Some
 * take a raw int level or an event flag instead. Every body is empty, so a call records nothing. A
 * caller still evaluates its arguments before the call, so building a costly message costs the
 * same as before.
 */
package com.pelvinex.cbp.sdk;

/**
 * Logging entry points for the SDK.
 *
 * <p> The logger does not log at this point.
 *
 */
public class SdkLogger {

    public static void logDebug(String tag, String message) {}

    public static void logDebugWithCause(String tag, String message, Throwable cause) {}

    public static void logInfo(String tag, String message) {}

    /**
     * Takes an int flag in place of a message; no flag value has any effect.
     */
    public static void logEvent(String tag, int flag) {}

    public static void logInfoWithCause(String tag, String message, Throwable cause) {}

    public static void logWarning(String tag, String message) {}

    public static void logWarningWithCause(String tag, String message, Throwable cause) {}

    public static void logError(String tag, String message) {}

    public static void logErrorWithCause(String tag, String message, Throwable cause) {}

    public static void logVerbose(String tag, String message) {}

    public static void logVerboseWithCause(String tag, String message, Throwable cause) {}

    public static void logTrace(String tag, String message) {}

    public static void logTraceWithCause(String tag, String message, Throwable cause) {}

    public static void logException(String tag, Throwable throwable) {}

    public static void logInfoException(String tag, Throwable throwable) {}

    /**
     * Has no tag parameter, unlike the other calls that take a throwable; it is empty too.
     */
    public static void logThrowable(Throwable throwable) {}

    /**
     * Neither the level nor the caller is checked; any int, even one matching no level, is a
     * no-op.
     */
    public static void logAtLevel(int level, String caller, String message){}

    /**
     * The short names other parts call; like every method here they do nothing.
     */
    public static void debug(String tag, String message) {}

    public static void info(String tag, String message) {}

    public static void warn(String tag, String message) {}

    public static void error(String tag, String message) {}

    public static void verbose(String tag, String message) {}

    public static void log(String tag, String message) {}

    /**
     * Like the named short forms above, this one-letter form has an empty body, so swapping one
     * call for another never changes behaviour.
     */
    public static void d(String tag, String message) {}

    public static void i(String tag, String message) {}

    public static void e(String tag, String message) {}

}
