/*
 * Wraps two device services. One is a key-store probe that reduces KeyStoreCipher's hardware check
 * to a HardwareKeyStoreState value. The other is a set of get, save and remove calls on boolean
 * flags, each of which looks up the default preferences afresh.
 */
package com.pelvinex.cbp.sdk.facade.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pelvinex.cbp.crypto.KeyStoreCipher;
import com.pelvinex.cbp.external.common.HardwareKeyStoreState;

/**
 * Device checks and the SDK's boolean flags. The flags live in the app's default SharedPreferences
 * of the context that {@link ContextHelper} holds, so ContextHelper must be initialised first.
 */
public class UtilityFunctions {

    /**
     * Asks the device whether a key made in its key store sits in secure hardware.
     *
     * @return a {@link HardwareKeyStoreState} value
     */
    public static int isHardwareKeyStoreAvailable() {
        return new KeyStoreCipher().checkSecureHardware()
                ? HardwareKeyStoreState.HAS_HARDWARE_KEY_STORE.getValue()
                : HardwareKeyStoreState.NO_HARDWARE_KEY_STORE.getValue();
    }

    /**
     * A flag that was never saved reads as false.
     */
    public static boolean retrieveBooleanFromPreference(String key) {
        return getPreferences().getBoolean(key, false);
    }

    public static void saveBooleanInSharedPreference(String key, boolean value) {
        // apply updates the in-memory preferences at once and writes to disk in the background. A
        // read right after this call sees the new value even before the write to disk has
        // finished.
        getPreferences().edit().putBoolean(key, value).apply();
    }

    /**
     * Removes the flag, so it reads as false again.
     */
    public static void deleteSdkSharedPrefs(String key) {
        getPreferences().edit().remove(key).apply();
    }

    private static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(ContextHelper.getApplicationContext());
    }
}
