/*
 * Implements the CryptoProvider bridge by sending every method except wipeStoredElements to native
 * code in a shared library. The library is loaded in the static initializer, so no native method
 * can run before System.loadLibrary succeeds; if loading fails, class initialization fails with
 * UnsatisfiedLinkError. The library name is rebuilt at that moment by the private decoder. The
 * Java side has no instance fields, so each call passes its byte arrays and version strings
 * straight to the native side.
 */
package com.pelvinex.cbp.sdk.crypto;

import com.pelvinex.cbp.bridge.CryptoProvider;

public class JniCrypto implements CryptoProvider {
    private static final byte[] ENCODED_BYTES = new byte[]{73, 104, -79, -87, -12, 11, -17, 3, 16, 8, -8, 5, -4};
    private static int SEED = 2;

    static {
        // With size 0 the decoder allocates 10 - 3 * 0 = 10 bytes, so the name is 10 characters
        // long; it is interned before loading.
        String libName = decodeString(0, 0, 0).intern();
        System.loadLibrary(libName);
    }

    @Override
    public native byte[] decryptData(byte[] data, byte[] key);

    @Override
    public native byte[] decryptEncryptForStorage(byte[] data, byte[] key);

    @Override
    public native byte[] decryptVTSData(byte[] data);

    @Override
    public native byte[] decryptWithIWK(byte[] data);

    @Override
    public native byte[] decryptWithIwkToEncryptWithDek(byte[] data, byte[] key);

    @Override
    public native byte[] encryptData(byte[] data, byte[] key);

    @Override
    public native byte[] encryptForVTS(byte[] data);

    @Override
    public native byte[] encryptWithIWK(byte[] data);

    @Override
    public native byte[] generateDek(byte[] data);

    @Override
    public native byte[] getCerts(byte[] serviceParams, byte[] cryptoInfo);

    @Override
    public native void initiateCrypto(byte[] data);

    @Override
    public native byte[] initJava2JNI(byte[] hostAppRaw, byte[] identifierRaw, byte[] codeRaw);

    @Override
    public native void onboardIssuerKeys(byte[] first, byte[] second, byte[] third);

    @Override
    public void wipeStoredElements() {
    }

    @Override
    public native byte[] initBindJava2JNI(byte[] hostReferralCode, byte[] client);

    @Override
    public native byte[] ISO9797MAC(byte[] data, byte[] key);

    @Override
    public native byte[] tripleDES(byte[] data, byte[] key, byte[] iv);

    @Override
    public native byte[] upgradeDek(byte[] data, String fromVersion, String toVersion);

    @Override
    public native byte[] upgradeLuk(byte[] data, String fromVersion, String toVersion);

    // Rebuilds an obfuscated string; each character is derived from the previous one and ENCODED_BYTES.
    private static String decodeString(int index, int seedN, int size) {
        // Differences start at entry 4 - 4 * seedN and advance one per character, so seedN 0 reads
        // entries 4 to 12 for a 10-character result, ending on the table's last entry.
        int encodedInd = 4 - 4 * seedN;
        byte[] encoded = ENCODED_BYTES;
        int current = 2 * index;
        current += 118;
        int outIndex = 0;
        byte[] decoded = new byte[10 - 3 * size];
        int lastIndex = decoded.length - 1;

        int previous = 0;
        int delta = 0;
        int emit;
        if(encoded == null) {
            previous = lastIndex;
            delta = encodedInd;
            emit = 0;
        } else {
            emit = 1;
        }
        while(true) {
            if(emit != 0) {
                decoded[outIndex] = (byte)current;
                if(outIndex == lastIndex) {
                    return new String(decoded, 0);
                }

                previous = current;
                ++outIndex;
                delta = encoded[encodedInd];
                emit = 0;
                continue;
            }
            ++encodedInd;
            // Each following character is the previous one plus the table entry minus 1, kept as
            // an int and cut to a byte only when stored.
            current = previous + delta - 1;
            emit = 1;
        }
    }
}
