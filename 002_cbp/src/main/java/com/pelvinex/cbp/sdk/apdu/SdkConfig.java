/*
 * Holds fixed build settings as compile-time constants, along with a private string builder over a
 * 33-entry difference table.
 */
package com.pelvinex.cbp.sdk.apdu;

public final class SdkConfig {
    /**
     * Static final primitives and strings are inlined into the code that reads them, so changing
     * one needs those callers recompiled. With DEBUG false, blocks guarded by it are dropped at
     * compile time.
     */
    public static final boolean DEBUG = false;
    public static final String APP_PACKAGE = "com.pelvinex.cbp.sdk.vcpcs";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";

    private static final byte[] ENCODED = {23, -60, -95, -70, 6, 1, -9, 5, 66, -69, 16, -7, 21, 54, -50, 4, -11, 69, -66, 18,
            -4, 64, -69, 22, -10, 16, -13, 16, -4, 10, 7, -15, 17};
    private static int decodeSeed = 67;

    // Builds a string from the encoded table by running differences.
    private static String decode(int start, int lengthOffset, int indexOffset) {
        // The output is 22 - lengthOffset bytes, so lengthOffset must be at most 21; a value of 22
        // creates an empty array whose first write throws.
        int last = 22 - lengthOffset;
        int value = 5 * start + 49;
        // Reads begin at 27 - indexOffset and step once per byte after the first, and they must
        // stay within the 33 entries.
        int index = 27 - indexOffset;
        byte[] out = new byte[last];
        last--;
        int pos = 0;
        while (true) {
            out[pos] = (byte) value;
            if (pos == last) {
                // Unlike the apdu decode helper, the result is not interned.
                return new String(out, 0);
            }
            // Each byte after the first is the previous value minus the table entry, plus 3.
            value = value - ENCODED[index] + 3;
            index++;
            pos++;
        }
    }
}
