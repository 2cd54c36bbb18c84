/*
 * Outgoing acknowledgement built through setters. All three values are plain strings, such as
 * "SUCCESS", the name of ProvisioningStatus's constant.
 */
package com.pelvinex.cbp.external.enp;

/**
 * Acknowledges a provisioning (or repersonalisation) to the server.
 */
public class ProvisionAckRequest
{
  private String api;
  private String provisioningStatus;
  private String reperso;
  
  public void setApi(String api)
  {
    this.api = api;
  }
  
  public void setProvisioningStatus(String provisioningStatus)
  {
    this.provisioningStatus = provisioningStatus;
  }
  
  public void setReperso(String reperso)
  {
    this.reperso = reperso;
  }
}
