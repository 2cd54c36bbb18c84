/*
 * Holds the byte sizes of the type and length fields of a TLV certificate encoding, and the base
 * names of the issuer key and certificate files. A private decodeString rebuilds strings from this
 * class's byte table.
 */
package com.pelvinex.cbp.sdk.facade.data;

public class KeyConstants {
    // TLV certificate type length (1 byte)
    public static final int TLV_CERT_TYPE_LENGTH = 1;
    // TLV certificate length (2 bytes)
    public static final int TLV_CERT_LENGTH = 2;

    /**
     * These match the file names in the Constants paths, without the directory or the .dat suffix.
     */
    public static final String ISSUER_SIGN_CERT_FILENAME = "issuer_sign_cert";
    public static final String ISSUER_ENC_CERT_FILENAME = "issuer_enc_cert";
    public static final String ISSUER_SIGN_FILENAME = "issuer_sign" ;
    public static final String ISSUER_ENC_FILENAME = "issuer_enc";
    private static final byte[] encodedStrings = {82, -61, -116, -51, -10, 0, -2, 16, -13, 19, -20, 10, 2, -7, -10, 0, -2, 16, -13,
            19, -20, 10, 2, -7, 15, -4, -2, -13, -2, -10, 0, -2, 16, -13, 19, -6, -9, 11, -10, 0, -2, 16, -13, 19, -6,
            -9, 11, 4, -4, -2, -13, -2};
    private static int decodeSeed = 8;

    // Builds a string from the encoded byte table
    private static String decodeString(int offset, int keyFactor, int lengthSeed) {
        byte[] source = encodedStrings;
        // The output is 16-lengthSeed bytes long, and its first byte is 105-4*keyFactor. Each
        // later byte is the previous byte minus the next table entry. Because offset is
        // incremented before the read, reading starts at entry offset+5. For example, lengthSeed
        // 13 gives 3 bytes from two entries.
        int key = 105 - (keyFactor * 4);
        int length = 16 - lengthSeed;
        int index = 0;
        offset += 4;

        byte[] chars = new byte[length];
        length = length - 1;

        int prev = 0;
        int cur = 0;
        boolean flag;
        if (source == null) {
            prev = length;
            cur = key;
            flag = false;
        } else
            flag = true;

        while (true) {
            if (flag) {
                chars[index] = (byte) key;
                int current = index;
                offset++;
                index = current + 1;
                // current holds the index from before the increment, so the method returns right
                // after the last slot is written.
                if (current == length)
                    return new String(chars, 0);
                prev = key;
                cur = source[offset];
                flag = false;
            } else {
                key = prev - cur;
                flag = true;
            }
        }
    }
}
