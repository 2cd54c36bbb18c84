/*
 * Declares the token storage contract. A token is provisioned from a provisioning response, a byte
 * array, key material and a string, and this returns a TokenKey. Its stored state, profile,
 * dynamic parameters, version, counters and reference are then read, updated or deleted. Most
 * methods address a single token by its TokenKey; the rest work across all tokens or identify the
 * target from a response or string arguments.
 */
package com.pelvinex.cbp.sdk.storage;

import com.pelvinex.cbp.external.common.CardMetadataUpdateResponse;
import com.pelvinex.cbp.external.common.DynParams;
import com.pelvinex.cbp.external.enp.ProvisionResponse;
import com.pelvinex.cbp.sdk.facade.data.TokenData;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;
import com.pelvinex.cbp.sdk.keys.KeyBundle;
import com.pelvinex.cbp.sdk.keys.KeyMaterial;
import com.pelvinex.cbp.sdk.model2.CardProfile;
import com.pelvinex.cbp.sdk.model2.TokenState;

import java.util.List;

public interface TokenManager {
    /**
     * The returned TokenKey is the handle that the per-token methods below take.
     */
    TokenKey provisionToken(ProvisionResponse provisionResponse, byte[] data, KeyMaterial keyMaterial, String value);

    boolean saveTokenState(TokenKey tokenKey, TokenState tokenDetails);

    TokenState loadTokenState(TokenKey tokenKey);

    int getTokenCount();

    int deleteAllTokens();

    /**
     * Resolves a TokenKey from a string, for callers that hold only that string and not the key.
     */
    TokenKey findTokenKey(String value);

    TokenData getTokenData(TokenKey tokenKey);

    List<TokenData> getAllTokenData();

    KeyMaterial getTokenPolicy(TokenKey tokenKey);

    List<CardProfile> getAllTokenInfos();

    CardProfile getTokenInfo(TokenKey tokenKey);

    String getTokenRef(TokenKey tokenKey);

    boolean deleteToken(TokenKey tokenKey);

    boolean updateDynParams(TokenKey tokenKey, DynParams dynParams);

    DynParams getDynParams(TokenKey tokenKey);

    CardProfile loadTokenInfo(TokenKey tokenKey);

    /**
     * Takes no TokenKey, so an implementation has to work out the affected token from the response
     * itself.
     */
    boolean applyMetadataUpdate(CardMetadataUpdateResponse response);

    boolean isTokenActive(TokenKey tokenKey);

    int getAttemptCount(TokenKey tokenKey);

    int getStatusCode(TokenKey tokenKey);

    boolean linkTokenReference(String first, String second);

    KeyBundle getTokenConfig(TokenKey tokenKey);

    int getTokenVersion(TokenKey tokenKey);

    int updateVersion(TokenKey tokenKey, int version);

    /**
     * Takes the same token and parameters as updateDynParams, plus KeyMaterial.
     */
    boolean updateDynParamsWithContext(TokenKey tokenKey, DynParams dynParams, KeyMaterial keyMaterial);

    boolean setTokenReference(TokenKey tokenKey, String ref);
}
