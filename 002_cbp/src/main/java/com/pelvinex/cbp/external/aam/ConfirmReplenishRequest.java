/*
 * Adds no members to ReplenishAckRequest; it only provides a distinct type.
 */
package com.pelvinex.cbp.external.aam;

public class ConfirmReplenishRequest
  extends ReplenishAckRequest
{
  public ConfirmReplenishRequest() {}
}
