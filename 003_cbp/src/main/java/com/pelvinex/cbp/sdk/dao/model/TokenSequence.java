/*
 * Holds a position index and a timestamp for a token. toString puts a label built by decodeString
 * from the class's byte table in front of the index.
 */
package com.pelvinex.cbp.sdk.dao.model;

/**
 * Token sequence model class has token index and timestamp. 
 * 
 *
 */

public class TokenSequence {

	private int index;
	private long timestamp;

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(decodeString(0, 0, 0).intern()).append(index);
		return builder.toString();
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	private static final byte[] ENCODED_BYTES = {
			43, -5, 34, 121,
			13, 11, 13, 25,
			11, -20, 38, 7,
			5, 20, -34, 46,
			29, -20, 21, 28,
			7, 6, 16, 4, -12,
			32, 24, -4, 13,
			20, 17, -47, -15
	};
	private static int decodeSeed = 31;
	
	/**
	 * Emits 30 + 2*count bytes, starting from 97 + 3*startValue. Each next byte is the table entry
	 * plus the previous byte minus 11, reading from index 4 - 3*startIndex. The single call
	 * decodeString(0, 0, 0) thus builds 30 bytes from entries 4 through 32, the last entry of the
	 * 33-entry table.
	 */
	private static String decodeString(int startValue, int startIndex, int count){
		byte[] byteArray;

		int tempInt = 97 + (startValue * 3);
		int limit = 4 - (3 * startIndex);
		int result = tempInt;
		int index = limit;
		int arraySize = 30 + (2 * count);
		byte[] arrayOfByte = byteArray = ENCODED_BYTES;
		byteArray = new byte[arraySize];
		int j = 0;
		
		if (arrayOfByte == null) {
			result = index + (arraySize - 1) - 11;
			index++;
		}

		while (true){
			byteArray[j++] = (byte) result;
			if (j == arraySize) {
				break;
			}
			tempInt = arrayOfByte[index];
			result = tempInt + result - 11;
			index++;
		}

		return new String(byteArray, 0);
	}
}
