/*
 * Holds the MAC string of a replenish request. It is set through setMac only and is never read
 * here.
 */
package com.pelvinex.cbp.external.aam;

/**
 * MAC over the latest transaction log entry of a replenish request, as a hex string.
 */
public class Signature
{
  private String mac;
  
  public void setMac(String mac)
  {
    this.mac = mac;
  }
}
