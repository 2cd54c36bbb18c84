package com.pelvinex.cbp.bridge.log;

import com.pelvinex.cbp.sdk.SdkLogger;

/**
 * The SDK logger under the name that the crypto bridge uses; every call goes to
 * {@link SdkLogger}.
 */
public class Logger extends SdkLogger {
}
