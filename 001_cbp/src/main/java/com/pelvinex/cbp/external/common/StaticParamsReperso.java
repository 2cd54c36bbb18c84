/*
 * Holds the AID list. SDKBaseImpl uses only its first entry and skips a null or empty list.
 */
package com.pelvinex.cbp.external.common;

import java.util.List;

/**
 * The static parameters a repersonalisation carries: the application (AID) list.
 */
public class StaticParamsReperso
{
  private List<AidInfo> aidInfo;
  
  public List<AidInfo> getAidInfo()
  {
    return this.aidInfo;
  }
}
