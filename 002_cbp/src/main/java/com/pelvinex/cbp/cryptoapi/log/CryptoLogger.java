/*
 * Every method is static and has an empty body, so each call returns at once and writes nothing,
 * whatever tag, message, priority, code or throwable it is given. Callers can log through any
 * variant without side effects. Output only appears if these bodies change, and every call site
 * then takes that change at once, since none of them keeps its own logger.
 */
package com.pelvinex.cbp.cryptoapi.log;

public class CryptoLogger
{
  public static void debug(String tag, String message) {}
  
  public static void debug(String tag, String message, Throwable throwable) {}
  
  public static void error(String tag, String message) {}
  
  public static void errorWithThrowable(String tag, String message, Throwable throwable) {}
  
  public static void fatal(String tag, String message) {}
  
  public static void fatalWithThrowable(String tag, String message, Throwable throwable) {}
  
  public static void info(String tag, String message) {}
  
  public static void infoThrowable(String tag, Throwable throwable) {}
  
  public static void infoWithThrowable(String tag, String message, Throwable throwable) {}
  
  public static void log(int priority, String tag, String message) {}
  
  public static void logCode(String tag, int code) {}
  
  public static void logError(String tag, Throwable throwable) {}
  
  public static void logThrowable(Throwable throwable) {}
  
  public static void verbose(String tag, String message) {}
  
  public static void verboseWithThrowable(String tag, String message, Throwable throwable) {}
  
  public static void warn(String tag, String message) {}
  
  public static void warnWithThrowable(String tag, String message, Throwable throwable) {}
}
