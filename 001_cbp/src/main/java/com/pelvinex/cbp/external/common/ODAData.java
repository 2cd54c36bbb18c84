/*
 * Groups the wrapped ICC private key with two PubKeyCert objects. The token BIN certificate has no
 * setter, so it comes only from deserialization. No field here is annotated, so validation never
 * descends into them.
 */
package com.pelvinex.cbp.external.common;

/**
 * Offline data authentication data of a token: the ICC private key wrapped for the device and
 * the ICC and token BIN public key certificates.
 */
public class ODAData
{
  private String enciccPrivateKey;
  private PubKeyCert iccPubKeyCert;
  private PubKeyCert tokenBinPubKeyCert;
  
  public String getEnciccPrivateKey()
  {
    return this.enciccPrivateKey;
  }
  
  public void setEnciccPrivateKey(String enciccPrivateKey)
  {
    this.enciccPrivateKey = enciccPrivateKey;
  }
  
  public PubKeyCert getIccPubKeyCert()
  {
    return this.iccPubKeyCert;
  }
  
  public void setIccPubKeyCert(PubKeyCert iccPubKeyCert)
  {
    this.iccPubKeyCert = iccPubKeyCert;
  }
  
  public PubKeyCert getTokenBinPubKeyCert()
  {
    return this.tokenBinPubKeyCert;
  }
}
