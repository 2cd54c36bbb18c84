/*
 * Read-only message with no setters. Both values are filled only by deserialization and read
 * through the two getters.
 */
package com.pelvinex.cbp.external.common;

/**
 * Server notice of changed card metadata for a PAN enrollment.
 */
public class CardMetadataUpdateResponse
{
  private String vPanEnrollmentID;
  private PaymentInstrument paymentInstrument;
  
  public String getVPanEnrollmentID()
  {
    return this.vPanEnrollmentID;
  }
  
  public PaymentInstrument getPaymentInstrument()
  {
    return this.paymentInstrument;
  }
}
