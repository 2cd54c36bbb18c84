/*
 * Month and year pair shared by PaymentInstrument, PubKeyCert and TokenInfo. No parsing or range
 * check is done, so any string is kept.
 */
package com.pelvinex.cbp.external.common;

/**
 * Month and year of an expiry, both numeric strings as the server sends them.
 */
public class ExpirationDate
{
  private String month;
  private String year;
  
  public String getMonth()
  {
    return this.month;
  }
  
  public void setMonth(String month)
  {
    this.month = month;
  }
  
  public String getYear()
  {
    return this.year;
  }
  
  public void setYear(String year)
  {
    this.year = year;
  }
}
