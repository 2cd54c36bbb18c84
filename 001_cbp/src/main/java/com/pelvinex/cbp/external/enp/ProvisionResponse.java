/*
 * Read-only provisioning result extending Response: token id, TokenInfo, encryption metadata,
 * funding card and ODA data, all filled by deserialization. None of its fields carries
 * NullValueValidate, so validating this object does not reach into its TokenInfo or ODA data.
 */
package com.pelvinex.cbp.external.enp;

import com.pelvinex.cbp.external.common.ODAData;
import com.pelvinex.cbp.external.common.PaymentInstrument;
import com.pelvinex.cbp.external.common.Response;
import com.pelvinex.cbp.external.common.TokenInfo;

/**
 * Server response to a provisioning request: the new token.
 */
public class ProvisionResponse
  extends Response
{
  private String vProvisionedTokenID;
  private TokenInfo tokenInfo;
  private String encryptionMetaData;
  private PaymentInstrument paymentInstrument;
  private ODAData odaData;
  
  public String getVProvisionedTokenID()
  {
    return this.vProvisionedTokenID;
  }
  
  public TokenInfo getTokenInfo()
  {
    return this.tokenInfo;
  }
  
  public String getEncryptionMetaData()
  {
    return this.encryptionMetaData;
  }
  
  public PaymentInstrument getPaymentInstrument()
  {
    return this.paymentInstrument;
  }
  
  public ODAData getODAData()
  {
    return this.odaData;
  }
}
