/*
 * Backs a CardSession with storage and crypto. Records and TVL entries are written through stores
 * built on the Android Context, while counters and token state come from the TokenManager. Each
 * crypto call takes the first part of the token's KeyMaterial from getTokenPolicy as the seed for
 * the CryptoEngine, fetching the policy again every time.
 */
package com.pelvinex.cbp.sdk.apdu;

import android.content.Context;

import com.pelvinex.cbp.cryptoapi.spi.CardDataProvider;
import com.pelvinex.cbp.external.common.TrackData;
import com.pelvinex.cbp.sdk.SdkLogger;
import com.pelvinex.cbp.sdk.crypto.CryptoEngine;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;
import com.pelvinex.cbp.sdk.storage.DataGroupStore;
import com.pelvinex.cbp.sdk.storage.SettingsDao;
import com.pelvinex.cbp.sdk.storage.TokenManager;
import com.pelvinex.cbp.sdk.storage.TvlStore;
import com.pelvinex.cbp.sdk.keys.KeyMaterial;
import com.pelvinex.cbp.sdk.model2.TokenState;
import com.pelvinex.cbp.sdk.model2.TokenPayload;
import com.pelvinex.cbp.sdk.tvl.TvlRecord;

public class TokenHandlerImpl implements CardSession {

    /**
     * Uses the interface's simple name, so log entries are tagged CardSession rather than with
     * this class.
     */
    private static final String TAG = CardSession.class.getSimpleName();
    private SettingsDao tokenStore;
    private TokenManager cardService;
    private Context context;
    private CryptoEngine cryptoProvider;

    public TokenHandlerImpl(Context context, TokenManager cardService, CryptoEngine cryptoProvider) {
        this.context = context;
        // One DataGroupStore is built per handler and reused by storeRecord, whereas dispatchEvent
        // builds a new TvlStore on each call.
        this.tokenStore = new DataGroupStore(this.context);
        this.cardService = cardService;
        this.cryptoProvider = cryptoProvider;
    }

    @Override
    public void storeRecord(TokenKey tokenKey, String label, byte[] payload) {
        TokenPayload data = new TokenPayload();
        data.setTokenKey(tokenKey);
        data.setLabel(label);
        data.setPayload(payload);
        this.tokenStore.insertSettings(data);
    }

    @Override
    public int readCounter(TokenKey tokenKey, int recordId) {
        return this.cardService.updateVersion(tokenKey, recordId);
    }

    @Override
    public void verifyKey(TokenKey tokenKey) {
        // The count returned by getAttemptCount is discarded; this method only makes the call.
        this.cardService.getAttemptCount(tokenKey);
    }

    @Override
    public void dispatchEvent(TokenKey tokenKey, TvlRecord entry) {
        TvlStore tvlStore = new TvlStore(this.context);
        tvlStore.saveTvl(tokenKey, entry);
    }

    @Override
    public byte[] encryptData(TokenKey tokenKey, byte[] data) {
        KeyMaterial policy = this.cardService.getTokenPolicy(tokenKey);
        // A null policy from getTokenPolicy throws NullPointerException here, as it does in the
        // other crypto methods.
        byte[] seedData = policy.getFirst();
        return this.cryptoProvider.transform(seedData, data);
    }

    @Override
    public byte[] decryptData(TokenKey tokenKey, byte[] data) {
        KeyMaterial policy = this.cardService.getTokenPolicy(tokenKey);
        byte[] seedData = policy.getFirst();
        // Returns computeMac over the data with the policy seed, where encryptData calls transform
        // instead.
        return this.cryptoProvider.computeMac(seedData, data);
    }

    @Override
    public String getTokenReference(TokenKey tokenKey) {
        TokenState state = this.cardService.loadTokenState(tokenKey);
        // Returns the API of the loaded state.
        return state.getApi();
    }

    @Override
    public void logError(Exception e) {
        // A null exception is ignored. A non-null one without a message passes null on to
        // SdkLogger.
        if (e != null) {
            SdkLogger.error(TAG, e.getMessage());
        }
    }

    @Override
    public boolean processTrackData(TokenKey tokenKey, TrackData trackData) {
        KeyMaterial policy = this.cardService.getTokenPolicy(tokenKey);
        byte[] seedData = policy.getFirst();
        // Only slot 0 is filled, with the seed, so slots 1 and 2 reach validateTrackData as null.
        Object[] sharedSubstrate = new Object[3];
        sharedSubstrate[0] = seedData;
        // If the CryptoEngine is not also a CardDataProvider, the result is false, although
        // getTokenPolicy has already been called.
        if (this.cryptoProvider instanceof CardDataProvider) {
            return ((CardDataProvider) this.cryptoProvider).validateTrackData(sharedSubstrate, trackData);
        }

        return false;
    }
}
