/*
 * Holds one session's state as a mutable bean made of a counter handler, status code, TokenKey,
 * nonce, cryptogram, atc string, online flag and retry count. Its toString joins all eight values,
 * placing labels built by decode from the table between them. The setters accept any value, so
 * unset object fields print as null, numbers as 0 and the flag as false.
 */
package com.pelvinex.cbp.sdk.model2;

import com.pelvinex.cbp.sdk.facade.data.TokenKey;

public class SessionState {

    private Counter handler;
    private int statusCode;
    private TokenKey tokenKey;
    private String nonce;
    private String cryptogram;
    private String atc;
    private boolean online;
    /**
     * No bound is checked, so any int, negative included, is stored and printed as given.
     */
    private int retryCount;

    /**
     * Difference table read by decode. Single entries also serve as the arguments of the toString
     * label calls.
     */
    private static final byte[] ENCODED = {15, 39, -16, -80, -92, 92, -37, -41, -8, 13, -9, 3, 1, 1, 8, -9, -6, 58, 26, -92,
            92, -35, -37, 3, 2, -8, 24, -33, 19, -19, -1, 2, 35, -21, -13, 9, -6, 11, 42, 26, 92, -51, -18, -7, 7, 2,
            -17, 15, 1, 33, -30, -17, 14, 16, -27, 4, 6, -9, 35, -26, -20, 63, 26, -92, 92, -35, -51, 9, 25, -37, 9, 11,
            43, 26, -92, 92, -41, -42, 29, -15, -13, 9, 3, -3, 4, 1, 42, 26, -92, 92, -35, -51, 9, 40, -41, -6, 11, -11,
            -5, 63, 26, -92, 92, -77, 12, -23, 36, -34, 10, 50, 26};
    private static int decodeSeed = 177;

    public Counter getHandler() {
        return handler;
    }

    public void setHandler(Counter handler) {
        this.handler = handler;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public TokenKey getTokenKey() {
        return tokenKey;
    }

    public void setTokenKey(TokenKey tokenKey) {
        this.tokenKey = tokenKey;
    }

    public String getNonce() {
        return nonce;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public String getCryptogram() {
        return cryptogram;
    }

    public void setCryptogram(String cryptogram) {
        this.cryptogram = cryptogram;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public String getAtc() {
        return atc;
    }

    public void setAtc(String atc) {
        this.atc = atc;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    @Override
    public String toString() {
        // An unset handler prints as "null", like the other fields.
        return String.valueOf(handler) + decode(ENCODED[37], ENCODED[12] - 1, ENCODED[0]) + statusCode
                + decode(ENCODED[9], ENCODED[12], ENCODED[106]) + tokenKey
                + decode(ENCODED[11], ENCODED[11] - 3, (ENCODED[11] - 3) | 0x54) + nonce
                + decode(ENCODED[12], ENCODED[12] - 1, (ENCODED[12] - 1) | 0x3b) + cryptogram
                + decode(-ENCODED[98], -ENCODED[98] - 5, -ENCODED[98] - 5) + atc
                + decode(ENCODED[55], ENCODED[55] - 4, (ENCODED[55] - 4) | 0x46) + online
                + decode(ENCODED[12] - 1, ENCODED[12] - 1, (ENCODED[12] - 1) | 0x61) + retryCount;
    }

    // Builds a string from the encoded table by running differences.
    private static String decode(int length, int start, int index) {
        // Table reads start four entries past the index argument.
        index += 4;
        int value = start * 92 + 32;
        // The output is length + 11 bytes and reads length + 10 entries, so a length argument of 0
        // gives 11 bytes from 10 entries. An argument of -11 or lower fails at the first write or
        // at array creation.
        length += 11;
        byte[] out = new byte[length];
        int pos = 0;
        while (true) {
            // pos advances in the write itself, so the check that follows compares the count of
            // bytes written with the length.
            out[pos++] = (byte) value;
            if (pos == length) {
                return new String(out, 0).intern();
            }
            // Unlike the apdu helpers, no constant is added here: each byte is the previous value
            // minus the next entry.
            value -= ENCODED[index];
            index++;
        }
    }
}
