/*
 * Read-only carrier of the encrypted personalisation, filled by deserialization.
 * SDKBaseImpl.onBoardDevicePerso hands the whole object to the crypto provider's
 * provisionStorageKeys.
 */
package com.pelvinex.cbp.external.common;

/**
 * Encrypted device personalisation data, from which the device storage keys are provisioned.
 */
public class EncDevicePersoData
{
  private String encryptedDPM;
  private String deviceId;
  private String walletAccountId;
  private String signExpo;
  private String encExpo;
  
  public String getEncryptedDPM()
  {
    return this.encryptedDPM;
  }
  
  public String getDeviceId()
  {
    return this.deviceId;
  }
  
  public String getWalletAccountId()
  {
    return this.walletAccountId;
  }
  
  public String getSignExpo()
  {
    return this.signExpo;
  }
  
  public String getEncExpo()
  {
    return this.encExpo;
  }
}
