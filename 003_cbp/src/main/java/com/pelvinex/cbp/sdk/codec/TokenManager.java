package com.pelvinex.cbp.sdk.codec;

import com.pelvinex.cbp.external.common.TrackData;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;
import com.pelvinex.cbp.sdk.tvl.TvlRecord;

/**
 * Per-token storage, counters and crypto, used by the command builder.
 */
public interface TokenManager {

	public void storeTokenData(TokenKey tokenKey, String label, byte[] data);

	/**
	 * The int argument is passed on to the repository's setLimit.
	 */
	public int getTokenCounter(TokenKey tokenKey, int i);

	public void removeToken(TokenKey tokenKey);

	public void provisionToken(TokenKey tokenKey, TvlRecord record);

	/**
	 * Uses the key held in the token's crypto context in the repository.
	 */
	public byte[] encryptData(TokenKey tokenKey, byte[] data);

	public byte[] decryptData(TokenKey tokenKey, byte[] data);

	public void logError(Exception e);

	public String getMaskedNumber(TokenKey tokenKey);

	/**
	 * Returns false when the crypto engine cannot validate track data.
	 */
	public boolean validateTrackData(TokenKey tokenKey, TrackData trackData);

}
