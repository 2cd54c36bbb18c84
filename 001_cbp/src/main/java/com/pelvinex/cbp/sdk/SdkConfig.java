/*
 * Holds the SDK's build settings as public compile-time constants, plus a private helper that
 * builds a short string from a starting value and a run of signed steps read from a private byte
 * table.
 */
package com.pelvinex.cbp.sdk;

// Final static SDK config values
public final class SdkConfig {

public static final boolean DEBUG = false;
public static final String BUILD_TYPE = "release";
public static final int VERSION_CODE = 1;
public static final String VERSION_NAME = "1.0";
public static final String PACKAGE_NAME = "com.pelvinex.cbp.sdk";
public static final String PLUGIN_MODE = "nonpluggable";

// Interval in milliseconds
public static final long NTFY_INTERVAL = 86400000L /*one day*/;

public static final int MAX_RETRIES = 10;

public static final int MAX_TOKENS = 100;

public static final boolean CONFIG_FLAG = false;

public static final String TRUSTED_CA_NAME = "Trusted CA";

public static final String OPAQUE_TOKEN = "ge4f5xfn";

private static final byte [] ENCODED_BYTES = {
    26, 110, -42, 103, 10,
	-4, -65, 70, -15, 8,
	-20, -53, 51, -3, 12,
	-68, 67, -17, 5, -15,
	5, -9, -6, 16, -16,
	-5, 0, -1, -3, 0,
	-6, 7, -16, -2, -8,
	-1, 8, -9, -4, -51,
	48, -51, 65, -20, 6, 28, 1,
	-4, -1, -17, -3, -70,
	33, -4
  	};

private static int decodeSeed = 107;

// Builds a string of (16 - length) bytes; each next byte is the previous one plus a table delta plus 2
private static String decryptString(int length, int index, int shift){
// The output holds 16 - length bytes, so length must be below 16: a length of 16 gives an empty
// array that the first write overruns, and more gives a negative size. The 15 - length table
// reads, from index 45 - shift onward, must also stay within the table's 54 entries.
int indexSeed = 45 - shift;
int charSeed = 114 - index;
byte [] decoded = new byte [16 - length];
for(int j = 0; ; j++){
	// The int sum keeps growing, and the cast keeps only its low 8 bits, so any value past 127
	// wraps.
	decoded[j] = (byte) charSeed;
	if (j == 16 - length - 1) {
		break;
    }
    int codeSeed = ENCODED_BYTES[indexSeed++];
	charSeed = charSeed + codeSeed + 2;
}
// The hibyte-0 constructor turns each byte into a char from 0 to 255 with no charset, so negative
// bytes become 128 to 255; intern returns the pooled instance.
return new String(decoded, 0).intern();
}
}
