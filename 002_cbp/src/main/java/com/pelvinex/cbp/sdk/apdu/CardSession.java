/*
 * Adapts the emv card engine to this package. The interface declares its own abstract methods and
 * supplies every engine method as a default that forwards to one of them, so an implementer writes
 * only the methods declared here. Most defaults pass their arguments straight through.
 * dispatchEvent first copies the token record into a TvlRecord, and computeCryptogram builds its
 * result from decryptData.
 */
package com.pelvinex.cbp.sdk.apdu;

import com.pelvinex.cbp.external.common.TrackData;
import com.pelvinex.cbp.sdk.emv.ByteTable;
import com.pelvinex.cbp.sdk.emv.ByteUtils;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;
import com.pelvinex.cbp.sdk.token.entry.TokenRecord;
import com.pelvinex.cbp.sdk.tvl.TvlRecord;

/**
 * The card engine's session under the method names of this package; each engine method calls the
 * one of the same meaning here.
 */
public interface CardSession extends com.pelvinex.cbp.sdk.emv.CardSession {

    void storeRecord(TokenKey tokenKey, String label, byte[] payload);

    int readCounter(TokenKey tokenKey, int recordId);

    void verifyKey(TokenKey tokenKey);

    void dispatchEvent(TokenKey tokenKey, TvlRecord entry);

    String getTokenReference(TokenKey tokenKey);

    void logError(Exception e);

    boolean processTrackData(TokenKey tokenKey, TrackData trackData);

    @Override
    default void saveTokenRecord(TokenKey key, String payload, byte[] signature) {
        storeRecord(key, payload, signature);
    }

    @Override
    default int getTokenInt(TokenKey key, int value) {
        return readCounter(key, value);
    }

    @Override
    default void deleteToken(TokenKey key) {
        // Removing a token maps to verifyKey; that is the only call this session makes for a
        // delete.
        verifyKey(key);
    }

    @Override
    default void dispatchEvent(TokenKey key, TokenRecord record) {
        // copyEntry fills a fresh TvlRecord from the record. The token key and label are then set
        // explicitly, with the label going into the extra field, before the TvlRecord overload is
        // called.
        TvlRecord entry = ByteTable.copyEntry(record, new TvlRecord());
        entry.setTokenKey(record.getTokenKey());
        entry.setExtra(record.getLabel());
        dispatchEvent(key, entry);
    }

    /**
     * This session has no cryptogram operation of its own: the cryptogram is its MAC (decryptData)
     * over the joined data.
     */
    @Override
    default byte[] computeCryptogram(TokenKey key, byte[] transactionData, byte[] aip, byte[] atc,
                                     byte[] unpredictableNumber) {
        // The order of joining matters: transaction data, AIP, ATC, then unpredictable number. For
        // example, 10, 2, 2 and 4 bytes give an 18-byte MAC input.
        return decryptData(key, ByteUtils.concat(transactionData, aip, atc, unpredictableNumber));
    }

    @Override
    default String getTokenId(TokenKey key) {
        return getTokenReference(key);
    }

    @Override
    default void logException(Exception e) {
        logError(e);
    }

    @Override
    default boolean verifyTrackData(TokenKey key, TrackData data) {
        return processTrackData(key, data);
    }
}
