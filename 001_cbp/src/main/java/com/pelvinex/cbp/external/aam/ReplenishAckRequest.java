/*
 * Request body that carries one TokenInfo. It has only a setter, so the value is written here and
 * never read back.
 */
package com.pelvinex.cbp.external.aam;

import com.pelvinex.cbp.external.common.TokenInfo;

/**
 * Request body that acknowledges a replenishment: the trimmed token info (API version and
 * session count). ReplenishRequest and ConfirmReplenishRequest extend it.
 */
public class ReplenishAckRequest
{
  private TokenInfo tokenInfo;
  
  public void setTokenInfo(TokenInfo tokenInfo)
  {
    this.tokenInfo = tokenInfo;
  }
}
