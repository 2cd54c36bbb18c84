/*
 * Holds fixed constants for the SDK's database layer: the database name, release build flags,
 * version values, time spans and a record limit. It also has a private routine that rebuilds a
 * string from a byte table.
 */
package com.pelvinex.cbp.sdk.database;

public final class DatabaseConfig {

	public static final boolean DEBUG = false;
	public static final String DATABASE_NAME = "com.pelvinex.cbp.sdk.storage.database";
	public static final String BUILD_TYPE = "release";
	public static final String FLAVOR = "";
	public static final int VERSION_CODE = 1;
	public static final String VERSION_NAME = "1.0";
	
	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86,400,000.
	 */
	public static final long ONE_DAY_MILLIS = 86400000L;
	public static final int MAX_RECORDS = 100;
	/**
	 * Five times ONE_DAY_MILLIS: 5 × 86,400,000 = 432,000,000.
	 */
	public static final long FIVE_DAYS_MILLIS = 432000000L;
	
	private static final byte[] encodedBytes = {43, 59, 113, 73, 16, -4, 10, 7, -15, 17, -9, 5, 66, -69, 16, -7, 21, 54, -50, 4, -11, 69, -66, 18, -4, 64, -66, 2, 8, 0, 20, -3, 5, 58, -51, 6, -16, 22, 2, 4, -15, 17, 6, 1};
	private static int seed = 108;
	// Decodes an obfuscated string from encodedBytes.
	private static String decodeString(int startOffset, int length, int seed) { 
		int x1 = 114 - startOffset * 5;
		int x2 = 2*length;
		int x3 = x2 + 3;
		int i = 0;
		byte[] data = encodedBytes;
		int idx = seed + 4;
		byte[] chars = new byte[x3];
		int start = 0;
		int step = 0;
		boolean cont;
		if(data==null) {
			start = x1;
			step = x3;
			cont  = false;
		} else {
			cont = true;
		}
		while(true) {
			if(cont) {
				idx++;
				chars[i++] = (byte)x1;
				if(i==(x3)) {
					return new String(chars, 0);
				}
				start = x1;
				step = data[idx];
				cont = false;
				continue;
			}
			x1 = start - step + 3;
			cont = true;
		}
	}
}
