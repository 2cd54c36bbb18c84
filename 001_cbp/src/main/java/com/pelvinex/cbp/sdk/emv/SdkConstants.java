/*
 * Holds fixed build metadata as constants: a release build type with DEBUG off, an empty flavor,
 * version code 1, version name 1.0 and the SDK_PACKAGE string. It also holds a private byte table
 * and a decodeString routine that turns a run of that table into a String with a
 * running-difference rule, adding 3 at each step.
 */
package com.pelvinex.cbp.sdk.emv;

public final class SdkConstants {
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String SDK_PACKAGE = "com.pelvinex.cbp.sdk.vcpcs";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";

    // Encoded constant strings
    private static final byte[] ENCODED_BYTES = {
            (byte) 36, (byte) -80, (byte) 109, (byte) 13, (byte) 16,
            (byte) -4, (byte) 10, (byte) 7, (byte) -15, (byte) 17,
            (byte) -9, (byte) 5, (byte) 66, (byte) -69, (byte) 16,
            (byte) -7, (byte) 21, (byte) 54, (byte) -50, (byte) 4,
            (byte) -11, (byte) 69, (byte) -66, (byte) 18, (byte) -4,
            (byte) 64, (byte) -69, (byte) 22, (byte) -10, (byte) 16,
            (byte) -13, (byte) 6, (byte) 1
    };

    private static int decodeSeed = 57;

    /**
     * The output length is padding + 3 and the first byte is 5 * variant + 49, so variant 0 gives
     * 49. Each later byte is the previous one minus ENCODED_BYTES[index] plus 3, with index
     * starting at 3 * start + 4. Padding must be at least -2, because length 0 makes lastIndex -1
     * and the first write throws.
     */
    private static String decodeString(int start, int padding, int variant) {
        int index = 3 * start + 4;
        int current = 5 * variant + 49;
        int charIndex = 0;
        byte[] encoded = ENCODED_BYTES;
        int length = padding + 3;
        byte[] bytes = new byte[length];
        int lastIndex = length - 1;
        int previous = 0;
        int delta = 0;
        boolean emit;

        if (encoded == null) {
            previous = lastIndex;
            delta = index;
            emit = false;
        } else {
            emit = true;
        }

        while (true) {
            if (emit) {
                bytes[charIndex] = (byte) current;
                if (charIndex == lastIndex) {
                    // The result is not interned, unlike the processor's decoder.
                    return new String(bytes, 0);
                }
                charIndex++;
                previous = current;
                delta = encoded[index];
                emit = false;
                continue;
            }
            index++;
            current = previous - delta + 3;
            emit = true;
        }
    }
}
