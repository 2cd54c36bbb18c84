/*
 * Adds an alias for copyBytes and an array join to the codec package's byte helpers; every static
 * helper there is reachable through this class as well.
 */
package com.pelvinex.cbp.sdk.emv;

/**
 * The byte helpers of the codec package under the name this package uses.
 */
public class ByteUtils extends com.pelvinex.cbp.sdk.codec.ByteUtils {

    /**
     * Same as copyBytes.
     */
    public static void copyRange(byte[] src, short srcOffset, byte[] dest, short destOffset, short length) {
        // Offsets and length are shorts, so callers with int values cast them.
        copyBytes(src, srcOffset, dest, destOffset, length);
    }

    /**
     * The arrays joined in order.
     */
    public static byte[] concat(byte[]... parts) {
        // Two passes: sizes first, so the result is allocated once; no arguments give an empty
        // array.
        int length = 0;
        for (byte[] part : parts) {
            length += part.length;
        }
        byte[] result = new byte[length];
        int offset = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, result, offset, part.length);
            offset += part.length;
        }
        return result;
    }
}
