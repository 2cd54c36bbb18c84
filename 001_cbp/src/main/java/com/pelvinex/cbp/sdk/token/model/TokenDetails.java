/*
 * Plain data holder for one token's details: identifiers, type and status code, number, expiry and
 * activation dates, wallet and device references, card holder and issuer names, plus StaticParams
 * and Mst objects. It has no logic of its own. Every getter returns the field as stored and every
 * setter overwrites it without checks, so null is accepted anywhere and a field stays null until
 * it is set.
 */
package com.pelvinex.cbp.sdk.token.model;

import com.pelvinex.cbp.external.common.ExpirationDate;
import com.pelvinex.cbp.external.common.Mst;
import com.pelvinex.cbp.external.common.StaticParams;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;

public class TokenDetails
{

    /**
     * Key that ties these details to a token; the other model classes in this package carry the
     * same TokenKey type.
     */
    private TokenKey tokenKey;
    private String tokenRequestorId;
    private String tokenType;
    /**
     * Status and type are free-form strings here; nothing in this class checks them against a
     * fixed set of values.
     */
    private String tokenStatusCode;
    private String tokenUniqueRef;
    private String tokenNumber;
    /**
     * Both dates use the ExpirationDate type, including the activation date.
     */
    private ExpirationDate expiryDate;
    private ExpirationDate activationDate;
    private String walletRef;
    private String cardHolderName;
    private String deviceNumber;
    /**
     * StaticParams and Mst are held by reference, so changes made through a getter's result show
     * in this object too.
     */
    private StaticParams staticParams;
    private Mst mstData;
    private String issuerName;

    public TokenKey getTokenKey()
    {
        return tokenKey;
    }

    /**
     * Replacing the key does not touch any other field, so the rest still describes whatever was
     * set before.
     */
    public void setTokenKey(TokenKey tokenKey)
    {
        this.tokenKey = tokenKey;
    }

    public String getTokenRequestorId()
    {
        return tokenRequestorId;
    }

    public void setTokenRequestorId(String tokenRequestorId)
    {
        this.tokenRequestorId = tokenRequestorId;
    }

    public String getTokenUniqueRef()
    {
        return tokenUniqueRef;
    }

    public void setTokenUniqueRef(String tokenUniqueRef)
    {
        this.tokenUniqueRef = tokenUniqueRef;
    }

    public String getTokenNumber()
    {
        return tokenNumber;
    }

    public void setTokenNumber(String tokenNumber)
    {
        this.tokenNumber = tokenNumber;
    }

    public ExpirationDate getExpiryDate()
    {
        return expiryDate;
    }

    public void setExpiryDate(ExpirationDate expiryDate)
    {
        this.expiryDate = expiryDate;
    }

    public ExpirationDate getActivationDate()
    {
        return activationDate;
    }

    public void setActivationDate(ExpirationDate activationDate)
    {
        this.activationDate = activationDate;
    }

    public String getWalletRef()
    {
        return walletRef;
    }

    public void setWalletRef(String walletRef)
    {
        this.walletRef = walletRef;
    }

    public String getCardHolderName()
    {
        return cardHolderName;
    }

    public void setCardHolderName(String cardHolderName)
    {
        this.cardHolderName = cardHolderName;
    }

    public String getDeviceNumber()
    {
        return deviceNumber;
    }

    public void setDeviceNumber(String deviceNumber)
    {
        this.deviceNumber = deviceNumber;
    }

    public String getIssuerName()
    {
        return issuerName;
    }

    public void setIssuerName(String issuerName)
    {
        this.issuerName = issuerName;
    }

    public StaticParams getStaticParams()
    {
        return staticParams;
    }

    public void setStaticParams(StaticParams staticParams)
    {
        this.staticParams = staticParams;
    }

    public String getTokenType()
    {
        return tokenType;
    }

    public void setTokenType(String tokenType)
    {
        this.tokenType = tokenType;
    }

    public String getTokenStatusCode()
    {
        return tokenStatusCode;
    }

    public void setTokenStatusCode(String tokenStatusCode)
    {
        this.tokenStatusCode = tokenStatusCode;
    }

    public Mst getMstData()
    {
        return mstData;
    }

    public void setMstData(Mst mstData)
    {
        this.mstData = mstData;
    }

}
