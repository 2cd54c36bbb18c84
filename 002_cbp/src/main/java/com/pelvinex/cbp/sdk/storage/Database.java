/*
 * Subclasses DatabaseHelper with no state of its own; open is the only addition and just calls the
 * inherited setUp.
 */
package com.pelvinex.cbp.sdk.storage;

import android.content.Context;

/**
 * The SDK database under the name the storage classes of this part use: the same file and schema
 * as {@link com.pelvinex.cbp.sdk.database.DatabaseHelper}.
 */
public class Database extends com.pelvinex.cbp.sdk.database.DatabaseHelper {

    public Database(Context context) {
        super(context);
    }

    /**
     * Opens the database, creating or migrating it first when needed.
     */
    public void open() {
        setUp();
    }
}
