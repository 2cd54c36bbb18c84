/*
 * Top of the ODA replenish validation chain: odaData must be present.
 */
package com.pelvinex.cbp.external.common;

/**
 * Server response to an ODA replenishment.
 */
public class ReplenishODAResponse
{
  @NullValueValidate
  private ReplenishODAData odaData;
  
  public ReplenishODAData getODAData()
  {
    return this.odaData;
  }
}
