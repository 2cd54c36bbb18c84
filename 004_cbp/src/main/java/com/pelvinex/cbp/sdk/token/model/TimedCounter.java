/*
 * Pairs a count with a timestamp in a mutable bean. toString prints a label that decode rebuilds
 * from ENCODED_STRINGS, followed by the count; the timestamp is stored but never printed.
 */
package com.pelvinex.cbp.sdk.token.model;

public class TimedCounter {

    private int count;
    private long timestamp;

    private static final byte[] ENCODED_STRINGS = {4, 30, -56, -104, -13, -11, -13, -25, -11, 20, -38, -7, -5, -20, 34,
            -46, -29, 20, -21, -28, -7, -6, -16, -4, 12, -32, -24, 4, -13, -20, -17, 47, 15};
    private static int encodingSeed = 124;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        return decode(0, 0, 0).intern() + count;
    }

    // Rebuilds a string from the encoded table, each byte derived from the previous one.
    private static String decode(int indexSeed, int lengthSeed, int valueSeed) {
        byte[] encoded = ENCODED_STRINGS;
        // With the zero seeds passed by toString, the first byte is 97, the string is 30 bytes
        // long and reading starts at index 4.
        int value = 3 * valueSeed + 97;
        int length = 30 - 3 * lengthSeed;
        // Starting at -1 lets the increment come first, so the first byte lands at position 0.
        int pos = -1;
        int index = 4 * indexSeed + 4;
        byte[] decoded = new byte[length];
        int last = length - 1;
        while (true) {
            pos++;
            decoded[pos] = (byte) value;
            if (pos == last) {
                return new String(decoded, 0);
            }
            // Each later byte is the previous one minus the current table entry minus 11, so
            // editing one entry shifts every byte after it.
            value = value - encoded[index] - 11;
            index++;
        }
    }
}
