/*
 * Adapts the CardSession calls that ByteTable makes into this SDK's own token operations. Each
 * default method forwards to one abstract method, so an implementation such as TokenManagerImpl
 * only supplies storage, counters, crypto, masking and track-data checks. dispatchEvent also
 * converts a TokenRecord into a TvlRecord before provisioning.
 */
package com.pelvinex.cbp.sdk.codec;

import com.pelvinex.cbp.external.common.TrackData;
import com.pelvinex.cbp.sdk.emv.ByteTable;
import com.pelvinex.cbp.sdk.emv.CardSession;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;
import com.pelvinex.cbp.sdk.token.entry.TokenRecord;
import com.pelvinex.cbp.sdk.tvl.TvlRecord;

/**
 * Per-token storage, counters and crypto, used by the command builder. The builder's session
 * methods call the ones of the same meaning here.
 */
public interface TokenManager extends CardSession {

	public void storeTokenData(TokenKey tokenKey, String label, byte[] data);

	/**
	 * TokenManagerImpl answers this from TokenRepository.setLimit with the same arguments.
	 */
	public int getTokenCounter(TokenKey tokenKey, int i);

	public void removeToken(TokenKey tokenKey);

	public void provisionToken(TokenKey tokenKey, TvlRecord record);

	public byte[] encryptData(TokenKey tokenKey, byte[] data);

	public byte[] decryptData(TokenKey tokenKey, byte[] data);

	public void logError(Exception e);

	public String getMaskedNumber(TokenKey tokenKey);

	public boolean validateTrackData(TokenKey tokenKey, TrackData trackData);

	@Override
	default void saveTokenRecord(TokenKey key, String payload, byte[] signature) {
		storeTokenData(key, payload, signature);
	}

	@Override
	default int getTokenInt(TokenKey key, int value) {
		return getTokenCounter(key, value);
	}

	@Override
	default void deleteToken(TokenKey key) {
		removeToken(key);
	}

	@Override
	default void dispatchEvent(TokenKey key, TokenRecord record) {
		// ByteTable.copyEntry fills the fresh TvlRecord first. The token key and extra are then
		// set from the record's token key and label, and provisionToken receives the separate key
		// argument.
		TvlRecord entry = ByteTable.copyEntry(record, new TvlRecord());
		entry.setTokenKey(record.getTokenKey());
		entry.setExtra(record.getLabel());
		provisionToken(key, entry);
	}

	/**
	 * There is no cryptogram operation of its own here: the cryptogram is decryptData over the
	 * joined data.
	 */
	@Override
	default byte[] computeCryptogram(TokenKey key, byte[] transactionData, byte[] aip, byte[] atc,
			byte[] unpredictableNumber) {
		// The bytes are joined in a fixed order: transaction data, AIP, ATC, then the
		// unpredictable number. Changing that order changes the result; in TokenManagerImpl,
		// decryptData is a MAC computed with the token's key.
		return decryptData(key, com.pelvinex.cbp.sdk.emv.ByteUtils.concat(transactionData, aip, atc, unpredictableNumber));
	}

	@Override
	default String getTokenId(TokenKey key) {
		return getMaskedNumber(key);
	}

	@Override
	default void logException(Exception e) {
		logError(e);
	}

	@Override
	default boolean verifyTrackData(TokenKey key, TrackData data) {
		return validateTrackData(key, data);
	}

}
