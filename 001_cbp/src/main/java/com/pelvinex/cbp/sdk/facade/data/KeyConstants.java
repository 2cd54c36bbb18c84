package com.pelvinex.cbp.sdk.facade.data;

/**
 * The Class KeyConstants.
 */
public class KeyConstants {

    /** The Issuer enc file name. */
    public static final String ISSUER_ENC_FILENAME = "issuer_enc";

    /** The Issuer sign file name. */
    public static final String ISSUER_SIGN_FILENAME = "issuer_sign";

    /** The Issuer enc cert file name. */
    public static final String ISSUER_ENC_CERT_FILENAME = "issuer_enc_cert";

    /** The Issuer sign cert file name. */
    public static final String ISSUER_SIGN_CERT_FILENAME = "issuer_sign_cert";

    /** The Tlv cert length. */
    public static final int TLV_CERT_LENGTH = 2;

    /** The Tlv cert type lenght. */
    public static final int TLV_CERT_TYPE_LENGTH = 1;
    /**
     * Read only by decode in this class; offsets come from the seeds passed to it.
     */
    private static final byte[] encodedBytes = {24, -21, -60, -74, 10, 0, 2,
            -16, 13, -19, 20, -10, -2, 7, 10, 0, 2, -16, 13, -19, 20, -10,
            -2, 7, -15, 4, 2, 13, 2, 10, 0, 2, -16, 13, -19, 6, 9, -11, -4,
            4, 2, 13, 2, 10, 0, 2, -16, 13, -19, 6, 9, -11};
    private static int seed = 23;

    /** Rebuilds a string from the encoded byte table. */
    private static String decode(int valueSeed, int indexSeed, int lengthSeed) {
        byte[] source = encodedBytes;
        // The array holds lengthSeed plus 10 bytes; last is then moved down to the final index.
        int last = lengthSeed + 10;
        int index = 42 - indexSeed;
        int position = 0;
        // The starting byte is twice valueSeed plus 105; a seed of 0 starts at 105.
        int value = 2 * valueSeed;
        value += 105;
        byte[] bytes = new byte[last];
        last--;
        int previous = 0;
        int delta = 0;
        boolean emit;
        if (source == null) {
            previous = value;
            delta = index;
            emit = false;
        } else {
            emit = true;
        }
        while (true) {
            if (emit) {
                bytes[position] = (byte) value;
                if (position == last) {
                    return new String(bytes, 0);
                }
                position++;
                previous = value;
                index++;
                delta = source[index];
                emit = false;
                continue;
            }
            // Each next byte is the previous byte plus the next table entry.
            value = previous + delta;
            emit = true;
        }
    }
}
