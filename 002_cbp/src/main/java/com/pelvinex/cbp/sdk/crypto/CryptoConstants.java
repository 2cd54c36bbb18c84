/*
 * Holds the crypto package's build constants, together with a private byte table and a routine
 * that rebuilds a string from it one byte at a time.
 */
package com.pelvinex.cbp.sdk.crypto;

public final class CryptoConstants {
  public static final boolean DEBUG = false;

  public static final String PACKAGE_NAME = "com.pelvinex.cbp.sdk.crypto";

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "";

  public static final int VERSION_CODE = 1;

  public static final String VERSION_NAME = "1.0";

  private static int seed = 212;

  private static final byte[] ENCODED_DATA = {64,108,55,-16,-9,5,66,-69,16,-7,21,54,-50,4,-11,69,-66,18,-4,64,-50,-12,-4,12,-1,8,6,1,16,-4,10,7,-15,17};

  // Decodes a string from ENCODED_DATA; each next byte is the previous one minus the table entry plus 3.
  private static String decode(int offset, int key, int length) {
    byte[] data = ENCODED_DATA;
    // The output length grows with length: 0 yields 3 bytes and 1 yields 7.
    int count = 4 * length;
    count += 3;
    int index = 28 - 2 * offset;
    // The first output byte comes from key alone, cast to a byte, so key 2 gives 104 before any
    // table entry is used.
    int value = 114 - 5 * key;
    int position = 0;
    byte[] output = new byte[count];
    count--;
    int previous = 0;
    int delta = 0;
    boolean emit;
    if (data == null) {
      previous = count;
      delta = value;
      emit = false;
    } else {
      emit = true;
    }
    while (true) {
      if (emit) {
        output[position] = (byte) value;
        if (position == count) {
          return new String(output, 0);
        }
        previous = value;
        position++;
        // The entry is read at the current index, which is only advanced afterwards, so the first
        // entry used is data[28 - 2 * offset].
        delta = data[index];
        emit = false;
        continue;
      }
      index++;
      value = previous + -delta + 3;
      emit = true;
    }
  }
}
