package com.pelvinex.cbp.crypto;

/**
 * Holds constants which are set at the time of building the SDK file.
 */
public final class ConfigConstants {

    public static final boolean IS_DEBUG = false;

    // Build time Configuration
    public static final String PACKAGE_NAME = "com.pelvinex.cbp.crypto";
    public static final String BUILD_TYPE = "release";

    // Vendor name of the build.
    public static final String VENDOR_TAG = "arxan";

    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";


    // Feature Flag Constants
    public static final boolean FLAG_ENABLED = false;

    /**
     * Encoded bytes for decode(); each entry is a step between two output bytes, not a character.
     */
    private static final byte[] ENCODED_DATA = new byte[]{65, 13, -107, -36, 6, 1, 16, -4, 10, 7, -15, 17, -14, -3, 26, -10, -9, 5, 66, -69, 16, -7, 21, 54, -50, 4, -11, 69, -50, -12, -4, 12, -1, 8};
    private static int decodeSeed = 204;

    // Rebuilds a string from ENCODED_DATA, each byte derived from the previous one.
    private static String decode(int value, int index, int lengthSeed) {
        byte[] data = ENCODED_DATA;
        // Output length shrinks by two per lengthSeed step, so a lengthSeed of 3 gives 13 bytes.
        int length = 19 - 2 * lengthSeed;
        int position = 0;
        // The first step read is at index + 5, because index is incremented before each read.
        index += 4;
        value += 49;
        byte[] decoded = new byte[length];
        length--;
        int previous = 0;
        int delta = 0;
        int state;
        if (data == null) {
            previous = length;
            delta = index;
            state = 0;
        } else {
            state = 1;
        }
        while (true) {
            if (state != 0) {
                // The first byte written is the adjusted value itself; later bytes come from the
                // previous byte.
                decoded[position] = (byte) value;
                if (position == length) {
                    // This constructor fills each char's low byte from one byte and leaves the
                    // high byte zero, so every byte maps to one char in the range 0 to 255.
                    return new String(decoded, 0);
                }
                previous = value;
                position++;
                index++;
                delta = data[index];
                state = 0;
                continue;
            }
            // Next byte is the previous byte minus the stored step plus 3, truncated to a byte
            // when written.
            value = previous - delta + 3;
            state = 1;
        }
    }
}
