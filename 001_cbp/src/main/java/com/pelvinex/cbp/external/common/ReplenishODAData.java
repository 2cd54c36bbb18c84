/*
 * Holds the renewed ICC certificate. The annotation makes the validator require it and then check
 * its certificate.
 */
package com.pelvinex.cbp.external.common;

/**
 * The part of the offline data authentication data that an ODA replenishment renews.
 */
public class ReplenishODAData
{
  @NullValueValidate
  private PubKeyCert iccPubKeyCert;
  
  public PubKeyCert getIccPubKeyCert()
  {
    return this.iccPubKeyCert;
  }
}
