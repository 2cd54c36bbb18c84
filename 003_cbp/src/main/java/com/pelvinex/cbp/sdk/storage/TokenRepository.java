/*
 * Declares the repository contract for provisioned tokens, all keyed by TokenKey. It covers
 * creation from a provisioning response, lookups by key or token number, updates to dynamic
 * params, descriptions, metadata and stored limits, counters, status and suspension queries, and
 * retrieval of crypto context, profile and token data. createToken produces the key that the other
 * methods take.
 */
package com.pelvinex.cbp.sdk.storage;

import com.pelvinex.cbp.external.common.CardMetadataUpdateResponse;
import com.pelvinex.cbp.external.common.DynParams;
import com.pelvinex.cbp.external.enp.ProvisionResponse;
import com.pelvinex.cbp.sdk.buffer.ByteTriple;
import com.pelvinex.cbp.sdk.buffer.KeyBundle;
import com.pelvinex.cbp.sdk.dao.model.TokenDetails;
import com.pelvinex.cbp.sdk.dao.model.TokenLimits;
import com.pelvinex.cbp.sdk.facade.data.TokenData;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;

import java.util.List;

public interface TokenRepository {
    /**
     * Takes the provisioning response, raw bytes, a KeyBundle and the device id, and returns the
     * TokenKey used by every per-token method here.
     */
    TokenKey createToken(ProvisionResponse provisionResponse, byte[] data, KeyBundle internalKeys,  String deviceId);

    TokenDetails getTokenInfo(TokenKey tokenKey);

    TokenKey findTokenKey(String tokenNumber);

    List<TokenDetails> listTokenInfos();

    /**
     * Overload that also takes a KeyBundle; the overload below updates dynamic params without one.
     */
    boolean updateDynParams(TokenKey tokenKey, DynParams dynParams, KeyBundle internalKeys);

    boolean updateDynParams(TokenKey tokenKey, DynParams dynParams);

    boolean updateDescription(TokenKey tokenKey, String tokenDescription);

    boolean applyMetadataUpdate(CardMetadataUpdateResponse updateResponse);

    boolean saveTokenRecord(TokenKey tokenKey, TokenLimits updatePayload);

    int getReplenishCount(TokenKey tokenKey);

    int getRemainingCount(TokenKey tokenKey);

    boolean isActive(TokenKey tokenKey);

    int getLimit(TokenKey tokenKey);

    /**
     * Returns an int rather than the boolean the other setters return.
     */
    int setLimit(TokenKey tokenKey, int pinTryCounter);

    boolean isSuspended(TokenKey tokenKey);

    int getTokenCount();

    TokenDetails getTokenDetails(TokenKey tokenKey);

    TokenLimits getTokenRecord(TokenKey tokenKey);

    KeyBundle getCryptoContext(TokenKey tokenKey);

    String getStatus(TokenKey tokenKey);

    TokenData getTokenData(TokenKey tokenKey);

    List<TokenData> listTokenData();

    ByteTriple getProfile(TokenKey tokenKey);

    DynParams getDynParams(TokenKey tokenKey);

    /**
     * Identifies the token by a String id instead of a TokenKey.
     */
    boolean renameToken(String tokenId, String nuTokenLabel);
}
