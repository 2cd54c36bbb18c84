/*
 * Because values are stored by name, a constant's name must stay as is for stored values to read
 * back.
 */
package com.pelvinex.cbp.sdk.facade.data;

/**
 * Who verified the cardholder. Stored by name.
 */
public enum VerifyingEntity {
    WALLET_APP,
    DEVICE
}
