/*
 * An adapter interface: implementers supply this package's abstract methods, and the defaults
 * forward each CardSession call to them with the arguments passed straight through. Only
 * dispatchEvent does more, turning the engine's TokenRecord into a TokenEntry before handing it
 * on.
 */
package com.pelvinex.cbp.sdk.paywave;

import com.pelvinex.cbp.external.common.TrackData;
import com.pelvinex.cbp.sdk.emv.ByteTable;
import com.pelvinex.cbp.sdk.emv.CardSession;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;
import com.pelvinex.cbp.sdk.token.TokenEntry;
import com.pelvinex.cbp.sdk.token.entry.TokenRecord;

/**
 * The card engine's session under the method names of this package; each engine method calls the
 * one of the same meaning here.
 */
public interface ApduChannel extends CardSession {

    void saveData(TokenKey tokenKey, String command, byte[] responseData);

    int getIntValue(TokenKey tokenKey, int execution);

    void execute(TokenKey tokenKey, TokenEntry entry);

    byte[] encrypt(TokenKey tokenKey, byte[] input);

    byte[] decrypt(TokenKey tokenKey, byte[] input);

    String getTokenString(TokenKey key);

    void logError(Exception ex);

    boolean verifyTrack(TokenKey tokenKey, TrackData trackData);

    /**
     * The parameter names differ from computeCryptogram's. The default passes transactionData,
     * aip, atc and unpredictableNumber as tlvs, ac, sourceData and credentialId, by position.
     */
    byte[] generateCryptogram(TokenKey tokenKey, byte[] tlvs, byte[] ac, byte[] sourceData, byte[] credentialId);

    @Override
    default void saveTokenRecord(TokenKey key, String payload, byte[] signature) {
        saveData(key, payload, signature);
    }

    @Override
    default int getTokenInt(TokenKey key, int value) {
        return getIntValue(key, value);
    }

    @Override
    default void dispatchEvent(TokenKey key, TokenRecord record) {
        // copyEntry fills a new TokenEntry from the record. Key and label are then set explicitly,
        // the label going into description, so both hold the record's values whatever copyEntry
        // copies.
        TokenEntry entry = ByteTable.copyEntry(record, new TokenEntry());
        entry.setTokenKey(record.getTokenKey());
        entry.setDescription(record.getLabel());
        // The token is chosen by the key the engine passed in, which goes to execute beside the
        // entry.
        execute(key, entry);
    }

    @Override
    default byte[] encryptData(TokenKey key, byte[] data) {
        return encrypt(key, data);
    }

    @Override
    default byte[] computeCryptogram(TokenKey key, byte[] transactionData, byte[] aip, byte[] atc,
                                     byte[] unpredictableNumber) {
        // Arguments are passed by position, so their order here must match generateCryptogram's
        // declaration.
        return generateCryptogram(key, transactionData, aip, atc, unpredictableNumber);
    }

    @Override
    default String getTokenId(TokenKey key) {
        return getTokenString(key);
    }

    @Override
    default void logException(Exception e) {
        logError(e);
    }

    @Override
    default boolean verifyTrackData(TokenKey key, TrackData data) {
        return verifyTrack(key, data);
    }

    @Override
    default byte[] decryptData(TokenKey key, byte[] data) {
        return decrypt(key, data);
    }
}
