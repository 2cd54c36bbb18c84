/*
 * Declares the operations on stored tokens: provisioning from a provisioning response with key
 * material and a secret, and reading details, data, state, counters, keys, labels, ODA data and
 * expiry. It also covers updating dynamic parameters, keys, labels, metadata and state,
 * re-personalising, and deleting one or all tokens. Nearly every method takes a TokenKey as the
 * handle to one token; provisionToken returns such a handle and findTokenKey returns one for a
 * string.
 */
package com.pelvinex.cbp.sdk.database;

import com.pelvinex.cbp.external.common.CardMetadataUpdateResponse;
import com.pelvinex.cbp.external.common.DynParams;
import com.pelvinex.cbp.external.common.ODAData;
import com.pelvinex.cbp.external.common.ReplenishODAData;
import com.pelvinex.cbp.external.enp.ProvisionResponse;
import com.pelvinex.cbp.external.enp.RepersoTokenResponse;
import com.pelvinex.cbp.sdk.facade.data.TokenData;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;
import com.pelvinex.cbp.sdk.facade.data.TokenType;
import com.pelvinex.cbp.sdk.keys.KeyBundleHolder;
import com.pelvinex.cbp.sdk.token.model.TokenDetails;
import com.pelvinex.cbp.sdk.token.model.TokenUsageTracker;

import java.util.List;

public interface TokenRepository {

	void resetTokens();

	void refreshTokens();

	void syncTokens();

	/**
	 * Returns the TokenKey that the other methods take to address the new token.
	 */
	TokenKey provisionToken(ProvisionResponse response, byte[] fpe, KeyBundleHolder keyMaterial, String pin);

	TokenDetails getTokenInfo(TokenKey tokenRef);

	TokenKey findTokenKey(String ordinal);

	List<TokenDetails> getAllTokenInfo();

	boolean updateDynParams(TokenKey tokenKey, DynParams dynParams, KeyBundleHolder keyDetails);

	boolean updateKeys(TokenKey tokenKey, KeyBundleHolder keyDetails, byte[] numberOfKeysFlags);

	boolean setDynParams(TokenKey tokenKey, DynParams dynParams);

	boolean updateLabel(TokenKey tokenKey, String label);

	boolean applyMetadataUpdate(CardMetadataUpdateResponse updateResponse);

	boolean setTokenState(TokenKey tokenKey, TokenUsageTracker state);

	int getAtc(TokenKey tokenKey);

	int getTransactionCount(TokenKey tokenKey);

	boolean resetAttemptCount(TokenKey tokenKey);

	int getTokenIndex(TokenKey tokenKey);

	/**
	 * Unlike the other update methods, this one takes an index and returns an int rather than a
	 * boolean.
	 */
	int updateCounter(TokenKey tokenKey, int index);

	boolean deleteToken(TokenKey tokenKey);

	/**
	 * Returns an int count, whereas deleteToken for one key returns a boolean.
	 */
	int deleteAllTokens();

	TokenDetails loadTokenInfo(TokenKey tokenKey);

	TokenUsageTracker getTokenState(TokenKey tokenKey);

	byte[] getTokenSecret(TokenKey tokenKey);

	KeyBundleHolder getEncryptionKey(TokenKey tokenKey);

	String getTokenLabel(TokenKey tokenKey);

	TokenData getTokenData(TokenKey tokenRef);

	List<TokenData> getAllTokenData();
	
	DynParams getDynParams(TokenKey tokenKey);

	boolean tokenExists(TokenKey tokenKey);

	boolean hasTokens();

	ODAData getOdaData(TokenKey tokenKey);

	byte[] getPublicKey(TokenKey tokenKey);

	long getExpiryTime(TokenKey tokenKey);

	boolean replenishOda(TokenKey tokenKey, ReplenishODAData replenishODADataRequest);

	boolean isReplenishable(TokenKey tokenKey);

	TokenType getTokenType(TokenKey tokenKey);

	List<TokenData> getActiveTokenData();

	boolean applyReperso(TokenKey tokenRef, RepersoTokenResponse repersoTokenResponse, KeyBundleHolder keyBundleHolder);
}
