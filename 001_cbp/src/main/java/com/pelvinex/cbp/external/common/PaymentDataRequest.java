/*
 * Outgoing message built through setters only: encryption metadata, a client id, the
 * PaymentRequest and the atc string. Nothing here reads them back.
 */
package com.pelvinex.cbp.external.common;

/**
 * Request for the payment data of an in-app transaction.
 */
public class PaymentDataRequest
{
  private String encryptionMetaData;
  private String clientPaymentDataID;
  private PaymentRequest paymentRequest;
  private String atc;
  
  public void setEncryptionMetaData(String encryptionMetaData)
  {
    this.encryptionMetaData = encryptionMetaData;
  }
  
  public void setClientPaymentDataID(String clientPaymentDataID)
  {
    this.clientPaymentDataID = clientPaymentDataID;
  }
  
  public void setPaymentRequest(PaymentRequest paymentRequest)
  {
    this.paymentRequest = paymentRequest;
  }
  
  public void setAtc(String atc)
  {
    this.atc = atc;
  }
}
