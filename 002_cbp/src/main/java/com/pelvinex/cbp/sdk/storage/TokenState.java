/*
 * Declares the per-token state object. It covers a numeric lifecycle state, active and default
 * flags, display data such as name and PAN suffix, CVM mode, an attempt count, identifiers and
 * encrypted data. It also declares checks that compare its stored values with values supplied by
 * the caller.
 */
package com.pelvinex.cbp.sdk.storage;

import com.pelvinex.cbp.external.common.IwkEncryptedData;
import com.pelvinex.cbp.sdk.facade.data.CvmMode;
import com.pelvinex.cbp.sdk.facade.data.IdStore;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;
import com.pelvinex.cbp.sdk.token.model.CryptoKeyNames;
import com.pelvinex.cbp.sdk.model2.Counter;
import com.pelvinex.cbp.sdk.model2.TokenRecord;

import java.util.HashMap;

/**
 * TvlStore and TokenManager import com.pelvinex.cbp.sdk.model2.TokenState, a separate type, not
 * this interface.
 */
public interface TokenState {
    int getState();

    void setState(int state);

    long getLastUpdate();

    boolean isPersonalized();

    IwkEncryptedData getEncryptedData();

    boolean storeEncryptedData(IwkEncryptedData encryptedData);

    TokenKey getTokenKey();

    /**
     * Tests whether this state belongs to the given TokenKey.
     */
    boolean matchesKey(TokenKey tokenKey);

    void setPanSuffix(String panSuffix);

    String getPanSuffix();

    long getCreatedAt();

    void setCreatedAt(long createdAt);

    String getDisplayName();

    void setDisplayName(String displayName);

    CvmMode getCvmMode();

    void setCvmMode(CvmMode cvmMode);

    boolean isDefault();

    void setDefault(boolean isDefault);

    void setAttempts(int attempts);

    int getAttempts();

    TokenRecord getStorage();

    /**
     * Both verifyBlob and encrypt pick their target by a CryptoKeyNames value.
     */
    boolean verifyBlob(byte[] blob, CryptoKeyNames column);

    String getReference();

    void setReference(String reference);

    byte[] encrypt(CryptoKeyNames column);

    boolean isActive();

    void setActive(boolean active);

    Counter getPolicy();

    /**
     * Takes a map keyed by IdStore and reports the outcome as a boolean.
     */
    boolean updateIdentifiers(HashMap<IdStore, String> identifiers);

    HashMap<IdStore, String> getIdentifiers();

    /**
     * Returns only a boolean match result for the supplied strings and number.
     */
    boolean matchesCredentials(String first, String second, long number, String third);

    boolean matchesCounters(String value, long first, long second, int count);
}
