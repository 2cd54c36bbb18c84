/*
 * Holds the common package's build constants and a private routine that rebuilds a string from
 * lookupTable as a running byte sum. The public constants are static final literals, so code that
 * reads them gets the values inlined when it is compiled.
 */
package com.pelvinex.cbp.sdk.common;

public final class BuildInfo {

    private static final byte[] lookupTable = {66, -113, 78, -22, -16, 4, -10, -7, 15, -17, 9, -5, -66, 69,
            -16, 7, -21, -54, 50, -4, 11, -69, 66, -18, 4, -64, 50, 9, -5, -3, -1, -4, -6, -1};

    private static int decodeSeed = 149;

    public static final String packageName = "com.pelvinex.cbp.sdk.common";

    public static final String versionName = "1.0";

    public static final String suffix = "";

    public static final int versionCode = 1;

    public static final String buildType = "release";

    public static final boolean debug = false;

    // Decodes a string from lookupTable.
    private static String decodeString(int sourceStart, int keyLength, int keyOffset) {
        // Output is 4*keyLength+3 bytes, so keyLength 1 yields 7. The first byte is
        // 5*keyOffset+49, and each later byte is the previous one plus the next table entry plus
        // 3.
        int outIndex = 0;
        int tableIndex = 31 - 2 * sourceStart;
        int current = 5 * keyOffset;
        current += 49;
        byte[] table = lookupTable;
        int limit = 4 * keyLength;
        limit += 3;
        byte[] output = new byte[limit];
        limit--;
        int previous = 0;
        int delta = 0;
        int condition;
        if (table == null) {
            previous = current;
            delta = tableIndex;
            condition = 0;
        } else {
            condition = 1;
        }

        while (true) {
            if (condition != 0) {
                output[outIndex] = (byte) current;
                // tableIndex rises before each read, so the first entry used is
                // lookupTable[32-2*sourceStart].
                tableIndex++;
                if (outIndex == limit) {
                    // The (byte) cast keeps only the low 8 bits of each running sum, and the
                    // String constructor with hibyte 0 turns each byte into a char from 0 to 255.
                    return new String(output, 0);
                }
                previous = current;
                delta = table[tableIndex];
                outIndex++;
                condition = 0;
                continue;
            }
            current = previous + delta + 3;
            condition = 1;
        }
    }
}
