/*
 * Runs the SQLite schema changes needed when the stored database version moves up or down, and
 * records the last completed move in a shared MigrationState. upgrade walks each version after the
 * old one up to the new one and hands each to migrateStep, where only version 2 has work.
 * downgrade hands each version above the target to rejectVersion, which always throws, so only a
 * move that does not lower the version completes. All SQL text and the error message are rebuilt
 * at run time by decodeString from the byte table, combined with column names read from DbSchema.
 */
package com.pelvinex.cbp.sdk.storage;

import android.database.sqlite.SQLiteDatabase;

public class DatabaseMigrator {

    /**
     * One instance is shared by every caller. Each completed upgrade or downgrade overwrites
     * fromVersion and toVersion and sets its own flag, but neither method clears the other's flag.
     * A call that throws leaves the state untouched.
     */
    public static MigrationState state = new MigrationState();

    private static final byte[] encodedBytes = {60, 34, -44, -79, -11, -8, 15, -13, 50, -52, 19, -1, -10, 7, 37, -84,
            18, -10, 13, -20, 14, -15, 0, 11, -5, 7, -12, 83, -33, -3, 0, 36, -35, -12, 3, -9, 8, -1, 46, -52, 15, -19,
            4, 52, -11, -8, 15, -13, 50, -52, 19, -1, -10, 7, 37, -84, 18, -10, 13, -20, 14, -15, 0, 11, -5, 7, -12,
            83, -33, -3, 0, 36, -35, -12, 3, -9, 8, -1, 46, -68, -1, -17, 13, 6, -2, 6, -10, 5, 68, -34, -10, -3, 13,
            34, -51, 15, -7, 43, -68, -11, -8, 9, 7, -11, 17, -3, -1, 69, -73, -10, 83, -78, -1, -5, 84, -83, -2, 5, 0,
            1, -3, -2, 15, 1, -34, -10, -3, 13, 34};
    private static int decodeKey = 224;

    /**
     * Only version 2 runs any statements; every other version falls to default and does nothing,
     * so a step counted by upgrade can be a no-op.
     */
    private static void migrateStep(final SQLiteDatabase database, final int version) {
        switch (version) {
            case 2:
                // schema changes for version 2
                database.execSQL(
                        decodeString(24, encodedBytes[22], encodedBytes[34])
                                + DbSchema.SettingsTable.SettingsColumns.keyColumnOne
                                + decodeString(encodedBytes[22], encodedBytes[119], encodedBytes[101]));
                database.execSQL(
                        decodeString(24, encodedBytes[22], encodedBytes[34])
                                + DbSchema.SettingsTable.SettingsColumns.keyColumnTwo
                                + decodeString(encodedBytes[22], encodedBytes[119], encodedBytes[101]));
                database.execSQL(
                        decodeString(24, encodedBytes[22], encodedBytes[34])
                                + DbSchema.SettingsTable.SettingsColumns.apiKeyColumn
                                + decodeString(encodedBytes[104], encodedBytes[119], encodedBytes[101]));
                database.execSQL(
                        decodeString(24, encodedBytes[22], encodedBytes[34])
                                + DbSchema.SettingsTable.SettingsColumns.walletAccountIdColumn
                                + decodeString(encodedBytes[104], encodedBytes[119], encodedBytes[101]));
                database.execSQL(
                        decodeString(24, encodedBytes[22], encodedBytes[34])
                                + DbSchema.SettingsTable.SettingsColumns.vClientAppIdColumn
                                + decodeString(encodedBytes[104], encodedBytes[119], encodedBytes[101]));
                database.execSQL(
                        decodeString(24, encodedBytes[22], encodedBytes[34])
                                + DbSchema.SettingsTable.SettingsColumns.vClientIdColumn
                                + decodeString(encodedBytes[104], encodedBytes[119], encodedBytes[101]));
                // This fully decoded seventh statement runs only after all six column statements
                // succeed. If any execSQL throws, the later statements are skipped and the
                // exception propagates out of upgrade.
                database.execSQL(decodeString(encodedBytes[104] - 1, encodedBytes[22], encodedBytes[22]));
                return;
            default:
                return;
        }
    }

    /**
     * Ignores both arguments and always throws, so no version can be stepped down.
     */
    private static void rejectVersion(final SQLiteDatabase database, final int version) {
        throw new UnsupportedOperationException(decodeString(encodedBytes[83], encodedBytes[119], encodedBytes[42]));
    }

    /**
     * Applies every schema step after oldVersion up to and including newVersion.
     */
    public static void upgrade(final SQLiteDatabase database, final int oldVersion, final int newVersion) {
        // With oldVersion 1 and newVersion 3, this calls migrateStep(2) and then migrateStep(3),
        // and only step 2 has work. If oldVersion is not below newVersion, no step runs, but the
        // state is still marked as upgraded.
        for (int version = oldVersion + 1; version <= newVersion; version++) {
            migrateStep(database, version);
        }
        state.upgraded = true;
        state.fromVersion = oldVersion;
        state.toVersion = newVersion;
    }

    public static void downgrade(final SQLiteDatabase database, final int oldVersion, final int newVersion) {
        // With oldVersion 3 and newVersion 2, the first pass calls rejectVersion(3), which throws
        // at once, so lower versions are never reached.
        for (int version = oldVersion; version > newVersion; version--) {
            rejectVersion(database, version);
        }
        // Reached only when the loop body never runs, which is when oldVersion is not above
        // newVersion.
        state.downgraded = true;
        state.fromVersion = oldVersion;
        state.toVersion = newVersion;
    }

    /**
     * Builds a string from a run of the byte table. The length is 51 - 5 * aindex, the first byte
     * is 65 - 33 * bindex, and reading starts at index 124 - 5 * cindex. For example, aindex 2
     * gives 41 bytes drawn from 40 table entries. aindex must leave a length of at least 1, and
     * the run must stay inside the table, or an array exception is thrown.
     */
    private static String decodeString(int cindex, int bindex, int aindex) {
        int key = 65 - bindex * 33;
        int keyIndex = 124 - 5 * cindex;
        byte[] decodedBytes = new byte[51 - 5 * aindex];
        int last = decodedBytes.length - 1;
        int ai = 0;
        while (true) {
            // The cast keeps only the low 8 bits of the running key, so the key may drift outside
            // the byte range between steps.
            decodedBytes[ai] = (byte) key;
            if (ai == last) {
                // The constructor with high byte 0 turns each byte into one char in the range 0 to
                // 255. intern returns the shared pooled instance for equal text.
                return new String(decodedBytes, 0).intern();
            }
            ai++;
            // Each following byte is the previous key minus the next table entry, so every byte
            // depends on all the entries before it.
            key = key - encodedBytes[keyIndex];
            keyIndex++;
        }
    }

    /**
     * The defaults describe the state before any migration: neither flag is set and both versions
     * are 1.
     */
    public static class MigrationState {
        public boolean upgraded = false;
        public boolean downgraded = false;
        public int fromVersion = 1;
        /**
         * Field initialisers run in order, so this copies the 1 already assigned to fromVersion.
         */
        public int toVersion = fromVersion;
    }


}
