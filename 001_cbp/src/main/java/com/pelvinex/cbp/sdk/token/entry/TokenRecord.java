/*
 * A TvlEntry that also carries the key of its token and a label, with plain accessors for both.
 * toString joins the key, the inherited timestamp, unpredictable number, ATC, transaction type and
 * cryptogram, and the label. Each part is preceded by a separator string rebuilt from the class's
 * byte table.
 */
package com.pelvinex.cbp.sdk.token.entry;

import com.pelvinex.cbp.sdk.facade.data.TokenKey;
import com.pelvinex.cbp.sdk.facade.data.TvlEntry;

public class TokenRecord extends TvlEntry {

    private TokenKey tokenKey;
    
	private String label;
	
	/**
	 * 
	 * @return The tokenKey value.
	 */
	public TokenKey getTokenKey() {
		return this.tokenKey;
	}
	
	/**
	 * 
	 * @param key The tokenKey value.
	 */
	public void setTokenKey(TokenKey key) {
		this.tokenKey = key;
	}

	/**
	 * 
	 * @return The label value.
	 */
	public String getLabel() {
		return this.label;
	}

	/**
	 * 
	 * @param label The label value.
	 */
	public void setLabel(String label) {
		this.label = label;
	}

	@Override
	public String toString() {

		StringBuilder s = new StringBuilder();
		s.append(decodeString(encodedBytes[14] - 1, encodedBytes[30] - 1, (encodedBytes[30] - 1) | 82));

		s.append(this.tokenKey);

		s.append(decodeString(encodedBytes[31], encodedBytes[30], encodedBytes[30] | 68));

		s.append(getTimeStamp());
		s.append(decodeString(encodedBytes[30] - 1, encodedBytes[30], encodedBytes[38]));

		s.append(getUnpredictableNumber());
		s.append(decodeString(seed & 84, encodedBytes[30], encodedBytes[25]));

		s.append(getAtc());
		s.append(decodeString(encodedBytes[47], encodedBytes[30], 50));

		s.append(getTransactionType());
		s.append(decodeString(encodedBytes[90], encodedBytes[30], encodedBytes[69] - 1));

		s.append(getCryptogram());
		s.append(decodeString(seed & 84, encodedBytes[30], encodedBytes[66]));

		s.append(this.label);

		return s.toString();
	}
	private static final byte[] encodedBytes = {18, 89, -42, 95, 92, -92, 65, 19, -17, -41, -26, 92, -92, 65, 15, -7, -47, -26, 92, -92, 85, -7, 2, 2, -13, -1, 5, -6, 17, -19, 1, 10, -7, -23, 39, -8, -11, 3, 13, -56, -26, 92, -92, 67, 15, 7, -9, 4, -5, -8, 11, -17, 12, -51, -26, 92, -92, 84, -2, -17, 13, 5, -18, 2, 17, -11, 6, -1, -26, 37, -9, -11, -43, -26, 92, -92, 84, -11, 4, -8, -18, 33, -19, 12, 3, -54, -26, -5, -4, -6, 9, -35, 26, 20, -63, -26};
	private static int seed = 184;
	// Decodes an obfuscated string from encodedBytes.
	private static String decodeString(int startOffset, int length, int seed) { 
		byte[] data = encodedBytes;
		int i = 0;
		int x1 = 24 - startOffset;
		int x2 = 116 - 84 * length;
		int x3 = seed + 4;
		byte[] chars = new byte[x1];
		x1--;
		int start = 0;
		int step = 0;
		boolean cont;
		if(data==null) {
			start = x2;
			step = x3;
			cont  = false;
		} else {
			cont = true;
		}
		while(true) {
			if(cont) {
				x3++;
				chars[i] = (byte)x2;
				if(i++ == x1) {
					return new String(chars, 0).intern();
				}
				start = x2;
				step = data[x3];
				cont = false;
				continue;
			}
			x2 = start + step;
			cont = true;
		}
	}
}
