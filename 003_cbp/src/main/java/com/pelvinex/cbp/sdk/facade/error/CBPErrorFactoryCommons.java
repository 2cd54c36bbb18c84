package com.pelvinex.cbp.sdk.facade.error;

import java.io.InputStream;
import java.util.Scanner;

public class CBPErrorFactoryCommons {
	
    private static final String TAG = CBPErrorFactoryCommons.class.getName();
    private static final byte[] encodedStrings = new byte[] {29, -101, 79, -65, -25, 17, 2, -2, -1, -4, 0, 21, -9, 8, 1, -61, 61, 11, -2, 1, -49, 42, 7, -5, 19, 3, -12, 17, -53, 26, 1, -12, -23, 13};
    private static final String CONTENT_TYPE_JSON = "application/json;charset=UTF-8";
    private static int decodeKey = 103;

    /**
     * Create an {@link CbpError}
     *
     * @param errorType the error type
     * @param reason the reason error code
     * @return {@link CbpError}
     */
    public static CbpError error(SDKErrorType errorType, ReasonCode reason) {
        // Takes code and message from the error type, with an empty correlation id.
        return CBPErrorFactoryCommons.error(errorType.getCode(), errorType.getMessage(), reason);
    }
    /**
     * Helper method to create a {@link CbpError} query
     *
     * @param errorCode Error code
     * @param errorMessage Error message
     * @param reason the reason error code
     * @return {@link CbpError}
     */
    public static CbpError error(int errorCode, String errorMessage, ReasonCode reason) {
        return new CbpError(errorCode, errorMessage,
                reason, "");
    }
    /**
     * Create a {@link TokenStatusError}
     *
     * @param errorType the error type
     * @param reason the reason error code
     * @return {@link TokenStatusError}
     */
    public static TokenStatusError tokenError(SDKErrorType errorType, ReasonCode reason) {
        return new TokenStatusError(errorType.getCode(),
                errorType.getMessage(), reason, "");
    }
    /**
     * Create a {@link TokenStatusError}
     *
     * @param cbpError the cbp error
     * @return {@link TokenStatusError}
     */
    public static TokenStatusError tokenError(CbpError cbpError) {
        // Keeps the correlation id, so a token error can still be traced to the service call.
        return new TokenStatusError(
                cbpError.getErrorCode(), cbpError.getErrorMessage(), cbpError.getReasonCode(), cbpError.getCorrelationId());
    }

    static String convertStreamToString(InputStream is) {
        // All three arguments come from the same table byte, so changing that byte changes the
        // start, length and first character of the delimiter together.
        Scanner s = new Scanner(is).useDelimiter(decodeString(encodedStrings[14], encodedStrings[14], encodedStrings[14]).intern());
        return s.hasNext() ? s.next() : "";
    }

    // Decodes a string from encodedStrings; each next char is the previous one plus a delta minus two.
    private static String decodeString(final int value, final int literalSize, final int keyIndex) {
        int index = 5 - value;
        int current = 97 - 5 * keyIndex;
        // The length drops by 28 for each unit of literalSize, so only small literalSize values
        // give a positive size.
        int last = 30 - literalSize * 28;
        byte[] data = encodedStrings;
        int position = 0;
        byte[] out = new byte[last];
        last--;
        int previous = 0;
        int delta = 0;
        boolean emit;
        if (data == null) {
            previous = last;
            delta = current;
            emit = false;
        } else {
            emit = true;
        }
        while (true) {
            if (emit) {
                out[position] = (byte) current;
                if (position == last) {
                    return new String(out, 0);
                }
                previous = current;
                delta = data[index];
                position++;
                emit = false;
                continue;
            }
            index++;
            // The step subtracts two, so reusing deltas from the other classes' tables gives
            // different text.
            current = previous + delta - 2;
            emit = true;
        }
    }
}
