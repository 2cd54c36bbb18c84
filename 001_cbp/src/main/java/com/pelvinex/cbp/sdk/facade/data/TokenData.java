/*
 * Plain mutable holder with a getter and setter for each of its five fields; nothing is validated,
 * and every field stays null until it is set.
 */
package com.pelvinex.cbp.sdk.facade.data;

/**
 * The Class TokenData: what the SDK tells the wallet about one stored token.
 */
public class TokenData {
    private TokenKey tokenKey;
    private String vProvisionedTokenID;
    private String paymentInstrumentLast4;
    private String tokenLast4;
    /**
     * Held as text rather than as TokenStatus, so any string, including one no constant matches,
     * can be set and read back.
     */
    private String tokenStatus;

    public TokenKey getTokenKey() {
        return tokenKey;
    }

    public void setTokenKey(TokenKey tokenKey) {
        this.tokenKey = tokenKey;
    }

    public String getVProvisionedTokenID() {
        return vProvisionedTokenID;
    }

    public void setVProvisionedTokenID(String vProvisionedTokenID) {
        this.vProvisionedTokenID = vProvisionedTokenID;
    }

    public String getPaymentInstrumentLast4() {
        return paymentInstrumentLast4;
    }

    public void setPaymentInstrumentLast4(String paymentInstrumentLast4) {
        this.paymentInstrumentLast4 = paymentInstrumentLast4;
    }

    public String getTokenLast4() {
        return tokenLast4;
    }

    public void setTokenLast4(String tokenLast4) {
        this.tokenLast4 = tokenLast4;
    }

    /**
     * The stored status label, the value of one {@link TokenStatus}.
     */
    public String getTokenStatus() {
        return tokenStatus;
    }

    public void setTokenStatus(String tokenStatus) {
        this.tokenStatus = tokenStatus;
    }
}
