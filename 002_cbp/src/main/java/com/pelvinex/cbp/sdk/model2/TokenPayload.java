/*
 * Carries a token key, a label and a raw byte payload, plus a timestamp that the constructors
 * leave at 0 until setTimestamp is called. toString builds one line from three prefixes rebuilt
 * from a private byte table, followed in turn by the token id, the label and the payload.
 */
package com.pelvinex.cbp.sdk.model2;

import com.pelvinex.cbp.sdk.facade.data.TokenKey;

public class TokenPayload {

    private long timestamp;
    private TokenKey tokenKey;
    private String label;
    private byte[] payload;

    @Deprecated
    public TokenPayload() {
    }

    /**
     * Stores the given references as they are, with no copy, so later changes to the caller's
     * array show through getPayload.
     */
    public TokenPayload(TokenKey tokenKey, String label, byte[] payload) {
        this.tokenKey = tokenKey;
        this.label = label;
        this.payload = payload;
    }

    /**
     * @return the timestamp
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * @param timestamp the timestamp to set
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * @return the tokenKey
     */
    public TokenKey getTokenKey() {
        return tokenKey;
    }

    /**
     * @param tokenKey the tokenKey to set
     */
    public void setTokenKey(TokenKey tokenKey) {
        this.tokenKey = tokenKey;
    }

    /**
     * @return the label
     */
    public String getLabel() {
        return label;
    }

    /**
     * @param label the label to set
     */
    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * @return the payload
     */
    public byte[] getPayload() {
        return payload;
    }

    /**
     * @param payload the payload to set
     */
    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // tokenKey is dereferenced here, so on an object made with the no-argument constructor
        // toString throws NullPointerException until setTokenKey is called.
        return builder.append(decodeString(ENCODED_STRINGS[13] + 1, ENCODED_STRINGS[13] - 1,
                        ENCODED_STRINGS[13] - 1).intern())
                .append(tokenKey.getTokenId()).append(decodeString(ENCODED_STRINGS[13] - 1,
                        ENCODED_STRINGS[13] - 2, ENCODED_STRINGS[13] - 2).intern())
                .append(label).append(decodeString(0, 1, 0).intern())
                .append(payload).toString();
    }

    private static final byte[] ENCODED_STRINGS = {39, 52, 46, 18, -51, -20, -18, -33, 54, -67, -50, -44, 39, 2, 68,
            -60, -27, -26, -9, 68, -60, -27, -26, 17, -60, -53, -43, -5, 15};

    private static int decodeSeed = 0x34;

    /**
     * The start value is 0x7c minus 0x28 times key2, the length is 6 plus 5 times key1, and the
     * table index is 0x13 minus 5 times padding; for the call before the payload, (0, 1, 0), that
     * gives 11 bytes starting at value 124 and index 19.
     */
    private static String decodeString(int padding, int key1, int key2) {
        int k = 0x7c - (key2 * 0x28);
        int l = 0x06 + (key1 * 0x05);
        int j = 0x13 - (padding * 0x05);

        byte[] chars = ENCODED_STRINGS;
        byte[] decoded = new byte[l];

        l -= 1;

        if (chars == null) {
            k = k - l - 0x18;
            j++;
        }

        // Each next byte is the previous one minus the table entry minus 24
        for (int i = 0;; i++) {
            decoded[i] = (byte) k;

            if (i == l) {
                // Hibyte 0 maps each byte to the char with its unsigned value, and the caller then
                // interns the result.
                return new String(decoded, 0);
            }

            k = k - chars[j] - 0x18;
            j++;
        }
    }
}
