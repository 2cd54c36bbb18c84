/*
 * Before each test, onboards the provider from perso data built as JSON and parsed by Gson, the
 * way a server answer is read. It also keeps the storage keys that the stub scheme derives from
 * the same data. The first test round-trips storage data under two key names, unwraps a key the
 * stub wrapped with those derived keys, and checks the MAC's size and determinism. The second
 * checks how a failed decrypt is reported.
 */
package com.pelvinex.cbp.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pelvinex.cbp.external.common.EncDevicePersoData;
import com.pelvinex.cbp.sdk.crypto.CryptoApi;
import com.pelvinex.cbp.sdk.crypto.CryptoConstants;
import com.pelvinex.cbp.sdk.facade.error.SDKErrorType;
import com.pelvinex.cbp.sdk.facade.exception.CryptoException;
import com.pelvinex.cbp.sdk.facade.util.ContextHelper;
import com.pelvinex.cbp.stubs.NativeScheme;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The crypto provider over the native library, after onboarding with the device perso data a
 * server made: storage data reads back, keys the server wrapped for the device unwrap, MACs are
 * stable per input, and a native failure reaches the caller as the SDK's CryptoException.
 */
@RunWith(RobolectricTestRunner.class)
public class CryptoProviderTest {

    /**
     * Reassigned by onboard before every test.
     */
    private CryptoApi crypto;

    /**
     * Two entries, used as the keys the stub wraps with. They must come from the same encrypted
     * DPM, device id and wallet id that onboarding used, or unwrapping fails.
     */
    private String[] deviceKeys;

    @Before
    public void onboard() {
        Context context = RuntimeEnvironment.getApplication();
        // The result is discarded; the call is made for its setup effect before the provider is
        // fetched.
        ContextHelper.getInstance(context);
        crypto = CryptoProvider.getInstance(context);

        String encryptedDpm = NativeScheme.newEncryptedDpm();
        JsonObject perso = new JsonObject();
        perso.addProperty("encryptedDPM", encryptedDpm);
        perso.addProperty("deviceId", "device-1");
        perso.addProperty("walletAccountId", "wallet-1");
        perso.addProperty("signExpo", "010001");
        perso.addProperty("encExpo", "010001");
        // provisionStorageKeys derives keys from the perso data and saveStorageKeys stores them;
        // the later encrypt, decrypt and unwrap calls all rely on these keys.
        crypto.saveStorageKeys(crypto.provisionStorageKeys(new Gson().fromJson(perso, EncDevicePersoData.class)));
        // what the server that made the perso data knows of the device's keys
        deviceKeys = NativeScheme.storageKeys(encryptedDpm, "device-1", "wallet-1");
    }

    @Test
    public void storedDataReadsBackAndServerKeysUnwrap() {
        byte[] state = "{\"sessionCount\":3}".getBytes(StandardCharsets.UTF_8);
        byte[] stored = crypto.encryptData(state);
        assertFalse(Arrays.equals(state, stored));
        assertArrayEquals(state, crypto.decryptWithKeys(stored, CryptoConstants.STORAGE_KEY));
        // Two key names accept the same stored data, so either one reads what encryptData wrote.
        assertArrayEquals(state, crypto.decrypt(stored, CryptoConstants.SECURE_DATA_KEY));

        byte[] tokenKey = HexFormat.of().parseHex("0123456789ABCDEFFEDCBA9876543210");
        String encKeyInfo = NativeScheme.wrapForDevice(tokenKey, deviceKeys[0], deviceKeys[1]);
        // The wrapped key is passed as the bytes of the returned string, and unwrapping must give
        // back the original 16 bytes, that is 32 hex digits.
        assertArrayEquals(tokenKey, crypto.unwrapKey(encKeyInfo.getBytes()));

        byte[] signedData = "1.03tvl".getBytes(StandardCharsets.US_ASCII);
        byte[] mac = crypto.verifySignature(tokenKey, signedData);
        // Eight bytes for this input. The clone shows that the result depends on the content, not
        // on the array's identity.
        assertEquals(8, mac.length);
        assertArrayEquals(mac, crypto.verifySignature(tokenKey, signedData.clone()));
        // A one-character change in the input must change the MAC.
        assertFalse(Arrays.equals(mac, crypto.verifySignature(tokenKey, "1.04tvl".getBytes(StandardCharsets.US_ASCII))));
    }

    @Test
    public void undecryptableDataIsACryptoException() {
        try {
            // A 40-byte array that encryptData never produced, so the native decrypt fails.
            crypto.decryptWithKeys(new byte[40], CryptoConstants.STORAGE_KEY);
            fail("decrypted data that was never encrypted");
        } catch (CryptoException e) {
            // the library's message carries no error code, so the code's own default stands
            assertEquals(-1000, e.getCbpError().getErrorCode());
            // The message must be the error type's text for the same code, so code and message
            // agree.
            assertEquals(SDKErrorType.CRYPTO_EXCEPTION.getMessage(-1000), e.getMessage());
        }
    }
}
