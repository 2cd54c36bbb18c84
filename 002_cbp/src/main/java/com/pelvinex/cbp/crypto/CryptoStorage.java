/*
 * Keeps one private data file under the app's files directory, with static helpers to write, read,
 * delete and test for it, and to turn strings and ints into bytes. init must run first: it builds
 * the directory and file paths from the Context, and every file method reads those static fields,
 * so a call before init passes a null path to File and fails. The file methods are synchronized on
 * the class, so writes, reads and deletes cannot overlap within one process.
 */
package com.pelvinex.cbp.crypto;

import android.content.Context;

import com.pelvinex.cbp.sdk.SdkLogger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class CryptoStorage
{
  private static final String TAG = CryptoStorage.class.getSimpleName();
  
  private static final byte[] ENCODED_DATA = { 18, 31, 79, -104, 39, 19, 10, -18, -30, -1, 14, 3, -15, 7, 44, 6, -9, -8, -68, 78, 1, 5, -84, 67, 15, -13, -4, 19, -15, -69, 36, 1, 6, -43, 36, 5, 9, -13, -2, 17, -5, 3, 7, -43, 83, -11, 7, 6, -9, -8, -68, 78, 1, 5, -84, 66, 3, -69, 78, 7, -9, 0, -62, 53, 1, 6, -61, 54, -3, 19, 33, 7, -7, 15, -11, 5, -7, -71, 36, 1, 6, -29, 0, 0, 44, 6, -9, -8, -68, 78, 1, 5, -84, 67, 15, -13, -4, 19, -15, -69, 36, 1, 6, -43, 38, 3, 3, -7, -23 };
  private static int decodeKey = 241;
  private static String dataDir;
  private static String dataFilePath;
  
  /* Decodes a string from ENCODED_DATA. */
  private static String decodeString(int lengthOffset, int valueOffset, int positionOffset) {
    // Each char is a running sum: it starts at 68 - valueOffset, and each next char adds the
    // following table byte. The length is lengthOffset + 8, and reading starts at 84 -
    // positionOffset. The result is interned.
    int value = 68 - valueOffset;
    int index = -1;
    byte[] data = ENCODED_DATA;
    int length = lengthOffset + 8;
    int position = 84 - positionOffset;
    byte[] out = new byte[length];
    int last = length - 1;
    if (data == null) {
      value = last + position;
      position++;
    }
    while (true) {
      index++;
      out[index] = (byte) value;
      if (index == last) {
        return new String(out, 0).intern();
      }
      value += data[position];
      position++;
    }
  }
  
  public static void init(Context context)
  {
    // decodeKey & 0x15c is 241 & 348 = 80, so reading starts at index 4, and ENCODED_DATA[11] is
    // 3, giving an 11-char suffix on the files directory path.
    dataDir = context.getFilesDir().getAbsolutePath() + decodeString(ENCODED_DATA[11], 21, decodeKey & 0x15c);
    StringBuilder builder = new StringBuilder().append(dataDir);
    byte b = ENCODED_DATA[61];
    int i = b | 0x15;
    // b is 0 and i is 0 | 0x15 = 21, so an 8-char suffix is appended to dataDir. The data file
    // therefore sits inside dataDir, which is why saveData creates the directory first.
    dataFilePath = builder.append(decodeString(b, i, i)).toString();
  }
  
  public static byte[] toBytes(String fieldName, String value)
  {
    // getBytes uses the platform default charset.
    if (value != null) {
      return value.getBytes();
    }
    String tag = TAG;
    StringBuilder builder = new StringBuilder().append(fieldName);
    byte b = ENCODED_DATA[30];
    SdkLogger.log(tag, builder.append(decodeString(12, b, b + 4)).toString());
    // A null value is logged with its field name and turns into an empty array, never null, so
    // callers can always take its length.
    return new byte[0];
  }
  
  public static byte[] intToBytes(int value)
  {
    // ByteBuffer writes big-endian, so 258 becomes {0, 0, 1, 2}.
    return ByteBuffer.allocate(4).putInt(value).array();
  }
  
  public static synchronized void saveData(byte[] data)
  {
    try
    {
      File dir = new File(dataDir);
      // mkdir creates only the last directory level; the files directory above it is expected to
      // exist already.
      if ((!dir.exists()) && (!dir.mkdir()))
      {
        throw new RuntimeException(decodeString(-ENCODED_DATA[108], ENCODED_DATA[20], 70));
      }
      File file = new File(dataFilePath);
      if ((!file.exists()) && (!file.createNewFile()))
      {
        throw new RuntimeException(decodeString(ENCODED_DATA[0], ENCODED_DATA[20], ENCODED_DATA[61]));
      }
      // Opening without append truncates the file, so each save replaces the whole content.
      FileOutputStream stream = new FileOutputStream(file);
      stream.write(data);
      stream.close();
    }
    catch (FileNotFoundException e)
    {
      throw new RuntimeException(e.getMessage());
    }
    catch (IOException e)
    {
      throw new RuntimeException(e.getMessage());
    }
  }
  
  public static synchronized boolean deleteData()
  {
    SdkLogger.log(TAG, decodeString(ENCODED_DATA[13], ENCODED_DATA[61], ENCODED_DATA[10]));
    boolean deleted = false;
    File file = new File(dataFilePath);
    if (file.exists()) {
      // Returns false both when there is no file and when delete fails.
      deleted = file.delete();
    }
    return deleted;
  }
  
  public static synchronized byte[] readData()
  {
    File file = new File(dataFilePath);
    // For a missing file, length is 0, and the FileInputStream below then throws, which is
    // rethrown as a RuntimeException.
    int length = (int) file.length();
    byte[] data = new byte[length];
    try
    {
      BufferedInputStream stream = new BufferedInputStream(new FileInputStream(file));
      stream.read(data, 0, length);
      stream.close();
      return data;
    }
    catch (FileNotFoundException e)
    {
      throw new RuntimeException(e.getMessage());
    }
    catch (IOException e)
    {
      throw new RuntimeException(e.getMessage());
    }
  }
  
  public static synchronized boolean dataExists()
  {
    return new File(dataFilePath).exists();
  }
}
