/*
 * Extends the base entry with a token key and a description. toString builds a labelled text form
 * that alternates decoded label strings with the inherited and local field values. The labels come
 * from a private table through decode, which takes table entries and seed as arguments, so editing
 * either one changes the labels.
 */
package com.pelvinex.cbp.sdk.token;

import com.pelvinex.cbp.sdk.facade.data.TokenKey;
import com.pelvinex.cbp.sdk.facade.data.TvlEntry;

public class TokenEntry extends TvlEntry {

    /**
     * Token key.
     */
    private TokenKey tokenKey;

    /**
     * Description.
     */
    private String description;

    /**
     * toString uses its entries as decode arguments, and decode uses them as per-character steps.
     */
    private static final byte[] encoded = {
            102, -109, 6, 81, -92, 92, -65, -19, 17, 41, 26, -92, 92, -65, -15, 7, 47, 26,
            -92, 92, -85, 7, -2, -2, 13, 1, -5, 6, -17, 19, -1, -10, 7, 23, -39, 8, 11, -3,
            -13, 56, 26, -92, 92, -67, -15, -7, 9, -4, 5, 8, -11, 17, -12, 51, 26, -92, 92,
            -84, 2, 17, -13, -5, 18, -2, -17, 11, -6, 1, 26, -37, 9, 11, 43, 26, -92, 92,
            -84, 11, -4, 8, 18, -33, 19, -12, -3, 54, 26, 5, 4, 6, -9, 35, -26, -20, 63, 26
    };

    /**
     * seed is not final, so changing it at runtime alters the two labels built from seed & 0x60
     * and seed >>> 2.
     */
    private static int seed = 186;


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
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param description the description to set
     */
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String
    toString() {
        return new
                StringBuilder().append(decode(encoded[25] - 1, encoded[25], encoded[24] + 1))
                .append(tokenKey)
                .append(decode(encoded[24], encoded[25] - 1, -encoded[31]))
                .append(getTimeStamp())
                .append(decode(69, encoded[25] - 1, encoded[25] - 1))
                .append(getUnpredictableNumber())
                .append(decode(83, encoded[25] - 1, (encoded[25] - 1) | 0x10))
                .append(getAtc())
                .append(decode(seed & 0x60, encoded[25] - 1, encoded[88]))
                .append(getTransactionType())
                .append(decode(seed >>> 2, encoded[25] - 1, encoded[46]))
                .append(getCryptogram())
                .append(decode(76, encoded[25] - 1, (encoded[25] - 1) | 0x10))
                .append(description)
                .toString();
    }

    /**
     * Decodes a string from the encoded table: each next character is derived from
     * the previous one and the next table entry.
     */
    private static String
    decode(final int indexer, final int base, final int trim) {

        final byte[] array = encoded;
        // The first byte is base * 84 + 32 cut to a byte; each later byte is the one before minus
        // the next table entry.
        int target = base * 84 + 32;
        int i = 0;
        // position is advanced before each read, so the first entry used is at 87 - indexer, and
        // every read must stay inside the table.
        int position = 86 - indexer;
        // The output length is 24 - trim, so trim 4 gives 20 bytes; trim must stay below 24, or
        // the allocation or the first store fails.
        int end = 24 - trim;
        byte[] cKey = new byte[end];
        end--;
        while (true) {
            position++;
            cKey[i] = (byte) target;
            if (i == end) {
                return new String(cKey, 0).intern();
            }
            target = target - array[position];
            i++;
        }
    }

}
