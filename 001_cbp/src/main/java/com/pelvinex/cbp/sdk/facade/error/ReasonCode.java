/*
 * Names the area an error came from, from the SDK itself to the server.
 */
package com.pelvinex.cbp.sdk.facade.error;

/**
 * Where an error came from.
 */
public enum ReasonCode {
    SDK_EXCEPTION,
    FILE_ACCESS_EXCEPTION,
    RESET_ERROR,
    NETWORK_ERROR,
    SERVICE_ERROR
}
