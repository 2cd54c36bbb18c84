/*
 * One test that rebuilds the settings table in its version 1 shape, runs the upgrade, and checks
 * the new columns and the state DbMigrator records. It then checks the downgrade rules and that a
 * database newer than the SDK is refused. The migrator's static state persists across calls, so
 * the test resets the downgraded flag before relying on it.
 */
package com.pelvinex.cbp.sdk.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelvinex.cbp.sdk.database.DatabaseSchema.SettingsTable;
import com.pelvinex.cbp.sdk.database.DatabaseSchema.SettingsTable.SettingsColumns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Database versions: an old database gains the columns of the later versions, and a database of a
 * newer version than the SDK knows is refused rather than opened.
 */
@RunWith(RobolectricTestRunner.class)
public class DbMigratorTest {

    @Test
    public void upgradeAddsTheNewColumnsAndDowngradeIsRefused() {
        Context context = RuntimeEnvironment.getApplication();
        // Onboards first so the database and its settings exist before the settings table is
        // replaced.
        SqliteTokenStoreTest.onboard(context);
        DatabaseHelper helper = new DatabaseHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        // A version 1 settings table: the key and identifier columns came with version 2.
        db.execSQL("DROP TABLE " + SettingsTable.tableName);
        // Only the id and select-card columns, so any other column found afterwards must have come
        // from the upgrade.
        db.execSQL("CREATE TABLE " + SettingsTable.tableName + " (" + SettingsColumns.id + " INTEGER PRIMARY KEY, "
                + SettingsColumns.selectCard + ")");
        // Confirms the old shape before migrating.
        assertFalse(columns(db).contains(SettingsColumns.apiKeyColumn));

        // One call takes the table from version 1 to 3.
        DbMigrator.upgradeDatabase(context, db, 1, 3);

        List<String> columns = columns(db);
        for (String column : new String[] {SettingsColumns.primaryKeyColumn, SettingsColumns.secondaryKeyColumn,
                SettingsColumns.apiKeyColumn, SettingsColumns.walletAccountIdColumn,
                SettingsColumns.clientAppIdColumn, SettingsColumns.clientIdColumn}) {
            assertTrue(column, columns.contains(column));
        }
        // The recorded state must show the upgrade and its exact version range.
        assertTrue(DbMigrator.state.upgraded);
        assertEquals(1, DbMigrator.state.fromVersion);
        assertEquals(3, DbMigrator.state.toVersion);

        // Going down a version is refused; the same versions are no downgrade.
        DbMigrator.state.downgraded = false;
        try {
            DbMigrator.downgradeDatabase(db, 3, 2);
            fail("downgrade accepted");
        } catch (UnsupportedOperationException expected) {
            // The flag stays false, so a refused downgrade records nothing.
            assertFalse(DbMigrator.state.downgraded);
        }
        // Equal versions pass and set the flag.
        DbMigrator.downgradeDatabase(db, 3, 3);
        assertTrue(DbMigrator.state.downgraded);

        // A database written by a newer SDK is not opened.
        db.setVersion(db.getVersion() + 1);
        // Closed so that the next helper opens the file again and sees the raised version.
        helper.close();
        try {
            // setUp runs the version check, which ends in the migrator's refusal.
            new DatabaseHelper(context).setUp();
            fail("newer database opened");
        } catch (UnsupportedOperationException expected) {
            // refused by the migrator
        }
    }

    private static List<String> columns(SQLiteDatabase db) {
        List<String> names = new ArrayList<>();
        try (Cursor cursor = db.rawQuery("PRAGMA table_info(" + SettingsTable.tableName + ")", null)) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(cursor.getColumnIndexOrThrow("name")));
            }
        }
        return names;
    }
}
