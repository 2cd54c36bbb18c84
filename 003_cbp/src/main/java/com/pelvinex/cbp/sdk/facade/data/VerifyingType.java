/*
 * Because values are stored by name, a constant's name must stay as is for stored values to read
 * back.
 */
package com.pelvinex.cbp.sdk.facade.data;

/**
 * By what means the cardholder was verified. Stored by name.
 */
public enum VerifyingType {
    PASSCODE,
    BIOMETRIC
}
