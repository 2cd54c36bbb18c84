/*
 * Holds one read-only LUK status string, filled only by deserialization.
 */
package com.pelvinex.cbp.external.common;

/**
 * Status of the dynamic parameters, as reported by the token status check.
 */
public class ParamsStatus
{
  private String lukStatus;
  
  public String getLukStatus()
  {
    return this.lukStatus;
  }
}
