/*
 * Both accessors return the constant name, so renaming a constant also renames its settings
 * column, and existing rows no longer match it.
 */
package com.pelvinex.cbp.sdk.token.model;

/**
 * The two key blobs kept in the settings row, one column each. The schema names the column with
 * {@link #getKeyName()} and the settings store reads and writes it with {@link #getName()}, so the
 * two are the same string.
 */
public enum StorageKey {
    KEY_ONE,
    KEY_TWO;

    /**
     * The column name of this key.
     */
    public String getKeyName() {
        return name();
    }

    /**
     * The column name of this key, as the settings store asks for it.
     */
    public String getName() {
        return getKeyName();
    }
}
