/*
 * Declares the settings store contract: paired getters and setters for single values such as a
 * token key, an update time, lifecycle state and session data, plus byte blobs addressed by
 * StorageKey and an IdStore-to-String map. SqliteSettingsStorage implements it over one database
 * row.
 */
package com.pelvinex.cbp.sdk.storage;

import com.pelvinex.cbp.sdk.facade.data.CVMPriority;
import com.pelvinex.cbp.sdk.facade.data.IdStore;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;
import com.pelvinex.cbp.sdk.token.model.SessionData;
import com.pelvinex.cbp.sdk.token.model.StorageKey;

import java.util.HashMap;

public interface SettingsStorage {
    boolean saveTokenKey(TokenKey tokenKey);
    TokenKey getTokenKey();
    long getLastUpdateTime();
    void setLastUpdateTime(long timestamp);
    String getSettingsValue();
    void setSettingsValue(String value);
    SessionData getSettings();
    void setLifecycleState(int value);
    int getLifecycleState();
    String getSessionKey();
    void setSessionKey(String value);
    boolean saveBlob(byte[] data, StorageKey key);
    byte[] getBlob(StorageKey key);
    void setSecureValue(String value);
    /**
     * Takes an optional challenge; in SqliteSettingsStorage a null challenge selects the plain
     * encryption call.
     */
    void encryptAndStore(String value, byte[] challenge);
    void setEncryptedBytes(byte[] value);
    String getSecureValue();
    boolean saveIds(HashMap<IdStore, String> ids);
    HashMap<IdStore, String> getIds();
    boolean hasEncryptedData();
    boolean saveCvmPriority(CVMPriority priority);
    CVMPriority getCvmPriority();
}
