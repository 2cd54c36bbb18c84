/*
 * Holds the encryption metadata and TokenInfo returned for a replenish call. Both fields carry
 * @NullValueValidate, while the getters return them exactly as stored, null included.
 */
package com.pelvinex.cbp.external.aam;

import com.pelvinex.cbp.external.common.NullValueValidate;
import com.pelvinex.cbp.external.common.TokenInfo;

public class ReplenishResponse
{
  @NullValueValidate
  private String encryptionMetaData;
  @NullValueValidate
  private TokenInfo tokenInfo;
  
  public String getEncryptionMetaData()
  {
    return this.encryptionMetaData;
  }
  
  public void setEncryptionMetaData(String encryptionMetaData)
  {
    this.encryptionMetaData = encryptionMetaData;
  }
  
  public TokenInfo getTokenInfo()
  {
    return this.tokenInfo;
  }
  
  public void setTokenInfo(TokenInfo tokenInfo)
  {
    this.tokenInfo = tokenInfo;
  }
}
