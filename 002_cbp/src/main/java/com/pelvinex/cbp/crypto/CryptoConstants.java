/*
 * Holds fixed build constants for the crypto package, plus a private string decoder over a private
 * byte table that nothing in this class calls.
 */
package com.pelvinex.cbp.crypto;

public final class CryptoConstants {
  private static final byte[] ENCODED_DATA = { 43, -26, -22, -8, -14, -3, 26, -10, 6, 1, -9, 5, 66, -69, 16, -7, 21, 54, -50, 4, -11, 69, -50, -12, -4, 12, -1, 8, 16, -4, 10, 7, -15, 17 };
  private static int decodeKey = 231;
  
  /* Decodes a string from ENCODED_DATA. */
  private static final String decodeString(int positionOffset, int valueOffset, int lengthOffset) {
    // Each output char is a running value: it starts at valueOffset + 49, and each later char is
    // the previous one minus the next table byte plus 3. The length is 2 * lengthOffset + 3, so
    // lengthOffset 0 yields 3 chars, and with positionOffset 0 the first byte read is index 28,
    // because position is advanced before it is used.
    int value = valueOffset + 49;
    int index = 0;
    byte[] data = ENCODED_DATA;
    int length = 2 * lengthOffset + 3;
    int position = 27 - 2 * positionOffset;
    byte[] out = new byte[length];
    int last = length - 1;
    if (data == null) {
      value = position - value + 3;
    }
    while (true) {
      out[index] = (byte) value;
      position++;
      if (index == last) {
        // The hibyte constructor with 0 turns each byte into one char whose high byte is zero, so
        // there is no charset lookup.
        return new String(out, 0);
      }
      index++;
      value = value - data[position] + 3;
    }
  }
  
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String PACKAGE_NAME = "com.pelvinex.cbp.crypto";
  public static final String PROTECTOR_NAME = "arxan";
  public static final boolean SHOW_LOGS = false;
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
}
