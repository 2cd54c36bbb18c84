/*
 * Pairs the verifying entity with the verification type, both fixed at construction. The card
 * engine treats any non-null instance as cardholder verification done.
 */
package com.pelvinex.cbp.sdk.facade.data;

/**
 * How the cardholder is verified: who verifies and by what means.
 */
public class CvmMode {
    private final VerifyingEntity verifyingEntity;
    private final VerifyingType verifyingType;

    public CvmMode(VerifyingEntity verifyingEntity, VerifyingType verifyingType) {
        this.verifyingEntity = verifyingEntity;
        this.verifyingType = verifyingType;
    }

    public VerifyingEntity getVerifyingEntity() {
        return verifyingEntity;
    }

    public VerifyingType getVerifyingType() {
        return verifyingType;
    }
}
