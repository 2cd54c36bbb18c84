/*
 * A Robolectric test that takes one bridge through key setup, round trips under several key names
 * and the IWK pair, and a SettingsStore write and read. The order matters: isValid creates the key
 * that the later encrypt calls need. The main looper is idled after each block so queued
 * post-execute work runs inside the test.
 */
package com.pelvinex.cbp.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.pelvinex.cbp.bridge.api.CryptoCipher;
import com.pelvinex.cbp.sdk.crypto.CryptoKeys;
import com.pelvinex.cbp.sdk.storage.SettingsStore;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The crypto bridge runs each native call in an AsyncTask: what it encrypts under the stored data
 * encryption key or the IWK decrypts back, and the settings store reads back what it wrote through it.
 */
@RunWith(RobolectricTestRunner.class)
public class CryptoBridgeTest {

    @Test
    public void dataEncryptedThroughTheBridgeDecryptsBack() {
        Context context = RuntimeEnvironment.getApplication();
        CryptoCipher bridge = CryptoBridge.getInstance(context);

        // the first check generates the data encryption key and stores it
        assertTrue(bridge.isValid("originator"));
        idleMainLooper();

        byte[] data = "token record".getBytes(StandardCharsets.UTF_8);
        byte[] encrypted = bridge.encrypt(data, CryptoKeys.PRIMARY);
        // The output must differ from the input, so an identity transform cannot pass the round
        // trip below.
        assertFalse(Arrays.equals(data, encrypted));
        assertArrayEquals(data, bridge.decrypt(encrypted, CryptoKeys.PRIMARY));
        // the stores' key names select the stored key, so one store reads what another wrote
        assertArrayEquals(data, bridge.decrypt(bridge.encrypt(data, CryptoKeys.APP_STORAGE_KEY),
                CryptoKeys.TOKEN_RECORD_KEY));
        // The IWK pair takes no key name, so this only shows that it reverses itself.
        assertArrayEquals(data, bridge.decryptWithIwk(bridge.encryptWithIwk(data)));
        idleMainLooper();

        // the settings row keeps its metadata and the device name encrypted through the bridge
        SettingsStore settings = new SettingsStore(context);
        // The getters read the row back through the bridge, so a matching value shows that both
        // the encrypt on write and the decrypt on read worked.
        settings.setDeviceId("device-1");
        settings.setDeviceName("phone");
        assertEquals("device-1", settings.getDeviceId());
        assertEquals("phone", settings.getDeviceName());
        idleMainLooper();
    }

    /**
     * Runs the tasks' onPostExecute, which logs a native call that failed.
     */
    private static void idleMainLooper() {
        // Robolectric's paused main looper holds posted tasks until it is idled; without this,
        // onPostExecute never runs during the test.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
