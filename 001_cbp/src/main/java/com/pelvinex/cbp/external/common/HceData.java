/*
 * Pairs a token's dynamic and static parameters. staticParams has no setter, so only
 * deserialization fills it, while dynParams can be replaced.
 */
package com.pelvinex.cbp.external.common;

/**
 * Host card emulation data of a token: its dynamic and static parameters.
 */
public class HceData
{
  private DynParams dynParams;
  private StaticParams staticParams;
  
  public DynParams getDynParams()
  {
    return this.dynParams;
  }
  
  public void setDynParams(DynParams dynParams)
  {
    this.dynParams = dynParams;
  }
  
  public StaticParams getStaticParams()
  {
    return this.staticParams;
  }
}
