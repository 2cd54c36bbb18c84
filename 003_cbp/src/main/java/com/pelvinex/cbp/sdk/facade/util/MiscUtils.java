/*
 * Two static helpers that keep no state: error logging passes straight to SdkUtils, and the
 * airplane-mode check reads the global system setting.
 */
package com.pelvinex.cbp.sdk.facade.util;

import android.content.Context;
import android.provider.Settings;

import com.pelvinex.cbp.sdk.facade.error.CbpError;
import com.pelvinex.cbp.sdk.util.SdkUtils;

/**
 * Helpers the background services use when a server call fails.
 */
public class MiscUtils {

    /**
     * Logs the error through {@link SdkUtils#logError(CbpError)}.
     */
    public static void logError(CbpError error) {
        SdkUtils.logError(error);
    }

    /**
     * Whether the device is in airplane mode; a missing setting counts as off.
     */
    public static boolean isOnAirplaneMode(Context context) {
        // Settings.Global needs API level 17; any non-zero stored value counts as on.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }
}
