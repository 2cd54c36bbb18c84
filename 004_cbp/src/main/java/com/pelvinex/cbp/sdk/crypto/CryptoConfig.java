/*
 * Holds fixed build settings for the crypto package as compile-time constants, plus a private
 * table and a decode routine that builds a string one byte at a time from table entries.
 */
package com.pelvinex.cbp.sdk.crypto;

public final class CryptoConfig {

    public static final String PACKAGE_NAME= "com.pelvinex.cbp.sdk.crypto";
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "";

    private static final byte[] encoded = {
            101, -98, -85, 59, 16, -4, 10, 7, -15, 17, -9, 5, 66, -69, 16,
            -7, 21, 54, -50, 4, -11, 69 ,-66, 18, -4, 64, -50, -12, -4, 12,
            -1, 8
    };

    private static int seed = 26;

    /**
     * Decodes a string from the encoded table: each next character is derived from
     * the previous one and the next table entry.
     */
    private static String decode(int start, int offset, int size) {
        int index = offset * 6 + 4;
        // Size 0 yields 7 bytes and size 1 yields 23; every byte after the first reads one entry
        // starting at offset * 6 + 4, so with size 0 the 32-entry table allows offsets 0 through 3
        // only.
        int length = (size << 4) + 7;
        final byte[] values = encoded;
        int i = 0;
        int target = start * 15 + 99;
        byte[] cKey = new byte[length];
        while (true) {
            cKey[i++] = (byte) target;
            if (i == length) {
                // The hibyte form of the String constructor turns each byte into a char from 0 to
                // 255.
                return new String(cKey, 0);
            }
            target = target - values[index] + 3;
            index++;
        }
    }

}
