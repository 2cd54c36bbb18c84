/*
 * Builds CbpError and TokenStatusError values from an SDKErrorType or a raw code, a message and a
 * ReasonCode, and reads an InputStream into a string. Every factory method sets an empty
 * correlation id except tokenError(CbpError), which copies the one it is given.
 */
package com.pelvinex.cbp.sdk.facade.error;

import java.io.InputStream;
import java.util.Scanner;

public class CBPErrorFactoryCommons {

	private static final String CONTENT_TYPE_JSON = "application/json;charset=UTF-8";
		
	private static final String TAG = CBPErrorFactoryCommons.class.getName();
	
	private static final byte[] encodedBytes = new byte[] {33, -61, 74, -53, -17, -2, 2, 1, 4, 0, -21, 9, -8, -1, 61, -61, -11, 2, -1, 49, -42, -7, 5, -19, -3, 12, -17, 53, -26, -1, 12, 23, -13, 25};
    private static int decodeSeed = 162;

	public static CbpError error(final SDKErrorType type, final ReasonCode reason) {
		return error(type.getCode(), type.getMessage(), reason);
	}
	
	/**
	 * Keeps the type's code but replaces type.getMessage() with the caller's text.
	 */
	public static CbpError error(final SDKErrorType type, final ReasonCode reason, final String errorMessage) {
		return error(type.getCode(), errorMessage, reason);
    }
	
	public static CbpError error(final int errorCode, final String errorMessage, final ReasonCode reason) {
		return new CbpError(errorCode, errorMessage, reason, "");
    }

	/**
	 * Here the string is handed to type.getMessage(arg) rather than used as the message itself.
	 */
	public static CbpError error(final SDKErrorType type, final String arg, final ReasonCode reason) {
		return new CbpError(type.getCode(), type.getMessage(arg), reason, "");
	}

    public static TokenStatusError tokenError(final SDKErrorType type, final ReasonCode reason) {
        return new TokenStatusError(type.getCode(), type.getMessage(), reason, "");

    }
	
    public static TokenStatusError tokenError(CbpError cbpError) {
        return new TokenStatusError(cbpError.getErrorCode(), cbpError.getErrorMessage(), cbpError.getReasonCode(), cbpError.getCorrelationId());
    }
	
	
	static String convertStreamToString(InputStream inputStream) {
        Scanner localScanner = new Scanner(inputStream);
        // Splits the stream on a delimiter built by decodeString and returns the first token, or
        // an empty string when the stream yields no token at all.
        Scanner s1=localScanner.useDelimiter(decodeString(encodedBytes[9], encodedBytes[7], encodedBytes[7]).intern());
        if(s1.hasNext())
            return s1.next();
        else
            return "";
    }

    // Decodes an obfuscated string from encodedBytes
    private static String decodeString(int i, int j, int k) {
        // Starts at 5i+92 and reads the table from entry 29j+4; each next character is the
        // previous one minus that entry minus 2, for 30-28k characters, and new String(bytes, 0)
        // turns each byte into a char in the 0 to 255 range.
        int length = 30 - k * 28;
        int index = j * 29 + 4;
        int value = 5 * i + 92;
        byte[] barr = new byte[length];
        int last = length - 1;
        for (int position = 0; ; position++) {
            barr[position] = (byte) value;
            if (position == last)
                return new String(barr, 0);
            value = value - encodedBytes[index] - 2;
            index++;
        }
    }
}
