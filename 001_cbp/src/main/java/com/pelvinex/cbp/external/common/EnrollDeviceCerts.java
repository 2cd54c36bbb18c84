/*
 * Write-only holder of a device's enrollment. Setters store the device id, the onboarding outcome,
 * two key byte arrays and two certificate ids, and nothing here reads them back.
 */
package com.pelvinex.cbp.external.common;

/**
 * The device's enrollment keys and the ids of the server certificates they belong to.
 */
public class EnrollDeviceCerts
{
  private String deviceId;
  private boolean onBoardDeviceSuccessful;
  /**
   * The setters keep the caller's array reference, so later changes to that array show here.
   */
  private byte[] confidentialityKey;
  private byte[] integrityKey;
  private String confidentialityCertId;
  private String integrityCertId;
  
  public void setDeviceId(String deviceId)
  {
    this.deviceId = deviceId;
  }
  
  public void setOnBoardDeviceSuccessful(boolean onBoardDeviceSuccessful)
  {
    this.onBoardDeviceSuccessful = onBoardDeviceSuccessful;
  }
  
  public void setConfidentialityKey(byte[] confidentialityKey)
  {
    this.confidentialityKey = confidentialityKey;
  }
  
  public void setIntegrityKey(byte[] integrityKey)
  {
    this.integrityKey = integrityKey;
  }
  
  /**
   * This setter's name differs from the field it writes, and so does the integrity one below.
   */
  public void setVisaConfidentialityCertId(String confidentialityCertId)
  {
    this.confidentialityCertId = confidentialityCertId;
  }
  
  public void setVisaIntegrityCertId(String integrityCertId)
  {
    this.integrityCertId = integrityCertId;
  }
}
