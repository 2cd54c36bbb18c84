/*
 * Applies schema changes one version at a time and records the outcome in a shared static state
 * object. upgrade first puts the native crypto provider into that state, then calls
 * applyMigrationStep once for each version from fromV + 1 through toV, so the steps run in
 * ascending order. downgrade walks from fromV down to toV + 1 and hands each version to
 * rejectVersion, which throws. All SQL text and the error message are rebuilt at run time by
 * decode from the byte table. The flags and versions in migrationState are set only after every
 * step has returned.
 */
package com.pelvinex.cbp.sdk.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.pelvinex.cbp.crypto.NativeCryptoProvider;

/**
 * Migration handler, holds migration paths from O to N version.
 * Maintains information about migrations and database version state.
 */
public class DatabaseMigrator {

    /**
     * A single static instance shared by upgrade, downgrade and applyMigrationStep, so each call's
     * values replace those of the call before it.
     */
    public static MigrationState migrationState = new MigrationState();

    /**
     * Source table for decode, where each call reads a run of consecutive entries as character
     * differences. Changing or reordering any byte alters every string whose run covers that
     * position. The entries at 45, 172 and 177 are also read directly as numeric arguments.
     */
    private static final byte[] ENCODED_STRINGS = {9, 74, 68, 103, -13, -10, 13, -15, 48, -54, 17, -3, -12, 5, 35, -86, 16, -12, 11,
            -8, -11, 4, 5, -15, 9, -4, -1, 3, -23, 3, 2, 4, -11, 13, -12, -7, 6, -11, 77, -35, -5, -2, 34, -37, -14, 1,
            -11, 6, -3, 44, -75, 4, -2, 2, -19, -4, 7, -15, 21, -14, 4, -22, 87, -36, -12, -5, 11, 32, -54, 13, -21, 2,
            50, -13, -10, 13, -15, 48, -54, 17, -3, -12, 5, 35, -86, 16, -12, 11, -22, 12, -17, -2, 9, -7, 5, -14, 81,
            -35, -5, -2, 34, -37, -14, 1, -11, 6, -3, 44, -70, -3, -19, 11, 4, -4, 4, -12, 3, 66, -36, -12, -5, 11, 32,
            -13, -10, 13, -15, 48, -54, 17, -3, -12, 5, 35, -86, 16, -12, 11, -8, -11, 4, 5, -15, 9, -4, -1, 3, -23, 3,
            2, 4, -11, 13, -12, -7, 6, -11, 77, -35, -5, -2, 34, -37, -14, 1, -11, 6, -3, 44, -81, 9, 1, 0, -7, 1, -21,
            17, 63, -54, 13, -21, 2, 50, -13, -10, 13, -15, 48, -54, 17, -3, -12, 5, 35, -86, 16, -12, 11, -8, -11, 4,
            5, -15, 9, -4, -1, 3, -23, 3, 2, 4, -11, 13, -12, -7, 6, -11, 77, -35, -5, -2, 34, -37, -14, 1, -11, 6, -3,
            44, -82, -7, 17, 1, -14, 4, -22, 24, -8, -21, 6, 5, -11, -9, 87, -43, -7, -8, 13, -4, 0, -15, 48, -36, -12,
            -5, 11, 32, -13, -10, 13, -15, 48, -54, 17, -3, -12, 5, 35, -86, 16, -12, 11, -8, -11, 4, 5, -15, 9, -4, -1,
            3, -23, 3, 2, 4, -11, 13, -12, -7, 6, -11, 77, -35, -5, -2, 34, -37, -14, 1, -11, 6, -3, 44, -86, 3, 2, 4,
            -11, 13, -23, -7, 7, 9, 67, -43, -7, -8, 13, -4, 0, -15, 48, -53, 13, -9, 41, -70, -13, -10, 7, 5, -13, 15,
            -5, -3, 67, -75, -12, 81, -80, -3, -7, 82, -85, -4, 3, -2, -1, -5, -4, 13, -1, -13, -10, 13, -15, 48, -54,
            17, -3, -12, 5, 35, -86, 16, -12, 11, -22, 12, -17, -2, 9, -7, 5, -14, 81, -35, -5, -2, 34, -37, -14, 1,
            -11, 6, -3, 44, -13, -10, 13, -15, 48, -54, 17, -3, -12, 5, 35, -86, 16, -12, 11, -8, -11, 4, 5, -15, 9, -4,
            -1, 3, -23, 3, 2, 4, -11, 13, -12, -7, 6, -11, 77, -35, -5, -2, 34, -37, -14, 1, -11, 6, -3, 44, -86, 3, 2,
            4, -11, 13, -19, 13, -19, 80, -54, 13, -21, 2, 50, -13, -10, 13, -15, 48, -54, 17, -3, -12, 5, 35, -86, 16,
            -12, 11, -22, 12, -17, -2, 9, -7, 5, -14, 81, -35, -5, -2, 34, -37, -14, 1, -11, 6, -3, 44, -37, -21, 7, -5,
            -36, 7, -8, -5, 7, -13, -7, 43, -31, -12, -3, 82, -54, 13, -21, 2, 50, -38, -3, -3, 3, -22, 7, -10, 50, -49,
            10, -18};
    /**
     * Non-final static mixed into several length arguments, for example lengthSeed | 0x32 = 9 | 50
     * = 59. Changing it changes the length of those decoded strings.
     */
    private static int lengthSeed = 9;

    /**
     * Upgrade handler.
     *
     * @param fromV start from version
     * @param toV destination version
     */
    public static void upgrade(Context context, SQLiteDatabase database,
                               int fromV, int toV) {
        // Must be set before the loop because the version-5 step calls setup on this provider. The
        // cast assumes getInstance returns a NativeCryptoProvider.
        migrationState.manager = (NativeCryptoProvider) NativeCryptoProvider.getInstance();

        // Starts one above fromV because fromV is the schema already in place: fromV 3 and toV 6
        // run steps 4, 5 and 6. If toV is at or below fromV, no step runs, but the state is still
        // marked upgraded.
        for (int v = fromV + 1; v <= toV; v++) {
            applyMigrationStep(context, database, v);
        }
        // Reached only if no step threw. An exception from execSQL or setup leaves these fields as
        // they were.
        migrationState.upgraded = true;
        migrationState.fromVersion = fromV;
        migrationState.toVersion = toV;
    }


    /**
     * Downgrade handler.
     *
     * @param fromV start from version
     * @param toV destination version
     */
    public static void downgrade(SQLiteDatabase database, int fromV, int toV) {

        // Counts down from fromV to toV + 1. Because rejectVersion always throws, any call with
        // fromV above toV ends in the first iteration and never updates the state. With fromV at
        // or below toV the loop is skipped and a downgrade is recorded.
        for (int v = fromV; v > toV; v--) {
            rejectVersion(database, v);
        }
        migrationState.downgraded = true;
        migrationState.fromVersion = fromV;
        migrationState.toVersion = toV;
    }


    /**
     * Dispatch migration steps, if any.
     *
     * @param version version
     */
    private static void applyMigrationStep(Context context, SQLiteDatabase db, int version) {

        // Versions with no case, such as 1, 3 or anything above 7, pass through without change, so
        // only 2, 4, 5, 6 and 7 alter anything.
        switch (version) {
            case 2:
                // Each statement joins a decoded prefix, a column name from DatabaseSchema and a
                // decoded suffix. The first two use suffix offset ENCODED_STRINGS[172] | 0xc4 and
                // the next four use | 0x17c, so two different suffixes are appended.
                db.execSQL(decode(ENCODED_STRINGS[45], 96, 30) + DatabaseSchema.SettingsTable.SettingsColumns.decodedKeyOne
                        + decode(ENCODED_STRINGS[172], ENCODED_STRINGS[172] | 0xc4, ENCODED_STRINGS[172]));
                db.execSQL(decode(ENCODED_STRINGS[45], 96, 30) + DatabaseSchema.SettingsTable.SettingsColumns.decodedKeyTwo
                        + decode(ENCODED_STRINGS[172], ENCODED_STRINGS[172] | 0xc4, ENCODED_STRINGS[172]));
                db.execSQL(decode(ENCODED_STRINGS[45], 96, 30) + DatabaseSchema.SettingsTable.SettingsColumns.apiKeyName
                        + decode(ENCODED_STRINGS[172], ENCODED_STRINGS[172] | 0x17c, ENCODED_STRINGS[172]));
                db.execSQL(decode(ENCODED_STRINGS[45], 96, 30) + DatabaseSchema.SettingsTable.SettingsColumns.clientWalletAccountIdName
                        + decode(ENCODED_STRINGS[172], ENCODED_STRINGS[172] | 0x17c, ENCODED_STRINGS[172]));
                db.execSQL(decode(ENCODED_STRINGS[45], 96, 30) + DatabaseSchema.SettingsTable.SettingsColumns.clientAppIdName
                        + decode(ENCODED_STRINGS[172], ENCODED_STRINGS[172] | 0x17c, ENCODED_STRINGS[172]));
                db.execSQL(decode(ENCODED_STRINGS[45], 96, 30) + DatabaseSchema.SettingsTable.SettingsColumns.clientIdName
                        + decode(ENCODED_STRINGS[172], ENCODED_STRINGS[172] | 0x17c, ENCODED_STRINGS[172]));
                // Closing version-2 statement with no column name. Its length argument is
                // lengthSeed | 0x24 = 45, so decode builds a 51-byte string.
                db.execSQL(decode(ENCODED_STRINGS[45], ENCODED_STRINGS[45] | 0x176, lengthSeed | 0x24));
                break;
            case 4:
                db.execSQL(decode(ENCODED_STRINGS[45], ENCODED_STRINGS[45] | 0x144, 55));
                db.execSQL(decode(ENCODED_STRINGS[45], 444, lengthSeed | 0x32));
                db.execSQL(decode(ENCODED_STRINGS[45], ENCODED_STRINGS[45] | 0x108, ENCODED_STRINGS[177] + 1));
                db.execSQL(decode(ENCODED_STRINGS[45], ENCODED_STRINGS[45] | 0xbe, (ENCODED_STRINGS[45] | 0xbe) & 0x7c));
                break;
            case 5:
                // Version 5 runs no SQL and instead initialises the provider that upgrade stored
                // in migrationState.manager before the loop.
                migrationState.manager.setup(context);
                break;
            case 6:
                db.execSQL(decode(ENCODED_STRINGS[45], ENCODED_STRINGS[45] | 0x3c, (ENCODED_STRINGS[45] | 0x3c) - 5));
                break;
            case 7:
                db.execSQL(decode(ENCODED_STRINGS[45], ENCODED_STRINGS[172], ENCODED_STRINGS[172] | 0x3e));
                break;
        }
    }

    private static void rejectVersion(SQLiteDatabase database, int v) {
        // Always throws, so every downgrade across at least one version fails with this decoded
        // message. lengthSeed | 0x10 = 25 gives a 31-character message.
        throw new UnsupportedOperationException(decode(ENCODED_STRINGS[172], ENCODED_STRINGS[172] | 0x7e, lengthSeed | 0x10));
    }

    /**
     * Rebuilds a string from the encoded table.
     */
    private static String decode(int seed, int offset, int length) {
        byte[] data = ENCODED_STRINGS;
        // Starts one below the first byte used, because index is incremented before each read, so
        // the first difference comes from data[448 - offset].
        int index = 447 - offset;
        // First character is seed * 33 + 32, truncated to a byte when stored.
        int value = seed * 33 + 32;
        // Output is always length + 6 bytes: length 45 yields 51 characters.
        byte[] chars = new byte[length + 6];
        int last = chars.length - 1;
        for (int pos = 0; ; pos++) {
            index++;
            chars[pos] = (byte) value;
            if (pos == last) {
                // The String(byte[], int) constructor uses 0 as the high byte, so each byte
                // becomes one char from 0 to 255. intern makes repeated calls return the same
                // pooled instance.
                return new String(chars, 0).intern();
            }
            // Each next character is the previous one minus the table entry minus 2, so an
            // n-character string consumes n - 1 table entries.
            value = value - data[index] - 2;
        }
    }

    /**
     * set containing information about current db upgraded / downgraded state.
     */
    public static class MigrationState {
        public boolean upgraded = false;
        public boolean downgraded = false;

        /**
         * Defaults describe a database left at version 1. toVersion copies fromVersion at
         * construction, so both start at 1.
         */
        public int fromVersion = 1;
        public int toVersion = this.fromVersion;
        /**
         * Package-private holder for the provider used by the version-5 step. upgrade assigns it
         * before any step runs.
         */
        NativeCryptoProvider manager;
    }
}
