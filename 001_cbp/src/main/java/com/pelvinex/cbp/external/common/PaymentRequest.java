/*
 * Write-only message part with one transaction type string.
 */
package com.pelvinex.cbp.external.common;

/**
 * Details of an in-app payment.
 */
public class PaymentRequest
{
  private String transactionType;
  
  public void setTransactionType(String transactionType)
  {
    this.transactionType = transactionType;
  }
}
