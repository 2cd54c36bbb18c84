/*
 * Holds the common package's build constants, plus a private byte table and a routine that
 * rebuilds a string from it arithmetically instead of storing a literal.
 */
package com.pelvinex.cbp.sdk.common;

public final class CommonConstants {
  public static final boolean DEBUG = false;

  public static final String PACKAGE_NAME = "com.pelvinex.cbp.sdk.common";

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "";

  public static final int VERSION_CODE = 1;

  public static final String VERSION_NAME = "1.0";

  private static int seed = 114;

  private static final byte[] ENCODED_DATA = {62,-123,76,1,-9,5,66,-69,16,-7,21,54,-50,4,-11,69,-66,18,-4,64,-50,-9,5,3,1,4,6,1,16,-4,10,7,-15,17};

  // Decodes a string from ENCODED_DATA; each next byte is the previous one minus the table entry plus 3.
  private static String decode(int offset, int key, int length) {
    // The output length shrinks by four bytes per unit of length: length 0 gives 23 bytes, and
    // length 6 or more gives a negative size, which throws.
    int count = 23 - 4 * length;
    int value = 5 * key;
    value += 49;
    int index = 27 - 2 * offset;
    int position = 0;
    byte[] data = ENCODED_DATA;
    byte[] output = new byte[count];
    // count now holds the last valid position, and storing that slot ends the loop.
    count--;
    int previous = 0;
    int delta = 0;
    boolean emit;
    if (data == null) {
      previous = index;
      delta = count;
      emit = false;
    } else {
      emit = true;
    }
    while (true) {
      if (emit) {
        output[position] = (byte) value;
        index++;
        if (position == count) {
          // The hibyte constructor turns each byte into a char from 0 to 255, so no charset is
          // involved.
          return new String(output, 0);
        }
        previous = value;
        position++;
        delta = data[index];
        emit = false;
        continue;
      }
      value = previous - delta + 3;
      emit = true;
    }
  }
}
