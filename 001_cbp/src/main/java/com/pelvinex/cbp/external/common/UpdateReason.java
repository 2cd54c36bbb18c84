/*
 * Write-only pair of code and description strings, set before being placed in a LcmTokenRequest.
 */
package com.pelvinex.cbp.external.common;

/**
 * Why a token's lifecycle is changed (suspend, resume, delete).
 */
public class UpdateReason
{
  private String reasonCode;
  private String reasonDesc;
  
  public void setReasonCode(String reasonCode)
  {
    this.reasonCode = reasonCode;
  }
  
  public void setReasonDesc(String reasonDesc)
  {
    this.reasonDesc = reasonDesc;
  }
}
