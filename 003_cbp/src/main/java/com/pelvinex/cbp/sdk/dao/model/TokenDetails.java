/*
 * Plain holder for the descriptive data of one provisioned token: its key, number, alias and
 * description, status, token and card expiry dates, cardholder and issuer details, card art
 * location, plus StaticParams and Mst objects. It has no logic of its own. Every setter stores its
 * argument as given, with no validation and no copy, and every getter returns that same value.
 */
package com.pelvinex.cbp.sdk.dao.model;

import com.pelvinex.cbp.external.common.ExpirationDate;
import com.pelvinex.cbp.external.common.Mst;
import com.pelvinex.cbp.external.common.StaticParams;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;

/**
 * Token details model class which has token keys and other details.
 *
 */
public class TokenDetails {

    /**
     * Identifies the token this record describes; it is kept by reference exactly as passed to
     * setTokenKey.
     */
    private TokenKey tokenKey;
    private String tokenNumber;
    private String tokenAlias;
    private String tokenDescription;
    private String tokenRequestorId;
    /**
     * Kept as a raw string, so callers compare it against whatever status values they use; no
     * check against a fixed set happens here.
     */
    private String tokenStatus;
    /**
     * Token and card expiry are separate ExpirationDate objects, so one can be replaced without
     * touching the other.
     */
    private ExpirationDate tokenExpirationDate;
    private ExpirationDate panExpirationDate;
    private String cardholderName;
    private String cardArtUrl;
    private String issuerName;
    private String encryptionMetaData;
    private String paymentInstrumentLast4;
    private String appPrgrmID;
    private String dki;
    private String tokenLast4;

    /**
     * StaticParams and Mst are held as the external objects themselves, with no conversion, so
     * whatever the setter receives is what the getter returns.
     */
    private StaticParams staticParams;
    private Mst mst;

    public TokenKey getTokenKey() {
        return tokenKey;
    }

    public void setTokenKey(final TokenKey tokenKey) {
        this.tokenKey = tokenKey;
    }

    public String getTokenNumber() {
        return tokenNumber;
    }

    public void setTokenNumber(final String tokenNumber) {
        this.tokenNumber = tokenNumber;
    }

    public String getTokenRequestorId() {
        return tokenRequestorId;
    }

    public void setTokenRequestorId(final String tokenRequestorId) {
        this.tokenRequestorId = tokenRequestorId;
    }

    public String getTokenStatus() {
        return tokenStatus;
    }

    public void setTokenStatus(final String tokenStatus) {
        this.tokenStatus = tokenStatus;
    }

    public ExpirationDate getTokenExpirationDate() {
        return tokenExpirationDate;
    }

    public void setTokenExpirationDate(final ExpirationDate tokenExpirationDate) {
        this.tokenExpirationDate = tokenExpirationDate;
    }

    public ExpirationDate getPanExpirationDate() {
        return panExpirationDate;
    }

    public void setPanExpirationDate(final ExpirationDate panExpirationDate) {
        this.panExpirationDate = panExpirationDate;
    }

    public String getCardholderName() {
        return cardholderName;
    }

    public void setCardholderName(final String cardholderName) {
        this.cardholderName = cardholderName;
    }

    public String getCardArtUrl() {
        return cardArtUrl;
    }

    /**
     * The URL string is stored as given; it is not parsed or checked here.
     */
    public void setCardArtUrl(String url) {
        this.cardArtUrl = url;
    }

    public String getIssuerName() {
        return issuerName;
    }

    public void setIssuerName(final String issuerName) {
        this.issuerName = issuerName;
    }

    public StaticParams getStaticParams() {
        return staticParams;
    }

    public void setStaticParams(final StaticParams staticParams) {
        this.staticParams = staticParams;
    }

    public String getTokenAlias() {
        return tokenAlias;
    }

    /**
     * The value passed as tokenReference becomes the alias that getTokenAlias returns.
     */
    public void setTokenAlias(String tokenReference) {
        this.tokenAlias = tokenReference;
    }

    public String getTokenDescription() {
        return tokenDescription;
    }

    /**
     * The value passed as tokenIdentifier becomes the description that getTokenDescription
     * returns.
     */
    public void setTokenDescription(String tokenIdentifier) {
        this.tokenDescription = tokenIdentifier;
    }

    public Mst getMst() {
        return mst;
    }

    public void setMst(final Mst mst) {
        this.mst = mst;
    }

    public void setEncryptionMetaData(final String encryptionMetaData) {
        this.encryptionMetaData = encryptionMetaData;
    }

    public void setPaymentInstrumentLast4(final String paymentInstrumentLast4) {
        this.paymentInstrumentLast4 = paymentInstrumentLast4;
    }

    public void setAppPrgrmID(final String appPrgrmID) {
        this.appPrgrmID = appPrgrmID;
    }

    public void setDki(final String dki) {
        this.dki = dki;
    }

    public void setTokenLast4(final String tokenLast4) {
        this.tokenLast4 = tokenLast4;
    }
}
