/*
 * The first test initialises the engine through its SecureCryptoApi view, then round-trips stored
 * data and checks that the MAC is stable and sensitive to changes. The second works the helper
 * with a key it derives from its own block. The cast shows that JniCryptoBridge is both a
 * CryptoEngine and a SecureCryptoApi. The main looper is idled so queued post-execute callbacks
 * run.
 */
package com.pelvinex.cbp.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.pelvinex.cbp.cryptoapi.spi.SecureCryptoApi;
import com.pelvinex.cbp.sdk.crypto.CryptoEngine;
import com.pelvinex.cbp.sdk.crypto.CryptoParams;
import com.pelvinex.cbp.sdk.crypto2.CryptoException;
import com.pelvinex.cbp.sdk.crypto2.CryptoHelper;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The 002 crypto bridge runs each native call in an AsyncTask: what it encrypts for storage under
 * the stored data encryption key decrypts back, and a MAC it computes verifies only for the same
 * data. The key managers' helper decrypts what it encrypted only with the same key.
 */
@RunWith(RobolectricTestRunner.class)
public class JniCryptoBridgeTest {

    @Test
    public void storedDataDecryptsBackAndMacVerifies() {
        Context context = RuntimeEnvironment.getApplication();
        CryptoEngine engine = JniCryptoBridge.getInstance(context);

        // the first check generates the data encryption key and stores it
        assertTrue(((SecureCryptoApi) engine).isInitialized("passphrase"));
        idleMainLooper();

        byte[] state = "token state".getBytes(StandardCharsets.UTF_8);
        byte[] encrypted = engine.encryptWithKeys(state, CryptoParams.LOCAL);
        // An identity transform must not be able to pass the round trip below.
        assertFalse(Arrays.equals(state, encrypted));
        assertArrayEquals(state, engine.decryptWithKeys(encrypted, CryptoParams.LOCAL));
        // the stores' names for stored data select the same key, so one store reads what another wrote
        assertArrayEquals(state, engine.decryptWithKeys(
                engine.encryptWithKeys(state, CryptoParams.DEFAULT_PARAMS), CryptoParams.DEFAULT));

        byte[] macKey = "0123456789ABCDEF".getBytes(StandardCharsets.US_ASCII);
        // A 16-byte ASCII key. The MAC must be non-null, equal for a cloned input, and different
        // once the input changes.
        byte[] mac = engine.computeMac(state, macKey);
        assertNotNull(mac);
        assertArrayEquals(mac, engine.computeMac(state.clone(), macKey));
        byte[] altered = state.clone();
        // Flipping the lowest bit changes only the first byte, the smallest change the MAC must
        // detect.
        altered[0] ^= 1;
        assertFalse(Arrays.equals(mac, engine.computeMac(altered, macKey)));
        idleMainLooper();
    }

    @Test
    public void helperDecryptsOnlyWithTheKeyItEncryptedWith() throws CryptoException {
        CryptoHelper helper = CryptoHelper.getInstance(RuntimeEnvironment.getApplication());
        byte[] seed = "{\"dimensionOfTime\":\"minute\"}".getBytes(StandardCharsets.UTF_8);
        // The key is made by hashing the helper's block C and encoding the hash; the test does not
        // depend on what the block holds.
        byte[] key = helper.encode(helper.hash(helper.getBlockC()));

        byte[] sealed = helper.encryptWithKey(seed, key);
        assertArrayEquals(seed, helper.decrypt(sealed, key));
        try {
            // Another helper block serves as the wrong key, and decrypt must throw CryptoException
            // rather than return data.
            helper.decrypt(sealed, helper.getBlockA());
            fail("decrypted with another key");
        } catch (CryptoException expected) {
            // the tag check rejects the wrong key
        }
    }

    /**
     * Runs the tasks' onPostExecute, which logs a native call that failed.
     */
    private static void idleMainLooper() {
        // Without this, Robolectric's paused main looper would leave the bridge's posted callbacks
        // queued.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
