/*
 * Binds the CryptoApi operations to native code. Apart from wipeStoredElements, which has an empty
 * body here, every method is declared native and runs in a library loaded by the static
 * initializer when the class is first initialized. The library name comes from the private decode
 * routine, so decode runs before any native call can succeed.
 */
package com.pelvinex.cbp.sdk.crypto;

import com.pelvinex.cbp.crypto.CryptoApi;

/**
 * JNI crypto engine implementation.
 */
public class JniCrypto implements CryptoApi {


  static {
    // Runs once, on first initialization of the class; if loadLibrary throws UnsatisfiedLinkError,
    // the class is left unusable and every later use of it fails.
    System.loadLibrary(decode(0,0,0).intern());
  }

  /**
   * Has an empty body, so a call changes no Java state and reaches no native code.
   */
  @Override
  public void wipeStoredElements() {
  }

  @Override
  public native byte[] generateDek(final byte[] publicKey);

  @Override
  public native byte[] encryptData(final byte[] unencryptedData, final byte[] encryptionKey);

  @Override
  public native byte[] ISO9797MAC(final byte[] message, final byte[] keyBytes);

  @Override
  public native byte[] decryptEncryptForStorage(final byte[] encryptedData, final byte[] encryptionKey);

  @Override
  public native byte[] getCerts(final byte[] cArray, final byte[] rArray);

  @Override
  public native byte[] tripleDES(final byte[] publicKey, final byte[] encryptData, final byte[] keyData);

  @Override
  public native byte[] decryptVTSData(final byte[] encryptedDSRPPData);

  @Override
  public native byte[] initBindJava2JNI(final byte[] a, final byte[] b);

  @Override
  public native byte[] encryptWithIWK(final byte[] dataToEncrypt);

  @Override
  public native byte[] decryptWithIwkToEncryptWithDek(final byte[] iwkEncryptedDPANInfo,
                                                      final byte[] publicKey);

  @Override
  public native void onboardIssuerKeys(final byte[] cmk, final byte[] dek, final byte[] iwk);

  @Override
  public native byte[] initJava2JNI(final byte[] a, final byte[] b, final byte[] c);

  @Override
  public native byte[] decryptData(final byte[] encryptedData, final byte[] decryptionKey);

  @Override
  public native byte[] decryptWithIWK(final byte[] dataToDecrypt);

  @Override
  public native byte[] encryptForVTS(final byte[] dataToDecrypt);

  @Override
  public native void initiateCrypto(final byte[] bytes);

  @Override
  public native byte[] upgradeLuk(final byte[] wmk, final String wmkVersion, final String wmeVersion);

  @Override
  public native byte[] upgradeDek(final byte[] luk, final String lukVersion, final String dekVersion);


  /**
   * Obfuscated Strings
   */

  private static int seed = 53;

  private static final byte[] ENCODED_TEXT = {12,5,-61,-27,-12,11,-17,3,16,8,-8,5,-4};

  // Decodes a string from ENCODED_TEXT; each next byte is the previous one plus the table entry minus 1.
  private static String decode(int offset, int key, int length) {
    // The first table entry read is data[3 * offset + 4], and each later byte reads one entry
    // further on.
    int index = 3 * offset;
    index += 4;
    // Length 0 gives 10 output bytes, and each unit of length adds two more.
    int count = 2 * length;
    count += 10;
    // position starts at -1 because it is incremented before each store.
    int position = -1;
    // The first byte is 118 - 2 * key cast to a byte, so key 3 gives 112.
    int value = 118 - 2 * key;
    byte[] data = ENCODED_TEXT;
    byte[] output = new byte[count];
    count--;
    int previous = 0;
    int delta = 0;
    boolean emit;
    if (data == null) {
      previous = value;
      delta = count;
      emit = false;
    } else {
      emit = true;
    }
    while (true) {
      if (emit) {
        position++;
        output[position] = (byte) value;
        // Stops once the last slot is filled; the hibyte String constructor maps each byte to a
        // char from 0 to 255.
        if (position == count) {
          return new String(output, 0);
        }
        previous = value;
        delta = data[index];
        emit = false;
        continue;
      }
      value = previous + delta - 1;
      index++;
      emit = true;
    }
  }
}
