/*
 * Write-only request body wrapping one UpdateReason, set through its only setter.
 */
package com.pelvinex.cbp.external.lcm;

import com.pelvinex.cbp.external.common.UpdateReason;

/**
 * Request body of a token lifecycle change.
 */
public class LcmTokenRequest
{
  private UpdateReason updateReason;
  
  public void setUpdateReason(UpdateReason updateReason)
  {
    this.updateReason = updateReason;
  }
}
