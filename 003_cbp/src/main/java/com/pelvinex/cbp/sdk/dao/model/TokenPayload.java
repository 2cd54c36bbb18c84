/*
 * Pairs a TokenKey and a label with a raw byte payload and a timestamp. toString builds one line
 * from three strings that decodeString produces from the class's own byte table, joined with the
 * token id, the label and the payload.
 */
package com.pelvinex.cbp.sdk.dao.model;

import com.pelvinex.cbp.sdk.facade.data.TokenKey;

/**
 * Token payload model class which has key, label and payload.
 *
 */

public class TokenPayload {

	private TokenKey tokenKey;
	private String label;
	private byte[] payload;
	private long timestamp;

	/**
	 * Leaves every field null or 0; toString would then throw NullPointerException at
	 * tokenKey.getTokenId().
	 */
	@Deprecated
	public TokenPayload() {
	}

	/**
	 * The payload array is kept by reference, and the timestamp stays 0 until setTimestamp is
	 * called.
	 */
	public TokenPayload(TokenKey tokenKey, String label, byte[] payload) {
		this.tokenKey = tokenKey;
		this.label = label;
		this.payload = payload;
	}

	

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public TokenKey getTokenKey() {
		return tokenKey;
	}

	public void setTokenKey(TokenKey tokenKey) {
		this.tokenKey = tokenKey;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public byte[] getPayload() {
		return payload;
	}

	public void setPayload(byte[] payload) {
		this.payload = payload;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// decodeSeed is 97, so startValue is 97 & 7 = 1 and startIndex is 3, which gives the first
		// call decodeString(1, 3, 1).
		int startValue = decodeSeed & 7;
		int startIndex = startValue + 2;
	    // The byte[] payload is appended through String.valueOf(Object), so the text shows the
	    // array's type and hash code, not its bytes.
	    builder.append(decodeString(startValue, startIndex, startIndex - 2).intern()).append(tokenKey.getTokenId()).append(decodeString(0, 1, 0).intern()).append(label).append(decodeString(0, 0, 1).intern()).append(payload);
	    return builder.toString();
	  }
	private static final byte[] ENCODED_BYTES = {
			43, -26, -22, -8,
			-51, -20, -18,
			-33, 54, -67,
			-50, -44, 39,
			2, 68, -60, -27,
			-26, -9, 68,
			-60, -27, -26,
			17, -60, -53,
			-43, -5, 15
	};
	private static int decodeSeed = 97;
	
	/**
	 * Produces 6 + 5*count bytes. The first byte is 124 - 40*startValue, and each next one is the
	 * previous minus ENCODED_BYTES[index] minus 24, with index starting at 19 - 5*startIndex. The
	 * three calls in toString therefore read entries 4–13, 14–18 and 19–28 of the 29-entry table.
	 */
	private static String decodeString(int startValue, int startIndex, int count){
		byte[] byteArray;

		int tempInt = 124 - (40 * startValue);
		int limit = 19 - (5 * startIndex);
		int result = tempInt;
		int index = limit;
		int arraySize = 6 + (5 * count);
		byte[] arrayOfByte = byteArray = ENCODED_BYTES;
		byteArray = new byte[arraySize];
		int j = 0;
		
		if (arrayOfByte == null) {
			result = (arraySize - 1) - result - 24;
			index++;
		}

		while (true){
			byteArray[j++] = (byte) result;
			if (j == arraySize) {
				break;
			}
			tempInt = arrayOfByte[index];
			result = result - tempInt - 24;
			index++;
		}

		return new String(byteArray, 0);
	}
}
