/*
 * Declares the calls a card command processor offers. processApdu turns one command into a reply,
 * and the other methods set, check, enable and personalize tokens by TokenKey or read a
 * transaction counter.
 */
package com.pelvinex.cbp.sdk.emv;

import android.os.Bundle;

import com.pelvinex.cbp.external.common.PaywaveData;
import com.pelvinex.cbp.sdk.facade.data.CvmMode;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;

public interface TokenOperations {
    /**
     * Interface fields are implicitly public static final and refer to the same arrays as
     * ApduResponses, so writing into either changes both.
     */
    byte[] DEFAULT_RESPONSE = ApduResponses.DEFAULT_RESPONSE;
    byte[] FALLBACK_RESPONSE = ApduResponses.FALLBACK_RESPONSE;

    byte[] processApdu(byte[] command, Bundle bundle, boolean cvmRequired, CvmMode cvmMode);

    void setCurrentKey(TokenKey key);

    boolean isKeyValid(TokenKey key);

    boolean checkPaywaveData(TokenKey key, PaywaveData data, int offset);

    boolean isTokenBlocked(TokenKey key);

    void setTokenEnabled(boolean enabled, TokenKey key);

    int getTransactionCounter();

    void updateTokenStatus(TokenKey key, String status, boolean active);

    void removeToken(TokenKey key);
}
