/*
 * Read-only view of the funding card, filled by deserialization. ProvisionResponse,
 * RepersoTokenResponse and CardMetadataUpdateResponse return it.
 */
package com.pelvinex.cbp.external.common;

/**
 * The card (funding account) behind a token, as the server describes it.
 */
public class PaymentInstrument
{
  private String last4;
  private ExpirationDate expirationDate;
  private String paymentAccountReference;
  
  public String getLast4()
  {
    return this.last4;
  }
  
  public ExpirationDate getExpirationDate()
  {
    return this.expirationDate;
  }
  
  public String getPaymentAccountReference()
  {
    return this.paymentAccountReference;
  }
}
