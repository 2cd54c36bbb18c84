/*
 * Holds this payment module's fixed build constants: an application id, a release build type, an
 * empty flavor and version name, version code 1 and a false debug flag. It also keeps a private
 * byte table and a decoder that rebuilds strings from it.
 */
package com.pelvinex.cbp.sdk.paywave;

public final class BuildInfo {

    private static final byte[] scrambledBytes = {0, -92, -92, 87, 16, -4, 10, 7, -15, 17, -9, 5, 66, -69, 16, -7, 21, 54, -50, 4, -11, 69, -66, 18, -4, 64, -69, 22, -10, 16, -13};
    private static int decodeSeed = 9;

    public static final String APPLICATION_ID = "com.pelvinex.cbp.sdk.vcpcs";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "";
    public static final boolean DEBUG = false;

    // Rebuilds a string from scrambledBytes: each byte is derived from the previous one and the next table entry.
    private static String decode(int valueSeed, int lengthSeed, int startIndex) {
        int value = 114 - valueSeed * 15;
        int index = startIndex + 4;
        // Output length is 22 - 15 * lengthSeed, so lengthSeed 1 gives 7 bytes, while lengthSeed 2
        // gives a negative size and the array allocation throws.
        int targetLength = 22 - lengthSeed * 15;
        int i = 0;
        byte[] targetArray = new byte[targetLength];
        while (true) {
            index++;
            targetArray[i++] = (byte) value;
            if (i == targetLength) {
                // The hibyte constructor with 0 maps each byte to one char, and negative bytes
                // become chars 128 to 255.
                return new String(targetArray, 0);
            }
            value = value - scrambledBytes[index] + 3;
        }
    }
}
