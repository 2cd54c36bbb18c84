/*
 * Declares the contract for a record of token and device state. It covers device id, name and app
 * UUID, timestamps and sync time, an ATC counter, CVM mode, active and registered flags, a PIN try
 * counter, PAN suffix, an identifier map and encrypted data, plus authenticate and sign operations
 * that take CryptoKeyNames values. TvlDao uses a SettingsStore through this interface and reads
 * only getPinTryCounter from it.
 */
package com.pelvinex.cbp.sdk.storage;

import com.pelvinex.cbp.external.common.IwkEncryptedData;
import com.pelvinex.cbp.sdk.token.model.CryptoKeyNames;
import com.pelvinex.cbp.sdk.dao.model.TokenMetadata;
import com.pelvinex.cbp.sdk.dao.model.TokenSequence;
import com.pelvinex.cbp.sdk.facade.data.CvmMode;
import com.pelvinex.cbp.sdk.facade.data.IdStore;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;

import java.util.HashMap;

public interface TokenRecord {

    /**
     * Saves device id, app UUID, timestamp and PAN suffix in one call and reports the outcome as a
     * boolean.
     */
    boolean saveRecord(String deviceId, String appUuid, long timeStamp, String panSuffix);

    /**
     * Counter variant that takes a long and an int ATC alongside the device id and timestamp.
     */
    boolean saveRecordWithCounter(String deviceId, long timeStamp, long avr, int atc);

    void setAtc(int atc);

    int getAtc();

    long getTimeStamp();

    TokenSequence getTokenContext();

    boolean updateTokenKey(TokenKey tokenKey);

    TokenKey getTokenKey();

    long getLastSyncTime();

    void setTimeStamp(long timeStamp);

    String getDeviceId();

    void setDeviceId(String deviceId);

    CvmMode getCvmMode();

    void setCvmMode(CvmMode cvmMode);

    boolean isActive();

    void setActive(boolean active);

    TokenMetadata getTokenLimits();

    /**
     * TvlDao.trimEntries compares the getter's value with a token's stored entry count to decide
     * whether to delete.
     */
    void setPinTryCounter(int count);

    int getPinTryCounter();

    String getPanSuffix();

    void setPanSuffix(String panSuffix);

    void setRegistered(boolean isReady);

    boolean isRegistered();

    /**
     * Takes raw PIN bytes together with a CryptoKeyNames argument and returns a boolean.
     */
    boolean authenticate(byte[] pinData, CryptoKeyNames authData);

    byte[] sign(CryptoKeyNames plaintext);

    void setDeviceName(String deviceName);

    String getDeviceName();

    boolean storeIdentifiers(HashMap<IdStore, String> idMap);

    HashMap<IdStore, String> getIdentifiers();

    boolean storeEncryptedData(IwkEncryptedData encrypted);

    IwkEncryptedData getEncryptedData();

    boolean isPersonalized();

}
