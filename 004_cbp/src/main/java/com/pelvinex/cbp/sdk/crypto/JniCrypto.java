/*
 * Binds the crypto backend contract to a native library. Class initialisation loads the library
 * under a name decoded from a local table, then runs a version check, and every backend operation
 * except wipeStoredElements is a native method. If the load fails or the check throws, class
 * initialisation fails and no instance can be made.
 */
package com.pelvinex.cbp.sdk.crypto;

import com.pelvinex.cbp.crypto.CryptoBackend;
import com.pelvinex.cbp.crypto.SdkDataManager;
import com.pelvinex.cbp.sdk.SdkLogger;
import com.pelvinex.cbp.sdk.facade.data.StorageKeys;
import com.pelvinex.cbp.sdk.facade.error.CbpError;
import com.pelvinex.cbp.sdk.facade.error.ReasonCode;
import com.pelvinex.cbp.sdk.facade.error.SDKErrorType;
import com.pelvinex.cbp.sdk.facade.exception.InvalidVersionException;

import java.nio.charset.StandardCharsets;

public class JniCrypto implements CryptoBackend {

    private static final String TAG;

    // Encoded string data.
    private static final byte[] encoded = {32, 87, -113, 120, 19, -20, 9, -1, 5, -1, 15, -8, 20, 0, -13, -5, 11, -2, 7};

    private static int seed = 47;

    static {
        // TAG is set first because verifyVersion, run below, logs with it.
        TAG = JniCrypto.class.getSimpleName();
        // The library must be loaded before verifyVersion because that method calls the native x;
        // a load failure is an Error and ends class initialisation here.
        System.loadLibrary(decodeString(65, encoded[6], encoded[13]).intern());
        verifyVersion();
    }

    /**
     * Checks the version reported by the native library and throws
     * {@link InvalidVersionException} when it does not match.
     */
    public static void verifyVersion() {
        int res = 0;
        try {
            // Each of the three arguments is a decoded string passed to x as UTF-8 bytes.
            byte[] SL = decodeString(29, encoded[13], encoded[13] + 3).intern().getBytes(StandardCharsets.UTF_8);
            byte[] CSDK = decodeString(encoded[13], encoded[13] + 4, -encoded[17]).intern().getBytes(StandardCharsets.UTF_8);
            byte[] JCSDK = decodeString(30, -encoded[17], -encoded[17] + 1).intern().getBytes(StandardCharsets.UTF_8);
            res = x(SL, CSDK, JCSDK);
        } catch (Exception ex) {
            SdkLogger.logError(TAG, ex.getLocalizedMessage());
            SdkDataManager.reportError(ex.getLocalizedMessage());
        }
        // Any nonzero code from x is thrown and becomes the CbpError code, together with the error
        // type's own message and the SDK_EXCEPTION reason.
        if (res != 0) {
            throw new InvalidVersionException(SDKErrorType.INVALID_SDK_JAR_OR_SL_VERSION,
                    new CbpError(res, SDKErrorType.INVALID_SDK_JAR_OR_SL_VERSION.getMessage(), ReasonCode.SDK_EXCEPTION, ""));
        }
    }

    /**
     * The class has no fields, so this override has nothing to clear.
     */
    @Override
    public void wipeStoredElements() { }

    /**
     * From here on the Java side declares only signatures; each body is resolved in the library
     * that the static block loads.
     */
    @Override
    public native byte[] b(byte[] sessionKey,
                           byte[] data,
                           byte[] decryptionScheme);

    @Override
    public native byte[] c(byte[] sessionKey, byte[] stringBytes);

    @Override
    public native byte[] d(byte[] data, byte[] sign);

    @Override
    public native byte[] e(byte[] sessionKey,
                           byte[] data,
                           byte[] encryptionScheme,
                           byte[] randomNumber);

    @Override
    public native byte[] f(byte[] devicePers, byte[] data, byte[] param);

    @Override
    public native byte[] h();

    @Override
    public native byte[] q(byte[] keyIndex, byte[] encPadding);

    @Override
    public native StorageKeys r(String keyContainer1,
                                String keyContainer2,
                                String keyContainer3,
                                String deviceId,
                                String pinData);

    @Override
    public native byte[] s(byte[] cdcvmProcessingInput, byte[] timestamp, byte[] payLoad);

    @Override
    public native byte[] t(byte[] keyIndex, byte[] encPadding, byte[] value);

    @Override
    public native byte[] u(byte[] rand1MK,
                           byte[] rand2MK,
                           byte[] iv,
                           byte[] rand1VSDC,
                           byte[] rand2VSDC,
                           byte[] keyData,
                           byte[] storageKeys);

    @Override
    public native StorageKeys v(byte[] devicePerso, byte[] cdCvm);

    @Override
    public native int w(byte[] bytes);

    public static native int x(byte[] SL, byte[] CSDK, byte[] JCSDK);

    @Override
    public native byte[] __();

    /**
     * Decodes a string from the encoded table: each next character is derived from
     * the previous one and the next table entry.
     */
    private static String decodeString(int k, int len, int idx) {

        final byte[] cKey = encoded;
        len++;
        k += 53;
        // Entries are read from index 10 - 2 * idx onward, and the output has len + 1 bytes; with
        // idx 0 the reads cover indices 10 up to 18 of the 19-entry table, so len can be at most
        // 9.
        int position = 10 - 2 * idx;
        int i = 0;
        byte[] array = new byte[len];
        while (true) {
            array[i] = (byte) k;
            if (++i == len) {
                return new String(array, 0);
            }
            k = k - cKey[position] + 2;
            position++;
        }
    }
}
