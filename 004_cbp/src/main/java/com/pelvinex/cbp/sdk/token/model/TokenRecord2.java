/*
 * Groups the data kept for one token (its counter, slot, key, ids, references, active flag and
 * status) in a mutable bean. toString chains the counter's own toString with a decoded label
 * before each field, so the output starts with TimedCounter's label and count. Each label comes
 * from decode, which rebuilds it from ENCODED_STRINGS using seeds that are themselves read from
 * that table, so editing one entry can change several labels at once.
 */
package com.pelvinex.cbp.sdk.token.model;

import com.pelvinex.cbp.sdk.facade.data.TokenKey;

public class TokenRecord2 {

    /**
     * Must be set before toString is called, because toString calls counter.toString() directly.
     */
    private TimedCounter counter;
    private int slot;
    private TokenKey tokenKey;
    private String tokenId;
    private String tokenRef;
    private String panRef;
    private boolean active;
    /**
     * No constructor sets it, so it stays 0 until setStatus is called.
     */
    private int status;

    private static final byte[] ENCODED_STRINGS = {107, -75, 34, -75, -92, 92, -35, -51, 9, 40, -41, -6, 11, -11, -5,
            63, 26, -92, 92, -41, -42, 29, -15, -13, 9, 3, -3, 4, 1, 42, 26, -92, 92, -77, 12, -23, 36, -34, 10, 50, 26,
            92, -51, -18, -7, 7, 2, -17, 15, 1, 33, -30, -17, 14, 16, -27, 4, 6, -9, 35, -26, -20, 63, 26, -92, 92, -37,
            -41, -8, 13, -9, 3, 1, 1, 8, -9, -6, 58, 26, -92, 92, -35, -37, 3, 2, -8, 24, -33, 19, -19, -1, 2, 35, -21,
            -13, 9, -6, 11, 42, 26, -92, 92, -35, -51, 9, 25, -37, 9, 11, 43, 26};
    private static int encodingSeed = 101;

    public TimedCounter getCounter() {
        return counter;
    }

    public void setCounter(TimedCounter timedCounter) {
        this.counter = timedCounter;
    }

    public int getSlot() {
        return slot;
    }

    public void setSlot(int slot) {
        this.slot = slot;
    }

    public TokenKey getTokenKey() {
        return tokenKey;
    }

    public void setTokenKey(TokenKey tokenKey) {
        this.tokenKey = tokenKey;
    }

    public String getTokenId() {
        return tokenId;
    }

    public void setTokenId(String tokenId) {
        this.tokenId = tokenId;
    }

    public String getTokenRef() {
        return tokenRef;
    }

    public void setTokenRef(String tokenRef) {
        this.tokenRef = tokenRef;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getPanRef() {
        return panRef;
    }

    public void setPanRef(String panRef) {
        this.panRef = panRef;
    }

    @Override
    public String toString() {
        // One table entry minus one serves as the value seed for several labels. ORing it with a
        // different constant gives each of those labels its own start index.
        int valueSeed = ENCODED_STRINGS[28] - 1;
        return counter.toString() +
                decode(valueSeed, valueSeed | 0x4a, ENCODED_STRINGS[12]) + slot +
                decode(ENCODED_STRINGS[28], ENCODED_STRINGS[36], ENCODED_STRINGS[69]) + tokenKey +
                decode(ENCODED_STRINGS[28] - 1, ENCODED_STRINGS[90], ENCODED_STRINGS[25]) + tokenId +
                decode(valueSeed, valueSeed | 0x5f, ENCODED_STRINGS[28]) + tokenRef +
                decode(valueSeed, valueSeed | 0x3b, -ENCODED_STRINGS[14]) + panRef +
                decode(ENCODED_STRINGS[28] - 1, ENCODED_STRINGS[34], ENCODED_STRINGS[27]) + active +
                decode(ENCODED_STRINGS[28] - 1, ENCODED_STRINGS[16], ENCODED_STRINGS[28] - 1) + status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    // Rebuilds a string from the encoded table, each byte derived from the previous one.
    private static String decode(int valueSeed, int indexSeed, int lengthSeed) {
        byte[] encoded = ENCODED_STRINGS;
        int pos = 0;
        // The string is lengthSeed + 11 bytes long, so a lengthSeed below -11 makes the allocation
        // throw.
        int length = lengthSeed + 11;
        int index = indexSeed + 4;
        // The first byte is valueSeed * 92 + 32; each later byte subtracts the next table entry,
        // and the index is advanced before the write, so reading starts at indexSeed + 5.
        int value = valueSeed * 92 + 32;
        byte[] decoded = new byte[length];
        int last = length - 1;
        while (true) {
            index++;
            decoded[pos] = (byte) value;
            if (pos == last) {
                // Interning here hands toString the pooled instance without a further intern call.
                return new String(decoded, 0).intern();
            }
            pos++;
            value = value - encoded[index];
        }
    }
}
