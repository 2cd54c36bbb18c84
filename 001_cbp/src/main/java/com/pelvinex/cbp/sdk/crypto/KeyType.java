/*
 * Two bare constants, one per storage key, carrying no other data.
 */
package com.pelvinex.cbp.sdk.crypto;

/**
 * Selects one of the two storage keys: the device key (DAR) or the backup key (SDAR).
 */
public enum KeyType {
    DAR, SDAR
}
