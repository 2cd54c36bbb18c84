/*
 * Declares the token persistence contract: lifecycle calls (initialize, close, clear), storing a
 * provisioned token together with its secret and CardKeys, and reads and updates addressed by the
 * TokenKey that storeProvisionedToken returns. Most methods take that key; countTokens, hasTokens
 * and the list getters span all stored tokens, while findTokenKey and applyCardMetadataUpdate
 * start from other input. Most updates return a boolean, while getTokenStatus and
 * updateTokenStatus use an int.
 */
package com.pelvinex.cbp.sdk.storage;

import com.pelvinex.cbp.external.common.CardMetadataUpdateResponse;
import com.pelvinex.cbp.external.common.DynParams;
import com.pelvinex.cbp.external.common.ODAData;
import com.pelvinex.cbp.external.common.ReplenishODAData;
import com.pelvinex.cbp.external.enp.ProvisionResponse;
import com.pelvinex.cbp.external.enp.RepersoTokenResponse;
import com.pelvinex.cbp.sdk.keys.CardKeys;
import com.pelvinex.cbp.sdk.facade.data.TokenData;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;
import com.pelvinex.cbp.sdk.facade.data.TokenType;
import com.pelvinex.cbp.sdk.token.model.TokenRecord;
import com.pelvinex.cbp.sdk.token.model.TokenState;

import java.util.List;

public interface TokenStorage {

    public void initialize();

    public void close();

    public void clear();

    /**
     * Takes the provisioning response with secret material, CardKeys and a salt string, and
     * returns the TokenKey that the other methods use to address the stored token.
     */
    public TokenKey storeProvisionedToken(ProvisionResponse provisionResponse,
                                          byte[] secret,
                                          CardKeys cardKeys,
                                          String tokenBlockSalt64);

    public TokenRecord getTokenRecord(TokenKey tokenKeyObj);

    /**
     * The only lookup here that starts from a String rather than a TokenKey.
     */
    public TokenKey findTokenKey(String tokenReference);

    public List<TokenRecord> getAllTokenRecords();

    public boolean updateTokenWithKey(TokenKey tokenKey,
                                      String tokenPinBlock,
                                      CardKeys cardKeys);

    public boolean storeTokenKeyMaterial(TokenKey key,
                                         CardKeys cardKeys,
                                         byte[] tokenSecret);

    public boolean updateTokenParams(TokenKey tokenKey,
                                     TokenState tokenState,
                                     DynParams dynParams);

    public boolean setTokenAlias(TokenKey tokenKeyObj, String tokenAlias);

    /**
     * Takes no TokenKey, so any token it changes is picked from the response alone.
     */
    public boolean applyCardMetadataUpdate(CardMetadataUpdateResponse metadataUpdateResponse);

    public boolean setTokenState(TokenKey tokenKeyObj, TokenState tokenStateObj);

    public int getTokenCounter(TokenKey tokenKey);

    public boolean deleteToken(TokenKey tokenKey);

    public int getTokenStatus(TokenKey tokenKeyObj);

    public int updateTokenStatus(TokenKey tokenKeyObj, int newStatus);

    public boolean isTokenActive(TokenKey tokenKeyObj);

    public int countTokens();

    public TokenRecord loadTokenRecord(TokenKey tokenKey);

    public TokenState getTokenMetadata(TokenKey tokenKey);

    public byte[] getTokenSecret(TokenKey tokenKey);

    public CardKeys getTokenCardKeys(TokenKey tokenKey);

    public String getTokenReference(TokenKey tokenKey);

    public TokenData getTokenData(TokenKey tokenKey);

    public List<TokenData> getAllTokenData();

    public DynParams getDynParams(TokenKey tokenKey);

    public boolean isTokenSuspended(TokenKey tokenKey);

    public boolean hasTokens();

    public ODAData getOdaData(TokenKey tokenKey);
    public byte[] getTokenPublicKey(TokenKey tokenKey);

    public long getTokenTimestamp(TokenKey tokenKey);

    public boolean replenishOdaData(TokenKey tokenKey, ReplenishODAData odaData);

    public boolean isTokenReady(TokenKey tokenKey);

    public TokenType getTokenType(TokenKey tokenKey);

    public List<TokenData> getActiveTokenData();

    /**
     * Like updateTokenWithKey and storeTokenKeyMaterial, it takes CardKeys alongside the key.
     */
    public boolean applyRepersonalization(TokenKey tokenKey, RepersoTokenResponse tokenResponse, CardKeys cardKeys);
}
