/*
 * A single-constant enum whose stored form is its name, so renaming the constant stops valueOf
 * from reading stored rows.
 */
package com.pelvinex.cbp.sdk.facade.data;

/**
 * Cardholder verification priority. Stored with {@link #getValue()} and read back with
 * {@code valueOf}, so the value is the constant name.
 */
public enum CVMPriority {
    OCS;

    public String getValue() {
        return name();
    }
}
