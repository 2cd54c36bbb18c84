/*
 * Declares the card contract: processCommand answers one raw command with response bytes, and the
 * other methods select, check, validate or change the state of a TokenKey.
 */
package com.pelvinex.cbp.sdk.apdu;

import android.os.Bundle;

import com.pelvinex.cbp.external.common.PaywaveData;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;

public interface CardService {
    /**
     * Interface fields are implicitly public static final, and these name the same arrays as
     * ApduConstants, so their contents can be changed through either name.
     */
    public byte[] SUCCESS_BYTES = ApduConstants.successBytes;
    public byte[] FAILURE_BYTES = ApduConstants.failureBytes;

    public byte[] processCommand(byte[] commandBytes, Bundle extras, boolean isFinished);
    public void selectKey(TokenKey tokenKey);
    public void resetKey(TokenKey tokenKey);
    public boolean isKeyValid(TokenKey tokenKey);
    public boolean validateTransaction(TokenKey tokenKey, PaywaveData paywaveData, int transactionType);
    public boolean isKeyActive(TokenKey tokenKey);
    public void setKeyState(boolean isValid, TokenKey tokenKey);
}
