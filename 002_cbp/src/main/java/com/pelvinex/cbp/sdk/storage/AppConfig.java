/*
 * Holds fixed build constants for the storage package, plus a private byte table and a routine
 * that turns a slice of that table into a string.
 */
package com.pelvinex.cbp.sdk.storage;

public final class AppConfig {
    public static final String DATABASE_PACKAGE = "com.pelvinex.cbp.sdk.storage.database";
    public static final String VERSION_NAME = "1.0";
    public static final int VERSION_CODE = 1;
    public static final String FLAVOR = "";
    public static final int BUILD_NUMBER = 100;
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    private static final byte[] encodedBytes = {14, -24, -14, -75, -9, 5, 66, -69, 16, -7, 21, 54, -50, 4, -11, 69, -66, 18, -4, 64, -66, 2, 8, 0, 20, -3, 5, 58, -51, 6, -16, 22, 2, 4, -15, 17, 6, 1, 16, -4, 10, 7, -15, 17};
    private static int seed = 162;

    // Rebuilds an obfuscated string: each next char is the previous one minus a table byte plus 3.
    private static String decode(int start, int offset, int length) {
        byte[] source = encodedBytes;
        int value = 114 - 5 * start;
        int position = 2 * offset + 4;
        // The result always has 2 * length + 3 characters, so length 0 gives 3 and length 4 gives
        // 11. Table reading starts at index 2 * offset + 4 and takes one byte for each character
        // after the first.
        byte[] result = new byte[2 * length + 3];
        int last = result.length - 1;
        for (int index = 0; ; index++) {
            // The cast keeps only the low 8 bits, so a running value that leaves the byte range
            // wraps around instead of failing.
            result[index] = (byte) value;
            if (index == last) {
                return new String(result, 0);
            }
            value = value - source[position] + 3;
            position++;
        }
    }
}
