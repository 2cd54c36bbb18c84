/*
 * Backs TokenManager with Android storage and a CryptoEngine. TokenRepository supplies per-token
 * records, counters and the key bytes from getCryptoContext(...).getFirstBytes(). The crypto
 * methods and validateTrackData each fetch that key afresh on every call. Token payloads go to a
 * DataGroupDao built from the context, and TVL records go to a new TvlDao per call.
 */
package com.pelvinex.cbp.sdk.codec;

import android.content.Context;

import com.pelvinex.cbp.cryptoapi.spi.CardDataProvider;
import com.pelvinex.cbp.external.common.TrackData;
import com.pelvinex.cbp.sdk.Log;
import com.pelvinex.cbp.sdk.crypto.CryptoEngine;
import com.pelvinex.cbp.sdk.dao.model.TokenPayload;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;
import com.pelvinex.cbp.sdk.storage.DataGroupDao;
import com.pelvinex.cbp.sdk.storage.TokenRecordStore;
import com.pelvinex.cbp.sdk.storage.TokenRepository;
import com.pelvinex.cbp.sdk.storage.TvlDao;
import com.pelvinex.cbp.sdk.tvl.TvlRecord;

public class TokenManagerImpl implements TokenManager {
	/**
	 * Built from TokenManager's class name, so log lines carry the interface name rather than this
	 * class's.
	 */
	private static final String TAG = TokenManager.class.getSimpleName();

	private Context context;
	private TokenRepository paywaveProcessor;
	private TokenRecordStore storage;
	private CryptoEngine cryptoEngine;

	public TokenManagerImpl(Context context, TokenRepository tokenRepository, CryptoEngine cryptoEngine) {
		this.context = context;
		this.storage = new DataGroupDao(this.context);
		this.paywaveProcessor = tokenRepository;
		this.cryptoEngine = cryptoEngine;
	}

	@Override
	public void storeTokenData(TokenKey tokenKey, String label, byte[] data) {
		TokenPayload tokenPayload = new TokenPayload();
		tokenPayload.setTokenKey(tokenKey);
		tokenPayload.setLabel(label);
		tokenPayload.setPayload(data);
		// Wraps the key, label and bytes in a new TokenPayload for each call, then inserts it.
		storage.insert(tokenPayload);
	}

	@Override
	public int getTokenCounter(TokenKey tokenKey, int i) {
		// The counter value comes from setLimit on the repository with the same key and integer.
		return paywaveProcessor.setLimit(tokenKey, i);
	}

	@Override
	public void removeToken(TokenKey tokenKey) {
		// Forwards the key to getRemainingCount on the repository.
		paywaveProcessor.getRemainingCount(tokenKey);
	}

	@Override
	public void provisionToken(TokenKey tokenKey, TvlRecord record) {
		new TvlDao(context).saveTvl(tokenKey, record);
	}

	@Override
	public byte[] encryptData(TokenKey tokenKey, byte[] data) {
		byte[] key = paywaveProcessor.getCryptoContext(tokenKey).getFirstBytes();
		// Same key source as decryptData, but transform instead of computeMac.
		return cryptoEngine.transform(key, data);
	}

	@Override
	public byte[] decryptData(TokenKey tokenKey, byte[] data) {
		byte[] key = paywaveProcessor.getCryptoContext(tokenKey).getFirstBytes();
		// computeMac over the data with the token's key. TokenManager.computeCryptogram routes
		// through here, so cryptograms are MACs.
		return cryptoEngine.computeMac(key, data);
	}

	@Override
	public String getMaskedNumber(TokenKey tokenKey) {
		return paywaveProcessor.getTokenRecord(tokenKey).getApi();
	}

	@Override
	public void logError(Exception e) {
		// A null exception is ignored, and only the message is logged, without a stack trace.
		if (e != null) {
			Log.log(TAG, e.getMessage());
		}
	}

	@Override
	public boolean validateTrackData(TokenKey tokenKey, TrackData trackData) {
		byte[] key = paywaveProcessor.getCryptoContext(tokenKey).getFirstBytes();
		// The key goes first in the parameter array, followed by two empty slots.
		Object[] params = new Object[]{key, null, null};
		// Validation is possible only when the engine also implements CardDataProvider; any other
		// engine makes every track-data check return false.
		if (cryptoEngine instanceof CardDataProvider) {
			return ((CardDataProvider) cryptoEngine).validateTrackData(params, trackData);
		}
		return false;
	}
}
