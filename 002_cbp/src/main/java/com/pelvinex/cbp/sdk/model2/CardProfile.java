/*
 * Holds one card's profile as a mutable bean: a TokenKey, several identifier and name strings, two
 * ExpirationDate values, and the StaticParams and Mst objects. Every accessor is a plain get or
 * set with no checks, so a new profile has null in every field, and any field may be set to null
 * again.
 */
package com.pelvinex.cbp.sdk.model2;

import com.pelvinex.cbp.external.common.ExpirationDate;
import com.pelvinex.cbp.external.common.Mst;
import com.pelvinex.cbp.external.common.StaticParams;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;

public class CardProfile {
    /**
     * Nothing here requires this key or keeps it consistent with pan or the other identifiers.
     */
    private TokenKey tokenKey;
    private String pan;
    private String customerId;
    private String sessionId;
    private String cardholderName;
    private String serviceId;
    /**
     * lastUsedDate reuses the ExpirationDate type, so the two dates are told apart only by which
     * field holds them.
     */
    private ExpirationDate expirationDate;
    private ExpirationDate lastUsedDate;
    private String referenceId;
    private String deviceId;
    private String accountType;
    /**
     * Setters store, and getters return, the very object passed in, so changes made through any
     * reference show in this profile. The same holds for mst.
     */
    private StaticParams staticParams;
    private Mst mst;

    public TokenKey getTokenKey() {
        return tokenKey;
    }

    public void setTokenKey(TokenKey tokenKey) {
        this.tokenKey = tokenKey;
    }

    public String getPan() {
        return pan;
    }

    public void setPan(String pan) {
        this.pan = pan;
    }

    public String getCardholderName() {
        return cardholderName;
    }

    public void setCardholderName(String cardholderName) {
        this.cardholderName = cardholderName;
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public ExpirationDate getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(ExpirationDate expirationDate) {
        this.expirationDate = expirationDate;
    }

    public ExpirationDate getLastUsedDate() {
        return lastUsedDate;
    }

    public void setLastUsedDate(ExpirationDate lastUsedDate) {
        this.lastUsedDate = lastUsedDate;
    }

    public String getReferenceId() {
        return referenceId;
    }

    public void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getAccountType() {
        return accountType;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public StaticParams getStaticParams() {
        return staticParams;
    }

    public void setStaticParams(StaticParams staticParams) {
        this.staticParams = staticParams;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public Mst getMst() {
        return mst;
    }

    public void setMst(Mst mst) {
        this.mst = mst;
    }
}
