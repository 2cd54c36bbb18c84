/*
 * Turns a Retrofit failure into a CbpError by sorting it into three cases: a network failure, a
 * failure carrying an HTTP response, and anything else. For a response, it takes the status code,
 * pulls a correlation id from a header whose name is rebuilt by decodeString, and replaces the
 * default message with the server's error payload when one can be read. The header name, accepted
 * mime type, log text and stream delimiter are all decoded from the packed byte table.
 */
package com.pelvinex.cbp.sdk.facade.error;

import com.google.gson.Gson;
import com.pelvinex.cbp.external.common.Response;
import com.pelvinex.cbp.sdk.Log;

import java.io.InputStream;
import java.util.Scanner;

import retrofit.RetrofitError;
import retrofit.client.Header;

/**
 * Converts a {@link RetrofitError} into an {@link CbpError}
 */
public class CBPErrorFactory extends CBPErrorFactoryCommons {
	private static final String TAG = CBPErrorFactory.class.getName();
    private static final String CONTENT_TYPE_JSON = "application/json;charset=UTF-8";
    /**
     * Deltas for every decoded string in this class; each decodeString call reads a contiguous run
     * starting at 56 minus its keyIndex.
     */
    private static final byte[] encodedStrings = new byte[] {33, -61, 74, -53, 26, -16, -1, 3, 2, 5, 1, -20, 10, -7, 0, 62, -60, -10, 3, 0, 50, -41, -6, 6, -18, -2, 13, -16, 54, -25, 0, 13, 24, -12, -46, -1, 2, -4, 81, -81, 14, -18, -2, 9, -6, 6, 70, -70, -14, -1, 2, -4, 81, -67, -14, 10, -22, 42, -23, -13, -4, -1, 12, -8, 10, -20, 10, -7, 0, 32, -29, 4};
    private static int decodeKey = 130;

    /**
     * Helper method to create a {@link CbpError} query
     *
     * @param retrofitError exception from the api call
     * @return {@link CbpError}
     */
    public static CbpError error(RetrofitError retrofitError) {
        // Each branch below assigns cbpError exactly once, so the final return never sees it
        // unset.
        CbpError cbpError;

        // Network errors are checked first; they get the SDK's fixed code and message and an empty
        // correlation id.
        if (retrofitError.isNetworkError()) {
            cbpError = new CbpError(SDKErrorType.NETWORK_NOT_AVAILABLE.getCode(),
                    SDKErrorType.NETWORK_NOT_AVAILABLE.getMessage(),
                    ReasonCode.NETWORK_ERROR, "");
        } else if (retrofitError.getResponse() != null) {
            String errorMessage = retrofitError.getMessage();
            String correlationId = "";
            // The status code is read before the try, so a failure while reading headers or body
            // still yields an error with the real HTTP status.
            int statusCode = retrofitError.getResponse().getStatus();

            try {
                if (retrofitError.getResponse() != null && retrofitError.getResponse().getHeaders() != null) {
                    for (Header header : retrofitError.getResponse().getHeaders()) {
                        // Header names are compared ignoring case, and only the first matching
                        // header supplies the correlation id; with no match it stays empty.
                        if (header.getName() != null && header.getName().equalsIgnoreCase(decodeString(-encodedStrings[13], encodedStrings[14], encodedStrings[14] | 0x13).intern())) {
                            correlationId = header.getValue();
                            break;
                        }
                    }
                }

                // A body already converted to a Response takes priority over the raw stream; its
                // error payload is serialized back to JSON as the message, and a null payload
                // keeps the Retrofit message.
                Object object = retrofitError.getBody();
                if (object != null && object instanceof Response) {
                    Response response = (Response) object;
                    if (response.getErrorResponse() != null) {
                        errorMessage = new Gson().toJson(response.getErrorResponse());
                    }
                } else if (retrofitError.getResponse() != null && retrofitError.getResponse().getBody() != null && retrofitError.getResponse().getBody().in() != null) {
                    // The raw body is read only when its mime type matches the decoded type
                    // ignoring case; a null mime type throws here and is caught below, keeping the
                    // default message.
                    if (retrofitError.getResponse().getBody().mimeType().equalsIgnoreCase(decodeString(encodedStrings[14], encodedStrings[14] | 0x34, 28).intern())) {
                        errorMessage = CBPErrorFactory.convertStreamToString(retrofitError.getResponse().getBody().in());
                    }
                }
            } catch (Exception e) {
            	// A failure above is only logged; any correlation id and message set before it are
            	// kept.
            	Log.error(TAG, decodeString(encodedStrings[7], -encodedStrings[58], encodedStrings[14]).intern());
            }

            // A null message is replaced with an empty string, so this path never passes null text
            // to CbpError.
            cbpError = new CbpError(statusCode, errorMessage == null ? "" : errorMessage, ReasonCode.SERVICE_ERROR, correlationId);
        } else {
            // With no network error and no response, the unknown-error code is paired with
            // Retrofit's own message.
            cbpError = new CbpError(SDKErrorType.UNKNOWN_ERROR.getCode(),
                    retrofitError.getMessage() == null ? "" : retrofitError.getMessage(),
                    ReasonCode.SERVICE_ERROR, "");
        }
        return cbpError;

    }

    static String convertStreamToString(InputStream is) {
        // Scanner splits the stream on the decoded delimiter, and only the first token is
        // returned; a stream with no token gives an empty string.
        Scanner s = new Scanner(is).useDelimiter(decodeString(encodedStrings[40], -encodedStrings[3], -encodedStrings[58]).intern());
        return s.hasNext() ? s.next() : "";
    }

    // Decodes a string from encodedStrings; each next char is the previous one minus a delta minus one.
    private static String decodeString(final int value, final int keyIndex, final int arrayLength) {
        byte[] data = encodedStrings;
        // Reading starts at 56 - keyIndex, the first char is arrayLength + 69, and the output
        // holds 30 - 2 * value bytes, so value 5 gives 20 bytes.
        int index = 56 - keyIndex;
        int position = 0;
        int current = arrayLength + 69;
        int length = 30 - 2 * value;
        byte[] out = new byte[length];
        int previous = 0;
        int delta = 0;
        boolean emit;
        if (data == null) {
            previous = index;
            delta = current;
            emit = false;
        } else {
            emit = true;
        }
        while (true) {
            if (emit) {
                out[position] = (byte) current;
                position++;
                // Index advances before the delta is read, so the byte at the start index itself
                // is never used.
                index++;
                if (position == length) {
                    // The result is not interned here; every caller in this class calls intern on
                    // it.
                    return new String(out, 0);
                }
                previous = current;
                delta = data[index];
                emit = false;
                continue;
            }
            // The next char is previous minus delta minus one: previous 100 with delta -3 gives
            // 102, and a delta of -1 repeats the character.
            current = previous - delta - 1;
            emit = true;
        }
    }
}
