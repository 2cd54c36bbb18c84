/*
 * Opens the one SQLite file of the SDK and, on first open, creates its four tables from the column
 * names the schema classes give, most of them untyped so values keep the form they were written
 * in. SQLiteOpenHelper decides at the first getWritableDatabase or getReadableDatabase call
 * whether onCreate, onUpgrade or onDowngrade runs, by comparing the stored version with
 * DATABASE_VERSION; the last two hand the work to DbMigrator. The public query, insert, update and
 * delete methods pass straight through to the open database, so each call reopens it after refresh
 * has closed it. setUp and reset only force that first open.
 */
package com.pelvinex.cbp.sdk.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelvinex.cbp.sdk.data.storage.ByteArrayUtil;
import com.pelvinex.cbp.sdk.database.DatabaseSchema.DataGroupTable;
import com.pelvinex.cbp.sdk.database.DatabaseSchema.DataGroupTable.DataGroupColumns;
import com.pelvinex.cbp.sdk.database.DatabaseSchema.EnhancedTokenInfoTable;
import com.pelvinex.cbp.sdk.database.DatabaseSchema.EnhancedTokenInfoTable.EnhancedTokenInfoColumns;
import com.pelvinex.cbp.sdk.database.DatabaseSchema.SettingsTable;
import com.pelvinex.cbp.sdk.database.DatabaseSchema.SettingsTable.SettingsColumns;
import com.pelvinex.cbp.sdk.database.DatabaseSchema.TvlTable;
import com.pelvinex.cbp.sdk.database.DatabaseSchema.TvlTable.TvlColumns;
import com.pelvinex.cbp.sdk.storage.DbStrings;

import java.util.Arrays;
import java.util.LinkedHashSet;

/**
 * The SQLite database of the SDK: the settings row, the provisioned tokens, the transaction log and
 * the data groups, in the tables named by {@link DatabaseSchema}. Every store of every part works on
 * this one database file, so the settings table also carries the columns that only the other
 * parts' schema classes name. Schema changes between versions are left to {@link DbMigrator}.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * The last version {@link DbMigrator} has an upgrade step for; a new database is created with
     * every column of that version.
     */
    private static final int DATABASE_VERSION = 6;

    /**
     * Columns compared with bound (text) arguments while holding integers, so they need integer
     * affinity for the comparison to match; every other column keeps what is stored as it is.
     */
    private static final String[] INTEGER_COLUMNS = {TvlColumns.tokenKey, DataGroupColumns.tokenKey,
            EnhancedTokenInfoColumns.tokenType};

    /**
     * Kept only for onUpgrade, which passes it to DbMigrator.upgradeDatabase; onDowngrade does not
     * need it.
     */
    private final Context context;

    public DatabaseHelper(Context context) {
        // Nothing is opened here; the null factory gives the default cursors.
        super(context, DatabaseConfig.DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Runs only for a file with no stored version, inside the transaction SQLiteOpenHelper opens,
     * so a failing statement leaves no half-made tables. Columns without a type get no affinity
     * and keep values in the form they were written. maxTvl is the one typed settings column with
     * a default, so a settings row inserted without it gets DatabaseConfig.MAX_RECORDS.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // The settings table holds a single row, so its id is a plain key; the other tables hand
        // out new ids, which for the token table become the TokenKeys.
        db.execSQL(createStatement(SettingsTable.tableName, SettingsColumns.id + " INTEGER PRIMARY KEY",
                SettingsColumns.primaryKeyColumn, SettingsColumns.secondaryKeyColumn,
                SettingsColumns.apiKeyColumn, SettingsColumns.walletAccountIdColumn,
                SettingsColumns.clientAppIdColumn, SettingsColumns.clientIdColumn,
                SettingsColumns.accessTokenAdvWarningPercent, SettingsColumns.accessTokenAdvWarningTime,
                SettingsColumns.checkStatusPeriod, SettingsColumns.selectCard, SettingsColumns.cvmEntity,
                SettingsColumns.cvmType, SettingsColumns.cvmVerified, SettingsColumns.endPoint,
                SettingsColumns.maxTvl + " INTEGER DEFAULT " + DatabaseConfig.MAX_RECORDS, SettingsColumns.environment, SettingsColumns.thmEnabled,
                SettingsColumns.bouncyAirplane, SettingsColumns.deviceId,
                // Key columns that the other parts name after their own key types.
                DbStrings.SettingsTable.SettingsColumns.primaryIdName,
                DbStrings.SettingsTable.SettingsColumns.secondaryIdName,
                ByteArrayUtil.SettingsTable.SettingsColumns.decodedKeyOne,
                ByteArrayUtil.SettingsTable.SettingsColumns.decodedKeyTwo,
                ByteArrayUtil.SettingsTable.SettingsColumns.cvmPriorityList));

        // Data group rows point at their token through tokenKey, typed INTEGER so lookups with a
        // text argument match.
        db.execSQL(createStatement(DataGroupTable.tableName, autoId(DataGroupColumns.id),
                DataGroupColumns.tokenKey, DataGroupColumns.dgi, DataGroupColumns.dgiData));

        // Log rows carry tokenKey as INTEGER too; their ids come from autoId like the data
        // groups'.
        db.execSQL(createStatement(TvlTable.tableName, autoId(TvlColumns.id),
                TvlColumns.tokenKey, TvlColumns.timestamp, TvlColumns.unpredictableNumber, TvlColumns.atc,
                TvlColumns.transactionType, TvlColumns.api, TvlColumns.cryptogram));

        // AUTOINCREMENT keeps SQLite from giving a deleted row's id to a later row, so the key of
        // a removed token is never handed to a new one. tokenType is the only typed column of this
        // table.
        db.execSQL(createStatement(EnhancedTokenInfoTable.tableName, autoId(EnhancedTokenInfoColumns.id),
                EnhancedTokenInfoColumns.vPanEnrollmentId, EnhancedTokenInfoColumns.vProvisionedTokenId,
                EnhancedTokenInfoColumns.tokenRequesterId, EnhancedTokenInfoColumns.encryptionMetadata,
                EnhancedTokenInfoColumns.tokenStatus, EnhancedTokenInfoColumns.paymentInstrumentLast4,
                EnhancedTokenInfoColumns.paymentInstrumentExpirationMonth,
                EnhancedTokenInfoColumns.paymentInstrumentExpirationYear,
                EnhancedTokenInfoColumns.tokenExpirationDateMonth, EnhancedTokenInfoColumns.tokenExpirationDateYear,
                EnhancedTokenInfoColumns.appPrgrmId, EnhancedTokenInfoColumns.dynamicDki,
                EnhancedTokenInfoColumns.dynamicKey, EnhancedTokenInfoColumns.macLeftKey,
                EnhancedTokenInfoColumns.macRightKey, EnhancedTokenInfoColumns.encTokenInfo,
                EnhancedTokenInfoColumns.bouncySubmarine, EnhancedTokenInfoColumns.staticParams,
                EnhancedTokenInfoColumns.tokenLast4, EnhancedTokenInfoColumns.tokenPar,
                EnhancedTokenInfoColumns.odaData, EnhancedTokenInfoColumns.iccPrivKey,
                EnhancedTokenInfoColumns.pubKeyExpiry, EnhancedTokenInfoColumns.tokenType,
                EnhancedTokenInfoColumns.nic, EnhancedTokenInfoColumns.locateSadOffset,
                EnhancedTokenInfoColumns.sdadSfi, EnhancedTokenInfoColumns.sdadRec,
                EnhancedTokenInfoColumns.sdadOffset, EnhancedTokenInfoColumns.sdadLength,
                EnhancedTokenInfoColumns.carDataOffset, EnhancedTokenInfoColumns.decimalizedCryptoData,
                EnhancedTokenInfoColumns.mstCvv, EnhancedTokenInfoColumns.mstSvcCode));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Runs when the stored version is below 6, in the same transaction as the open, so a
        // failing step rolls back and the stored version stays as it was.
        DbMigrator.upgradeDatabase(context, db, oldVersion, newVersion);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Overridden because the default SQLiteOpenHelper downgrade throws, which would leave a
        // file whose stored version is above 6 unopenable.
        DbMigrator.downgradeDatabase(db, oldVersion, newVersion);
    }

    /**
     * Opens the database, creating or migrating it first when needed.
     */
    public void setUp() {
        // The helper caches the open database itself, so the result is not kept here.
        getWritableDatabase();
    }

    /**
     * Opens the database for the token store (same as {@link #setUp()}).
     */
    public void reset() {
        // Same single call as setUp; either may be called any number of times, since an already
        // open database is reused.
        getWritableDatabase();
    }

    /**
     * Closes the database; the next call on this helper opens it again.
     */
    public void refresh() {
        close();
    }

    /**
     * Removes all stored tokens.
     */
    public void sync() {
        // Only the token table is emptied; data group and log rows keep their token keys.
        getWritableDatabase().delete(EnhancedTokenInfoTable.tableName, null, null);
    }

    /**
     * @param columns the columns to return; null or an empty array returns every column
     * @return the rows of table that match selection, in orderBy order
     */
    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String orderBy) {
        // groupBy and having are always null. The caller owns the returned Cursor and has to close
        // it.
        return getReadableDatabase().query(table, columns, selection, selectionArgs, null, null, orderBy);
    }

    /**
     * @return the id of the new row, or -1 on error
     */
    public long insert(String table, ContentValues values) {
        // With a null nullColumnHack an empty ContentValues cannot be inserted and gives -1.
        return getWritableDatabase().insert(table, null, values);
    }

    /**
     * @return the number of rows changed
     */
    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        // whereArgs are bound as text, which is why key columns need integer affinity: a stored
        // tokenKey 5 matches the argument "5" only under that affinity.
        return getWritableDatabase().update(table, values, whereClause, whereArgs);
    }

    /**
     * @return the number of rows deleted; a null whereClause deletes every row
     */
    public int delete(String table, String whereClause, String[] whereArgs) {
        // Arguments are bound as text, as in update.
        return getWritableDatabase().delete(table, whereClause, whereArgs);
    }

    private static String autoId(String idColumn) {
        // E.g. "id" gives "id INTEGER PRIMARY KEY AUTOINCREMENT".
        return idColumn + " INTEGER PRIMARY KEY AUTOINCREMENT";
    }

    /**
     * Builds the create statement of one table. A column named twice (the parts' schema classes may
     * resolve to the same name) is created once.
     */
    private static String createStatement(String table, String idDefinition, String... columns) {
        // IF NOT EXISTS leaves a present table untouched, so columns added later have to come from
        // DbMigrator, not from here.
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table)
                .append(" (").append(idDefinition);
        // LinkedHashSet drops repeats but keeps first-seen order: columns a, b, a give "(id ...,
        // a, b)".
        for (String column : new LinkedHashSet<>(Arrays.asList(columns))) {
            sql.append(", ").append(column);
            // Only names in INTEGER_COLUMNS get a type, giving e.g. "tokenKey INTEGER"; a
            // definition carrying its own type, like maxTvl's, is not in the list and is appended
            // as given.
            if (Arrays.asList(INTEGER_COLUMNS).contains(column)) {
                sql.append(" INTEGER");
            }
        }
        return sql.append(')').toString();
    }
}
