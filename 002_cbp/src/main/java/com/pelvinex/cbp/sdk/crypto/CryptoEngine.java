/*
 * Declares the byte-array operations an engine supplies: key-based encryption and decryption,
 * digest, MAC, a two-input transform, algorithm name and wiping.
 */
package com.pelvinex.cbp.sdk.crypto;

public interface CryptoEngine {

  byte[] encryptWithKeys(byte[] data, CryptoParams params);

  byte[] decryptWithKeys(byte[] encryptedData, CryptoParams params);

  byte[] computeDigest(byte[] data);

  byte[] computeMac(byte[] data, byte[] secretKey);

  byte[] transform(byte[] data1, byte[] data2);

  String getAlgorithm();

  void wipe(byte[] data);

}
