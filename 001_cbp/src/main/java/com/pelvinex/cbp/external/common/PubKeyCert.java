/*
 * Certificate, remainder and expiry of one public key. Only certificate is required, so a missing
 * remainder or expiry passes validation.
 */
package com.pelvinex.cbp.external.common;

/**
 * A public key certificate of the offline data authentication data (ICC or token BIN): the
 * certificate and its remainder, Base64 on the wire and hex once stored.
 */
public class PubKeyCert
{
  /**
   * Must be non-null and non-empty whenever the validator reaches this object through an annotated
   * parent field.
   */
  @NullValueValidate
  private String certificate;
  private String remainder;
  private ExpirationDate expirationDate;
  
  public String getCertificate()
  {
    return this.certificate;
  }
  
  public void setCertificate(String certificate)
  {
    this.certificate = certificate;
  }
  
  public String getRemainder()
  {
    return this.remainder;
  }
  
  public void setRemainder(String remainder)
  {
    this.remainder = remainder;
  }
  
  public ExpirationDate getExpirationDate()
  {
    return this.expirationDate;
  }
}
