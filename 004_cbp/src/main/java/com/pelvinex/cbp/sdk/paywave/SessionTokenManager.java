/*
 * Carries out ApduChannel requests by passing them to storage and crypto collaborators. Card keys
 * come from tokenStore and feed cryptoProvider for MACs, signature checks, track verification and
 * cryptogram derivation. Command/response data goes to a DataGroupStore created from the
 * constructor's context, and token entries go to a new TvlStoreImpl on each call. Log output is
 * tagged with the interface's simple name rather than this class's.
 */
package com.pelvinex.cbp.sdk.paywave;

import android.content.Context;

import com.pelvinex.cbp.external.common.TrackData;
import com.pelvinex.cbp.keystore.api.EnrollmentCertificates;
import com.pelvinex.cbp.sdk.SdkLogger;
import com.pelvinex.cbp.sdk.crypto.CryptoProvider;
import com.pelvinex.cbp.sdk.token.TokenEntry;
import com.pelvinex.cbp.sdk.storage.SettingsDao;
import com.pelvinex.cbp.sdk.storage.DataGroupStore;
import com.pelvinex.cbp.sdk.storage.TokenStorage;
import com.pelvinex.cbp.sdk.storage.TvlStoreImpl;
import com.pelvinex.cbp.sdk.model2.TokenPayload;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;
import com.pelvinex.cbp.sdk.keys.CardKeys;

public class SessionTokenManager implements ApduChannel {

    private static final String LOG_TAG = ApduChannel.class.getSimpleName();
    private SettingsDao keyStorage;
    private TokenStorage tokenStore;
    private Context context;
    private CryptoProvider cryptoProvider;

    public SessionTokenManager(Context context, TokenStorage tokenStore, CryptoProvider cryptoProvider) {
        this.context = context;
        this.keyStorage = new DataGroupStore(this.context);
        this.tokenStore = tokenStore;
        this.cryptoProvider = cryptoProvider;
    }

    @Override
    public void saveData(TokenKey tokenKey, String command, byte[] responseData) {
        // Bundles the key, command and response into one TokenPayload for insertSettings.
        TokenPayload token = new TokenPayload(tokenKey, command, responseData);
        keyStorage.insertSettings(token);
    }

    @Override
    public int getIntValue(TokenKey tokenKey, int execution) {
        // Despite being a getter, this calls updateTokenStatus with the execution value and
        // returns its result.
        return tokenStore.updateTokenStatus(tokenKey, execution);
    }

    @Override
    public void deleteToken(TokenKey tokenKey) {
        tokenStore.deleteToken(tokenKey);
    }

    @Override
    public void execute(TokenKey tokenKey, TokenEntry entry) {
        // A fresh TvlStoreImpl is built from the stored context on every call.
        new TvlStoreImpl(context).insert(tokenKey, entry);
    }

    @Override
    public byte[] encrypt(TokenKey tokenKey, byte[] input) {
        byte[] keysOne = tokenStore.getTokenCardKeys(tokenKey).getCardKey();
        // The result is cryptoProvider's MAC of input computed under the token's card key.
        return cryptoProvider.computeMac(context, keysOne, input);
    }

    @Override
    public byte[] decrypt(TokenKey tokenKey, byte[] input) {
        byte[] keysOne = tokenStore.getTokenCardKeys(tokenKey).getCardKey();
        // The result is cryptoProvider's verifySignature output for input under the same card key.
        return cryptoProvider.verifySignature(context, keysOne, input);
    }

    @Override
    public String getTokenString(TokenKey key) {
        return tokenStore.getTokenMetadata(key).getApi();
    }

    @Override
    public void logError(Exception ex) {
        // A null exception is ignored, and otherwise only its message is logged.
        if (ex != null)
            SdkLogger.error(LOG_TAG, ex.getMessage());
    }

    @Override
    public boolean verifyTrack(TokenKey tokenKey, TrackData trackData) {
        boolean status = false;
        byte[] keysOne = tokenStore.getTokenCardKeys(tokenKey).getCardKey();
        // The card key goes in slot 0 and the other two slots stay null when passed to
        // verifyTrackData.
        Object[] obj = {keysOne, null, null};
        // Only an EnrollmentCertificates can verify track data; with any other provider this always
        // returns false.
        if (this.cryptoProvider instanceof EnrollmentCertificates) {
            status = ((EnrollmentCertificates) this.cryptoProvider).verifyTrackData(obj, trackData);
        }
        return status;
    }

    @Override
    public byte[] generateCryptogram(TokenKey tokenKey, byte[] tlvs, byte[] ac, byte[] sourceData, byte[] credentialId) {
        CardKeys keysOne = tokenStore.getTokenCardKeys(tokenKey);
        byte[] keyIV = keysOne.getCardKey();
        byte[] sessionIV = keysOne.getCardMacKey();
        // The card key and card MAC key are passed in the keyIV and sessionIV positions, and the
        // derived bytes are returned unchanged.
        byte[] cryptogram = cryptoProvider.deriveSessionKeys(context, keyIV, tlvs, ac, sourceData, credentialId, sessionIV);
        return cryptogram;
    }
}
