package com.pelvinex.cbp.external;

public final class BuildConfig {

    private static final byte[] encodedTable = new byte[] {19, -68, 38, 47, 16, -4, 10, 7, -15, 17, -9, 5, 66, -69, 16, -7, 21, 54, -50, 4, -11, 69, -52, -16, 7, 18, -10, 7, 16, -8, 20, -19, 3, 46, 11, -51, 7, 4, 6, 1, -1, 8, 2, 4, 0, 5, 3, 1, 5, 10, 1, 5, 1};

    private static int generateAnEvent = 128;
    public static final String APPLICATION_ID = "com.pelvinex.cbp.external";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
    public static final String jarEnvironment = "SBX";
    public static final String jarHead = "cc80fba";
    public static final String jarTimestamp = "1501031131";
    public static final String jarType = "R";
    public static final String jarVersion = "5.0.0";
    public static final boolean showLogs = false;

    /**
     * Decodes a string from the encoded table, each character derived from
     * the previous one and the next table entry.
     */
    private static String decodeString(int start, int len, int offset) {
        byte[] table = encodedTable;
        int value = 114 - offset;
        int pos = 0;
        start += 4;
        byte[] decoded = new byte[21 - len];
        int lastIndex = decoded.length - 1;
        while (true) {
            decoded[pos] = (byte) value;
            if (pos == lastIndex) {
                return new String(decoded, 0).intern();
            }
            pos++;
            start++;
            value = value - table[start] + 3;
        }
    }
}
