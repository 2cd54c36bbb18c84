/*
 * Declares the contract for a contactless payment handler. processApdu turns one command APDU into
 * a response, and the other methods set CVM priority, bind, activate or personalize a token key,
 * and report token and counter state.
 */
package com.pelvinex.cbp.sdk.paywave;

import android.os.Bundle;

import com.pelvinex.cbp.external.common.PaywaveData;
import com.pelvinex.cbp.sdk.facade.data.CVMPriority;
import com.pelvinex.cbp.sdk.facade.data.CvmMode;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;

public interface PaywaveHandler {

    /**
     * These status-word constants mirror EmvConstants, so callers compare against the same values
     * the implementation copies into its replies.
     */
    byte[] SUCCESS_RESPONSE = EmvConstants.SUCCESS_RESPONSE;
    byte[] ERROR_RESPONSE = EmvConstants.ERROR_RESPONSE;

    byte[] processApdu(byte[] apdu, Bundle bundle, boolean isLandedCard, CvmMode cvm);

    void activateToken(TokenKey key);

    void setCvmPriority(CVMPriority cvmPriorityConfig);

    void setTokenKey(TokenKey key);

    boolean isTokenValid(TokenKey key);

    boolean verifyData(TokenKey key, PaywaveData paywaveData, int dsrpVersion);

    boolean isTokenUsable(TokenKey key);

    void setTokenActive(boolean active, TokenKey key);

    int getStatus();

    void setTokenValue(TokenKey key, String value, boolean isLandedCard);
}
