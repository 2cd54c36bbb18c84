/*
 * Token parameters that the SDK both reads and writes. api, maxPmts, keyExpTS and dki have getters
 * and setters. tvls and sc are only set, while encKeyInfo and paramsStatus are only read.
 */
package com.pelvinex.cbp.external.common;

import java.util.List;

/**
 * Dynamic (per replenishment) parameters of a token. Counters are wrapper types, so a message
 * that leaves them out serializes without them.
 */
public class DynParams
{
  private String encKeyInfo;
  private List<String> tvls;
  private String api;
  private Integer sc;
  private Integer maxPmts;
  private Long keyExpTS;
  private String dki;
  private ParamsStatus paramsStatus;
  
  public String getEncKeyInfo()
  {
    return this.encKeyInfo;
  }
  
  public void setTvls(List<String> tvls)
  {
    this.tvls = tvls;
  }
  
  public String getApi()
  {
    return this.api;
  }
  
  public void setApi(String api)
  {
    this.api = api;
  }
  
  public void setSc(Integer sc)
  {
    this.sc = sc;
  }
  
  /**
   * A missing count is null, not zero, so check before unboxing.
   */
  public Integer getMaxPmts()
  {
    return this.maxPmts;
  }
  
  public void setMaxPmts(Integer maxPmts)
  {
    this.maxPmts = maxPmts;
  }
  
  /**
   * Returns null when the message had no expiry; unboxing that into a long throws
   * NullPointerException.
   */
  public Long getKeyExpTS()
  {
    return this.keyExpTS;
  }
  
  public void setKeyExpTS(Long keyExpTS)
  {
    this.keyExpTS = keyExpTS;
  }
  
  public String getDki()
  {
    return this.dki;
  }
  
  public void setDki(String dki)
  {
    this.dki = dki;
  }
  
  public ParamsStatus getParamsStatus()
  {
    return this.paramsStatus;
  }
}
