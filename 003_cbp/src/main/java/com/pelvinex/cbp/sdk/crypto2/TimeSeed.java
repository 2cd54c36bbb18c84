/*
 * Holds a time-dimension label and a long number, and toString places them between three strings
 * that it rebuilds from a private table on every call. The setters and getters store and return
 * values with no checks.
 */
package com.pelvinex.cbp.sdk.crypto2;

public class TimeSeed {
    private String dimensionOfTime;
    private long randomNumber2;
    private static final byte[] ENCODED_BYTES = new byte[]{92, -61, 41, -85, -18, 76, -23, 7, -16, 5, -8, -37, 33, -14, -17, -3, 7, -70, 5, 27, -11, -10, -13, -75, 53, 3, -1, -2, -14, 3, -1, -16, 0, -7, -37, 17, -24, 15, -2, -14, -46};
    private static int SEED = 196;

    public String getDimensionOfTime() {
        return this.dimensionOfTime;
    }

    public void setDimensionOfTime(String dimensionOfTime) {
        this.dimensionOfTime = dimensionOfTime;
    }

    public long getRandomNumber2() {
        return this.randomNumber2;
    }

    public void setRandomNumber2(long randomNumber2) {
        this.randomNumber2 = randomNumber2;
    }

    @Override
    public String toString() {
        final StringBuilder replyBuilder = new StringBuilder();
        // Each label is rebuilt on every call and then interned, so repeated calls share the label
        // instances but not the final string.
        final String replyStr0 = decodeString(9, ENCODED_BYTES[32], ENCODED_BYTES[32]).intern();
        // SEED >>> 2 is 196 >>> 2 = 49, which becomes the decoder's index argument.
        final String replyStr1 = decodeString(SEED >>> 2, ENCODED_BYTES[7], -ENCODED_BYTES[26]).intern();
        final String replyStr2 = decodeString(ENCODED_BYTES[32], ENCODED_BYTES[32] | 22, ENCODED_BYTES[32]).intern();
        // A null dimensionOfTime is appended as the text "null".
        return replyBuilder.append(replyStr0).append(this.dimensionOfTime).append(replyStr1).append(this.randomNumber2).append(replyStr2).toString();
    }

    // Rebuilds an obfuscated string; each character is derived from the previous one and ENCODED_BYTES.
    private static String decodeString(int index, int seedN, int size) {
        // The index is incremented before each character is stored, so differences start at entry
        // 19 - 15 * size: size 1 starts at entry 4, while size 2 would read a negative index.
        int encodedInd = 18 - size * 15;
        byte[] encoded = ENCODED_BYTES;
        // With seedN equal to 23 the store into slot 0 fails with ArrayIndexOutOfBoundsException,
        // and any larger value throws NegativeArraySizeException.
        final int bufferLen = 23 - seedN;
        int outIndex = 0;
        int current = 93 - index;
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
                ++encodedInd;
                decoded[outIndex] = (byte)current;
                if(outIndex == lastIndex) {
                    return new String(decoded, 0);
                }

                previous = current;
                delta = encoded[encodedInd];
                ++outIndex;
                emit = 0;
                continue;
            }
            // Next character is the previous one plus the table entry plus 6.
            current = previous + delta + 6;
            emit = 1;
        }
    }
}
