/*
 * Holds build and storage constants as compile-time static finals: a debug flag, flavor, build
 * type, version name, database name and version, and a record cap. A private string rebuilder with
 * its own byte table sits beside them.
 */
package com.pelvinex.cbp.sdk.storage;

public final class StorageConfig {

    public static final boolean DEBUG = false;
    public static final String FLAVOR = "";
    public static final String BUILD_TYPE = "release";
    public static final int DATABASE_VERSION = 1;
    public static final String VERSION_NAME = "1.0";
    public static final String DATABASE_NAME = "com.pelvinex.cbp.sdk.storage.database";
    public static final int MAX_RECORDS = 100;

    // Rebuilds an obfuscated string; each next character is derived from the previous one and the next table byte.
    private static String decodeString(int length, int seed, int position) {
        // A length argument n gives 3 + 2n bytes, so n = 2 yields 7.
        length = 3 + 2 * length;
        int index = 0;

        // The table read starts at 4 + 2p.
        position = 4 + 2 * position;
        byte[] buffer = new byte[length];
        length--;

        // The first character is 49 + 5 * seed.
        int value = 49 + 5 * seed;
        while (true) {
            buffer[index] = (byte) value;
            if (index++ == length) {
                break;
            }
            // Each step subtracts the next table byte and adds 3, wrapping through the byte cast.
            value = value - STRING_DATA[position++] + 3;
        }
        // The hibyte 0 maps each byte to one char from 0 to 255.
        return new String(buffer, 0);
    }

    private static final byte[] STRING_DATA = {
        109, -121, 51, 100, -9, 5, 66, -69, 16, -7, 21, 54, -50, 4, -11, 69, -66, 18, -4,
        64, -66, 2, 8, 0, 20, -3, 5, 58, -51, 6, -16, 22, 2, 4, -15, 17, 6, 1, 16, -4, 10, 7, -15, 17
    };

    private static int decodeSeed = 53;
}
