/*
 * Acts as one shared entry point for a card-token wallet. It stores provisioned tokens with their
 * unwrapped keys, builds the replenish, acknowledgement, lifecycle and provisioning-ack requests,
 * and applies server replies to local storage. getInstance returns the shared object, and init
 * must supply the context, repositories and crypto provider first, because the other methods read
 * those fields without null checks. Provisioning and re-personalization unwrap keys into a
 * KeyBundleHolder for the token repository, while replenishment reads stored token data and log
 * entries back and adds a MAC. Status texts, file names, log messages and intent names come from
 * decodeString over the byte table at the end.
 */
package com.pelvinex.cbp.sdk.facade;

import android.content.Context;
import android.content.Intent;

import com.pelvinex.cbp.keystore.api.EnrollmentCertificates;
import com.pelvinex.cbp.keystore.api.KeyMaterialSource;
import com.pelvinex.cbp.external.aam.ReplenishAckRequest;
import com.pelvinex.cbp.external.aam.ReplenishRequest;
import com.pelvinex.cbp.external.aam.ReplenishResponse;
import com.pelvinex.cbp.external.aam.Signature;
import com.pelvinex.cbp.external.common.Base64;
import com.pelvinex.cbp.external.common.CardMetadataUpdateResponse;
import com.pelvinex.cbp.external.common.DynParams;
import com.pelvinex.cbp.external.common.EnrollDeviceCerts;
import com.pelvinex.cbp.external.common.Hex;
import com.pelvinex.cbp.external.common.ODAData;
import com.pelvinex.cbp.external.common.ReplenishODAData;
import com.pelvinex.cbp.external.common.ReplenishODAResponse;
import com.pelvinex.cbp.external.common.TokenInfo;
import com.pelvinex.cbp.external.common.UpdateReason;
import com.pelvinex.cbp.external.enp.ProvisionAckRequest;
import com.pelvinex.cbp.external.enp.ProvisionResponse;
import com.pelvinex.cbp.external.enp.ProvisioningStatus;
import com.pelvinex.cbp.external.enp.RepersoTokenResponse;
import com.pelvinex.cbp.external.lcm.LcmTokenRequest;
import com.pelvinex.cbp.sdk.SdkLogger;
import com.pelvinex.cbp.sdk.crypto.CryptoApi;
import com.pelvinex.cbp.sdk.database.TokenRepository;
import com.pelvinex.cbp.sdk.database.TransactionLogStore;
import com.pelvinex.cbp.sdk.token.model.TokenUsageTracker;
import com.pelvinex.cbp.sdk.facade.activeaccountmanagement.RequestMapperUtil;
import com.pelvinex.cbp.sdk.facade.data.KeyType;
import com.pelvinex.cbp.sdk.facade.data.LcmParams;
import com.pelvinex.cbp.sdk.facade.data.TokenData;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;
import com.pelvinex.cbp.sdk.facade.data.TokenStatus;
import com.pelvinex.cbp.sdk.facade.data.TvlEntry;
import com.pelvinex.cbp.sdk.facade.error.SDKErrorType;
import com.pelvinex.cbp.sdk.facade.exception.InvalidInputException;
import com.pelvinex.cbp.sdk.facade.exception.RootDetectException;
import com.pelvinex.cbp.sdk.facade.exception.TokenInvalidException;
import com.pelvinex.cbp.sdk.facade.exception.TokenKeyInvalidException;
import com.pelvinex.cbp.sdk.facade.exception.UnSupportedException;
import com.pelvinex.cbp.sdk.database.util.DeviceUtils;
import com.pelvinex.cbp.sdk.facade.util.SchedulerUtil;
import com.pelvinex.cbp.sdk.facade.util.StoreAndRetrieveKeys;
import com.pelvinex.cbp.sdk.facade.util.UtilityFunctions;
import com.pelvinex.cbp.sdk.database.util.SdkUtils;
import com.pelvinex.cbp.sdk.keys.KeyBundleHolder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class VisaPaymentSDKFlow2 {

    /**
     * Log tag passed to every SdkLogger call in this class.
     */
    private static final String TAG = VisaPaymentSDKFlow2.class.getSimpleName();

    /**
     * Needed only by callReplenish, which uses it to address and start the replenish service
     * inside this app.
     */
    private Context appContext;

    /**
     * Volatile so a thread reading the field sees a fully built instance; creation itself is
     * guarded by the synchronized getInstance.
     */
    private static volatile VisaPaymentSDKFlow2 instance = null;

    /**
     * Source of the transaction log entries that constructReplenishRequest copies into the request
     * and hands to getSignature for the MAC.
     */
    private TransactionLogStore tvlDao;

    /**
     * Storage for token data, token state, stored keys and labels; nearly every public method
     * reads or writes through it.
     */
    private TokenRepository tokenDao;

    /**
     * Unwraps, encrypts and MACs key material; getCerts and getSignature(String) also branch on
     * whether it implements KeyMaterialSource or EnrollmentCertificates.
     */
    private CryptoApi cryptoServiceProvider;

    private VisaPaymentSDKFlow2() {
    }

    /**
     * Lazily creates the single instance under the class lock; a new instance holds null
     * collaborators until init is called.
     */
    public static synchronized VisaPaymentSDKFlow2 getInstance() {
        if (instance == null) {
            instance = new VisaPaymentSDKFlow2();
        }
        return instance;
    }

    /**
     * Replaces all four collaborators at once, so a later call rebinds every method of the shared
     * instance to the new objects.
     */
    public void init(Context appContext, 
                        TokenRepository tokenDao,
                        TransactionLogStore tvlDao, 
                        CryptoApi cryptoServiceProvider) {
        this.appContext = appContext;
        this.tokenDao = tokenDao;
        this.tvlDao = tvlDao;
        this.cryptoServiceProvider = cryptoServiceProvider;
    }

    /**
     * Builds enrollment certificate data from one of two sources. A KeyMaterialSource provider
     * causes four key files to be read and cert IDs to be parsed from its key material. An
     * EnrollmentCertificates provider supplies the whole object itself. When the provider
     * implements neither interface, the method returns null.
     */
    public EnrollDeviceCerts getCerts(String deviceId) {
        EnrollDeviceCerts certObj = null;
        if (cryptoServiceProvider instanceof KeyMaterialSource) {
            StoreAndRetrieveKeys requiredKeyFile = new StoreAndRetrieveKeys(decodeString(409, -encodedBytes[305], encodedBytes[72]));
            StoreAndRetrieveKeys confidentialityKeyFile = new StoreAndRetrieveKeys(decodeString(404, -encodedBytes[305], 38 | decodeKey));
            StoreAndRetrieveKeys integrityPairFile = new StoreAndRetrieveKeys(decodeString(408, -encodedBytes[305], 774 | decodeKey));
            StoreAndRetrieveKeys integrityKeyFile = new StoreAndRetrieveKeys(decodeString(403, -encodedBytes[305], 133));
            certObj = new EnrollDeviceCerts();
            certObj.setDeviceId(deviceId);
            // Onboarding counts as successful when the confidentiality and required files exist
            // and the integrity key and pair files are both present or both absent; with one of
            // the pair missing, the keys are left unset but the cert IDs are still filled.
            if (confidentialityKeyFile.fileExists() && requiredKeyFile.fileExists() &&
                    integrityKeyFile.fileExists() == integrityPairFile.fileExists()) {
                certObj.setOnBoardDeviceSuccessful(true);
                certObj.setConfidentialityKey(removeHeadings(confidentialityKeyFile.readFileToBytes()));

                if (integrityKeyFile.fileExists()) {
                    certObj.setIntegrityKey(removeHeadings(integrityKeyFile.readFileToBytes()));
                }
            }
            // getCertIDs throws IllegalArgumentException on null or empty key material, and that
            // exception propagates out of getCerts.
            HashMap<String, String> certIDs = getCertIDs(((KeyMaterialSource) cryptoServiceProvider).getKeyMaterial());
            // Both lookups use the same map keys that getCertIDs writes for record types 1 and 0,
            // so an ID whose record is missing comes back as null.
            certObj.setVisaConfidentialityCertId(certIDs.get(decodeString(404, -encodedBytes[75], encodedBytes[5])));
            certObj.setVisaIntegrityCertId(certIDs.get(decodeString(410, encodedBytes[51], encodedBytes[85])));
        } else if (cryptoServiceProvider instanceof EnrollmentCertificates) {
            certObj = ((EnrollmentCertificates) cryptoServiceProvider).getEnrollCerts();
        }
        return certObj;
    }

    /**
     * Turns the file bytes into text with the platform default charset, deletes every occurrence
     * of two fixed marker strings, and Base64-decodes what remains into raw key bytes.
     */
    public byte[] removeHeadings(byte[] key) {
        return Base64.decode(new String(key).replace(decodeString(392, encodedBytes[5], encodedBytes[5] | 229), "")
                .replace(decodeString(394, encodedBytes[5], 839 | encodedBytes[5]), ""));
    }

    public String getEnrollPANTemplate() {
        // A constant template rebuilt from the byte table on each call; intern makes repeated
        // calls return the same String instance.
        return decodeString(encodedBytes[5], encodedBytes[519], 784);
    }

    /**
     * Stores a freshly provisioned token and returns its key, or null when the response is null.
     * Steps, in order: the encrypted usage state is built from the response's dynamic params, and
     * the payment account reference is copied into the token info. Any ODA key is then unwrapped.
     * Finally the key info and token info are unwrapped into the first two holder slots before the
     * repository call.
     */
    public TokenKey storeProvisionedToken(ProvisionResponse provisionResponse,
                                                                String label) throws TokenInvalidException {

        if (provisionResponse == null) {
            SdkLogger.logInfo(TAG, decodeString(387, encodedBytes[141], 815));
            return null;
        }

        // Computed first, from the dynamic params as received, so the stored usage state reflects
        // the server's values.
        byte[] secureTokenInfoBytes = getSecureTokenInfoEncryptedBytes(provisionResponse);
        KeyBundleHolder keyHolder = new KeyBundleHolder();
        TokenInfo trimmedTokenInfo;
        trimmedTokenInfo = provisionResponse.getTokenInfo();
        // The payment instrument must be present; its reference is copied onto the token info
        // before the response is stored.
        String paymentAccountReference = provisionResponse.getPaymentInstrument().getPaymentAccountReference();
        trimmedTokenInfo.setPaymentAccountReference(paymentAccountReference);
        String encKeyInfo = trimmedTokenInfo.getHceData().getDynParams().getEncKeyInfo();
        //CHECK IF ODA DATA PRESENT
        ODAData odaData = provisionResponse.getODAData();
        if (odaData != null) {
            // ODA data, when present, must carry the encrypted ICC private key and both
            // certificates, since each is dereferenced without a check.
            byte[] enIccPrivKey = odaData.getEnciccPrivateKey().getBytes();
            byte[] decryptedIccPrivKey = cryptoServiceProvider.unwrapKey(enIccPrivKey);
            //keep the deciphered iccKey in the key holder
            keyHolder.setThirdBytes(decryptedIccPrivKey);
            //geticcCert bytes
            String iccBytes = new String(Hex.encode(Base64.decode(odaData.getIccPubKeyCert().getCertificate())));
            //set the decoded iccCert back into received object
            provisionResponse.getODAData().getIccPubKeyCert().setCertificate(iccBytes);
            //replace the certificate of tokenPubKey also
            String tokenCert = new String(Hex.encode(Base64.decode(odaData.getTokenBinPubKeyCert().getCertificate())));
            provisionResponse.getODAData().getTokenBinPubKeyCert().setCertificate(tokenCert);
            String tokenPubKey_remainder = new String(Hex.encode(Base64.decode(odaData.getTokenBinPubKeyCert().getRemainder())));
            provisionResponse.getODAData().getTokenBinPubKeyCert().setRemainder(tokenPubKey_remainder);
            // Clears the encrypted private key from the response that goes to storage, so the
            // unwrapped copy exists only in the third holder slot.
            provisionResponse.getODAData().setEnciccPrivateKey(null); 
        }

        // The unwrapped key info goes to the first slot, the same slot
        // processReplenishmentResponse fills and getSignature reads as the MAC key.
        byte[] cipherText = cryptoServiceProvider.unwrapKey(encKeyInfo.getBytes());
        byte[] encTokenInfo = cryptoServiceProvider.unwrapKey( trimmedTokenInfo.getEncTokenInfo().getBytes());
        keyHolder.setFirstBytes(cipherText);
        keyHolder.setSecondBytes(encTokenInfo);

        // Persists the response, the encrypted usage state, the unwrapped keys and the caller's
        // label in one repository call that yields the new TokenKey.
        TokenKey tokenKey = tokenDao.provisionToken(provisionResponse,
                secureTokenInfoBytes,
                keyHolder,
                label);
        // Replenishment and status-check scheduling are set up only after the token has been stored.
        SchedulerUtil.setupReplenishmentScheduler();
        SchedulerUtil.setupCheckStatusScheduler();
        return tokenKey;
    }

    /**
     * Serializes a TokenUsageTracker built from the response's dynamic params and encrypts those
     * bytes with the crypto provider.
     */
    private byte[] getSecureTokenInfoEncryptedBytes(final ProvisionResponse provisionResponse) {
        if (provisionResponse == null) {
            SdkLogger.logInfo(TAG, decodeString(387, encodedBytes[141], 815));
            return null;
        }
        TokenUsageTracker usageTracker = new TokenUsageTracker(
                provisionResponse.getTokenInfo().getHceData().getDynParams());
        byte[] tokenState = usageTracker.toBytes();
        //Encrypt Token State
        return cryptoServiceProvider.encryptData(tokenState);
    }

    /**
     * Requires a positive token ID and a stored token whose status equals a fixed status string;
     * otherwise it throws TokenKeyInvalidException. The request carries the trimmed token info
     * with every log entry string attached, plus a MAC from getSignature.
     */
    public ReplenishRequest constructReplenishRequest(TokenKey tokenKey) throws TokenInvalidException {

        if (tokenKey == null || tokenKey.getTokenId() <= 0) {
            throw new TokenKeyInvalidException(SDKErrorType.TOKEN_KEY_INVALID_EXCEPTION);
        }

        TokenData tokenData = tokenDao.getTokenData(tokenKey);
        if (tokenData == null || !tokenData.getTokenStatus().equals(decodeString(413, encodedBytes[238], 844))) {
            throw new TokenKeyInvalidException(SDKErrorType.TOKEN_KEY_INVALID_EXCEPTION);
        }

        TokenInfo trimmedTokenInfo = RequestMapperUtil.trimTokenInfoForRequest(tokenKey,
                tokenDao);
        List<TvlEntry> tvlEntries = tvlDao.getEntries(tokenKey);
        List<String> tvls = new ArrayList<>();
        // Copies the log strings in the order the store returns them; getSignature sorts the same
        // list in place only afterwards, so the request order is not affected.
        for (TvlEntry entry : tvlEntries) {
            tvls.add(entry.getTvlLogString());
        }
        trimmedTokenInfo.getHceData().getDynParams().setTvls(tvls);
        ReplenishRequest replenishRequest = new ReplenishRequest();
        replenishRequest.setTokenInfo(trimmedTokenInfo);
        Signature signature = getSignature(tokenKey, tokenDao, tvlEntries);
        replenishRequest.setSignature(signature);
        return replenishRequest;

    }

    /**
     * Computes the replenish MAC. Entries are sorted by ATC, highest first, so the latest log
     * string is the one with the highest ATC, or empty when there are none. API version, session
     * count and that string are concatenated, hex-encoded and capped. The bytes are then MACed
     * with the first slot of the stored encryption key.
     */
    private com.pelvinex.cbp.external.aam.Signature getSignature(TokenKey tokenKey,
                                                                          TokenRepository dao, List<TvlEntry> tvlEntries) {
        //sort list according to ATC (descending)
        Collections.sort(tvlEntries, new Comparator<TvlEntry>() {
            // Equal ATCs compare as 0, and Collections.sort is stable, so entries sharing an ATC
            // keep their original order.
            @Override
            public int compare(final TvlEntry tvl1, final TvlEntry tvl2) {
                if (tvl1.getAtc() > tvl2.getAtc()) {
                    return -1;
                } else if (tvl1.getAtc() == tvl2.getAtc()) {
                    return 0;
                } else {
                    return 1;
                }
            }
        });

        String latestTvl = "";
        if (tvlEntries.size() > 0) {
            latestTvl = tvlEntries.get(0).getTvlLogString();
        }

        TokenUsageTracker tokenUsageTracker = dao.getTokenState(tokenKey);

        //API version + session count + latest tvl
        String appendedData = tokenUsageTracker.getApiVersion() + tokenUsageTracker.getSessionCount()
                + latestTvl;

        // The data is hex-encoded and then capped at 254 hex characters, so every hex digit keeps
        // its pair when converted back to bytes for the MAC.
        appendedData = new String(Hex.encode(appendedData.getBytes()));
        // Hex output has even length, so a string of 256 or more characters is cut to 254; for
        // example, 300 hex characters (150 bytes) become 254 characters, that is 127 bytes.
        if(appendedData.length()>255){
            appendedData = appendedData.substring(0,254);
        }
        byte[] dataToBeHashed = SdkUtils.hexToBytes(appendedData);
        KeyBundleHolder encryptionKey = dao.getEncryptionKey(tokenKey);
        // The bytes returned here are taken as the MAC and sent as hex text in the Signature
        // object.
        byte[] signature = cryptoServiceProvider.verifySignature(encryptionKey.getFirstBytes(),dataToBeHashed);
        com.pelvinex.cbp.external.aam.Signature sign = new com.pelvinex.cbp.external.aam.Signature();
        sign.setMac(new String(Hex.encode(signature)));
        return sign;
    }


    /**
     * Applies the same key and status checks as constructReplenishRequest, but the acknowledgement
     * carries only the trimmed token info, with no log entries and no MAC.
     */
    public ReplenishAckRequest constructReplenishAcknowledgementRequest(TokenKey tokenKey)
            throws TokenInvalidException {
        if (tokenKey == null || tokenKey.getTokenId() <= 0) {
            throw new TokenKeyInvalidException(SDKErrorType.TOKEN_KEY_INVALID_EXCEPTION);
        }
        TokenData tokenData = tokenDao.getTokenData(tokenKey);
        if (tokenData == null || !tokenData.getTokenStatus().equals(decodeString(413, encodedBytes[238], 844))) {
            throw new TokenKeyInvalidException(SDKErrorType.TOKEN_KEY_INVALID_EXCEPTION);
        }

        TokenInfo trimmedTokenInfo = RequestMapperUtil.trimTokenInfoForRequest(tokenKey,
                tokenDao);
        ReplenishAckRequest replenishAckRequest = new ReplenishAckRequest();
        replenishAckRequest.setTokenInfo(trimmedTokenInfo);
        return replenishAckRequest;
    }

    /**
     * @param tokenKey tokenKey whose storage is to be done
     * @param params   DynparamsObject
     * @param holder   key holder stored with the params
     * @return true if the data was stored, else false
     */
    private boolean storeDynamicData(TokenKey tokenKey, DynParams params, KeyBundleHolder holder) {
        return tokenDao.updateDynParams(tokenKey,
                params,
                holder);
    }

    /**
     * Writes the same params without a key holder; processReplenishmentResponse calls this after
     * storeDynamicData and needs both to succeed.
     */
    private boolean storeSecureDynamicData(TokenKey tokenKey, DynParams params) {
        return tokenDao.setDynParams(tokenKey, params);
    }

    private DynParams getDynParams(final ReplenishResponse replenishResponse) {
        return replenishResponse.getTokenInfo().getHceData().getDynParams();
    }


    /**
     * Throws when the key is null, has a non-positive ID or has no stored token. DELETED and
     * NOT_FOUND remove the token row. Any other status is written as the label through its
     * toString text. The outcome is logged, with the key appended to the message, and returned.
     */
    public boolean updateTokenStatus(final TokenKey tokenKey, TokenStatus label)
            throws TokenKeyInvalidException {
        if (tokenKey == null || tokenKey.getTokenId() <= 0 || tokenDao.getTokenData(tokenKey) == null) {
            throw new TokenKeyInvalidException(SDKErrorType.TOKEN_KEY_INVALID_EXCEPTION);
        }

        boolean updated = false;
        try {
            if(label == TokenStatus.DELETED || label == TokenStatus.NOT_FOUND) {
                updated = tokenDao.deleteToken(tokenKey);
            } else {
                updated = tokenDao.updateLabel(tokenKey, label.toString());
            }
        } catch (Exception ex) {
            // a failed update is reported as not updated
        }

        if (updated) {
            SdkLogger.logWarning(TAG, decodeString(293 | decodeKey, encodedBytes[212], 361) + tokenKey);
        } else {
            SdkLogger.logVerbose(TAG, decodeString(367,
                    encodedBytes[5], encodedBytes[5] | 104)
                    + tokenKey);
        }
        return updated;
    }

    /**
     * Applies a replenishment reply to a token that exists with the expected status. The new key
     * info is unwrapped into the first holder slot, and the params are stored twice, once with and
     * once without the holder. The attempt count is then reset and the token set ACTIVE. These
     * last steps run even when a store fails; the return value reports whether both stores
     * succeeded.
     */
    public boolean processReplenishmentResponse(TokenKey tokenKey, TokenInfo trimmedTokenInfo) throws TokenInvalidException {
        // Update the dynamic params in the Token table with tokenInfo
        if (tokenKey == null || tokenKey.getTokenId() <= 0) {
            throw new TokenInvalidException(SDKErrorType.TOKEN_INVALID_EXCEPTION);
        }
        TokenData tokenData = tokenDao.getTokenData(tokenKey);
        if (tokenData == null || !tokenData.getTokenStatus().equals(decodeString(413, encodedBytes[238], 844))) {
            throw new TokenInvalidException(SDKErrorType.TOKEN_INVALID_EXCEPTION);
        }

        DynParams dynParams = trimmedTokenInfo.getHceData().getDynParams();
        // trimmedTokenInfo must carry HCE data with dynamic params and key info; each step of the
        // chain is dereferenced without a check.
        byte[] enKey = cryptoServiceProvider.unwrapKey(dynParams.getEncKeyInfo().getBytes());

        KeyBundleHolder holder = new KeyBundleHolder();
        holder.setFirstBytes(enKey);

        boolean isDynParamStored = storeDynamicData(tokenKey,
                dynParams,
                holder);
        boolean isSecureDynParamStored = storeSecureDynamicData(tokenKey,
                dynParams);
        tokenDao.getAtc(tokenKey);
        tokenDao.resetAttemptCount(tokenKey);
        // May throw TokenKeyInvalidException if the token disappeared between the earlier lookup
        // and this call.
        updateTokenStatus(tokenKey,TokenStatus.ACTIVE);

        if (isDynParamStored && isSecureDynParamStored) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Input is checked before the root check, so a missing reason code is reported as invalid
     * input even on a flagged device. The request carries only the reason code and description;
     * the description may be null.
     */
    public LcmTokenRequest constructLcmRequest(LcmParams param) throws TokenInvalidException {
        if (param == null || param.getReasonCode() == null) {
            throw new InvalidInputException(SDKErrorType.INVALID_INPUT_FOR_LCM_FORMAT_REQUEST);
        }
        checkForSuperUserAccess();
        LcmTokenRequest lcmTokenRequest = new LcmTokenRequest();
        UpdateReason reason = new UpdateReason();
        reason.setReasonCode(param.getReasonCode());
        reason.setReasonDesc(param.getReasonDesc());
        lcmTokenRequest.setUpdateReason(reason);
        return lcmTokenRequest;
    }

    /**
     * Throws when the key is null or when the repository reports nothing deleted; unlike other
     * methods, the token ID is not range-checked here.
     */
    public void deleteToken(TokenKey tokenKey) throws TokenInvalidException {
        if (tokenKey != null && tokenDao.deleteToken(tokenKey)) {
            return;
        }

        throw new TokenKeyInvalidException(SDKErrorType.TOKEN_KEY_INVALID_EXCEPTION);
    }

    /**
     * Writes ACTIVE through getValue and, only when that succeeds, starts the replenish service
     * for this key; a null key or failed write throws.
     */
    public void resumeToken(final TokenKey tokenKey) throws TokenInvalidException {
        if (tokenKey != null && tokenDao.updateLabel(tokenKey, TokenStatus.ACTIVE.getValue())) {
            callReplenish(tokenKey);
            return;
        }

        throw new TokenKeyInvalidException(SDKErrorType.TOKEN_KEY_INVALID_EXCEPTION);
    }

    /**
     * Writes SUSPENDED through getValue; a null key or a failed write throws
     * TokenKeyInvalidException.
     */
    public void suspendToken(final TokenKey tokenKey,
                             final UpdateReason reason) throws TokenInvalidException {
        if (tokenKey != null &&
                tokenDao.updateLabel(tokenKey, TokenStatus.SUSPENDED.getValue())) {
            return;
        }

        throw new TokenKeyInvalidException(SDKErrorType.TOKEN_KEY_INVALID_EXCEPTION);
    }

    /**
     * Rejects null keys and non-positive IDs, but may return null when no token is stored under a
     * valid-looking key.
     */
    public TokenData getTokenData(TokenKey tokenKey) {
        if (tokenKey == null || tokenKey.getTokenId() <= 0) {
            throw new TokenKeyInvalidException(SDKErrorType.TOKEN_KEY_INVALID_EXCEPTION);
        }
        return tokenDao.getTokenData(tokenKey);
    }

    public List<TokenData> getAllTokenData() {
        return tokenDao.getAllTokenData();
    }

    /**
     * Needs stored token state for the key; without it, it throws TokenKeyInvalidException
     * carrying the token-invalid error type. The ack reports SUCCESS with the stored API version,
     * and a fixed reperso value is added only when isReperso is true.
     */
    public ProvisionAckRequest constructProvisionAck(TokenKey tokenKey,
                                                                      boolean isReperso) {
        ProvisionAckRequest provisionAckRequest;
        if (tokenKey == null || tokenKey.getTokenId() <= 0) {
            throw new TokenKeyInvalidException(SDKErrorType.TOKEN_KEY_INVALID_EXCEPTION);
        }
        TokenUsageTracker usageTracker = tokenDao.getTokenState(tokenKey);
        if (usageTracker != null) {
            provisionAckRequest = new ProvisionAckRequest();
            provisionAckRequest.setApi(usageTracker.getApiVersion());
            provisionAckRequest.setProvisioningStatus(ProvisioningStatus.SUCCESS.toString());
            if (isReperso) {
                provisionAckRequest.setReperso(decodeString(415, encodedBytes[128] - 1, -encodedBytes[27]));
            }
            return provisionAckRequest;
        } else {
            throw new TokenKeyInvalidException(SDKErrorType.TOKEN_INVALID_EXCEPTION);
        }
    }

    public boolean updateCardMetaData(CardMetadataUpdateResponse cardMetadataUpdateResponse) {
        return tokenDao.applyMetadataUpdate(cardMetadataUpdateResponse);
    }

    /**
     * A null reference returns null without touching the repository.
     */
    public TokenKey getTokenKeyForProvisionedToken(String ref) {
        if(ref != null) {
            return tokenDao.findTokenKey(ref);
        }
        return null;
    }

    /**
     * Wraps the key in an ArrayList, which is Serializable and can travel as an Intent extra.
     * Setting the package to this app's own name keeps the service lookup inside the app before
     * startService is called.
     */
    public void callReplenish(TokenKey tokenKey) {
        ArrayList<TokenKey> tokenKeyList = new ArrayList<>();
        tokenKeyList.add(tokenKey);
        Intent replenishIntent = new Intent(decodeString(390, 54, 316));
        replenishIntent.putExtra(decodeString(413, -encodedBytes[113], 366), tokenKeyList);
        replenishIntent.setPackage(appContext.getPackageName());
        appContext.startService(replenishIntent);
    }

    /**
     * Parses key material as a sequence of records: one type byte, a two-byte little-endian
     * length, then that many ID bytes. For example, 01 05 00 followed by five bytes is a type-1 ID
     * of length 5. Type 0 fills the integrity cert ID and type 1 the confidentiality one; other
     * types are read and skipped. A repeated type overwrites the earlier ID.
     */
    public  HashMap<String, String> getCertIDs(byte[] keyMat){
        if(keyMat != null && keyMat.length>0)
        { 
            ByteArrayInputStream ms = null;
            byte[] buffer;
            HashMap<String, String> certIDs = new HashMap<String,String>();
            try {
                ms = new ByteArrayInputStream(keyMat);
                while(ms.available() > 0) {
                    //read certificate tag
                    buffer = new byte[1];
                    ms.read(buffer,0,1);
                    int certType = DeviceUtils.bytesToInt(buffer);
                    KeyType.values();
                    //read certificate length
                    buffer= new byte[2];
                    ms.read(buffer,0,2);
                    int certLength = byteArraytoInt(buffer);
                    //read certificate id
                    buffer = new byte[certLength];
                    // A record shorter than its declared length keeps zero bytes at the end of its
                    // buffer, and the loop then stops because nothing remains available.
                    ms.read(buffer,0,certLength);
                    switch (certType){
                        case 0x00:
                            // IDs are decoded with the platform default charset.
                            certIDs.put(decodeString(410, encodedBytes[51], encodedBytes[85]),new String(buffer));
                            break;
                        case 0x01:
                            certIDs.put(decodeString(404, -encodedBytes[75], encodedBytes[5]),new String(buffer));
                            break;
                        default:
                            break;
                    }
                }
            }finally {
                if(ms != null) {
                    try {
                        ms.close();
                    } catch (IOException ioe) {
                        SdkLogger.logInfo(TAG, decodeString(411, encodedBytes[51], 140));
                    }
                }
            }
         return certIDs;
        } else {
            // Null or empty key material is rejected before any parsing.
            throw new IllegalArgumentException(decodeString(408, encodedBytes[51], -encodedBytes[550]));
        }
    }

    /**
     * Reads two bytes as an unsigned little-endian value by swapping them and parsing the hex
     * text; for example, bytes 10 02 become "0210", which is 528. Results range from 0 to 65535,
     * and the buffer needs at least two entries.
     */
    int byteArraytoInt(byte[] buffer){
        byte[] bval = new byte[2];
        bval[1]=buffer[0];
        bval[0]=buffer[1];
        return Integer.parseInt(new String(Hex.encode(bval)), 16);
    }

    /**
     * Runs the root check first, then returns the key material stored under a non-empty alias.
     * Providers that are not a KeyMaterialSource raise UnSupportedException.
     */
    public byte[] getSignature(String alias) {
        checkForSuperUserAccess();
        if(cryptoServiceProvider instanceof KeyMaterialSource) {
            if(alias==null || alias.isEmpty()){
                throw new InvalidInputException(SDKErrorType.INVALID_INPUT_EXCEPTION_CUSTOM_MSG, decodeString(355, encodedBytes[51], 203));
            }
            return ((KeyMaterialSource) cryptoServiceProvider).loadKeyMaterial(alias);
        } else {
            throw new UnSupportedException(decodeString(359, -encodedBytes[113], 288));
        }
    }

    /**
     * Reads a stored boolean preference and throws RootDetectException when it is true;
     * constructLcmRequest and getSignature(String) call this before doing any work.
     */
    public void checkForSuperUserAccess() {
        if(UtilityFunctions.retrieveBooleanFromPreference(decodeString(395, encodedBytes[112], encodedBytes[112] & 0xf8))) {
            throw new RootDetectException();
        }
    }

    /**
     * Passes the ODA part of the reply straight to the repository; neither the key nor the
     * response is checked here.
     */
    public void processReplenishODA(TokenKey tokenKey, ReplenishODAResponse replenishODAResponse) {
        ReplenishODAData replenishODAData = replenishODAResponse.getODAData();
        tokenDao.replenishOda(tokenKey, replenishODAData);   
    }
    
    /**
     * Applies a re-personalization reply. The token's existing key holder is loaded, and when the
     * AID list is present the payment account reference is copied and the first AID entry's ODA
     * data is converted as in storeProvisionedToken. That requires at least one entry. The holder
     * is passed to applyReperso whether or not ODA data was present.
     */
    public void processRepersoTokenResponse(TokenKey tokenKey, RepersoTokenResponse repersoTokenResponse) {
        KeyBundleHolder holder = tokenDao.getEncryptionKey(tokenKey);
        if(repersoTokenResponse.getTokenInfo().getHceData().getStaticParams().getAidInfo() != null) {
            String paymentAccountReference = repersoTokenResponse.getPaymentInstrument().getPaymentAccountReference();
            repersoTokenResponse.getTokenInfo().setPaymentAccountReference(paymentAccountReference);
            ODAData odaData = repersoTokenResponse.getTokenInfo().getHceData().getStaticParams().getAidInfo().get(0).getODAData();
            //CHECK IF ODA DATA PRESENT
            if (odaData != null) {   
                byte[] enIccPrivKey = odaData.getEnciccPrivateKey().getBytes();
                //keep the deciphered iccKey in the key holder
                byte[] decryptedIccPrivKey = cryptoServiceProvider.unwrapKey(enIccPrivKey);
                // Only the third slot changes, so the first two slots loaded from storage are
                // passed on unchanged.
                holder.setThirdBytes(decryptedIccPrivKey);
                //geticcCert bytes
                String iccBytes = new String(Hex.encode(Base64.decode(odaData.getIccPubKeyCert().getCertificate())));
                //set the decoded iccCert back into received object
                repersoTokenResponse.getTokenInfo().getHceData().getStaticParams().getAidInfo().get(0).getODAData().getIccPubKeyCert().setCertificate(iccBytes);
                //replace the certificate of tokenPubKey also
                String tokenCert = new String(Hex.encode(Base64.decode(odaData.getTokenBinPubKeyCert().getCertificate())));
                repersoTokenResponse.getTokenInfo().getHceData().getStaticParams().getAidInfo().get(0).getODAData().getTokenBinPubKeyCert().setCertificate(tokenCert);
                String tokenPubKey_remainder = new String(Hex.encode(Base64.decode(odaData.getTokenBinPubKeyCert().getRemainder())));
                repersoTokenResponse.getTokenInfo().getHceData().getStaticParams().getAidInfo().get(0).getODAData().getTokenBinPubKeyCert().setRemainder(tokenPubKey_remainder);
                // Clears the encrypted private key on the ODA object read above, after its
                // unwrapped form went into the holder.
                odaData.setEnciccPrivateKey(null); 
            }
        }
        tokenDao.applyReperso(tokenKey, repersoTokenResponse, holder);
    }

    // Rebuilds an obfuscated string from encodedBytes.
    private static String decodeString(int startOffset, int value, int index) {
        // Builds a string of 419 minus startOffset bytes, starting from the value argument plus
        // 45. Each later byte is the previous value minus the table entry at the current position,
        // and the position starts at 858 minus index and moves up by one. For example, startOffset
        // 403 with index 133 gives 16 bytes, reading from position 725. Only the low 8 bits of
        // each value are kept, and the high byte of 0 maps each byte to one char from 0 to 255.
        value += 45;
        byte[] data = encodedBytes;
        int length = 419 - startOffset;
        int position = 858 - index;
        int count = 0;
        byte[] result = new byte[length];
        while (true) {
            result[count++] = (byte) value;
            if (count == length) {
                return new String(result, 0).intern();
            }
            value = value - data[position];
            position++;
        }
    }

    /**
     * Source data for decodeString; some call sites also take single entries as start values or
     * index arguments, so changing any entry can change several strings at once.
     */
    private static final byte[] encodedBytes = {
            0x78, -0x1c, 0x6f, -0x28,
            -0xa, 0x0, -0x2, 0x10,
            -0xd, 0x13, -0x14, 0xa,
            0x2, -0x7, -0x2, -0x11,
            0xb, -0xd, 0x11, 0x0,
            0x0, 0x0, 0x0, -0x18,
            -0x9, 0xa, 0x24, -0x23,
            -0x2, -0xd, -0x2, 0xb,
            0x3, -0x3, 0x6, 0x2,
            -0x13, 0xf, 0x18, 0x0,
            0x0, 0x0, 0x0, -0x2,
            0x3, -0x7, 0xd, -0xa,
            0xa, -0x6, 0x1, 0x1c,
            -0x13, -0xe, 0x3, 0x1,
            0x1, -0x5, 0xe, 0x45,
            -0x43, 0x2, -0xd, 0x0,
            -0x1, -0x5, 0x54, -0x42,
            -0x3, 0x45, -0x4e, -0x7,
            0x9, 0x0, 0x71, -0x16,
            0x0, -0x2, -0x4e, 0xf,
            -0x18, 0xc, 0x8, -0x9,
            -0x6, 0x2b, -0x25, -0x5,
            -0x1, 0x2, -0x3, 0x8,
            0x8, -0x9, -0x6, 0x52,
            -0x18, 0x1a, -0x5b, 0x71,
            -0x16, 0x0, 0x0, 0x0,
            -0x2, -0x3f, -0x2, 0x0,
            -0xc, -0x6, 0x7, -0x6,
            0x26, -0x27, 0x8, 0xb,
            -0x3, -0xd, 0x50, -0x18,
            0x1a, -0x2, -0x3, -0x3e,
            0x0, -0xb, -0x7, 0x8,
            0x48, 0x3, -0xa, 0x22,
            -0x16, 0x0, 0x0, 0x0,
            -0x2, -0x4c, 0xd, -0xc,
            0x8, 0x43, -0x18, 0x1a,
            -0x2, -0x3, -0x49, 0xd,
            -0xc, 0x8, 0x40, 0x3,
            -0xa, 0x22, -0x16, 0x0,
            0x0, 0x0, -0x2, -0x41,
            -0x13, 0x0, 0x44, 0x10,
            -0x18, 0x1a, -0x2, -0x3,
            -0x3e, -0x13, 0x0, 0x44,
            0xd, 0x3, -0xa, 0x22,
            -0x16, 0x0, 0x0, 0x0,
            -0x2, -0x43, -0x13, 0x8,
            0x7, -0x9, 0x11, -0x13,
            0xb, -0x6, 0x1, 0x2a,
            -0x1d, -0x13, 0xf, 0x43,
            -0x18, 0x1a, -0x5b, 0x71,
            -0x16, 0x0, 0x0, 0x0,
            0x0, 0x0, -0x2, -0x4b,
            -0x2, 0x1, -0x6, 0xc,
            0x46, -0x18, 0x1a, -0x2,
            -0x3, -0x40, -0x13, 0x8,
            0x11, -0xe, -0x2, 0x1,
            -0x6, 0xc, 0x43, 0x3,
            -0xa, 0x22, -0x16, 0x0,
            0x0, 0x0, 0x0, 0x0,
            -0x2, -0x57, 0x14, 0x4,
            -0x11, 0x50, -0x18, 0x1a,
            -0x2, -0x3, -0x40, -0x13,
            0x8, 0x11, -0x1a, 0x14,
            0x4, -0x11, 0x4d, 0x3,
            0x18, -0x16, 0x0, 0x0,
            0x0, -0x5d, 0x51, 0x22,
            -0x16, 0x0, 0x0, 0x0,
            -0x2, -0x40, -0x7, -0x3,
            0x0, 0x3, -0x5, 0x7,
            0x26, -0x23, 0x0, -0xe,
            0xd, -0xe, 0x0, 0x51,
            -0x18, 0x1a, -0x5b, 0x71,
            -0x16, 0x0, 0x0, 0x0,
            0x0, 0x0, -0x2, -0x4a,
            0x3, -0x5, 0x9, 0x34,
            0xf, -0x18, 0x1a, -0x2,
            -0x3, -0x3c, -0x3, 0x0,
            -0xe, 0x13, -0xd, 0x3,
            -0x5, 0x9, 0x34, 0xc,
            0x3, -0xa, 0x22, -0x16,
            0x0, 0x0, 0x0, 0x0,
            0x0, -0x2, -0x4a, 0x3,
            -0x5, 0x9, 0x33, 0x10,
            -0x18, 0x1a, -0x2, -0x3,
            -0x3c, -0x3, 0x0, -0xe,
            0x13, -0xd, 0x3, -0x5,
            0x9, 0x33, 0xd, 0x3,
            -0xa, 0x22, -0x16, 0x0,
            0x0, 0x0, 0x0, 0x0,
            -0x2, -0x41, -0x6, -0xb,
            -0x5, 0x57, -0x18, 0x1a,
            -0x2, -0x3, -0x3c, -0x3,
            0x0, -0xe, 0x13, -0x4,
            -0x6, -0xb, -0x5, 0x54,
            0x3, -0xa, 0x22, -0x16,
            0x0, 0x0, 0x0, 0x0,
            0x0, -0x2, -0x51, -0x1,
            0x13, -0x13, 0xf, 0x43,
            -0x18, 0x1a, -0x2, -0x3,
            -0x3c, -0x3, 0x0, -0xe,
            0x13, -0x14, -0x1, 0x13,
            -0x13, 0xf, 0x40, 0x3,
            -0xa, 0x22, -0x16, 0x0,
            0x0, 0x0, 0x0, 0x0,
            -0x2, -0x41, -0xc, -0x6,
            0x7, -0x6, 0x2, -0x7,
            0x57, -0x18, 0x1a, -0x2,
            -0x3, -0x3c, -0x3, 0x0,
            -0xe, 0x13, -0x4, -0xc,
            -0x6, 0x7, -0x6, 0x2,
            -0x7, 0x54, 0x3, -0xa,
            0x22, -0x16, 0x0, 0x0,
            0x0, 0x0, 0x0, -0x2,
            -0x4e, 0x1, -0x4, -0x1,
            0x13, -0xb, 0x29, -0x2c,
            0xb, -0x1, 0x43, -0x18,
            0x1a, -0x2, -0x3, -0x3c,
            -0x3, 0x0, -0xe, 0x13,
            -0x11, 0xd, -0xc, 0xb,
            -0x1, 0x40, 0x3, 0x18,
            -0x16, 0x0, 0x0, 0x0,
            -0x5d, 0x73, -0x16, 0x0,
            -0x5d, 0x73, -0x73, 0x73,
            0x5, 0x4, 0x6, -0x9,
            -0x5, -0x2, 0x12, 0x0,
            -0x2, -0xe, 0x0, 0xd,
            -0xf, 0x9, 0x4c, -0x55,
            0x5, 0xc, 0x3, -0x13,
            0xf, 0x45, -0x54, 0x5,
            0x4, 0x6, -0x9, 0x4e,
            -0x53, -0x1, 0x13, -0x13,
            -0x1, 0x2, 0x53, -0x57,
            0xe, -0xb, 0xc, 0x48,
            -0x54, 0x5, 0x4, 0x6,
            -0x9, 0x4e, -0x29, 0x5,
            0xa, 0x1a, -0xc, 0x2,
            0x3f, -0x48, 0xd, -0xa,
            0x12, 0x33, -0x35, 0x1,
            -0xe, 0x42, -0x33, -0x2,
            -0x11, 0xb, -0x6, 0x1,
            0x40, -0x24, 0xd, -0xb,
            0x4, 0x7, -0x9, 0x5,
            -0xa, 0xb, -0x14, -0x1,
            -0xa, 0x53, -0x4d, 0x8,
            -0xf, 0xc, -0x7, 0xb,
            0x44, -0x49, -0xa, 0x53,
            -0x4f, 0x1, 0x2, -0xd,
            0x59, -0x53, -0x2, 0x5,
            0x0, 0x1, -0x3, -0x2,
            0xf, 0x1, 0x44, -0x46,
            -0x9, -0x3, 0x52, -0x2e,
            -0x21, 0x1, 0x41, -0x23,
            -0x1c, -0x9, 0xe, 0x0,
            0x6, -0x1, -0xa, 0x7,
            0x45, -0x4d, -0x2, 0xb,
            -0x1, 0x45, -0x4f, 0x9,
            0x46, -0x33, 0xf, -0x7,
            0x1d, 0x0, 0x0, 0x0,
            0x0, -0x15, -0x3, -0x2,
            -0x2, -0x5, 0x2e, -0x23,
            -0x2, -0xd, -0x2, 0xb,
            0x3, -0x3, 0x6, 0x2,
            -0x13, 0xf, 0x18, 0x0,
            0x0, 0x0, 0x0, -0x25,
            -0x2, -0x5, 0x1, 0x54,
            -0x44, 0x3, -0x13, 0x13,
            0x41, -0x49, -0xa, 0x53,
            -0x57, 0x5, 0x3, 0x1,
            0x7, 0x39, 0xe, -0x29,
            -0x25, -0x2, -0x5, 0x1,
            0x54, -0x50, 0xf, -0x11,
            0x11, -0xc, 0x8, -0xf,
            0xf, -0xd, -0x1, 0x53,
            -0x4d, -0x8, 0x2, -0x1,
            0x54, -0x4e, -0x1, -0x5,
            0x54, -0x42, -0x3, 0x45,
            -0x4e, -0x7, 0x9, 0x0,
            0x4c, -0x4f, -0x3, 0x52,
            -0x25, -0x28, -0x3, -0x4,
            -0x5, 0x4b, -0x6, 0x2f,
            -0x45, -0xd, 0x0, 0x3,
            -0x3, -0xa, 0x0, -0x2,
            0x10, -0xd, 0x13, -0x14,
            0xa, 0x2, -0x7, 0xf,
            -0x4, -0x2, -0xd, -0x2,
            -0xa, 0x0, -0x2, 0x10,
            -0xd, 0x13, -0x6, -0x9,
            0xb, 0x4, -0x4, -0x2,
            -0xd, -0x2, 0xd, -0x55,
            0x7, -0x5, -0x2, 0x12,
            0x0, -0x2, -0xe, 0x0,
            0xd, -0xf, 0x9, 0x4b,
            0x0, 0x1, -0x55, 0x5,
            0xc, 0x3, -0x13, 0xf,
            0x45, -0x54, 0x5, 0x4,
            0x6, -0x9, 0x4e, -0x53,
            -0x1, 0x13, -0x13, -0x1,
            0x2, 0x53, -0x57, 0xe,
            -0xb, 0xc, 0x48, -0x54,
            0x5, 0x4, 0x6, -0x9,
            0x4e, -0x29, 0x5, 0xa,
            0x1a, -0x25, -0x8, 0x15,
            -0xb, 0x3, 0x5, 0x44,
            -0x34, 0x8, -0xa, -0x5,
            -0x6, 0xf, -0x2, -0xb,
            0x9, -0xb, -0x5, 0x2,
            -0x3, 0x10, -0x2, 0x5,
            0xb, -0xd, -0xd, 0xa,
            0x2, 0xe, -0xd, -0xd,
            0x1e, -0x2, 0x0, -0x2,
            -0xe, 0x0, -0xc, 0x1a,
            -0x13, 0xf, -0xa, -0x1,
            0x1, -0xa, 0x0, -0x2,
            0x10, -0xd, 0x13, -0x6,
            -0x9, 0xb, -0xc, 0x1,
            0x8, -0x3, 0x5, -0x1,
            -0x9, -0x6, 0xb, 0x8,
            -0xb, 0x3, -0xb, -0x5,
    };
    /**
     * OR-ed into some decodeString arguments; for example, 293 | 80 is 373, giving a 46-byte
     * string, and 38 | 80 is 118, so changing this value changes those strings.
     */
    private static int decodeKey = 80;
}
