/*
 * A mutable bean that the token store fills with one setter per stored column. Fields start null
 * and nothing is validated, and staticParams is the only field with a getter.
 */
package com.pelvinex.cbp.sdk.token.model;

import com.pelvinex.cbp.external.common.ExpirationDate;
import com.pelvinex.cbp.external.common.Mst;
import com.pelvinex.cbp.external.common.StaticParams;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;

/**
 * One stored token row as the token store reads it back.
 */
public class TokenRecord {

    /**
     * Every setter stores its argument as given, so a null or empty value is kept and a field
     * never set stays null.
     */
    private TokenKey tokenKey;
    private String vProvisionedTokenId;
    private String tokenRequestorId;
    private String encryptionMetaData;
    private String tokenStatus;
    private String paymentInstrumentLast4;
    private String paymentAccountReference;
    /**
     * ExpirationDate, Mst and StaticParams objects are held by reference, not copied.
     */
    private ExpirationDate tokenExpirationDate;
    private ExpirationDate paymentInstrumentExpirationDate;
    private String appPrgrmId;
    private String dki;
    private String tokenLast4;
    private Mst mst;
    private StaticParams staticParams;

    public void setTokenKey(TokenKey tokenKey) {
        this.tokenKey = tokenKey;
    }

    public void setVProvisionedTokenId(String vProvisionedTokenId) {
        this.vProvisionedTokenId = vProvisionedTokenId;
    }

    public void setTokenRequestorId(String tokenRequestorId) {
        this.tokenRequestorId = tokenRequestorId;
    }

    public void setEncryptionMetaData(String encryptionMetaData) {
        this.encryptionMetaData = encryptionMetaData;
    }

    public void setTokenStatus(String tokenStatus) {
        this.tokenStatus = tokenStatus;
    }

    public void setPaymentInstrumentLast4(String paymentInstrumentLast4) {
        this.paymentInstrumentLast4 = paymentInstrumentLast4;
    }

    public void setPaymentAccountReference(String paymentAccountReference) {
        this.paymentAccountReference = paymentAccountReference;
    }

    public void setTokenExpirationDate(ExpirationDate tokenExpirationDate) {
        this.tokenExpirationDate = tokenExpirationDate;
    }

    public void setPaymentInstrumentExpirationDate(ExpirationDate paymentInstrumentExpirationDate) {
        this.paymentInstrumentExpirationDate = paymentInstrumentExpirationDate;
    }

    public void setAppPrgrmId(String appPrgrmId) {
        this.appPrgrmId = appPrgrmId;
    }

    public void setDki(String dki) {
        this.dki = dki;
    }

    public void setTokenLast4(String tokenLast4) {
        this.tokenLast4 = tokenLast4;
    }

    public void setMst(Mst mst) {
        this.mst = mst;
    }

    /**
     * Returns the held object itself, so changes made through it act on this record's own
     * StaticParams; null when it was never set.
     */
    public StaticParams getStaticParams() {
        return staticParams;
    }

    public void setStaticParams(StaticParams staticParams) {
        this.staticParams = staticParams;
    }
}
