/*
 * Unchecked exception with an optional int code; the message-only constructor leaves errorCode at
 * 0.
 */
package com.pelvinex.cbp.cryptoapi.error;

public class CryptoException
  extends RuntimeException
{
  private int errorCode;
  
  public CryptoException(String message)
  {
    super(message);
  }
  
  public CryptoException(int errorCode, String message)
  {
    super(message);
    this.errorCode = errorCode;
  }
  
  public int getErrorCode()
  {
    return this.errorCode;
  }
  
  public void setErrorCode(int errorCode)
  {
    this.errorCode = errorCode;
  }
}
