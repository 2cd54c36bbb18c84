/*
 * Applies schema changes to an SQLiteDatabase when its version changes and records the most recent
 * change in a shared static state object. upgrade passes each intermediate version to migrateStep,
 * and only version 2 issues SQL there. downgrade walks down through unsupportedStep, which throws.
 * Every SQL text and the exception message are rebuilt at run time by decode from the encodedData
 * deltas.
 */
package com.pelvinex.cbp.sdk.storage;

import android.database.sqlite.SQLiteDatabase;

import com.pelvinex.cbp.sdk.storage.DbStrings.SettingsTable.SettingsColumns;

public class DatabaseMigrator {
    private static final byte[] encodedData = {58, 94, -111, -93, 11, 8, -15, 13, -50, 52, -19, 1, 10, -7, -37, 84, -18, 10, -13,
            20, -14, 15, 0, -11, 5, -7, 12, -83, 33, 3, 0, -36, 35, 12, -3, 9, -8, 1, -46, 52, -15, 19, -4, -52, 11, 8,
            -15, 13, -50, 52, -19, 1, 10, -7, -37, 84, -18, 10, -13, 20, -14, 15, 0, -11, 5, -7, 12, -83, 33, 3, 0, -36,
            35, 12, -3, 9, -8, 1, -46, 68, 1, 17, -13, -6, 2, -6, 10, -5, -68, 34, 10, 3, -13, -34, 51, -15, 7, -43, 68,
            11, 8, -9, -7, 11, -17, 3, 1, -69, 73, 10, -83, 78, 1, 5, -84, 83, 2, -5, 0, -1, 3, 2, -15, -1, 34, 10, 3,
            -13, -34};
    private static int seed = 90;
    /**
     * This state is public, static and mutable, so all callers share it and it shows only the
     * latest completed upgrade or downgrade; both flags can end up true.
     */
    public static MigrationState state = new MigrationState();

    public static class MigrationState {
        public boolean upgraded = false;
        public boolean downgraded = false;
        public int fromVersion = 1;
        /**
         * toVersion is copied from fromVersion at construction, so a fresh state reads 1 to 1.
         */
        public int toVersion = fromVersion;
    }

    public static void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Runs each version after oldVersion up to newVersion inclusive, so 1 to 3 calls steps 2
        // and 3. If newVersion is not above oldVersion, no step runs but the state is still marked
        // upgraded.
        for (int version = oldVersion + 1; version <= newVersion; ++version) {
            migrateStep(db, version);
        }
        // The state is written only after every step returns, so an SQL failure leaves the
        // previous state untouched.
        state.upgraded = true;
        state.toVersion = newVersion;
        state.fromVersion = oldVersion;
    }

    public static void downgrade(SQLiteDatabase db, int currentVersion, int oldVersion) {
        // Visits currentVersion down to oldVersion + 1. Since every step throws, a change such as
        // 3 to 1 fails at step 3, and the state update is reached only when currentVersion is not
        // above oldVersion.
        for (int version = currentVersion; version > oldVersion; --version) {
            unsupportedStep(db, version);
        }
        state.downgraded = true;
        state.toVersion = oldVersion;
        state.fromVersion = currentVersion;
    }

    private static void migrateStep(SQLiteDatabase db, int version) {
        switch (version) {
            case 2:
                // The prefix depends on seed, so changing seed alters every statement in this
                // case. The six settings columns share this prefix; the first two share one
                // decoded suffix and the other four share another.
                String prefix = decode(seed & 60, encodedData[29], encodedData[11]);
                db.execSQL(prefix + SettingsColumns.primaryIdName
                        + decode(encodedData[22], encodedData[35], encodedData[22]));
                db.execSQL(prefix + SettingsColumns.secondaryIdName
                        + decode(encodedData[22], encodedData[35], encodedData[22]));
                db.execSQL(prefix + SettingsColumns.apiKeyId
                        + decode(encodedData[81], encodedData[35], encodedData[22]));
                db.execSQL(prefix + SettingsColumns.clientWalletAccountId
                        + decode(encodedData[81], encodedData[35], encodedData[22]));
                db.execSQL(prefix + SettingsColumns.vClientAppId
                        + decode(encodedData[81], encodedData[35], encodedData[22]));
                db.execSQL(prefix + SettingsColumns.vClientId
                        + decode(encodedData[81], encodedData[35], encodedData[22]));
                // A final statement is decoded whole, with no column name. Versions other than 2
                // match no case and do nothing.
                db.execSQL(decode(seed & 52, encodedData[22], encodedData[11]));
                break;
        }
    }

    private static void unsupportedStep(SQLiteDatabase db, int version) {
        // The arguments are negated bytes from encodedData, so the message text depends on that
        // table.
        throw new UnsupportedOperationException(decode(-encodedData[83], -encodedData[42],
                encodedData[22]));
    }

    // Builds a string by summing consecutive deltas from encodedData.
    private static String decode(int indexKey, int lengthKey, int valueKey) {
        // The length shrinks by 5 per lengthKey unit, so 0 gives 51 bytes and 2 gives 41. A size
        // of zero fails at the first write, and a negative size throws NegativeArraySizeException.
        byte[] chars = new byte[51 - 5 * lengthKey];
        // Each indexKey unit moves the start 5 entries back from 124. A result of n bytes reads n
        // - 1 entries from here, and all of them must lie inside encodedData.
        int index = 124 - 5 * indexKey;
        int value = valueKey * 33 + 32;
        int pos = 0;

        while (true) {
            chars[pos] = (byte) value;
            // The end check comes before the next delta is added, so the last byte uses no entry.
            // new String(bytes, 0) maps each byte b to the char b & 0xFF, and intern returns the
            // pooled instance.
            if (++pos == chars.length) {
                return new String(chars, 0).intern();
            }
            value += encodedData[index];
            index++;
        }
    }
}
