/*
 * Holds three byte arrays, each set and read on its own with no checks; a field never set reads as
 * null.
 */
package com.pelvinex.cbp.external.common;

/**
 * The assertions and the device id as stored encrypted in the settings.
 */
public class IwkEncryptedData
{
  private byte[] sdkAssertion;
  private byte[] maAssertion;
  private byte[] deviceId;
  
  public byte[] getSdkAssertion()
  {
    return this.sdkAssertion;
  }
  
  public void setSdkAssertion(byte[] sdkAssertion)
  {
    // Keeps the caller's array itself, not a copy, so later changes to that array show through the
    // getter. The same holds for the other two setters.
    this.sdkAssertion = sdkAssertion;
  }
  
  public byte[] getMaAssertion()
  {
    return this.maAssertion;
  }
  
  public void setMaAssertion(byte[] maAssertion)
  {
    this.maAssertion = maAssertion;
  }
  
  public byte[] getDeviceId()
  {
    return this.deviceId;
  }
  
  public void setDeviceId(byte[] deviceId)
  {
    this.deviceId = deviceId;
  }
}
