/*
 * Holds header strings in the "Name: value" form that Retrofit's @Headers annotation parses, used
 * by CommonService. Also holds a byte table and a private decode that rebuilds a string from it by
 * running differences.
 */
package com.pelvinex.cbp.sdk.api;

public class RestConstants {
	
	/*--- HEADERS ---*/
	public static final String ACCEPT_JSON = "Accept: application/json";
    public static final String CONTENT_TYPE_JSON = "Content-Type: application/json";
    
    /*----------* Encrypted values *----------*/
    private final static byte[] cipherBytes = {
            (byte)25, (byte)92, (byte)155, (byte)15, (byte)219, (byte)253,
            (byte)251, (byte)242, (byte)249, (byte)55, (byte)23, (byte)188,
            (byte)238, (byte)253, (byte)1, (byte)0, (byte)3, (byte)255,
            (byte)234, (byte)8, (byte)247, (byte)254, (byte)60, (byte)194,
            (byte)244, (byte)1, (byte)254, (byte)209, (byte)254, (byte)247,
            (byte)12, (byte)244, (byte)247, (byte)68, (byte)214, (byte)216,
            (byte)6, (byte)8, (byte)40, (byte)23, (byte)188, (byte)238,
            (byte)253, (byte)1, (byte)0, (byte)3, (byte)255, (byte)234, (byte)8,
            (byte)247, (byte)254, (byte)60, (byte)194, (byte)244, (byte)1,
            (byte)254
    };
    private final static int cipherSeed = 0x7a;

    /*
     * Decodes a string from the encoded bytes of this class
     */
    private static String decode(int valueSeed, int positionSeed, int lengthSeed) {
        // The seeds pick a slice: length is 30 minus 6 per lengthSeed, and reading starts at 4
        // plus 23 per positionSeed. With positionSeed 1 and lengthSeed 0 the loop reads indexes 27
        // to 55, the end of the 56-byte table. A larger positionSeed would read past the end and
        // throw ArrayIndexOutOfBoundsException.
        int length = 30 - lengthSeed * 6;
        int value = 2 * valueSeed + 65;
        int position = positionSeed * 23 + 4;
        byte[] bytes = cipherBytes;
        byte[] result = new byte[length];
        if (bytes == null) {
            value = value - position - 3;
            position++;
        }
        int index = 0;
        while (true) {
            result[index++] = (byte) value;
            if (index == length) {
                return new String(result, 0);
            }
            value = value - bytes[position] - 3;
            position++;
        }
    }
    
}
