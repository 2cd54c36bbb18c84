/*
 * Repersonalisation result whose two fields are both required. The validator rejects either one
 * missing and then checks TokenInfo's hceData, while PaymentInstrument has no annotated fields.
 */
package com.pelvinex.cbp.external.enp;

import com.pelvinex.cbp.external.common.NullValueValidate;
import com.pelvinex.cbp.external.common.PaymentInstrument;
import com.pelvinex.cbp.external.common.TokenInfo;

/**
 * Server response to a repersonalisation: the token's new data.
 */
public class RepersoTokenResponse
{
  @NullValueValidate
  private TokenInfo tokenInfo;
  @NullValueValidate
  private PaymentInstrument paymentInstrument;
  
  public TokenInfo getTokenInfo()
  {
    return this.tokenInfo;
  }
  
  public PaymentInstrument getPaymentInstrument()
  {
    return this.paymentInstrument;
  }
}
