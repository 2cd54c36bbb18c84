/*
 * Exposes this module's build metadata as compile-time constants and keeps a private routine that
 * rebuilds a byte string from a start value and a run of differences taken from ENCODED_BYTES.
 */
package com.pelvinex.cbp.sdk.common;

public final class CommonConstants {
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "";
    public static final String PACKAGE_NAME = "com.pelvinex.cbp.sdk.common";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";

    private static final byte[] ENCODED_BYTES = new byte[]{3, 124, -24, 81, -9, 5, 66, -69, 16, -7, 21, 54, -50, 4, -11, 69, -66, 18, -4, 64, -50, -9, 5, 3, 1, 4, 6, 1, 16, -4, 10, 7, -15, 17};
    private static int SEED = 241;

    // Rebuilds an obfuscated string; each character is derived from the previous one and ENCODED_BYTES.
    private static String decodeString(int index, int seedN, int size) {
        byte[] encoded = ENCODED_BYTES;
        int outIndex = 0;
        int current = 114 - 5 * seedN;
        // Length drops by 4 per unit of size: size 0 gives 23 characters and size 5 gives 3, while
        // size 6 asks for a negative length and throws NegativeArraySizeException.
        final int bufferLen = 23 - 4 * size;
        // One difference is read per character after the first, starting at entry 2 * index + 4; a
        // 15-character result with index 8 reads entries 20 to 33, the last of the 34.
        int encodedInd = 2 * index;
        encodedInd += 4;
        byte[] decoded = new byte[bufferLen];
        int lastIndex = bufferLen - 1;

        int previous = 0;
        int delta = 0;
        int emit;
        if(encoded == null) {
            previous = current;
            delta = encodedInd;
            emit = 0;
        } else {
            emit = 1;
        }
        while(true) {
            if(emit != 0) {
                decoded[outIndex] = (byte)current;
                if(outIndex++ == lastIndex) {
                    // The two-argument String constructor uses 0 as the high byte, so each stored
                    // byte becomes one character from 0 to 255.
                    return new String(decoded, 0);
                }

                previous = current;
                delta = encoded[encodedInd];
                emit = 0;
                continue;
            }
            ++encodedInd;
            // Each next character starts from 114 - 5 * seedN for the first, then is the previous
            // one minus the table entry plus 3, cut to a byte when stored.
            current = previous - delta + 3;
            emit = 1;
        }
    }
}
