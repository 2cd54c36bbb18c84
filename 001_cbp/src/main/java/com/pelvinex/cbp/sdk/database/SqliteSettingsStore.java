/*
 * Keeps SDK settings in one table of a local database, reading and writing the rows matched by a
 * fixed selection so each value acts as a column of a single settings record. Each getter runs a
 * one-column query, takes the first row, and falls back to a default (-1, null or an empty
 * payload) when none matches. Each setter fills ContentValues and hands them to insertValues,
 * which updates the matched row or inserts one when nothing was updated. The secret and the
 * settings payload are encrypted through CryptoProvider on write and decrypted with the storage
 * key on read, and table and column names come from the class's own decodeString.
 */
package com.pelvinex.cbp.sdk.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.pelvinex.cbp.crypto.CryptoProvider;
import com.pelvinex.cbp.sdk.crypto.CryptoApi;
import com.pelvinex.cbp.sdk.crypto.CryptoConstants;
import com.pelvinex.cbp.sdk.database.util.SdkUtils;
import com.pelvinex.cbp.sdk.facade.data.IdStore;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;
import com.pelvinex.cbp.sdk.facade.util.UtilityFunctions;
import com.pelvinex.cbp.sdk.token.model.CryptoKeyNames;
import com.pelvinex.cbp.sdk.token.model.TokenPayload;

import java.util.HashMap;

public class SqliteSettingsStore implements SettingsStore {
	

	/**
     * The constant TABLE_NAME.
     */
    private final static String TABLE_NAME = "tbl_settings";

    /**
     * The constant ID_COLUMN.
     */
    private final static String ID_COLUMN = "_id";
    /**
     * Where clause built once per instance and passed to every query and update, so all reads and
     * writes address the same rows.
     */
    private final String selection = decodeString(47, -encodedBytes[98], -encodedBytes[6]);
    
    private final Context context;
    /**
     * Each instance creates its own DatabaseHelper, but writes are still serialized through the
     * shared lock on DatabaseHelper.class in insertValues.
     */
    private final DatabaseHelper database;
    
    private static final String TAG = SqliteSettingsStore.class.getSimpleName();
    
    public SqliteSettingsStore(Context context) {

    	this.context = context;
        this.database = new DatabaseHelper(context);
    }
    
    @Override
    public boolean insertTokenKey(TokenKey tokenKey) {
    	
    	if(tokenKey!=null) {
    		long tokenId = tokenKey.getTokenId();
    		ContentValues tokenIdValue = new ContentValues();
            tokenIdValue.put(decodeString(-encodedBytes[93], encodedBytes[3], -encodedBytes[4]), tokenId);
            return insertValues(tokenIdValue);
    		
    	}
    	return false;
    }
    
    @Override
	public TokenKey getTokenKey() {
    	
    	TokenKey tokenKey = new TokenKey(-1L);
    	
    	Cursor cursor = null;
        String dbEntryKey = decodeString(-encodedBytes[93], encodedBytes[3], -encodedBytes[4]);
        String[] projection = {dbEntryKey};

        try {
            cursor = database.query(decodeString(encodedBytes[0] - 1, -encodedBytes[66], -encodedBytes[93]), projection, selection, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(dbEntryKey);
                tokenKey.setTokenId(cursor.getLong(columnIndex));
            }
        } finally {
            SdkUtils.closeCursor(cursor);
        }

        return tokenKey;
	}
    
	@Override
    public long getTokenId() {
        
        long tokenId = -1;

        Cursor cursor = null;
        String dbEntryKey = decodeString(-encodedBytes[1], -encodedBytes[19], -encodedBytes[19]);
        String[] projection = {dbEntryKey};

        try {
            cursor = database.query(decodeString(encodedBytes[0] - 1, -encodedBytes[66], -encodedBytes[93]), projection, selection, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(dbEntryKey);
                tokenId = cursor.getLong(columnIndex);
            }
        } finally {
            SdkUtils.closeCursor(cursor);
        }

        return tokenId;
    }

    @Override
    public void setTokenId(long id) {

        ContentValues tokenId = new ContentValues();
        tokenId.put(decodeString(-encodedBytes[1], -encodedBytes[19], -encodedBytes[19]), id);
        insertValues(tokenId);
    }

    @Override
    public String getUserName() {
        return getSettingsSnapshot().getTokenId();
    }

    @Override
    public void setUserName(String userName) {
        TokenPayload settingsSnapshot = getSettingsSnapshot();
        settingsSnapshot.setTokenId(userName);
        insertValues(toContentValues(settingsSnapshot));
    }

    @Override
    public void saveSettingsBlob(byte[] settingsBlob) {
        ContentValues settings = new ContentValues();
        settings.put(decodeString(66, encodedBytes[63], -encodedBytes[13]), settingsBlob);
        insertValues(settings);
    }

    @Override
    public void saveSecret(String pin) {
    	saveSecretWithKey(pin, null);
    }

    @Override
    public void saveSecretWithKey(String secret, byte[] secretKey) {
        CryptoApi cryptoApi = CryptoProvider.getInstance(context);
        
        byte[] pinWithoutPadding = secret.getBytes();
        byte[] encryptedPin = secretKey !=null ? cryptoApi.encryptData(pinWithoutPadding, secretKey) : cryptoApi.encryptData(pinWithoutPadding);
        saveSettingsBlob(encryptedPin);
    }

    @Override
    public String getSecret() {
        String pin = null;
        Cursor cursor = null;
        String dbEntryKey = decodeString(66, encodedBytes[63], -encodedBytes[13]);
        String[] projection = {dbEntryKey};

        try {
            cursor = database.query(decodeString(encodedBytes[0] - 1, -encodedBytes[66], -encodedBytes[93]), projection, selection, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(dbEntryKey);
                byte[] pinBlob = cursor.getBlob(columnIndex);

                if (pinBlob != null) {
                    CryptoApi cryptoApi = CryptoProvider.getInstance(context);
                    byte[] pinBytes = cryptoApi.decryptWithKeys(pinBlob, CryptoConstants.STORAGE_KEY);
                    pin = new String(pinBytes);
                }
            }
        } finally {
            SdkUtils.closeCursor(cursor);
        }

        return pin;
    }

    @Override
    public boolean hasSettings() {

        byte[] settingsBlob = null;
        Cursor cursor = null;
        String dbEntryKey = decodeString(66, encodedBytes[63], -encodedBytes[13]);
        String[] projection = {dbEntryKey};

        try {
            cursor = database.query(decodeString(encodedBytes[0] - 1, -encodedBytes[66], -encodedBytes[93]), projection, selection, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(dbEntryKey);
                settingsBlob = cursor.getBlob(columnIndex);
            }
        } finally {
            SdkUtils.closeCursor(cursor);
        }

        return settingsBlob != null;
    }

    /**
     * Upsert for the settings row. Every write also sets one fixed column to 1, then tries an
     * update on the selected rows and inserts only if the count is not positive. Update and insert
     * run under one lock on DatabaseHelper.class, so writers sharing that lock cannot both see
     * zero updates and insert twice. Returns true when the final count or insert result is
     * positive.
     */
    private boolean insertValues(ContentValues values) {
        values.put(decodeString(35, encodedBytes[25], -encodedBytes[6]), 1);

        long updateCount;
        synchronized (DatabaseHelper.class) {
            updateCount = database.update(decodeString(encodedBytes[0] - 1, -encodedBytes[66], -encodedBytes[93]), values, selection, null);
            // A count of zero means no row matched yet, as before the first write, so the insert
            // creates the row.
            if (updateCount <= 0) {
                updateCount = database.insert(decodeString(encodedBytes[0] - 1, -encodedBytes[66], -encodedBytes[93]), values);
            }
        }

        return updateCount > 0;
    }

    @Override
    public void setStatus(int status) {
        ContentValues statusValue = new ContentValues();
        statusValue.put(decodeString(-encodedBytes[8], -encodedBytes[98], -encodedBytes[70]), status);
        insertValues(statusValue);
        
        TvlStore tvlStore = new TvlStore(context);
        tvlStore.clearOlderThan(status);
    }

    @Override
    public int getStatus() {
        int result = -1;
        Cursor cursor = null;
        String dbEntryKey = decodeString(-encodedBytes[8], -encodedBytes[98], -encodedBytes[70]);
        String[] projection = {dbEntryKey};

        try {
            cursor = database.query(decodeString(encodedBytes[0] - 1, -encodedBytes[66], -encodedBytes[93]), projection, selection, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(dbEntryKey);
                result = cursor.getInt(columnIndex);
            }
        } finally {
            SdkUtils.closeCursor(cursor);
        }
        return result;
    }

    @Override
    public String getSessionId() {
        
        String sessionId = null;
        Cursor cursor = null;
        String dbEntryKey = decodeString(encodedBytes[25], encodedBytes[3], -encodedBytes[101]);
        String[] projection = {dbEntryKey};

        try {
            cursor = database.query(decodeString(encodedBytes[0] - 1, -encodedBytes[66], -encodedBytes[93]), projection, selection, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(dbEntryKey);
                sessionId = cursor.getString(columnIndex);
            }
        } finally {
            SdkUtils.closeCursor(cursor);
        }
        return sessionId;
    }

    @Override
    public void setSessionId(String sessionId) {

        boolean isOnceSessionBound = UtilityFunctions.retrieveBooleanFromPreference(decodeString(-encodedBytes[75], -encodedBytes[10], encodedBytes[25]));
        if (!isOnceSessionBound) {
            ContentValues pinObject = new ContentValues();
            pinObject.put(decodeString(encodedBytes[25], encodedBytes[3], -encodedBytes[101]), sessionId);
            insertValues(pinObject);
        }
    }

    @Override
    public TokenPayload getSettingsSnapshot() {

        byte[] settingsBlob = null;
        TokenPayload tokenPayload = null;
        Cursor cursor = null;
        String dbEntryKey = decodeString(98, -encodedBytes[6], -encodedBytes[14]);
        String[] projection = {dbEntryKey};

        try {
            cursor = database.query(decodeString(encodedBytes[0] - 1, -encodedBytes[66], -encodedBytes[93]), projection, selection, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(dbEntryKey);
                settingsBlob = cursor.getBlob(columnIndex);
            }

            if (settingsBlob != null) {
                byte[] decryptedData = CryptoProvider.getInstance(context)
                        .decryptWithKeys(settingsBlob, CryptoConstants.STORAGE_KEY);
                tokenPayload = TokenPayload.fromBytes(decryptedData);
            }
        } finally {
            SdkUtils.closeCursor(cursor);
        }

        return tokenPayload != null ? tokenPayload : new TokenPayload();
    }

    /**
     * Serializes the payload and encrypts it with the provider's one-argument encryptData. The
     * result goes under the column that getSettingsSnapshot reads.
     */
    private ContentValues toContentValues(TokenPayload tokenPayload) {

        byte[] tokenPayloadBytes = tokenPayload.toBytes();
        byte[] encryptedSettingsBlob  = CryptoProvider.getInstance(context)
                .encryptData(tokenPayloadBytes);

        ContentValues settings = new ContentValues();
        String dbEntryKey = decodeString(98, -encodedBytes[6], -encodedBytes[14]);
        settings.put(dbEntryKey, encryptedSettingsBlob);

        return settings;
    }

    @Override
    public boolean saveBlob(byte[] bytes, CryptoKeyNames cryptoKeyName) {         
        ContentValues contentValues = new ContentValues();
        contentValues.put(cryptoKeyName.getName(), bytes);
        
        return insertValues(contentValues);
    }

    @Override
    public byte[] loadBlob(CryptoKeyNames name) {
        Cursor cursor = null;
        byte[] blobData = null;
        String dbEntryKey = name.getName();
        String[] projection = {dbEntryKey};
        
        try {
            cursor = database.query(decodeString(encodedBytes[0] - 1, -encodedBytes[66], -encodedBytes[93]), projection, selection, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(dbEntryKey);
                blobData = cursor.getBlob(columnIndex);
            }
        } finally {
            SdkUtils.closeCursor(cursor);
        }

        return blobData;
    }
    
	@Override
	public boolean saveIdStore(HashMap<IdStore, String> idStore) {

		boolean hasChanges = false;
		ContentValues settings = new ContentValues();
		HashMap<IdStore, String> idStore2 = loadIdStore();

		for (IdStore store : idStore.keySet()) {
			String storeName = store.name();
			boolean containsIdStore = idStore2.containsKey(store);
			String idStoreValue = idStore2.get(store);
			if (store.canOverride() || idStore2.size() == 0 || (containsIdStore && idStoreValue == null)) {
				hasChanges = true;
				settings.put(storeName, idStore.get(store));
			}
		}

		return hasChanges && insertValues(settings);
	}
	
	@Override
	public HashMap<IdStore, String> loadIdStore() {

		String apiKey;
		String clientWalletAccountId;
		String vClientAppId;
		String vClientId;

		Cursor cursor = null;

		String[] projection = {
				DatabaseSchema.SettingsTable.SettingsColumns.apiKeyColumn,
				DatabaseSchema.SettingsTable.SettingsColumns.walletAccountIdColumn,
				DatabaseSchema.SettingsTable.SettingsColumns.clientAppIdColumn,	
				DatabaseSchema.SettingsTable.SettingsColumns.clientIdColumn };
		HashMap<IdStore, String> idStore = new HashMap<>();

		try {
			cursor = database.query(decodeString(encodedBytes[0] - 1, -encodedBytes[66], -encodedBytes[93]), projection, selection, null, null);
			if (cursor != null && cursor.moveToFirst()) {

				apiKey = cursor.getString(cursor.getColumnIndex(DatabaseSchema.SettingsTable.SettingsColumns.apiKeyColumn));
				clientWalletAccountId = cursor.getString(cursor.getColumnIndex(DatabaseSchema.SettingsTable.SettingsColumns.walletAccountIdColumn));
				vClientAppId = cursor.getString(cursor.getColumnIndex(DatabaseSchema.SettingsTable.SettingsColumns.clientAppIdColumn));
				vClientId = cursor	.getString(cursor.getColumnIndex(DatabaseSchema.SettingsTable.SettingsColumns.clientIdColumn));
				
				idStore.put(IdStore.API_KEY, apiKey);
				idStore.put(IdStore.CLIENT_WALLET_ACCOUNT_ID, clientWalletAccountId);
				idStore.put(IdStore.V_CLIENT_APP_ID, vClientAppId);
				idStore.put(IdStore.V_CLIENT_ID, vClientId);
			}

		} finally {
			SdkUtils.closeCursor(cursor);
		}
		return idStore;
	}
    private static final byte[] encodedBytes = {59, -84, 115, 8, -32, -25, -12, -8, -41, 7, -21, -27, -28, -17, -15, -8, -32, -10, -24, -16, -17, -27, -7, -39, -20, 0, -38, -20, -17, 1, -36, -8, -32, -10, -25, -8, -20, -36, -6, -13, -21, -13, -29, -14, -1, -29, -6, -39, -5, -34, -19, -8, -24, -12, -31, -29, -14, 49, -48, 10, -36, -7, -42, 6, -40, -21, -9, -29, -14, -5, -26, -12, -17, -36, 2, -23, -17, -36, -5, -21, -14, -8, -32, -32, -9, -17, -5, -32, -32, 11, -21, -19, -21, -33, -19, -31, 7, -38, -4, -29, -20, -18, -28, -27, -6, -28, -16, -18, -18, -11, -28, -25};
	private static int seed = 192;
	// Decodes an obfuscated string from encodedBytes.
	private static String decodeString(int startOffset, int length, int seed) { 
		byte[] data = encodedBytes;
		int i = 0;
		int x1 = 102 - startOffset;
		int x2 = seed+83;
		int x3 = length+3;
		byte[] chars = new byte[x3];
		int start = 0;
		int step = 0;
		boolean cont;
		if(data==null) {
			start = x2;
			step = x3;
			cont  = false;
		} else {
			cont = true;
		}
		while(true) {
			if(cont) {
				chars[i++] = (byte)x2;
				if(i==x3) {
					return new String(chars, 0).intern();
				}
				start = x2;
				step = data[x1];
				cont = false;
				continue;
			}
			x1++;
			x2 = start - step - 19;
			cont = true;
		}
	}
}
