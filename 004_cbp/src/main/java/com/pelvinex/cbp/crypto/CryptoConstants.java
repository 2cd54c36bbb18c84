/*
 * Holds fixed build, package and version constants for the crypto package, along with a private
 * helper that builds a string from three integer keys and a byte table.
 */
package com.pelvinex.cbp.crypto;

public final class CryptoConstants {
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final boolean DISABLED = false;
    private static final byte[] ENCODED_BYTES = {
            33, 76, 62, 21, -16, 4, -10, -7, 15, -17, 14, 3, -26, 10, 9, -5,
            -66, 69, -16, 7, -21, -54, 50, -4, 11, -69, 50, 12, 4, -12, 1,
            -8
    };
    private static int TAG_LENGTH = 128;
    public static final String EMPTY = "";

    public static final String PACKAGE_NAME = "com.pelvinex.cbp.crypto";
    public static final String PROTECTION_VENDOR = "arxan";
    public static final int VERSION_CODE = 1;

    // Decodes an obfuscated string from ENCODED_BYTES.
    private static String decodeString(int lengthKey, int indexKey, int valueKey) {
        // The three keys map linearly to the output length, the first table position read and the
        // first character. For example, lengthKey 3 gives 11 characters and indexKey 2 starts
        // reading at position 10. Each later character is the previous value plus the next table
        // byte plus 3. new String(bytes, 0) turns each byte into one char in the range 0 to 255.
        int length = lengthKey * 2 + 5;
        int index = 14 - (indexKey * 2);
        int value = 114 - valueKey;
        byte[] decoded = new byte[length];
        int pos = 0;
        while (true) {
            decoded[pos] = (byte) value;
            if (pos == length - 1) {
                return new String(decoded, 0);
            }
            int next = ENCODED_BYTES[index];
            pos++;
            index++;
            value = value + next + 3;
        }
    }
}
