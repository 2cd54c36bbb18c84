/*
 * Carries a replenish request: TVL strings, which Gson reads and writes under the JSON key "tvl",
 * a Signature and encryption metadata, on top of the fields in ReplenishAckRequest.
 */
package com.pelvinex.cbp.external.aam;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ReplenishRequest
  extends ReplenishAckRequest
{
  @SerializedName("tvl")
  private List<String> tvls;
  private Signature signature;
  private String encryptionMetaData;
  
  public List<String> getTvls()
  {
    // The list is created lazily, so the getter never returns null. It returns the live field, so
    // callers can add entries directly, and after setTvls(null) the next call starts a new empty
    // list.
    if (this.tvls == null) {
      this.tvls = new ArrayList<>();
    }
    return this.tvls;
  }
  
  public void setTvls(List<String> tvls)
  {
    this.tvls = tvls;
  }
  
  public Signature getSignature()
  {
    return this.signature;
  }
  
  public void setSignature(Signature signature)
  {
    this.signature = signature;
  }
  
  public String getEncryptionMetaData()
  {
    return this.encryptionMetaData;
  }
  
  public void setEncryptionMetaData(String encryptionMetaData)
  {
    this.encryptionMetaData = encryptionMetaData;
  }
}
