/*
 * Holds a count and a timestamp as mutable fields, and prints the count after a prefix rebuilt
 * from a private byte table.
 */
package com.pelvinex.cbp.sdk.model2;

public class Counter {

	private int count;
	private long timestamp;

	/**
	 * @return the count
	 */
	public int getCount() {
		return count;
	}

	/**
	 * @param count
	 *            the count to set
	 */
	public void setCount(int count) {
		this.count = count;
	}

	@Override
	public String toString() {
		return decodeString(0, 0, 0).intern() + count;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	private static final byte[] ENCODED_STRINGS = {72, 37, -18, -119, -13, -11, -13, -25, -11, 20, -38, -7, -5, -20,
			34, -46, -29, 20, -21, -28, -7, -6, -16, -4, 12, -32, -24, 4, -13, -20, -17, 47, 15};

	private static int decodeSeed = 0x48;

	/**
	 * Begins at value 0x61 minus twice key1 and table index 4 minus twice key2, and emits 0x1e
	 * minus twice padding bytes; the all-zero arguments from toString give 30 bytes.
	 */
	private static String decodeString(int padding, int key1, int key2) {

		int j = 0x61 - (key1 * 2);
		int k = 0x04 - (key2 * 2);
		int l = 0x1e - (padding * 2);

		byte[] chars = ENCODED_STRINGS;
		byte[] decoded = new byte[l];

		l -= 1;

		if (chars == null) {
			j = l - j - 0xb;
			k++;
		}

		// Each next byte is the previous one minus the table entry minus 11
		for (int i = 0;; i++) {
			decoded[i] = (byte) j;

			if (i == l) {
				// Hibyte 0 turns each byte into the char with the same unsigned value.
				return new String(decoded, 0);
			}

			j = j - chars[k] - 0xb;
			k++;
		}
	}
}
