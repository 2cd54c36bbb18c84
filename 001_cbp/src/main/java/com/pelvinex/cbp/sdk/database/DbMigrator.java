/*
 * Applies schema changes to an SQLite database when its version number changes. upgradeDatabase
 * first stores the crypto provider in the shared static state. It then walks every version above
 * the old one up to the new one in ascending order, and applyMigrationStep sends each version to a
 * step method that either runs SQL through execSQL or asks the provider to upgrade its storage.
 * downgradeDatabase walks versions downward through rejectMigration, which throws. After a run
 * finishes without an exception, the static state records the direction and both versions; all SQL
 * and message text is rebuilt at call time by decodeString from the byte table at the end.
 */
package com.pelvinex.cbp.sdk.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.pelvinex.cbp.crypto.CryptoProvider;

/**
 * Class to handle database versions
 */
public class DbMigrator {

    /**
     * State of performed database migrations
     */
    public static class MigrationState {
        /**
         * These flags are set only after a whole run completes. The shown code never sets them
         * back to false, so once raised they stay raised for the life of the process.
         */
        public boolean upgraded = false;
        public boolean downgraded = false;

        public int fromVersion = 1;
        /**
         * The field initialiser reads fromVersion, so both fields start at 1 until a completed
         * migration overwrites them.
         */
        public int toVersion = fromVersion;

        /**
         * The provider is captured by upgradeDatabase and read by the version 5 step. It stays
         * null until an upgrade has started.
         */
        CryptoProvider config;
    }

    /**
     * One shared instance serves every call, so each completed upgrade or downgrade overwrites the
     * versions recorded by the one before.
     */
    public static MigrationState state = new MigrationState();

    /**
     * Upgrade the DB
     *
     * @param context the app context
     * @param db the db
     * @param fromVersion src version
     * @param toVersion dest version
     */
    public static void upgradeDatabase(final Context context, final SQLiteDatabase db, int fromVersion, int toVersion) {
        // This must run before the loop, because upgradeFromVersion5 dereferences state.config and
        // would throw a NullPointerException if it were still null.
        state.config = (CryptoProvider) CryptoProvider.getInstance(context);
        // The old version is excluded and the new one included. For example, going from 3 to 6
        // runs steps 4, 5 and 6 in that order. If toVersion is not above fromVersion, no step
        // runs, yet the state is still marked upgraded.
        for (int i = fromVersion + 1; i <= toVersion; i++) {
            applyMigrationStep(db, i);
        }
        // complete migration
        state.upgraded = true;
        // This is reached only if no step threw. An exception from execSQL or the provider
        // propagates out and leaves the flags and versions as they were, although config has
        // already been replaced.
        state.toVersion = toVersion;
        state.fromVersion = fromVersion;
    }

    /**
     * Downgrade the db
     *
     * @param db the db
     * @param fromVersion the src version
     * @param toVersion the destination version
     */
    public static void downgradeDatabase(final SQLiteDatabase db, int fromVersion, int toVersion) {
        // Steps run from fromVersion down to toVersion + 1, and the first one throws, so a real
        // downgrade is always rejected.
        for (int i = fromVersion; i > toVersion; i--) {
            rejectMigration(db, i);
        }
        // When fromVersion is not above toVersion, the loop body never runs, so no exception is
        // thrown and the state is still marked as downgraded.
        state.downgraded = true;
        state.toVersion = toVersion;
        state.fromVersion = fromVersion;
    }

    // Add a new private static void upgradeFromVersionX() method for each new version
    /**
     * Apply the migration
     * @param db the db
     * @param step the migr step
     */
    private static void applyMigrationStep(final SQLiteDatabase db, int step) {
        // Versions with no case, such as 3 or anything above 6, fall through to default and change
        // nothing, so the loop simply passes over them.
        switch (step) {
            case 2:
                upgradeFromVersion2(db);
                break;
            case 4:
                upgradeFromVersion4(db);
                break;
            case 5:
                upgradeFromVersion5();
                break;
            case 6:
                upgradeFromVersion6(db);
                break;
            default:
                break;
        }
    }

    /**
     * Rejects a downgrade step, downgrades are not supported
     * @param db the db
     * @param step migr step
     */
    private static void rejectMigration(final SQLiteDatabase db, int step) {
        // This always throws, so downgradeDatabase never gets past its first iteration. The
        // message text is rebuilt by decodeString.
        throw new UnsupportedOperationException(decodeString(encodedStrings[0], 39, encodedStrings[45]));
    }

    private static void upgradeFromVersion6(final SQLiteDatabase db) {
        // A single statement, rebuilt from the byte table when it runs.
        db.execSQL(decodeString(encodedStrings[172], -encodedStrings[19], encodedStrings[172]));
    }

    private static void upgradeFromVersion5() {
        // This relies on upgradeDatabase having stored the provider in state.config first.
        state.config.upgradeStorage();
    }

    private static void upgradeFromVersion4(final SQLiteDatabase db) {
        // Four statements run one after another in this order. Each is decoded just before execSQL
        // receives it, and an exception from any of them stops the ones that follow.
        db.execSQL(decodeString(264, encodedStrings[24], encodedStrings[172]));
        db.execSQL(decodeString(383, encodedStrings[13], encodedStrings[172]));
        db.execSQL(decodeString(204, encodedStrings[172], encodedStrings[172]));
        db.execSQL(decodeString(130, encodedStrings[21], encodedStrings[172]));
    }

    /**
     * Adds the settings columns of version 2
     *
     * @param db the db
     */
    private static void upgradeFromVersion2(final SQLiteDatabase db) {
        // Each of the six statements is a decoded prefix, then a settings column name from
        // DatabaseSchema, then a decoded suffix. The first two share one suffix, and the last four
        // share another.
        db.execSQL(decodeString(encodedStrings[14], encodedStrings[42], encodedStrings[172]) + DatabaseSchema.SettingsTable.SettingsColumns.primaryKeyColumn + decodeString(decodeKey - 2, encodedStrings[0] - 1, encodedStrings[45]));

        db.execSQL(decodeString(encodedStrings[14], encodedStrings[42], encodedStrings[172]) + DatabaseSchema.SettingsTable.SettingsColumns.secondaryKeyColumn + decodeString(decodeKey - 2, encodedStrings[0] - 1, encodedStrings[45]));

        db.execSQL(decodeString(encodedStrings[14], encodedStrings[42], encodedStrings[172]) + DatabaseSchema.SettingsTable.SettingsColumns.apiKeyColumn + decodeString(319, encodedStrings[0] - 1, encodedStrings[45]));

        db.execSQL(decodeString(encodedStrings[14], encodedStrings[42], encodedStrings[172]) + DatabaseSchema.SettingsTable.SettingsColumns.walletAccountIdColumn + decodeString(319, encodedStrings[0] - 1, encodedStrings[45]));

        db.execSQL(decodeString(encodedStrings[14], encodedStrings[42], encodedStrings[172]) + DatabaseSchema.SettingsTable.SettingsColumns.clientAppIdColumn + decodeString(319, encodedStrings[0] - 1, encodedStrings[45]));

        db.execSQL(decodeString(encodedStrings[14], encodedStrings[42], encodedStrings[172]) + DatabaseSchema.SettingsTable.SettingsColumns.clientIdColumn + decodeString(319, encodedStrings[0] - 1, encodedStrings[45]));

        // After the six column statements, one more fully decoded statement runs.
        db.execSQL(decodeString(314, -encodedStrings[54], encodedStrings[172]));
    }

    /**
     * Only decodeString reads this table. Each call walks a run of its entries, one entry per
     * output character after the first.
     */
    private static final byte[] encodedStrings = {65, 13, -107, -36, -13, -10, 13, -15, 48, -54, 17, -3, -12, 5, 35, -86, 16, -12, 11, -8, -11, 4, 5, -15, 9, -4, -1, 3, -23, 3, 2, 4, -11, 13, -12, -7, 6, -11, 77, -35, -5, -2, 34, -37, -14, 1, -11, 6, -3, 44, -75, 4, -2, 2, -19, -4, 7, -15, 21, -14, 4, -22, 87, -36, -12, -5, 11, 32, -54, 13, -21, 2, 50, -13, -10, 13, -15, 48, -54, 17, -3, -12, 5, 35, -86, 16, -12, 11, -22, 12, -17, -2, 9, -7, 5, -14, 81, -35, -5, -2, 34, -37, -14, 1, -11, 6, -3, 44, -70, -3, -19, 11, 4, -4, 4, -12, 3, 66, -36, -12, -5, 11, 32, -13, -10, 13, -15, 48, -54, 17, -3, -12, 5, 35, -86, 16, -12, 11, -8, -11, 4, 5, -15, 9, -4, -1, 3, -23, 3, 2, 4, -11, 13, -12, -7, 6, -11, 77, -35, -5, -2, 34, -37, -14, 1, -11, 6, -3, 44, -81, 9, 1, 0, -7, 1, -21, 17, 63, -54, 13, -21, 2, 50, -13, -10, 13, -15, 48, -54, 17, -3, -12, 5, 35, -86, 16, -12, 11, -8, -11, 4, 5, -15, 9, -4, -1, 3, -23, 3, 2, 4, -11, 13, -12, -7, 6, -11, 77, -35, -5, -2, 34, -37, -14, 1, -11, 6, -3, 44, -82, -7, 17, 1, -14, 4, -22, 24, -8, -21, 6, 5, -11, -9, 87, -43, -7, -8, 13, -4, 0, -15, 48, -36, -12, -5, 11, 32, -13, -10, 13, -15, 48, -54, 17, -3, -12, 5, 35, -86, 16, -12, 11, -8, -11, 4, 5, -15, 9, -4, -1, 3, -23, 3, 2, 4, -11, 13, -12, -7, 6, -11, 77, -35, -5, -2, 34, -37, -14, 1, -11, 6, -3, 44, -86, 3, 2, 4, -11, 13, -23, -7, 7, 9, 67, -43, -7, -8, 13, -4, 0, -15, 48, -53, 13, -9, 41, -70, -13, -10, 7, 5, -13, 15, -5, -3, 67, -75, -12, 81, -80, -3, -7, 82, -85, -4, 3, -2, -1, -5, -4, 13, -1, -13, -10, 13, -15, 48, -54, 17, -3, -12, 5, 35, -86, 16, -12, 11, -22, 12, -17, -2, 9, -7, 5, -14, 81, -35, -5, -2, 34, -37, -14, 1, -11, 6, -3, 44, -13, -10, 13, -15, 48, -54, 17, -3, -12, 5, 35, -86, 16, -12, 11, -8, -11, 4, 5, -15, 9, -4, -1, 3, -23, 3, 2, 4, -11, 13, -12, -7, 6, -11, 77, -35, -5, -2, 34, -37, -14, 1, -11, 6, -3, 44, -86, 3, 2, 4, -11, 13, -19, 13, -19, 80, -54, 13, -21, 2, 50};
    /**
     * upgradeFromVersion2 reads this as a base for an argument offset (decodeKey - 2). The shown
     * code never assigns it.
     */
    private static int decodeKey = 137;

    // Rebuilds an obfuscated string from the running differences stored in encodedStrings
    private static String decodeString(int startIndexCipher, int length, int startIndexKey) {
        byte[] source = encodedStrings;
        // The output length is 70 minus length, so length 40 gives 30 bytes. A length of 70 or
        // more makes the first write or the allocation throw.
        byte[] result = new byte[70 - length];
        int lastIndex = result.length - 1;
        // The position is incremented before each table read, so the first difference read comes
        // from index 387 - startIndexCipher.
        int position = 386 - startIndexCipher;
        // The first output byte is 65 - 33 * startIndexKey, truncated to its low 8 bits when
        // stored.
        int value = 65 - startIndexKey * 33;
        int index = 0;
        int previous = 0;
        int delta = 0;
        boolean emit;
        if (source == null) {
            previous = position;
            delta = value;
            emit = false;
        } else {
            emit = true;
        }
        while (true) {
            if (emit) {
                result[index] = (byte) value;
                position++;
                // The post-increment compares the old index, so the method returns right after the
                // final slot is filled.
                if (index++ == lastIndex) {
                    // The deprecated String(byte[], int hibyte) constructor with hibyte 0 turns
                    // each byte into a char from 0 to 255. intern returns the pooled canonical
                    // instance.
                    return new String(result, 0).intern();
                }
                previous = value;
                delta = source[position];
                emit = false;
                continue;
            }
            // Each following character is the previous one minus the next table entry, minus 2.
            value = previous - delta - 2;
            emit = true;
        }
    }
}
