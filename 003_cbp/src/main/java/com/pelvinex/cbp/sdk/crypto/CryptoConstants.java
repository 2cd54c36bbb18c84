package com.pelvinex.cbp.sdk.crypto;

/**
 * Holds build metadata as constants, along with the table and seed used by decodeString.
 * Its constants are the modes in which stored data is decrypted.
 */
public enum CryptoConstants {
    ENCRYPT, UNWRAP, STORAGE_KEY, SECURE_DATA_KEY;

    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "";
    public static final String PACKAGE_NAME = "com.pelvinex.cbp.sdk.crypto";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";

    private static final byte[] ENCODED_BYTES = new byte[]{68, 27, -102, 97, 9, -5, -66, 69, -16, 7, -21, -54, 50, -4, 11, -69, 66, -18, 4, -64, 50, 12, 4, -12, 1, -8, -6, -1, -16, 4, -10, -7, 15, -17};
    private static int SEED = 245;

    // Rebuilds an obfuscated string; each character is derived from the previous one and ENCODED_BYTES.
    private static String decodeString(int index, int seedN, int size) {
        int outIndex = 0;
        // The output length is 4 * index + 3, so index 0 gives 3 characters and index 2 gives 11.
        int bufferLen = 4 * index;
        bufferLen += 3;
        byte[] encoded = ENCODED_BYTES;
        // Reading starts at table position 28 - 2 * size; the table has 34 entries, so a long
        // output can run past the end.
        int encodedInd = 28 - 2 * size;
        int current = 114 - 5 * seedN;
        byte[] decoded = new byte[bufferLen];
        int lastIndex = bufferLen - 1;

        int previous = 0;
        int delta = 0;
        int emit;
        // ENCODED_BYTES is final and non-null, so the first character is always emitted straight
        // from current.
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
                delta = encoded[encodedInd];
                ++outIndex;
                emit = 0;
                continue;
            }
            // Each character is the previous one plus the table byte plus 3, stored as a byte.
            current = previous + delta + 3;
            ++encodedInd;
            emit = 1;
        }
    }
}
