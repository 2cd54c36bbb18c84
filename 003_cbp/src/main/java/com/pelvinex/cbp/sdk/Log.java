package com.pelvinex.cbp.sdk;

/**
 * The SDK logger under the short name that the 003 classes use; every call goes to
 * {@link SdkLogger}.
 */
public class Log extends SdkLogger {
}
