/*
 * Holds the storage package's constants: the database name and version, a record cap and day
 * lengths in milliseconds, plus a private routine that rebuilds a string from seeds and a byte
 * table.
 */
package com.pelvinex.cbp.sdk.storage;

public final class DbConstants {
    private static final byte[] ENCODED_DATA = {56, -25, -14, -19, 16, -4, 10, 7, -15, 17, -9, 5, 66, -69, 16, -7, 21, 54, -50, 4, -11, 69, -66, 18, -4, 64, -66, 2, 8, 0, 20, -3, 5, 58, -51, 6, -16, 22, 2, 4, -15, 17};

    private static int decodeOffset = 34;

    /**
     * Emits 33 - lengthSeed*26 bytes: the first is offset*15 + 99, and each later one is the
     * previous byte minus the next ENCODED_DATA entry, read from index 10 - positionSeed*6 onward,
     * plus 3.
     */
    private static String decodeString(int offset, int lengthSeed, int positionSeed) {
        int dataLength = 33 - lengthSeed * 26;
        int arrayPos = 10 - positionSeed * 6;
        byte[] dataArray = ENCODED_DATA;
        int charCode = offset * 15;
        charCode += 99;
        int i = 0;
        byte[] data = new byte[dataLength];
        dataLength--;
        int previous = 0;
        int delta = 0;
        int emit;
        if (dataArray == null) {
            previous = arrayPos;
            delta = charCode;
            emit = 0;
        } else {
            emit = 1;
        }

        while (true) {
            if (emit != 0) {
                data[i] = (byte) charCode;
                if (i == dataLength) {
                    // With hibyte 0, each byte's low eight bits become one char.
                    return new String(data, 0);
                }
                previous = charCode;
                i++;
                delta = dataArray[arrayPos];
                emit = 0;
                continue;
            }
            arrayPos++;
            charCode = previous - delta + 3;
            emit = 1;
        }
    }
    public static final boolean IS_DEBUG = false;
    public static final String DATABASE_NAME = "com.pelvinex.cbp.sdk.storage.database";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_SUFFIX = "";
    public static final int DATABASE_VERSION = 1;
    public static final String EMPTY_STRING = "";
    /**
     * 1000*3600*24 = 86,400,000 ms; five days is 432,000,000 ms.
     */
    public static final long ONE_DAY_MILLIS = 1000L*3600L*24L;
    public static final long FIVE_DAYS_MILLIS = ONE_DAY_MILLIS * 5L;
    public static final int MAX_RECORDS = 100;
}
