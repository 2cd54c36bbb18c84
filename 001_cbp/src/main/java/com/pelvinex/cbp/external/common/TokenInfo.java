/*
 * Server description of a token. Only hceData is required. Setters exist for hceData and
 * paymentAccountReference alone, so the other fields come from deserialization.
 */
package com.pelvinex.cbp.external.common;

/**
 * The token as the server describes it in provisioning, replenishment, repersonalisation and
 * status messages.
 */
public class TokenInfo
{
  /**
   * The validator rejects a null hceData and then descends into it. HceData's own fields carry no
   * annotation, so its parameters are not checked further.
   */
  @NullValueValidate
  private HceData hceData;
  private String paymentAccountReference;
  private String encTokenInfo;
  private String tokenRequestorID;
  private String tokenStatus;
  private String appPrgrmID;
  private String last4;
  private ExpirationDate expirationDate;
  /**
   * Token-level stripe data, separate from the Mst held by each AidInfo.
   */
  private Mst mst;
  
  public HceData getHceData()
  {
    return this.hceData;
  }
  
  public void setHceData(HceData hceData)
  {
    this.hceData = hceData;
  }
  
  public String getPaymentAccountReference()
  {
    return this.paymentAccountReference;
  }
  
  public void setPaymentAccountReference(String paymentAccountReference)
  {
    this.paymentAccountReference = paymentAccountReference;
  }
  
  public String getEncTokenInfo()
  {
    return this.encTokenInfo;
  }
  
  public String getTokenRequestorID()
  {
    return this.tokenRequestorID;
  }
  
  public String getTokenStatus()
  {
    return this.tokenStatus;
  }
  
  public String getAppPrgrmID()
  {
    return this.appPrgrmID;
  }
  
  public String getLast4()
  {
    return this.last4;
  }
  
  public ExpirationDate getExpirationDate()
  {
    return this.expirationDate;
  }
  
  public Mst getMst()
  {
    return this.mst;
  }
}
