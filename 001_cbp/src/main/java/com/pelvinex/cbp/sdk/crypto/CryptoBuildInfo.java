/*
 * Holds the crypto package's build constants and a private routine that rebuilds a string from
 * lookupTable by running differences.
 */
package com.pelvinex.cbp.sdk.crypto;

public final class CryptoBuildInfo {

    private static final byte[] lookupTable = {28, 96, 20, -70, 16, -4, 10, 7, -15, 17, -9, 5, 66, -69, 16,
            -7, 21, 54, -50, 4, -11, 69, -66, 18, -4, 64, -50, -12, -4, 12, -1, 8, 6, 1};

    private static int decodeSeed = 30;

    public static final String packageName = "com.pelvinex.cbp.sdk.crypto";

    public static final String versionName = "1.0";

    public static final String suffix = "";

    public static final int versionCode = 1;

    public static final String buildType = "release";

    public static final boolean debug = false;

    // Decodes a string from lookupTable.
    private static String decodeString(int sourceStart, int keyLength, int keyOffset) {
        // Output holds 23-4*sourceStart bytes, so sourceStart 5 gives 3 bytes, while 6 or more
        // gives a negative size and a NegativeArraySizeException. The first byte is
        // 5*keyLength+49.
        keyOffset += 4;
        int current = 5 * keyLength;
        current += 49;
        byte[] tables = lookupTable;
        int limit = 23 - 4 * sourceStart;
        int outIndex = 0;
        byte[] output = new byte[limit];
        limit--;
        int previous = 0;
        int delta = 0;
        int condition;

        if (tables == null) {
            previous = current;
            delta = keyOffset;
            condition = 0;
        } else {
            condition = 1;
        }

        while (true) {
            if (condition != 0) {
                // keyOffset starts at the argument plus 4 and rises before each read, so the first
                // entry used is at the argument plus 5. outIndex++ compares the old index with
                // limit, so the last byte is written before returning.
                keyOffset++;
                output[outIndex] = (byte) current;
                if (outIndex++ == limit) {
                    return new String(output, 0);
                }
                previous = current;
                delta = tables[keyOffset];
                condition = 0;
                continue;
            }
            current = previous - delta + 3;
            condition = 1;
        }
    }
}
