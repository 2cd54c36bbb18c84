package com.pelvinex.cbp.external;

public final class BuildConfig {
  private static final byte[] ENCODED_DATA = { 84, -20, 51, -76, 6, 1, 16, -4, 10, 7, -15, 17, -9, 5, 66, -69, 16, -7, 21, 54, -50, 4, -11, 69, -52, -16, 7, 18, -10, 7, 16, -8 };
  private static int decodeKey = 69;
  
  /* Decodes a string from ENCODED_DATA. */
  private static String decodeString(int positionOffset, int valueOffset, int lengthOffset) {
    int value = 5 * valueOffset + 49;
    int index = -1;
    int position = 12 - 2 * positionOffset;
    byte[] data = ENCODED_DATA;
    int length = 21 - 2 * lengthOffset;
    byte[] out = new byte[length];
    int last = length - 1;
    if (data == null) {
      value = value - position + 3;
      position++;
    }
    while (true) {
      index++;
      out[index] = (byte) value;
      if (index == last) {
        return new String(out, 0);
      }
      value = value - data[position] + 3;
      position++;
    }
  }
  
  public static final String APPLICATION_ID = "com.pelvinex.cbp.external";
  
  public static final String BUILD_TYPE = "release";
  
  public static final boolean DEBUG = false;
  
  public static final String FLAVOR = "";
  
  public static final int VERSION_CODE = 1;
  
  public static final String VERSION_NAME = "1.0";
  
  public static final boolean showLogs = false;
}
