/*
 * Holds an encrypted token payload together with the key, reference and expiry it belongs to, as a
 * mutable bean with plain getters and setters. toString builds a readable summary. It joins labels
 * that decode rebuilds from ENCODED_STRINGS with the token id, the reference and the payload.
 */
package com.pelvinex.cbp.sdk.token.model;

import com.pelvinex.cbp.sdk.facade.data.TokenKey;

public class EncryptedTokenPayload {

    private long expiry;
    private TokenKey tokenKey;
    private String reference;
    private byte[] payload;

    private static final byte[] ENCODED_STRINGS = {33, -61, 74, -53, 68, -60, -27, -26, 17, -60, -53, -43, -5, 15, 68,
            -60, -27, -26, -9, -51, -20, -18, -33, 54, -67, -50, -44, 39, 2};
    private static int encodingSeed = 29;

    /**
     * Leaves every field at its default (expiry 0, references null), so setters must fill the
     * object before toString is called, because toString dereferences tokenKey.
     */
    @Deprecated
    public EncryptedTokenPayload() {
    }

    /**
     * Expiry is not taken here and stays 0 until setExpiry is called.
     */
    public EncryptedTokenPayload(TokenKey tokenKey, String reference, byte[] payload) {
        this.tokenKey = tokenKey;
        this.reference = reference;
        this.payload = payload;
    }

    public long getExpiry() {
        return expiry;
    }

    public void setExpiry(long expiry) {
        this.expiry = expiry;
    }

    public TokenKey getTokenKey() {
        return tokenKey;
    }

    public void setTokenKey(TokenKey tokenKey) {
        this.tokenKey = tokenKey;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    @Override
    public String toString() {
        // An unsigned right shift halves encodingSeed to give the first label's start index; with
        // the seed at 29 this is 14.
        String prefix = decode(encodingSeed >>> 1, 0, 0).intern() + tokenKey.getTokenId();
        int indexSeed = -ENCODED_STRINGS[18];
        // Masking with 7 keeps both the length seed and the value seed of the middle label within
        // 0..7.
        int seed = indexSeed & 7;
        return prefix + decode(indexSeed, seed, seed).intern() + reference + decode(-1, 0, 1).intern() + payload;
    }

    // Rebuilds a string from the encoded table, each byte derived from the previous one.
    private static String decode(int indexSeed, int lengthSeed, int valueSeed) {
        int value = valueSeed * 40 + 84;
        byte[] encoded = ENCODED_STRINGS;
        // A lengthSeed of 0 gives 11 bytes and 1 gives 6; from 3 upward the size is negative and
        // the array allocation throws.
        int length = 11 - 5 * lengthSeed;
        int pos = 0;
        int index = indexSeed + 4;
        byte[] decoded = new byte[length];
        int last = length - 1;
        while (true) {
            index++;
            decoded[pos] = (byte) value;
            // The end is checked before the next value is computed, so a string of length n reads
            // only n - 1 table entries.
            if (pos++ == last) {
                // The hibyte constructor sets each char's high byte to 0, so every byte maps to a
                // char in 0..255 regardless of the platform charset.
                return new String(decoded, 0);
            }
            value = value - encoded[index] - 24;
        }
    }

}
