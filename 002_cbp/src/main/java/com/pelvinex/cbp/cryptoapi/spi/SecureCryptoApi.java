/*
 * Declares the same signatures as nine of the CryptoApi methods, without extending that interface,
 * plus isInitialized, which takes a name and answers with a boolean.
 */
package com.pelvinex.cbp.cryptoapi.spi;

public abstract interface SecureCryptoApi
{
  public abstract void onboardIssuerKeys(byte[] first, byte[] second, byte[] third);
  
  public abstract byte[] encryptData(byte[] data, byte[] key);
  
  public abstract byte[] decryptData(byte[] data, byte[] key);
  
  public abstract byte[] tripleDES(byte[] first, byte[] second, byte[] third);
  
  public abstract byte[] generateDek(byte[] data);
  
  public abstract byte[] encryptWithIWK(byte[] data);
  
  public abstract byte[] decryptWithIWK(byte[] data);
  
  public abstract boolean isInitialized(String name);
  
  public abstract byte[] upgradeDek(byte[] data, String first, String second);
  
  public abstract byte[] upgradeLuk(byte[] data, String first, String second);
}
