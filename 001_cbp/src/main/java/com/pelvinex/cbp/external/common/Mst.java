/*
 * Mutable pair of strings used by both AidInfo and TokenInfo. The setters do no format check on
 * either value.
 */
package com.pelvinex.cbp.external.common;

/**
 * Magnetic stripe data of a token: CVV and service code.
 */
public class Mst
{
  private String cvv;
  private String svcCode;
  
  public String getCvv()
  {
    return this.cvv;
  }
  
  public void setCvv(String cvv)
  {
    this.cvv = cvv;
  }
  
  public String getSvcCode()
  {
    return this.svcCode;
  }
  
  public void setSvcCode(String svcCode)
  {
    this.svcCode = svcCode;
  }
}
