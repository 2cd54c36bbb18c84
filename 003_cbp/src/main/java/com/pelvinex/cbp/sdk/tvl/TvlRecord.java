/*
 * Extends TvlEntry with the owning TokenKey and an extra string, the two fields that
 * TvlDao.saveTvl reads beyond the base entry. toString joins every field with separator labels
 * rebuilt by decodeString, and each label is interned so repeated calls reuse one string.
 */
package com.pelvinex.cbp.sdk.tvl;

import com.pelvinex.cbp.sdk.facade.data.TokenKey;
import com.pelvinex.cbp.sdk.facade.data.TvlEntry;

public class TvlRecord extends TvlEntry {
    /**
     * saveTvl calls getTokenId on this, so it must be set before saving or the call throws
     * NullPointerException.
     */
    private TokenKey tokenKey;

    /**
     * Written by saveTvl but never read back by getTvlEntries, which builds plain TvlEntry
     * objects.
     */
    private String extra;

    public TokenKey getTokenKey() {
        return tokenKey;
    }

    public void setTokenKey(TokenKey tokenKey) {
        this.tokenKey = tokenKey;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append(decodeString(decodeSeed - 5, STRING_DATA[16] - 1, STRING_DATA[7])).append(tokenKey).append(decodeString(STRING_DATA[64], STRING_DATA[16], STRING_DATA[32]));
        result.append(getTimeStamp()).append(decodeString(STRING_DATA[11], STRING_DATA[16], decodeSeed & 0x3c)).append(getUnpredictableNumber());
        result.append(decodeString(STRING_DATA[57], STRING_DATA[16], STRING_DATA[16] - 1)).append(getAtc()).append(decodeString(STRING_DATA[35], STRING_DATA[16], STRING_DATA[0]));
        result.append(getTransactionType()).append(decodeString(-STRING_DATA[2], STRING_DATA[16], STRING_DATA[26])).append(getCryptogram());
        // StringBuilder appends a null extra as the text "null".
        result.append(decodeString(-STRING_DATA[6], STRING_DATA[16], STRING_DATA[16] - 1)).append(extra);
        return result.toString();
    }

    // Rebuilds an obfuscated string; each next character is the previous one minus the next table byte.
    private static String decodeString(int position, int seed, int length) {
        // Output is length + 8 bytes and the first character is 116 - seed * 84. The position is
        // bumped before each read, so with length 0 the 8 bytes use table indices position + 5
        // through position + 11.
        length += 8;
        position += 4;
        int value = 116 - seed * 84;
        byte[] buffer = new byte[length];
        int index = 0;
        while (true) {
            buffer[index] = (byte) value;
            if (index == length - 1) {
                // The hibyte 0 maps each byte to one char from 0 to 255.
                return new String(buffer, 0).intern();
            }
            index++;
            position++;
            value -= STRING_DATA[position];
        }
    }

    private static final byte[] STRING_DATA = {
        12, 5, -61, -27, -92, 92, -84, 2, 17, -13, -5, 18, -2, -17, 11, -6, 1, 26, -37, 9,
        11, 43, 26, -92, 92, -85, 7, -2, -2, 13, 1, -5, 6, -17, 19, -1, -10, 7, 23, -39, 8, 11, -3, -13, 56, 26,
        -92, 92, -84, 11, -4, 8, 18, -33, 19, -12, -3, 54, 26, -92, 92, -65, -19, 17, 41, 26, -92, 92, -67, -15, -7,
        9, -4, 5, 8, -11, 17, -12, 51, 26, 5, 4, 6, -9, 35, -26, -20, 63, 26, -92, 92, -65, -15, 7, 47, 26
    };

    /**
     * Read as an argument source by toString's decodeString calls.
     */
    private static int decodeSeed = 80;
}
