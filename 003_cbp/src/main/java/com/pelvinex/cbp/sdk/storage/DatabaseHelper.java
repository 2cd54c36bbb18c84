/*
 * Adds a process-wide instance and alias methods to the database package's helper. Each alias
 * delegates to one inherited method, so init, initialize and open all run the same setUp.
 */
package com.pelvinex.cbp.sdk.storage;

import android.content.ContentValues;
import android.content.Context;

/**
 * The SDK database under the name the storage package uses: the same file and schema as
 * {@link com.pelvinex.cbp.sdk.database.DatabaseHelper}, with the names its callers here use.
 */
public class DatabaseHelper extends com.pelvinex.cbp.sdk.database.DatabaseHelper {

    /**
     * Created lazily under the class lock. The public constructor still allows separate instances
     * beside this one.
     */
    private static DatabaseHelper instance;

    public DatabaseHelper(Context context) {
        super(context);
    }

    /**
     * The shared helper, bound to the application context.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context rather than the caller's, so the static field does not
            // hold a short-lived component such as an Activity.
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Opens the database, creating or migrating it first when needed.
     */
    public void init() {
        setUp();
    }

    /**
     * Opens the database, creating or migrating it first when needed.
     */
    public void initialize() {
        setUp();
    }

    /**
     * Opens the database, creating or migrating it first when needed.
     */
    public void open() {
        setUp();
    }

    /**
     * Removes all stored tokens.
     */
    public void clear() {
        // Delegates to the inherited sync.
        sync();
    }

    /**
     * @return the id of the new row, or -1 on error
     */
    public long insertRow(String table, ContentValues values) {
        // The -1 from the inherited insert is passed up as it is, not turned into an exception.
        return insert(table, values);
    }

    /**
     * @return the number of rows changed
     */
    public long updateRows(String table, ContentValues values, String whereClause, String[] whereArgs) {
        // Returns the inherited update's count unchanged.
        return update(table, values, whereClause, whereArgs);
    }
}
