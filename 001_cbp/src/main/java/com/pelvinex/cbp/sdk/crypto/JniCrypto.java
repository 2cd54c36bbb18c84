/*
 * Bridges the SDK to a native library. Class initialisation rebuilds the library name from
 * decodeTable, loads the library, then runs a native version check before any native method is
 * used. Every crypto method here except verifyVersion and wipeStoredElements is native, so its
 * behaviour lives in that library. verifyVersion passes three strings rebuilt from decodeTable to
 * the native x, and turns a non-zero result into InvalidVersionException. Because it runs inside
 * the static initialiser, that exception stops the class from initialising.
 */
package com.pelvinex.cbp.sdk.crypto;

import com.pelvinex.cbp.crypto.CryptoBackend;
import com.pelvinex.cbp.crypto.KeyFileManager;
import com.pelvinex.cbp.logging.Log2;
import com.pelvinex.cbp.sdk.facade.data.StorageKeys;
import com.pelvinex.cbp.sdk.facade.error.CbpError;
import com.pelvinex.cbp.sdk.facade.error.ReasonCode;
import com.pelvinex.cbp.sdk.facade.error.SDKErrorType;
import com.pelvinex.cbp.sdk.facade.exception.InvalidVersionException;

import java.nio.charset.StandardCharsets;

/**
 * The fully qualified name selects the CryptoApi in com.pelvinex.cbp.crypto. The simple name would
 * resolve to the same-named interface in this package.
 */
public class JniCrypto implements CryptoBackend, com.pelvinex.cbp.crypto.CryptoApi {

    private static final String TAG = JniCrypto.class.getSimpleName();
    /**
     * Must stay declared above the static block. Static initialisers run in textual order and the
     * block reads this array, so declared lower it would still be null there.
     */
    private static final byte[] decodeTable = {56, -25, -14, -19, -19, 20, -9, 0, -4, 0, -15, 8, -20,
            0, 13, 5, -11, 2, -7};

    static {
        byte len = decodeTable[7];
        // One table entry supplies base, length and table start alike, so the library name's size,
        // first byte and table position move together.
        String libName = decodeString(len, len, len);
        System.loadLibrary(libName.intern());
        // Runs after loadLibrary because x is itself native. An exception escaping here surfaces
        // as ExceptionInInitializerError.
        verifyVersion();
    }

    /**
     * Assigned only after the static block above has finished.
     */
    private static int decodeSeed = 135;


    // Decodes a string from decodeTable.
    private static String decodeString(int base, int length, int tableStart) {
        // Output holds 10-length bytes, and limit keeps the last index after the decrement. The
        // first byte is 118-base, and each next byte is the previous one plus
        // decodeTable[10-2*tableStart+k] plus 2. For example, length 7 gives 3 bytes from 2
        // entries. A length of 10 or more leaves no room, and the first write or allocation
        // throws.
        int tableIndex = 10 - 2 * tableStart;
        int outIndex = -1;
        int current = 118 - base;
        int limit = 10 - length;
        byte[] table = decodeTable;
        byte[] output = new byte[limit];
        limit--;
        int previous = 0;
        int delta = 0;
        int condition;

        if (table == null) {
            previous = tableIndex;
            delta = limit;
            condition = 0;
        } else {
            condition = 1;
        }

        while (true) {
            if (condition != 0) {
                // outIndex starts at -1, so this increment puts the first byte at index 0.
                outIndex++;
                output[outIndex] = (byte) current;
                if (outIndex == limit) {
                    return new String(output, 0);
                }
                previous = current;
                delta = table[tableIndex];
                condition = 0;
                continue;
            }
            current = previous + delta + 2;
            tableIndex++;
            condition = 1;
        }
    }

    /**
     * Each native method is bound through JNI to a symbol in the library loaded above. A symbol
     * the library lacks raises UnsatisfiedLinkError on the first call.
     */
    @Override
    public native byte[] b(byte[] message, byte[] secretKey, byte[] secretKeyID);

    @Override
    public native byte[] c(byte[] message, byte[] publicKey);

    @Override
    public native byte[] d(byte[] cipherText, byte[] privateKey);

    @Override
    public native byte[] e(byte[] message, byte[] secretKey, byte[] secretKeyID, byte[] iv);

    @Override
    public native byte[] f(byte[] data2sign, byte[] currentTimeInMilliS, byte[] secretKey);

    @Override
    public native byte[] h();

    @Override
    public native byte[] q(byte[] certificate, byte[] certKeyAlias);

    @Override
    public native StorageKeys r(String encPriKeyHostStoredString, String encSymKeyHostStoredString,
                                String deviceAuthKeyStoredString, String deviceAuthKeyKcvStoredString,
                                String deviceAuthKeyDerivationStoredString);

    @Override
    public native byte[] s(byte[] clearText, byte[] secretKey, byte[] kcv);

    @Override
    public native byte[] t(byte[] cipherText, byte[] secretKey, byte[] kcv);


    @Override
    public native byte[] u(byte[] encCardData, byte[] encCVV, byte[] cardDataKey, byte[] cVVKey, byte[] xID,
                           byte[] keyDerivationPara, byte[] helperData);

    @Override
    public native StorageKeys v(byte[] wrDevicePerso, byte[] rootKeyKcv);

    @Override
    public native int w(byte[] privateKey);

    /**
     * Native layer version verification; a non-zero result means a mismatch.
     */
    public native static int x(byte[] secseData, byte[] caSALT, byte[] currTime);

    @Override
    public native byte[] __();

    @Override
    public native byte[] generateDek(final byte[] publicKey);

    @Override
    public native byte[] encryptData(final byte[] unencryptedData, final byte[] encryptionKey);

    @Override
    public native byte[] ISO9797MAC(final byte[] message, final byte[] keyBytes);

    @Override
    public native byte[] decryptEncryptForStorage(final byte[] encryptedData, final byte[] encryptionKey);

    @Override
    public native byte[] getCerts(final byte[] cArray, final byte[] rArray);

    @Override
    public native byte[] tripleDES(final byte[] publicKey, final byte[] encryptData, final byte[] keyData);

    @Override
    public native byte[] decryptVTSData(final byte[] encryptedDSRPPData);

    @Override
    public native byte[] initBindJava2JNI(final byte[] a, final byte[] b);

    @Override
    public native byte[] encryptWithIWK(final byte[] dataToEncrypt);

    @Override
    public native byte[] decryptWithIwkToEncryptWithDek(final byte[] iwkEncryptedDPANInfo,
                                                        final byte[] publicKey);

    @Override
    public native void onboardIssuerKeys(final byte[] cmk, final byte[] dek, final byte[] iwk);

    @Override
    public native byte[] initJava2JNI(final byte[] a, final byte[] b, final byte[] c);

    @Override
    public native byte[] decryptData(final byte[] encryptedData, final byte[] decryptionKey);

    @Override
    public native byte[] decryptWithIWK(final byte[] dataToDecrypt);

    @Override
    public native byte[] encryptForVTS(final byte[] dataToDecrypt);

    @Override
    public native void initiateCrypto(final byte[] bytes);

    @Override
    public native byte[] upgradeLuk(final byte[] wmk, final String wmkVersion, final String wmeVersion);

    @Override
    public native byte[] upgradeDek(final byte[] luk, final String lukVersion, final String dekVersion);


    public static void verifyVersion() {
        int flag = 0;
        try {
            // Lengths and table starts come from decodeTable entries, some negated and cast to
            // byte. Each rebuilt string is interned, then encoded as UTF-8 bytes for the native
            // call.
            byte len = (byte) -decodeTable[6];
            byte len0 = decodeTable[17];
            byte len2 = decodeTable[15];
            byte[] secseData = decodeString(36, len, len0).intern().getBytes(StandardCharsets.UTF_8);

            byte[] caSALT = decodeString(65, len2, len0).intern().getBytes(StandardCharsets.UTF_8);

            byte length = (byte) -decodeTable[18];
            // The same negated entry minus 4, so the third string's table start shifts together
            // with its length.
            byte length0 = (byte) (-decodeTable[18] - 4);
            byte[] currTime = decodeString(35, length, length0).intern().getBytes(StandardCharsets.UTF_8);
            // If anything above throws, flag keeps its initial 0. The exception is then logged and
            // handed to KeyFileManager.handleError without reaching the throw below.
            flag = x(secseData, caSALT, currTime);
        } catch (Exception e) {
            Log2.logInfo(TAG, e.getLocalizedMessage());
            KeyFileManager.handleError(e.getLocalizedMessage());
        }
        if (flag != 0) {
            // The native return value becomes the CbpError code, so the exact non-zero result
            // stays available to callers.
            throw new InvalidVersionException(SDKErrorType.INVALID_SDK_JAR_OR_SL_VERSION, new CbpError(flag,
                    SDKErrorType.INVALID_SDK_JAR_OR_SL_VERSION.getMessage(), ReasonCode.SDK_EXCEPTION, ""));
        }
    }

    @Override
    public void wipeStoredElements() {

    }
}
