/*
 * Build-time constants for the SDK, plus a private routine that rebuilds a string from
 * ENCODED_BYTES using a running sum.
 */
package com.pelvinex.cbp.sdk.codec;

public final class SdkConfig {
    /**
     * Constant expressions of primitive or String type are inlined into compiled callers, so
     * changing one requires recompiling the code that uses it.
     */
    public static final boolean DEBUG = false;
    public static final String APP_ID = "com.pelvinex.cbp.sdk.vcpcs";
    public static final String BUILD_TYPE = "release";
    public static final String EMPTY_STRING = "";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";

    private static final byte[] ENCODED_BYTES = new byte[]{9, 74, 68, 103, -6, -1, 9, -5, -66, 69, -16, 7, -21, -54, 50, -4, 11, -69, 66, -18, 4, -64, 69, -22, 10, -16, 13, -16, 4, -10, -7, 15, -17};
    /**
     * Non-final static value kept beside the table; the shown code never reads it.
     */
    private static int SEED = 108;

    /**
     * Produces length + 3 bytes. The first byte is 114 − 5 * seed; each next byte is the previous
     * one plus ENCODED_BYTES[i] plus 3, with i starting at offset + 5 (offset 0 reads indexes 5,
     * 6, …).
     */
    private static String decodeString(int offset, int length, int seed) {
        offset += 4;
        int outIndex = 0;
        int input = 114 - 5 * seed;
        int outLength = length + 3;
        byte[] output = new byte[outLength];
        byte[] input1 = ENCODED_BYTES;
        int current = 0;

        int outValue = input;
        int state;
        // ENCODED_BYTES is never null here, so the first byte written is the start value itself.
        if (input1 == null) {
            input = outLength;
            current = offset;
            state = 0;
        } else {
            state = 1;
        }

        while(true) {
            while(state == 0) {
                outValue = input + current + 3;
                state = 1;
            }

            offset++;
            output[outIndex] = (byte)outValue;
            ++outIndex;
            if (outIndex == outLength) {
                // Uses the high-byte-0 String constructor like ApduCommandHandler's version, but
                // does not intern the result.
                return new String(output, 0);
            }

            input = outValue;
            current = input1[offset];
            state = 0;
        }
    }
}
