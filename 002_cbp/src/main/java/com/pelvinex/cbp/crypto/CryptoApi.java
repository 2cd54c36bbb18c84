/*
 * Declares the crypto operations other code calls, all on raw byte arrays: an ISO 9797 MAC,
 * encryption and decryption under a passed key, under IWK or for VTS, a conversion from IWK to DEK
 * encryption, DEK generation, DEK and LUK upgrades driven by two strings, triple DES over three
 * arrays, certificate retrieval, initialisation calls and issuer key onboarding. Three methods,
 * initiateCrypto, onboardIssuerKeys and wipeStoredElements, return nothing, so their effect can
 * only show through state the implementation keeps.
 */
package com.pelvinex.cbp.crypto;

public abstract interface CryptoApi
{
  public abstract byte[] ISO9797MAC(byte[] data, byte[] key);
  
  public abstract byte[] decryptData(byte[] data, byte[] key);
  
  public abstract byte[] decryptEncryptForStorage(byte[] data, byte[] key);
  
  public abstract byte[] decryptVTSData(byte[] data);
  
  public abstract byte[] decryptWithIWK(byte[] data);
  
  public abstract byte[] decryptWithIwkToEncryptWithDek(byte[] data, byte[] key);
  
  public abstract byte[] encryptData(byte[] data, byte[] key);
  
  public abstract byte[] encryptForVTS(byte[] data);
  
  public abstract byte[] encryptWithIWK(byte[] data);
  
  public abstract byte[] generateDek(byte[] data);
  
  public abstract byte[] getCerts(byte[] data, byte[] key);
  
  public abstract void initiateCrypto(byte[] data);
  
  public abstract byte[] initBindJava2JNI(byte[] data, byte[] key);
  
  public abstract byte[] initJava2JNI(byte[] first, byte[] second, byte[] third);
  
  public abstract void onboardIssuerKeys(byte[] first, byte[] second, byte[] third);
  
  public abstract byte[] tripleDES(byte[] first, byte[] second, byte[] third);
  
  public abstract byte[] upgradeDek(byte[] data, String first, String second);
  
  public abstract byte[] upgradeLuk(byte[] data, String first, String second);
  
  public abstract void wipeStoredElements();
}
