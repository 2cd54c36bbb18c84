/*
 * Persists one settings row through DatabaseHelper and exposes it as a TokenRecord: token
 * metadata, counters, timestamps, verification mode, flags, identifiers and stored assertion
 * blobs. Every getter runs the same single-row query, reads the first cursor row and falls back to
 * a default (-1, null, false or an empty object) when no row comes back. Every write goes through
 * saveValues, which updates that row or inserts it when nothing was updated. Table and column
 * names are built at run time by decodeString from encodedData, so the reading and writing side of
 * a column must pass the same decodeString arguments. Token metadata is serialized with
 * TokenMetadata and encrypted under APP_STORAGE_KEY as one blob, so its setters read, change and
 * rewrite the whole record.
 */
package com.pelvinex.cbp.sdk.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.pelvinex.cbp.external.common.IwkEncryptedData;
import com.pelvinex.cbp.sdk.Log;
import com.pelvinex.cbp.sdk.crypto.CryptoEngine;
import com.pelvinex.cbp.sdk.token.model.CryptoKeyNames;
import com.pelvinex.cbp.sdk.dao.model.TokenMetadata;
import com.pelvinex.cbp.sdk.dao.model.TokenSequence;
import com.pelvinex.cbp.sdk.util.CommonUtils;
import com.pelvinex.cbp.sdk.facade.data.CvmMode;
import com.pelvinex.cbp.sdk.facade.data.IdStore;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;
import com.pelvinex.cbp.sdk.facade.data.VerifyingEntity;
import com.pelvinex.cbp.sdk.facade.data.VerifyingType;
import com.pelvinex.cbp.bridge.CryptoBridge;
import com.pelvinex.cbp.crypto.CryptoStorage;
import com.pelvinex.cbp.bridge.api.CryptoCipher;

import java.util.HashMap;
import java.util.Set;

import static com.pelvinex.cbp.sdk.crypto.CryptoKeys.APP_STORAGE_KEY;

/**
 * Column values are not cached in fields, so each getter reads the database again and sees the
 * latest saveValues result.
 */
public class SettingsStore implements TokenRecord {

    /**
     * Tag passed to Log.warn when getCvmMode finds a stored mode with a missing part.
     */
    private static final String TAG = SettingsStore.class.getSimpleName();


    private static final String ID_COLUMN = "_id";

    private static final String TABLE_NAME = "tbl_settings";

    /**
     * Created from the application context in the constructor; every query, update and insert in
     * this class goes through it.
     */
    private final DatabaseHelper dbHelper;
    /**
     * Built with the same decodeString arguments as the row selection passed to every query and
     * update.
     */
    private final String lookupKey;
    /**
     * Passed to CryptoBridge.getInstance for each encrypt or decrypt, and to TvlDao when the PIN
     * try counter changes.
     */
    private final Context appContext;

    /**
     * Source table for decodeString: each call starts from a computed position and reads
     * consecutive entries as differences between output bytes, so changing any entry changes every
     * name built from that stretch.
     */
    private static final byte[] encodedData = {
            83,104,8,-46,-3,-1,-3,-15,-1,19,-22,4,3,5,-10,14,-3,-4,-19,22,
            -25,21,-18,3,4,-6,6,7,-22,10,-5,7,11,-6,13,-7,-10,12,-2,-11,
            6,0,-11,4,67,-30,28,-18,11,-24,24,-22,-3,9,-14,-7,6,10,-23,25,
            -3,-9,-10,1,3,10,-14,8,-11,4,-6,2,1,-9,11,-21,-2,18,-20,-2,
            1,19,-18,10,-14,8,-7,10,-30,-20,18,-2,0,-19,13,68,-87,20,-12,-10,15,-15,82,-79,-2,
            -6,83,-84,13,-16,83,-71,-10,-4,81,-55,-16,-14,8,2,-20,15,-6,6,33,
            -42,-7,10,-12,-6,88,-66,-14,9,52,-65,-4,81,-55,-16,-14,8,2,-20,15,
            -6,6,18,-38,8,10,13,-8,6,1,-18,20,-5,1,-18,13,-20,8,13,-22,-6,
            8,10,-2,-18,12,5,-3,5,-11,4,-10,-9,12,-10,2,0,0,7,-10,-7,-20,
            8,13,-7,-10,-7,10,-12,-6,-3,-1,-3,-15,-1,19,-22,4,3,5,-10,14,-3,
            -4,-19,22,-25,21,-18,3,4,-6,6,7,-18,10,-14,14,-3,-10,-7,-20,8,
            13,-24,16,-14,8,2,-4,3,0,17,-11,12,-21,13,-16,-1,10,-6,6,-13};

    /**
     * Combined with masks and shifts to form some decodeString arguments; it is never reassigned,
     * so those arguments stay fixed.
     */
    private static int keyMask = 122;

    /**
     * Starts at 1 and is replaced by the value insertRow returns whenever saveValues falls back to
     * an insert.
     */
    private long rowId = 1;

    /**
     * The decodeString call runs before any field it could depend on is set, which works because
     * decodeString reads only static data.
     */
    public SettingsStore(Context appContext) {
        this.lookupKey = decodeString(encodedData[11], encodedData[11] | 33, encodedData[21]);
        this.appContext = appContext;
        this.dbHelper = new DatabaseHelper(appContext);
    }

    @Override
    public boolean saveRecord(final String accessToken,
                              final String expiryTimeStamp,
                              final long issuedTimeStamp,
                              final String refreshToken) {

        // getTokenLimits never returns null, so the stored record is always there to update;
        // fields not set here, such as the provider id and API URL, keep their stored values.
        TokenMetadata record = getTokenLimits();
        record.setAccessToken(accessToken);
        // A null or non-numeric expiry throws NumberFormatException here, before anything is
        // written.
        record.setExpiryTimestamp(Long.parseLong(expiryTimeStamp));
        record.setIssuedTimestamp(issuedTimeStamp);
        record.setRefreshToken(refreshToken);

        // The whole record is re-encrypted, so this one write replaces the complete stored blob.
        ContentValues values = buildValues(record);

        return saveValues(values);
    }

    @Override
    public boolean saveRecordWithCounter(final String atc, long lastSync, long otp, int pin) {
        TokenMetadata record = getTokenLimits();

        if (record == null) {
            record = new TokenMetadata();
        }

        // The atc argument is kept in the record's API URL field and lastSync in its sync
        // timestamp, both inside the encrypted blob.
        record.setApiUrl(atc);
        record.setLastSyncTimestamp(lastSync);

        ContentValues values = buildValues(record);

        // pin and otp go to the plain columns also used by setAtc/getAtc and getTimeStamp, in the
        // same saveValues call as the blob, so all three land in one update.
        values.put(decodeString(encodedData[46] + 1, 190, encodedData[9]), pin);
        values.put(decodeString(keyMask & 31, encodedData[5], encodedData[9]),
                otp);
        return saveValues(values);
    }

    @Override
    public TokenSequence getTokenContext() {
        // Stays null when no row exists, so callers must handle a null sequence.
        TokenSequence sequence = null;
        
        Cursor c = null;
        // The same two columns saveRecordWithCounter writes: the first holds the counter read by
        // getAtc, the second the value read by getTimeStamp.
        String[] columns = {
                decodeString(encodedData[46] + 1, 190, encodedData[9]), 
                decodeString(keyMask & 31, encodedData[5],
                        encodedData[9])
        };

        try {
            c = dbHelper.query(
                    decodeString(encodedData[53], 232, encodedData[41]),
                    columns,
                    decodeString(encodedData[11], encodedData[11] | 33, encodedData[21]),
                    null, null);

            if (c != null && c.moveToFirst()) {
                sequence = new TokenSequence();
                
                int pin = c.getInt(c.getColumnIndex(decodeString(encodedData[46] + 1, 190, encodedData[9])));
                long otp = c.getLong(c.getColumnIndex(decodeString(
                        keyMask & 31,
                        encodedData[5], encodedData[9])));
                // The counter becomes the sequence index and the second column its timestamp.
                sequence.setIndex(pin);
                sequence.setTimestamp(otp);

            }
        } finally {
            CommonUtils.closeCursor(c);
        }
        return sequence;
    }

    @Override
    public void setAtc(int pin) {

        ContentValues values = new ContentValues();
        values.put(decodeString(encodedData[46] + 1, 190, encodedData[9]), pin);
        saveValues(values);
    }

    @Override
    public int getAtc() {
        // -1 marks that no row exists yet; a stored row with a null value reads back as 0 through
        // getInt.
        int counter = -1;

        Cursor c = null;
        String[] columns = {decodeString(encodedData[46] + 1, 190, encodedData[9])};

        try {
            c = dbHelper.query(
                    decodeString(encodedData[53], 232, encodedData[41]),
                    columns,
                    decodeString(encodedData[11], encodedData[11] | 33, encodedData[21]),
                    null, null);

            if (c != null && c.moveToFirst()) {
                counter = c.getInt(c.getColumnIndex(decodeString(encodedData[46] + 1, 190, encodedData[9])));       
            }
        } finally {
            CommonUtils.closeCursor(c);
        }
        return counter;
    }

    @Override
    public long getTimeStamp() {
        // -1 means no row; note this column differs from the one setTimeStamp writes.
        long otp = -1;

        Cursor c = null;
        String[] columns = {decodeString(keyMask & 31, encodedData[5],
                encodedData[9])};

        try {
            c = dbHelper.query(
                    decodeString(encodedData[53], 232, encodedData[41]),
                    columns,
                    decodeString(encodedData[11], encodedData[11] | 33, encodedData[21]),
                    null, null);

            if (c != null && c.moveToFirst()) {
                otp = c.getLong(c.getColumnIndex(decodeString(
                        keyMask & 31, encodedData[5], encodedData[9])));
            }
        } finally {
            CommonUtils.closeCursor(c);
        }
        return otp;
    }

    @Override
    public boolean updateTokenKey(TokenKey tokenKey) {
        // Only the numeric id is persisted; other TokenKey state is not stored here.
        long keyId = tokenKey.getTokenId();
        ContentValues values = new ContentValues();
        values.put(decodeString(encodedData[2], 146, encodedData[63]), keyId);

        return saveValues(values);
    }

    @Override
    public TokenKey getTokenKey() {
        // Returned with id -1 when no row exists, so callers get an object rather than null.
        TokenKey tokenKey = new TokenKey(-1);

        Cursor c = null;
        String[] columns = {decodeString(encodedData[2], 146, encodedData[63])};

        try {
            c = dbHelper.query(
                    decodeString(encodedData[53], 232, encodedData[41]),
                    columns,
                    decodeString(encodedData[11], encodedData[11] | 33, encodedData[21]),
                    null, null);

            if (c != null && c.moveToFirst()) {
                long keyId = c.getLong(c.getColumnIndex(decodeString(encodedData[2], 146, encodedData[63])));
                tokenKey.setTokenId(keyId);
            }
        } finally {
            CommonUtils.closeCursor(c);
        }

        return tokenKey;
    }

    @Override
    public long getLastSyncTime() {
        // -1 means no row exists yet.
        long time = -1;

        Cursor c = null;
        // The column setTimeStamp writes, not the one getTimeStamp reads.
        String[] columns = {decodeString(encodedData[230], -encodedData[135], encodedData[237])};

        try {
            c = dbHelper.query(
                    decodeString(encodedData[53], 232, encodedData[41]),
                    columns,
                    decodeString(encodedData[11], encodedData[11] | 33, encodedData[21]),
                    null, null);

            if (c != null && c.moveToFirst()) {
                time = c.getLong(c.getColumnIndex(decodeString(encodedData[230], -encodedData[135], encodedData[237]))); 

            }
        } finally {
            CommonUtils.closeCursor(c);
        }
        return time;
    }

    @Override
    public void setTimeStamp(long scheme) {
        // Writes the column getLastSyncTime reads; getTimeStamp reads the column filled by
        // saveRecordWithCounter.
        ContentValues values = new ContentValues();
        values.put(decodeString(encodedData[230], -encodedData[135], encodedData[237]), scheme);
        saveValues(values);
    }

    @Override
    public String getDeviceId() {
        // Returns whatever provider id the decrypted record holds; with no row this is the value a
        // fresh TokenMetadata carries.
        TokenMetadata record = getTokenLimits();
        return record.getProviderId();
    }

    @Override
    public void setDeviceId(String providerId) {
        // Read, change, rewrite: the other metadata fields are carried over from the stored blob.
        TokenMetadata record = getTokenLimits();
        record.setProviderId(providerId);
        ContentValues values = buildValues(record);

        saveValues(values);
    }

    @Override
    public void setDeviceName(String signature) {

        CryptoCipher cipher = CryptoBridge.getInstance(appContext);
        // getBytes uses the platform default charset, matched by new String in getDeviceName.
        byte[] data = signature.getBytes();

        byte[] storedData;
        // The key is chosen by whether CryptoStorage data exists now; getDeviceName makes the same
        // test, so a value reads back correctly only while that state is unchanged.
        if(CryptoStorage.dataExists()) {
            storedData = cipher.encrypt(data, APP_STORAGE_KEY);
        } else {
            CryptoCipher mCipher = CryptoBridge.getInstance(appContext);
            storedData = mCipher.encryptWithIwk(data);
        }

        ContentValues values = new ContentValues();
        // This column is shared with storeEncryptedData, getEncryptedData and isPersonalized, so
        // each of those writes replaces the other's value.
        values.put(decodeString(encodedData[26], 163, encodedData[230]), storedData);
        saveValues(values);
    }

    @Override
    public String getDeviceName() {
        // Both stay null when there is no row or the blob is null, so callers get null in either
        // case.
        byte[] signature = null;
        String data = null;

        Cursor c = null;
        String[] columns = {decodeString(encodedData[26], 163, encodedData[230])};

        try {
            c = dbHelper.query(
                    decodeString(encodedData[53], 232, encodedData[41]),
                    columns,
                    decodeString(encodedData[11], encodedData[11] | 33, encodedData[21]),
                    null, null);

            if (c != null && c.moveToFirst()) {
                signature = c.getBlob(c.getColumnIndex(decodeString(encodedData[26], 163, encodedData[230])));

                if (signature != null) {

                    CryptoCipher cipher = CryptoBridge.getInstance(appContext);
                    byte[] clearData;

                    // Mirrors the key choice made in setDeviceName.
                    if(CryptoStorage.dataExists()) {
                        clearData = cipher.decrypt(signature, APP_STORAGE_KEY);
                    } else {

                        CryptoCipher cipherStore = CryptoBridge.getInstance(appContext);
                        clearData = cipherStore.decryptWithIwk(signature);
                    }

                    // Decoded with the platform default charset, the same one setDeviceName
                    // encoded with.
                    data = new String(clearData);
                }
            }
        } finally {
            CommonUtils.closeCursor(c);
        }

        return data;
    }

    @Override
    public boolean isPersonalized() {

        // Only whether a blob is present is checked; nothing is decrypted, so a blob from
        // storeEncryptedData counts too.
        byte[] signature = null;

        Cursor c = null;
        String[] columns = {decodeString(encodedData[26], 163, encodedData[230])};

        try {
            c = dbHelper.query(
                    decodeString(encodedData[53], 232, encodedData[41]),
                    columns,
                    decodeString(encodedData[11], encodedData[11] | 33, encodedData[21]),
                    null, null);

            if (c != null && c.moveToFirst()) {
                signature = c.getBlob(c.getColumnIndex(decodeString(encodedData[26], 163, encodedData[230])));
            }
        } finally {
            CommonUtils.closeCursor(c);
        }

        return (signature != null);
    }

    @Override
    public CvmMode getCvmMode() {
        CvmMode mode = null;

        Cursor c = null;
        // Two text columns hold the enum constant names written by setCvmMode.
        String[] columns = {decodeString(encodedData[27], 181, encodedData[237]),
                decodeString(encodedData[13], 156, encodedData[237])};                                                    

        try {
            c = dbHelper.query(
                    decodeString(encodedData[53], 232, encodedData[41]),
                    columns,
                    decodeString(encodedData[11], encodedData[11] | 33, encodedData[21]),
                    null, null);

            if (c != null && c.moveToFirst()) {

                String verifyingEntityName = c.getString(c.getColumnIndex(decodeString(encodedData[27], 181, encodedData[237]))); 
                                                                                                                    
                String verifyingTypeName = c.getString(c.getColumnIndex(decodeString(encodedData[13], 156, encodedData[237])));

                // A missing or empty name in either column yields a warning and a null mode
                // instead of a partial CvmMode.
                if (verifyingEntityName == null || verifyingTypeName == null || verifyingEntityName.equals("") || verifyingTypeName.equals("")) {
                    Log.warn(TAG, decodeString(keyMask >>> 1, encodedData[0], keyMask & 180));
                } else {
                    // valueOf throws IllegalArgumentException for a name that matches no constant,
                    // so renaming an enum constant breaks reading previously stored modes.
                    VerifyingEntity entity = VerifyingEntity.valueOf(verifyingEntityName);
                    VerifyingType verifyingType = VerifyingType.valueOf(verifyingTypeName);

                    mode = new CvmMode(entity, verifyingType);
                }
            }
        } finally {
            CommonUtils.closeCursor(c);
        }

        return mode;
    }

    @Override
    public void setCvmMode(CvmMode mode) {

        ContentValues values = new ContentValues();

        // Stores name() so that getCvmMode can rebuild the constants with valueOf; mode and both
        // of its parts must be non-null.
        values.put(decodeString(encodedData[27], 181, encodedData[237]), mode.getVerifyingEntity().name());
        values.put(decodeString(encodedData[13], 156, encodedData[237]),
                mode.getVerifyingType().name()); 
                                                        
        saveValues(values);
    }

    @Override
    public boolean isActive() {
        // Built with the same arguments as in setActive, so both name the same column.
        final String column = decodeString(encodedData[53], encodedData[53] | 212, encodedData[237]);
        String[] columns = {column};

        int active = 0;

        Cursor c = null;
        try {
            c = dbHelper.query(
                    decodeString(encodedData[53], 232, encodedData[41]),
                    columns,
                    decodeString(encodedData[11], encodedData[11] | 33, encodedData[21]),
                    null, null);

            if (c != null && c.moveToFirst()) {
                active = c.getInt(c.getColumnIndex(column));                
            }
        } finally {
            CommonUtils.closeCursor(c);
        }

        // The Boolean written by setActive comes back as an integer, and any value above zero
        // counts as active.
        return (active > 0);
    }

    @Override
    public void setActive(boolean active) {
        ContentValues values = new ContentValues();
        final String column = decodeString(encodedData[53], encodedData[53] | 212, encodedData[237]);
        // Stored through ContentValues as a Boolean, which isActive reads back as an integer.
        values.put(column, active);
        saveValues(values);
    }

    // Updates the single settings row and inserts it when no row was updated.
    private boolean saveValues(ContentValues values) {

        // Every write carries this fixed column set to 1, so a row created by the insert fallback
        // always has it.
        values.put(decodeString(encodedData[41], encodedData[41] | 63, encodedData[21]), 1);
        long result;

        // Holding the class lock across update and insert stops two saveValues calls, even from
        // different instances, from both finding no row and each inserting one.
        synchronized (DatabaseHelper.class) {
            result = dbHelper.updateRows(
                    decodeString(encodedData[53], 232, encodedData[41]),
                    values,
                    decodeString(encodedData[11], encodedData[11] | 33, encodedData[21]),
                    null);

            // On insert the new row holds only the columns in this call plus the fixed one; every
            // other column starts empty until its setter runs.
            if (result <= 0) {
                result = dbHelper.insertRow(decodeString(encodedData[53], 232, encodedData[41]), values);
                rowId = result;
            }
        }

        // A result of zero or less from the update or insert counts as failure.
        return (result > 0);
    }

    @Override
    public void setPinTryCounter(int pinTryCounter) {

        ContentValues values = new ContentValues();
        values.put(decodeString(encodedData[11], 43,
                encodedData[27]), pinTryCounter);

        // The counter is saved before the TvlDao call, so it is stored even if that call fails.
        saveValues(values);

        // The same counter value is passed on to TvlDao.deleteTvl after each change.
        TvlDao tvlDao = new TvlDao(appContext);
        tvlDao.deleteTvl(pinTryCounter);            
    }

    @Override
    public int getPinTryCounter() {

        // -1 means no row exists yet.
        int pinTryCounter = -1;

        Cursor c = null;
        String[] columns = {
                decodeString(encodedData[11], 43,
                        encodedData[27])};
        try {
            c = dbHelper.query(
                    decodeString(encodedData[53], 232, encodedData[41]),
                    columns,
                    decodeString(encodedData[11], encodedData[11] | 33, encodedData[21]),
                    null, null);

            if (c != null && c.moveToFirst()) {
                pinTryCounter = c.getInt(c.getColumnIndex(
                        decodeString(encodedData[11], 43, encodedData[27])));           
            }
        } finally {
            CommonUtils.closeCursor(c);
        }

        return pinTryCounter;
    }

    @Override
    public String getPanSuffix() {
        // Stays null when there is no row or the column is empty.
        String panSuffix = null;

        Cursor c = null;
        String[] columns = {decodeString(encodedData[2], encodedData[2] | 163, encodedData[100])};                            

        try {
            c = dbHelper.query(
                    decodeString(encodedData[53], 232, encodedData[41]),
                    columns,
                    decodeString(encodedData[11], encodedData[11] | 33, encodedData[21]),
                    null, null);

            if (c != null && c.moveToFirst()) {
                panSuffix = c.getString(c.getColumnIndex(decodeString(encodedData[2], encodedData[2] | 163, encodedData[100])));

            }
        } finally {
            CommonUtils.closeCursor(c);
        }
        return panSuffix;
    }

    @Override
    public void setPanSuffix(String panSuffix) {
        ContentValues values = new ContentValues();
        values.put(decodeString(encodedData[2], encodedData[2] | 163, encodedData[100]), panSuffix);
        saveValues(values);
    }

    @Override
    public void setRegistered(boolean registered) {
        ContentValues values = new ContentValues();
        // Stored as a Boolean; isRegistered reads it back as an integer.
        values.put(decodeString(encodedData[2], encodedData[2] | 19, encodedData[41]), registered);
        saveValues(values);
    }

    @Override
    public boolean isRegistered() {
        // 0 is the default, so a missing row reads as not registered.
        int registered = 0;        

        Cursor c = null;
        String[] columns = {decodeString(encodedData[2], encodedData[2] | 19, encodedData[41])};        

        try {
            c = dbHelper.query(
                    decodeString(encodedData[53], 232, encodedData[41]),
                    columns,
                    decodeString(encodedData[11], encodedData[11] | 33, encodedData[21]),
                    null, null);

            if (c != null && c.moveToFirst()) {
                registered = c.getInt(c.getColumnIndex(decodeString(encodedData[2], encodedData[2] | 19, encodedData[41])));             
            }
        } finally {
            CommonUtils.closeCursor(c);
        }

        return (registered > 0);
    }

    @Override
    public TokenMetadata getTokenLimits() {
        // Stays null unless a blob is found and decrypted.
        TokenMetadata record = null;
        byte[] data = null;

        Cursor c = null;
        String[] columns = {decodeString(encodedData[37], 49, encodedData[77]), 
        };

        try {
            c = dbHelper.query(
                    decodeString(encodedData[53], 232, encodedData[41]),
                    columns,
                    decodeString(encodedData[11], encodedData[11] | 33, encodedData[21]),
                    null, null);

            if (c != null && c.moveToFirst()) {
                data = c.getBlob(c.getColumnIndex(decodeString(encodedData[37], 49,
                        encodedData[77])));

                if (data != null) {

                    CryptoCipher cipher = CryptoBridge.getInstance(appContext);
                    // The blob is always decrypted with APP_STORAGE_KEY, the key buildValues
                    // encrypts with.
                    byte[] clearData = cipher.decrypt(data, APP_STORAGE_KEY);
                    record = TokenMetadata.fromBytes(clearData);
                }
            }
        } finally {
            CommonUtils.closeCursor(c);
        }

        // Never returns null: with no row, a null blob or no parsed record, callers get a fresh
        // TokenMetadata, which saveRecord and setDeviceId rely on.
        return (record != null) ? record : new TokenMetadata();
    }

    private ContentValues buildValues(TokenMetadata record) {

        // Serializes the whole record and encrypts it with APP_STORAGE_KEY, the inverse of the
        // decrypt step in getTokenLimits.
        byte[] data = record.toBytes();

        CryptoCipher cipher = CryptoBridge.getInstance(appContext);
        byte[] storedData = cipher.encrypt(data, APP_STORAGE_KEY);

        ContentValues values = new ContentValues();
        values.put(decodeString(encodedData[37], 49, encodedData[77]), storedData);                                    

        return values;
    }

    @Override
    public boolean authenticate(byte[] newAssertion, CryptoKeyNames assertionType) {

        
        ContentValues values = new ContentValues();
        // The column is named by assertionType, and the bytes are stored as given, with no
        // encryption in this class.
        values.put(assertionType.getName(), newAssertion);                             

        return saveValues(values);
    }

    @Override
    public byte[] sign(CryptoKeyNames assertionType) {
        // Returns null when no row exists or the column is empty; the bytes come back exactly as
        // authenticate stored them.
        byte[] assertion = null;

        Cursor c = null;
        String column = assertionType.getName();
        String[] columns = {column};

        try {
            c = dbHelper.query(
                    decodeString(encodedData[53], 232, encodedData[41]),
                    columns,
                    decodeString(encodedData[11], encodedData[11] | 33, encodedData[21]),
                    null, null);

            if (c != null && c.moveToFirst()) {
                assertion = c.getBlob(c.getColumnIndex(column));            
            }
        } finally {
            CommonUtils.closeCursor(c);
        }
        return assertion;
    }


    @Override
    public boolean storeIdentifiers(HashMap<IdStore, String> identifiers) {
        // Read once before the loop, so every key is judged against the stored state, not against
        // values added in this call.
        HashMap<IdStore, String> existingIds = getIdentifiers();

        boolean validKey = false;
        ContentValues values = new ContentValues();

        Set<IdStore> keySet = identifiers.keySet();
        for (IdStore store : keySet) {

            boolean containsKey = existingIds.containsKey(store);
            String existingValue = existingIds.get(store);

            // A key may be written if its store allows override, if no row exists yet
            // (getIdentifiers then returns an empty map), or if it is stored with a null value;
            // e.g. a row with API_KEY set and CLIENT_WALLET_ACCOUNT_ID null lets only the wallet
            // id through when neither store allows override.
            boolean validWrite = store.canOverride() || existingIds.size() == 0 || (containsKey && existingValue == null);

            if (validWrite) {
                validKey = true;
                // store.name() is used as the column name, while getIdentifiers reads DbStrings
                // constants, so the two must name the same columns.
                values.put(store.name(), identifiers.get(store));
            }
        }

        // When no key was writable, the database is not touched and false is returned.
        if (validKey) {
            return saveValues(values);
        }

        return false;
    }

    @Override
    public HashMap<IdStore, String> getIdentifiers() {
        // Left empty when there is no row; once a row exists, all four keys are put, even with
        // null values.
        HashMap<IdStore, String> identifiers = new HashMap<>();

        Cursor c = null;
        String[] columns = {DbStrings.SettingsTable.SettingsColumns.apiKeyId,
                DbStrings.SettingsTable.SettingsColumns.clientWalletAccountId,
                DbStrings.SettingsTable.SettingsColumns.vClientAppId,
                DbStrings.SettingsTable.SettingsColumns.vClientId};

        try {
            c = dbHelper.query(
                    decodeString(encodedData[53], 232, encodedData[41]),
                    columns,
                    decodeString(encodedData[11], encodedData[11] | 33, encodedData[21]),
                    null, null);

            if (c != null && c.moveToFirst()) {

                String apiId = c.getString(c.getColumnIndex(DbStrings.SettingsTable.SettingsColumns.apiKeyId));
                String walletId = c.getString(c.getColumnIndex(DbStrings.SettingsTable.SettingsColumns.clientWalletAccountId));
                String serviceId = c.getString(c.getColumnIndex(DbStrings.SettingsTable.SettingsColumns.vClientAppId));
                String clientId = c.getString(c.getColumnIndex(DbStrings.SettingsTable.SettingsColumns.vClientId));

                identifiers.put(IdStore.API_KEY, apiId);
                identifiers.put(IdStore.CLIENT_WALLET_ACCOUNT_ID, walletId);
                identifiers.put(IdStore.V_CLIENT_APP_ID, serviceId);
                identifiers.put(IdStore.V_CLIENT_ID, clientId);
            }
        } finally {
            CommonUtils.closeCursor(c);
        }

        return identifiers;
    }

    @Override
    public boolean storeEncryptedData(IwkEncryptedData data) {
        ContentValues values = new ContentValues();
        // The device id goes into the column setDeviceName also writes, replacing any encrypted
        // name stored there.
        values.put(DbStrings.SettingsTable.SettingsColumns.secondaryIdName, data.getSdkAssertion());
        values.put(DbStrings.SettingsTable.SettingsColumns.primaryIdName, data.getMaAssertion());
        values.put(decodeString(encodedData[26], 163, encodedData[230]), data.getDeviceId());

        return saveValues(values);
    }

    @Override
    public IwkEncryptedData getEncryptedData() {
        // With no row, the returned object has none of its three fields set.
        IwkEncryptedData data = new IwkEncryptedData();

        Cursor c = null;
        String[] columns = {
                DbStrings.SettingsTable.SettingsColumns.secondaryIdName,         
                DbStrings.SettingsTable.SettingsColumns.primaryIdName,           
                decodeString(encodedData[26], 163, encodedData[230])};             
        try {
            c = dbHelper.query(
                    decodeString(encodedData[53], 232, encodedData[41]),
                    columns,
                    decodeString(encodedData[11], encodedData[11] | 33, encodedData[21]),
                    null, null);

            if (c != null && c.moveToFirst()) {
                byte[] sdkAssertion = c.getBlob(c.getColumnIndex(DbStrings.SettingsTable.SettingsColumns.secondaryIdName));        
                byte[] maAssertion = c.getBlob(c.getColumnIndex(DbStrings.SettingsTable.SettingsColumns.primaryIdName));            
                byte[] deviceId = c.getBlob(c.getColumnIndex(decodeString(encodedData[26], 163, encodedData[230])));  

                data.setSdkAssertion(sdkAssertion);
                data.setMaAssertion(maAssertion);
                data.setDeviceId(deviceId);
            }
        } finally {
            CommonUtils.closeCursor(c);
        }

        return data;
    }

    // Decodes a string from the encoded table: each next character is the previous one minus the table entry minus one.
    private static String decodeString(int length, int index, int seed) {
        // Table reading starts at entry index+5: index is raised by 4 here and by 1 again before
        // each read.
        index += 4;
        // The first output byte is 116 minus seed; for example, seed 10 gives 106.
        int current = 116 - seed;
        byte[] table = encodedData;
        // The output always holds length+3 bytes.
        length += 3;
        int position = 0;
        byte[] result = new byte[length];
        int previous = 0;
        int delta = 0;
        boolean emit;
        if (table == null) {
            previous = length;
            delta = current;
            emit = false;
        } else {
            emit = true;
        }
        while (true) {
            if (emit) {
                // The cast keeps only the low 8 bits, so values outside the byte range wrap.
                result[position++] = (byte) current;
                if (position == length) {
                    // new String(byte[], int) turns each byte into one char with high byte 0, and
                    // intern returns a shared instance, so repeated calls yield the same String
                    // object.
                    return new String(result, 0).intern();
                }
                previous = current;
                index++;
                delta = table[index];
                emit = false;
                continue;
            }
            // With previous 106 and a table entry of 3, the next byte is 102.
            current = previous - delta - 1;
            emit = true;
        }
    }

}
