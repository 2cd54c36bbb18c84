/*
 * Kept in type-byte order, so a constant's ordinal equals its byte.
 */
package com.pelvinex.cbp.sdk.facade.data;

/**
 * The enrollment certificate kinds, in the order of their type byte in the key material
 * (0 = confidentiality, 1 = integrity).
 */
public enum KeyType {
    CONFIDENTIALITY,
    INTEGRITY
}
