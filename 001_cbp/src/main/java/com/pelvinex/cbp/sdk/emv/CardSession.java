/*
 * Lets the card engine reach the SDK's per-token storage and keys without depending on them.
 * During GET PROCESSING OPTIONS the engine calls getTokenInt to raise the counter,
 * computeCryptogram, getTokenId and dispatchEvent; on completion it calls deleteToken, and on a
 * runtime failure logException. Every token call takes the token's key, so one session serves any
 * token the engine is given.
 */
package com.pelvinex.cbp.sdk.emv;

import com.pelvinex.cbp.external.common.TrackData;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;
import com.pelvinex.cbp.sdk.token.entry.TokenRecord;

/**
 * What the card engine needs from the SDK for one token: its stored data, counters, keys and
 * transaction log.
 */
public interface CardSession {

    void saveTokenRecord(TokenKey key, String payload, byte[] signature);

    /**
     * Stores value as the token's transaction counter and returns the stored value.
     */
    int getTokenInt(TokenKey key, int value);

    /**
     * Counts one payment against the token's payment limit.
     */
    void deleteToken(TokenKey key);

    /**
     * Adds the record to the token's transaction log.
     */
    void dispatchEvent(TokenKey key, TokenRecord record);

    byte[] encryptData(TokenKey key, byte[] data);

    /**
     * Computes the application cryptogram with the token's keys over the terminal's transaction
     * data, the interchange profile, the counter and the unpredictable number.
     */
    byte[] computeCryptogram(TokenKey key, byte[] transactionData, byte[] aip, byte[] atc,
                             byte[] unpredictableNumber);

    /**
     * The API version of the token's current keys, written as the label of its log records.
     */
    String getTokenId(TokenKey key);

    void logException(Exception e);

    boolean verifyTrackData(TokenKey key, TrackData data);

    byte[] decryptData(TokenKey key, byte[] data);
}
