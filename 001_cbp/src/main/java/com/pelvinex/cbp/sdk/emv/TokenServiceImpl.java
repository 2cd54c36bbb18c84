/*
 * Implements CardSession by sending token work to three collaborators. A TokenDataStore built from
 * the Context stores envelopes. The injected TokenRepository supplies counters, token state and
 * the KeyBundleHolder for each key. The injected CryptoApi does key derivation, cryptograms and
 * signature checks. Each crypto method first looks up the holder for the TokenKey and passes its
 * first bytes as key material, adding its third bytes for cryptograms.
 */
package com.pelvinex.cbp.sdk.emv;

import android.content.Context;

import com.pelvinex.cbp.external.common.TrackData;
import com.pelvinex.cbp.sdk.SdkLogger;
import com.pelvinex.cbp.sdk.crypto.CryptoApi;
import com.pelvinex.cbp.sdk.database.SettingsDao;
import com.pelvinex.cbp.sdk.database.TokenDataStore;
import com.pelvinex.cbp.sdk.database.TokenRepository;
import com.pelvinex.cbp.sdk.database.TvlStore;
import com.pelvinex.cbp.sdk.token.model.TokenEnvelope;
import com.pelvinex.cbp.sdk.token.entry.TokenRecord;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;
import com.pelvinex.cbp.sdk.keys.KeyBundleHolder;
import com.pelvinex.cbp.keystore.api.EnrollmentCertificates;

public class TokenServiceImpl implements CardSession {

    /**
     * Uses CardSession's simple name, so log lines are tagged with the interface name rather than
     * this class.
     */
    private static final String TAG = CardSession.class.getSimpleName();

    private Context context;
    private SettingsDao tokenStorage;
    private TokenRepository tokenDatabase;
    private CryptoApi cryptoEngine;

    public TokenServiceImpl(Context context, TokenRepository tokenDatabase, CryptoApi cryptoEngine) {
        this.context = context;
        // The only collaborator built here; the repository and the crypto engine come from the
        // caller.
        this.tokenStorage = new TokenDataStore(this.context);
        this.tokenDatabase = tokenDatabase;
        this.cryptoEngine = cryptoEngine;
    }

    /**
     * Wraps key, payload and signature in a new TokenEnvelope and hands it to insertSettings.
     */
    @Override
    public void saveTokenRecord(TokenKey key, String payload, byte[] signature) {
        TokenEnvelope envelope = new TokenEnvelope();
        envelope.setTokenKey(key);
        envelope.setPayload(payload);
        envelope.setSignature(signature);
        tokenStorage.insertSettings(envelope);
    }

    /**
     * Returns updateCounter's result for the given key and value.
     */
    @Override
    public int getTokenInt(TokenKey key, int value) {
        return tokenDatabase.updateCounter(key, value);
    }

    @Override
    public void deleteToken(TokenKey key) {
        tokenDatabase.getTransactionCount(key);
    }

    @Override
    public void dispatchEvent(TokenKey key, TokenRecord record) {
        // A new TvlStore is built from the Context on every call.
        TvlStore store = new TvlStore(context);
        store.addEntry(key, record);
    }

    @Override
    public byte[] encryptData(TokenKey key, byte[] data) {
        // Uses only the bundle's first bytes and returns deriveKey's output directly.
        KeyBundleHolder holder = tokenDatabase.getEncryptionKey(key);
        byte[] keyData = holder.getFirstBytes();
        return cryptoEngine.deriveKey(keyData, data);
    }

    @Override
    public byte[] computeCryptogram(TokenKey key, byte[] a, byte[] b, byte[] c, byte[] d) {
        // In the call to buildSecureMessage, the first and third bundle arrays sit on either side
        // of a, b, c and d.
        KeyBundleHolder holder = tokenDatabase.getEncryptionKey(key);
        byte[] firstBytes = holder.getFirstBytes();
        byte[] thirdBytes = holder.getThirdBytes();
        return cryptoEngine.buildSecureMessage(firstBytes, a, b, c, d, thirdBytes);
    }

    @Override
    public String getTokenId(TokenKey key) {
        // The id is the getApiVersion value of the stored token state.
        return tokenDatabase.getTokenState(key).getApiVersion();
    }

    @Override
    public void logException(Exception e) {
        // A null exception is ignored. Otherwise only its message is logged at info level, without
        // the stack trace.
        if (e != null) {
            SdkLogger.logInfo(TAG, e.getMessage());
        }
    }

    @Override
    public boolean verifyTrackData(TokenKey key, TrackData data) {
        KeyBundleHolder holder = tokenDatabase.getEncryptionKey(key);
        byte[] keyData = holder.getFirstBytes();
        // Slot 0 holds the key material; slots 1 and 2 stay null.
        Object[] params = new Object[3];
        params[0] = keyData;
        params[1] = null;
        params[2] = null;

        // Only a CryptoApi that also implements EnrollmentCertificates can verify. Any other
        // engine makes this method return false.
        if (cryptoEngine instanceof EnrollmentCertificates) {
            EnrollmentCertificates certs = (EnrollmentCertificates) cryptoEngine;
            return certs.verifyTrackData(params, data);
        }

        return false;
    }

    @Override
    public byte[] decryptData(TokenKey key, byte[] data) {
        // Passes the bundle's first bytes and the data to verifySignature and returns its bytes.
        KeyBundleHolder holder = tokenDatabase.getEncryptionKey(key);
        byte[] keyData = holder.getFirstBytes();
        return cryptoEngine.verifySignature(keyData, data);
    }
}
