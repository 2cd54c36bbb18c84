/*
 * Builds the requests that a payment SDK sends to its token service and applies the responses to
 * local storage, passing encryption, digests and MACs to a CryptoEngine and persistence to a
 * TokenManager and a TvlRepository. One shared instance comes from getInstance and must receive
 * its collaborators through init before any other method runs, because the methods use those
 * fields without null checks. storeProvisionedToken turns a provisioning response into the
 * TokenKey that later calls such as constructProvisionAck, constructReplenishRequest and
 * updateTokenStatus take. Replenishment runs from constructReplenishRequest through
 * processReplenishmentResponse to constructReplenishAcknowledgementRequest. Log messages, file
 * names, intent strings and the enrollment template are rebuilt at run time from a static byte
 * table by decodeString.
 */
package com.pelvinex.cbp.sdk.facade;

import android.content.Context;
import android.content.Intent;

import com.pelvinex.cbp.cryptoapi.spi.CardDataProvider;
import com.pelvinex.cbp.cryptoapi.spi.SecureCryptoApi;
import com.pelvinex.cbp.external.aam.ReplenishAckRequest;
import com.pelvinex.cbp.external.aam.ReplenishRequest;
import com.pelvinex.cbp.external.aam.ReplenishResponse;
import com.pelvinex.cbp.external.aam.Signature;
import com.pelvinex.cbp.external.common.Base64;
import com.pelvinex.cbp.external.common.CardMetadataUpdateResponse;
import com.pelvinex.cbp.external.common.DynParams;
import com.pelvinex.cbp.external.common.EnrollDeviceCerts;
import com.pelvinex.cbp.external.common.Hex;
import com.pelvinex.cbp.external.common.TokenInfo;
import com.pelvinex.cbp.external.common.UpdateReason;
import com.pelvinex.cbp.external.enp.EnrollPanRequest;
import com.pelvinex.cbp.external.enp.ProvisionAckRequest;
import com.pelvinex.cbp.external.enp.ProvisionRequestWithPanData;
import com.pelvinex.cbp.external.enp.ProvisionResponse;
import com.pelvinex.cbp.external.enp.ProvisioningStatus;
import com.pelvinex.cbp.external.lcm.LcmTokenRequest;
import com.pelvinex.cbp.sdk.SdkLogger;
import com.pelvinex.cbp.sdk.crypto.CryptoEngine;
import com.pelvinex.cbp.sdk.crypto.CryptoParams;
import com.pelvinex.cbp.sdk.facade.activeaccountmanagement.RequestMapperUtil;
import com.pelvinex.cbp.sdk.facade.data.KeyType;
import com.pelvinex.cbp.sdk.facade.data.LcmParams;
import com.pelvinex.cbp.sdk.facade.data.TokenData;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;
import com.pelvinex.cbp.sdk.facade.data.TokenStatus;
import com.pelvinex.cbp.sdk.facade.data.TvlEntry;
import com.pelvinex.cbp.sdk.facade.error.SDKErrorType;
import com.pelvinex.cbp.sdk.facade.exception.TokenInvalidException;
import com.pelvinex.cbp.sdk.facade.exception.TokenKeyInvalidException;
import com.pelvinex.cbp.sdk.facade.util.MiscUtils;
import com.pelvinex.cbp.sdk.facade.util.SchedulerUtil;
import com.pelvinex.cbp.sdk.facade.util.StoreAndRetrieveKeys;
import com.pelvinex.cbp.sdk.facade.util.Utils;
import com.pelvinex.cbp.sdk.keys.KeyMaterial;
import com.pelvinex.cbp.sdk.storage.TokenManager;
import com.pelvinex.cbp.sdk.storage.TvlRepository;
import com.pelvinex.cbp.sdk.model2.TokenState;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Facade to invoke static utils and construct a set of o/p request
 * or parse i/p bytes to a respective data object
 */
class VisaPaymentSDKFlow2 {
    private static final String TAG = VisaPaymentSDKFlow2.class.getSimpleName();
    /**
     * Lazily created singleton; volatile, so a reset to null by reset() is visible to other
     * threads, while creation itself is serialized by the synchronized getInstance.
     */
    private static volatile VisaPaymentSDKFlow2 instance;
    private Context appContext = null;
    private TokenManager tokenDao = null;
    private TvlRepository tvlDao = null;
    private CryptoEngine cryptoServiceProvider = null;
    /**
     * Read only by decodeString: each character after the first is the previous one minus the next
     * entry, so the entries are differences rather than characters, and each text begins at its
     * own offset.
     */
    private static final byte[] encodedStrings = {71, -98, 41, -89, 0, 0, 0, 0, -24, -9, 10, 36, -35, -2, -13, -2, 11, 3, -3, 6, 2,
            -19, 15, 24, 0, 0, 0, 0, -37, -8, 21, -11, 3, 5, 68, -52, 8, -10, -2, 18, 0, -2, -14, 0, 13, -15, 9, 76,
            -85, 5, 12, 3, -19, 15, 69, -84, 5, 4, 6, -9, 78, -83, -1, 19, -19, -1, 2, 83, -87, 14, -11, 12, 72, -84, 5,
            4, 6, -9, 78, -41, 5, 10, 26, 0, 0, 0, 0, -21, -3, -2, -2, -5, 46, -35, -2, -13, -2, 11, 3, -3, 6, 2, -19,
            15, 24, 0, 0, 0, 0, -12, 2, 63, -72, 13, -10, 18, 51, -53, 1, -14, 66, -51, -2, -17, 11, -6, 1, 64, -36, 13,
            -11, 4, 7, -9, 5, -10, 11, 15, -24, 12, 8, -9, -6, 84, -73, -5, -5, -1, 2, -3, 8, 8, -9, -6, 84, -83, 11,
            -7, -6, 9, 8, 68, -78, -1, -5, 84, -66, -3, 69, -78, -7, 9, 0, 76, -79, -3, 82, -69, -8, -3, -4, -5, -10, 0,
            -2, 16, -13, 19, -6, -9, 11, 4, -4, -2, -13, -2, -10, 0, -2, 16, -13, 19, -20, 10, 2, -7, 15, -4, -2, -13,
            -2, -36, -11, 12, 3, -13, 82, -69, -9, 11, -15, -7, 9, -4, 15, 1, 20, -17, -24, 12, 8, -9, -6, 43, -37, -5,
            -1, 2, -3, 8, 8, -9, -6, 84, -79, -3, 82, -82, 9, -10, 8, 39, -29, -19, 19, 65, -73, -10, 83, -78, -7, 9, 0,
            5, 4, 6, -9, -5, -6, 47, -69, -13, 0, 3, -3, 13, -85, 7, -5, -2, 18, 0, -2, -14, 0, 13, -15, 9, 75, 0, 1,
            -85, 5, 12, 3, -19, 15, 69, -84, 5, 4, 6, -9, 78, -83, -1, 19, -19, -1, 2, 83, -87, 14, -11, 12, 72, -84, 5,
            4, 6, -9, 78, -41, 5, 10, 26, -2, 3, -7, 13, -10, 10, -6, 1, 28, -19, -14, 3, 1, 1, -5, 14, 69, -67, 2, -13,
            0, -1, -5, 84, -66, -3, 69, -78, -7, 9, 0, 113, -22, 0, -2, -78, 15, -24, 12, 8, -9, -6, 43, -37, -5, -1, 2,
            -3, 8, 8, -9, -6, 82, -24, 26, -91, 113, -22, 0, 0, 0, -2, -63, -2, 0, -12, -6, 7, -6, 38, -39, 8, 11, -3,
            -13, 80, -24, 26, -2, -3, -62, 0, -11, -7, 8, 72, 3, -10, 34, -22, 0, 0, 0, -2, -76, 13, -12, 8, 67, -24,
            26, -2, -3, -73, 13, -12, 8, 64, 3, -10, 34, -22, 0, 0, 0, -2, -65, -19, 0, 68, 16, -24, 26, -2, -3, -62,
            -19, 0, 68, 13, 3, -10, 34, -22, 0, 0, 0, -2, -67, -19, 8, 7, -9, 17, -19, 11, -6, 1, 42, -29, -19, 15, 67,
            -24, 26, -91, 113, -22, 0, 0, 0, 0, 0, -2, -75, -2, 1, -6, 12, 70, -24, 26, -2, -3, -64, -19, 8, 17, -14,
            -2, 1, -6, 12, 67, 3, -10, 34, -22, 0, 0, 0, 0, 0, -2, -87, 20, 4, -17, 80, -24, 26, -2, -3, -64, -19, 8,
            17, -26, 20, 4, -17, 77, 3, 24, -22, 0, 0, 0, -93, 81, 34, -22, 0, 0, 0, -2, -64, -7, -3, 0, 3, -5, 7, 38,
            -35, 0, -14, 13, -14, 0, 81, -24, 26, -91, 113, -22, 0, 0, 0, 0, 0, -2, -74, 3, -5, 9, 52, 15, -24, 26, -2,
            -3, -60, -3, 0, -14, 19, -13, 3, -5, 9, 52, 12, 3, -10, 34, -22, 0, 0, 0, 0, 0, -2, -74, 3, -5, 9, 51, 16,
            -24, 26, -2, -3, -60, -3, 0, -14, 19, -13, 3, -5, 9, 51, 13, 3, -10, 34, -22, 0, 0, 0, 0, 0, -2, -65, -6,
            -11, -5, 87, -24, 26, -2, -3, -60, -3, 0, -14, 19, -4, -6, -11, -5, 84, 3, -10, 34, -22, 0, 0, 0, 0, 0, -2,
            -81, -1, 19, -19, 15, 67, -24, 26, -2, -3, -60, -3, 0, -14, 19, -20, -1, 19, -19, 15, 64, 3, -10, 34, -22,
            0, 0, 0, 0, 0, -2, -65, -12, -6, 7, -6, 2, -7, 87, -24, 26, -2, -3, -60, -3, 0, -14, 19, -4, -12, -6, 7, -6,
            2, -7, 84, 3, -10, 34, -22, 0, 0, 0, 0, 0, -2, -78, 1, -4, -1, 19, -11, 41, -44, 11, -1, 67, -24, 26, -2,
            -3, -60, -3, 0, -14, 19, -17, 13, -12, 11, -1, 64, 3, 24, -22, 0, 0, 0, -93, 115, -22, 0, -93, 115, -115,
            115};
    /**
     * Static and not final; read only in getCerts, where it is ORed with 0x96 to form the start
     * offset of one decodeString call.
     */
    private static int decodeKey = 41;

    /**
     * Private, so instances come only from getInstance.
     */
    private VisaPaymentSDKFlow2 () {}

    /**
     * The class lock makes the null check and the construction one step, so two threads cannot
     * each build an instance; a fresh instance has null collaborators until init is called.
     */
    public static synchronized VisaPaymentSDKFlow2 getInstance() {
        if (instance == null) {
            instance = new VisaPaymentSDKFlow2 ();
        }
        return instance;
    }

    /**
     * Must run after getInstance and again after every reset(), since the new instance starts with
     * null collaborators and the other methods dereference them directly.
     */
    public void init (Context appContext, TokenManager tokenDao,
                      TvlRepository tvlDao,
                      CryptoEngine cryptoServiceProvider) {
        this.appContext = appContext;
        this.tokenDao = tokenDao;
        this.tvlDao = tvlDao;
        this.cryptoServiceProvider = cryptoServiceProvider;
    }

    /**
     * With a SecureCryptoApi engine, two files named by decodeString are read, turned into raw
     * bytes by removeHeadings and passed to encryptData, and the result is parsed as TLV records
     * with CUP_IV as device id. A CardDataProvider supplies the certificates itself, and any other
     * engine gives null. The SecureCryptoApi check comes first, so an engine implementing both
     * interfaces takes the file path.
     */
    public EnrollDeviceCerts getCerts(String CUP_IV) {
        if (cryptoServiceProvider instanceof SecureCryptoApi) {
            // This table byte serves twice below: as the decodeString start value and, ORed with
            // 0x181, as its length argument.
            byte keyByte = encodedStrings[39];
            StoreAndRetrieveKeys secureCUP = new StoreAndRetrieveKeys(
                    decodeString(keyByte, keyByte | 0x181, decodeKey | 0x96));
            StoreAndRetrieveKeys secureIV = new StoreAndRetrieveKeys(
                    decodeString(encodedStrings[39], 404, 177));
            SecureCryptoApi crypto = (SecureCryptoApi) cryptoServiceProvider;
            // Argument order matters: the bytes of the file behind secureIV go first and those
            // behind secureCUP second.
            byte[] encryptedTlvBytes = crypto.encryptData(removeHeadings(secureIV.readFileToBytes()),
                    removeHeadings(secureCUP.readFileToBytes()));
            return readTLV(CUP_IV, encryptedTlvBytes);
        } else if (cryptoServiceProvider instanceof CardDataProvider) {
            return ((CardDataProvider) cryptoServiceProvider).getEnrollDeviceCerts();
        } else {
            return null;
        }
    }


    /**
     * Turns the file content into text with the platform default charset, deletes every literal
     * occurrence of the two decoded marker strings, and Base64-decodes what remains; anything else
     * around those markers reaches Base64.decode unchanged.
     */
    public byte[] removeHeadings(byte[] ostream) {
        String stream = new String(ostream);
        stream = stream.replace(decodeString(encodedStrings[60], 392, encodedStrings[60]), "");
        stream = stream.replace(decodeString(encodedStrings[60], 394, encodedStrings[62]), "");
        ostream = Base64.decode(stream);
        return ostream;
    }

    /**
     * The first argument reduces to encodedStrings[4], because + and - bind tighter than | and
     * ORing with zero changes nothing; a length argument of 0 makes decodeString return 419
     * characters, read from index argument 0x160, that is 352.
     */
    public String getEnrollPANTemplate() {
        return decodeString(encodedStrings[4]-encodedStrings[4]+encodedStrings[4] | 0x00000000, 0x00000000, 0x00000160);
    }

    /**
     * Null or empty input is logged and yields null; otherwise the data is encrypted under the
     * payment-instrument parameters and the ciphertext bytes become text through the default
     * charset.
     */
    public EnrollPanRequest constructEnrollRequest(byte[] enrollPANData) {
        if (enrollPANData != null && enrollPANData.length != 0) {
            byte[] encryptedResponse = cryptoServiceProvider.encryptWithKeys(enrollPANData,
                    CryptoParams.PAYMENT_INSTRUMENT);
            EnrollPanRequest request = new EnrollPanRequest();
            String pan = new String(encryptedResponse);
            request.setEncPaymentInstrument(pan);
            return request;
        }
        SdkLogger.error(TAG, decodeString(encodedStrings[16], 373, 132));
        return null;
    }

    /**
     * Only null is rejected here; unlike constructEnrollRequest, an empty array is still encrypted
     * and placed in the request.
     */
    public ProvisionRequestWithPanData constructProvisionRequest(byte[] data) {
        if (data == null) {
            SdkLogger.error(TAG, decodeString(54, 366, 206));
            return null;
        }
        ProvisionRequestWithPanData provRequest = new ProvisionRequestWithPanData();
        byte[] encryptedResponse = cryptoServiceProvider.encryptWithKeys(data,
                CryptoParams.PAYMENT_INSTRUMENT);
        provRequest.setEncPaymentInstrument(new String(encryptedResponse));
        return provRequest;

    }

    /**
     * The serialized token state is encrypted, the encKeyInfo and encTokenInfo strings are
     * digested into the first and fourth KeyMaterial slots, and all of it goes to provisionToken
     * with the status code. A null response is logged and returns null; a response lacking token
     * info, HCE data or dynamic parameters makes the call fail before provisionToken runs.
     */
    public TokenKey storeProvisionedToken(ProvisionResponse response, String stringServiceLevelStatusCode) throws TokenInvalidException {
        if(response==null) {
            SdkLogger.error(TAG, decodeString(encodedStrings[16], 387, 321));
            return null;
        }
        byte [] encryTokenInfo = getSecureTokenInfoEncryptedBytes(response);

        TokenInfo tsp = response.getTokenInfo();
        String strng = tsp.getHceData().getDynParams().getEncKeyInfo();

        byte[] encKeyInfo = cryptoServiceProvider.computeDigest(strng.getBytes());
        byte[] encTokenInfo = cryptoServiceProvider.computeDigest(tsp.getEncTokenInfo().getBytes());

        KeyMaterial keyManager = new KeyMaterial();
        keyManager.setFirst(encKeyInfo);
        keyManager.setFourth(encTokenInfo);

        // Replenishment is scheduled only after this returns, so an exception from storage leaves
        // no schedule behind.
        TokenKey tokenKey = tokenDao.provisionToken(response, encryTokenInfo, keyManager, stringServiceLevelStatusCode);
        // After storing the token schedule replenishment
        SchedulerUtil.setupReplenishmentScheduler();
        return tokenKey;
    }

    /**
     * Serializes the response through TokenState and encrypts the bytes under the token-info
     * parameters; a null response is logged and gives null.
     */
    private byte[] getSecureTokenInfoEncryptedBytes(ProvisionResponse response) {
        if(response==null) {
            SdkLogger.error(TAG, decodeString(encodedStrings[16], 387, 321));
            return null;
        }
        TokenState tokenState = new TokenState(response);
        byte[] tokenInfoBytes = tokenState.toBytes();
        return cryptoServiceProvider.encryptWithKeys(tokenInfoBytes, CryptoParams.TOKEN_INFO);
    }


    /**
     * A key counts as valid only when it is non-null, has a positive id and has stored token data;
     * otherwise TokenKeyInvalidException is thrown. The trimmed token info gets every stored TVL
     * log string as its TVL list, and the signature is computed over the same entries.
     */
    public ReplenishRequest constructReplenishRequest(TokenKey tokenKey) throws TokenInvalidException {
        if(tokenKey == null || tokenKey.getTokenId() <= 0 || tokenDao.getTokenData(tokenKey) == null) {
            throw new TokenKeyInvalidException(SDKErrorType.TOKEN_KEY_INVALID.getMessage());
        }
        TokenInfo filteredTokenInfo = RequestMapperUtil.trimTokenInfoForRequest(tokenKey, tokenDao);
        List<TvlEntry> tvlEntries = tvlDao.getTvlEntries(tokenKey);
        List<String> tvls = new ArrayList<String>();
        // The strings are copied before getSignature sorts tvlEntries in place, so the request
        // keeps repository order while the signature uses the entry with the highest ATC.
        for(TvlEntry tvlEntry : tvlEntries){
            tvls.add(tvlEntry.getTvlLogString());
        }
        filteredTokenInfo.getHceData().getDynParams().setTvls(tvls);

        ReplenishRequest replenishRequest = new ReplenishRequest();
        replenishRequest.setTokenInfo(filteredTokenInfo);
        replenishRequest.setSignature(getSignature(tokenKey, tokenDao, tvlEntries));
        return replenishRequest;
    }

    /**
     * The MAC covers api, sequence and the one TVL string with the highest ATC, or an empty string
     * when there are no entries; the joined text is hex-encoded, shortened, turned back into bytes
     * and keyed with the first slot of the token's policy KeyMaterial, and the MAC is returned as
     * hex text.
     */
    private Signature getSignature(TokenKey tokenKey, TokenManager tokenDao, List<TvlEntry> tvlEntries) {

        // last TVL record is the one we need
        Collections.sort(tvlEntries, new Comparator<TvlEntry>() {
            @Override
            public int compare(TvlEntry tvlEntry1, TvlEntry tvlEntry2) {
                // Sorts by ATC in descending order, so index 0 holds the largest counter
                // afterwards; entries that compare equal keep their order, as Collections.sort is
                // stable.
                if (tvlEntry1.getAtc() > tvlEntry2.getAtc()) {
                    return -1;
                } else if (tvlEntry1.getAtc() == tvlEntry2.getAtc()) {
                    return 0;
                }
                return 1;
            }
        });
        String tvlRecord = "";
        if (tvlEntries.size() > 0) {
            tvlRecord = tvlEntries.get(0).getTvlLogString();
        }
        // concatinate api , sequence, TVL
        TokenState tokenState = tokenDao.loadTokenState(tokenKey);
        String api = tokenState.getApi();
        String sequence = tokenState.getSequence();
        String concat = api + sequence + tvlRecord;
        // The text is hex-encoded, and a length over 255 is cut to 254 characters, so every hex
        // digit keeps its pair when converted back to bytes.
        String hex = new String(Hex.encode(concat.getBytes()));
        // Example: api, sequence and TVL joined into 150 ASCII characters give 300 hex digits, cut
        // to 254, so 127 bytes are MACed; 127 characters give exactly 254 digits and are kept
        // whole, while 128 give 256 and lose their last two.
        if(hex.length()>255){
            hex = hex.substring(0,254);
        }
        byte[] bytes = Utils.hexToByteArray(hex);
        KeyMaterial keyMaterial = tokenDao.getTokenPolicy(tokenKey);
        byte[] macBytes = cryptoServiceProvider.computeMac(keyMaterial.getFirst(), bytes);
        Signature signature = new Signature();
        signature.setMac(new String(Hex.encode(macBytes)));
        return signature;
    }

    /**
     * Same key check as constructReplenishRequest; the acknowledgement carries only the trimmed
     * token info, with no TVL list and no signature.
     */
    public ReplenishAckRequest constructReplenishAcknowledgementRequest(TokenKey tokenKey) throws TokenInvalidException {
        if(tokenKey==null || tokenKey.getTokenId() <= 0 || tokenDao.getTokenData(tokenKey) ==null)
            throw new TokenKeyInvalidException(SDKErrorType.TOKEN_KEY_INVALID.getMessage());

        TokenInfo filteredTokenInfo = RequestMapperUtil.trimTokenInfoForRequest(tokenKey, tokenDao);
        ReplenishAckRequest replenishAckRequest = new ReplenishAckRequest();
        replenishAckRequest.setTokenInfo(filteredTokenInfo);
        return replenishAckRequest;
    }

    /**
     * An invalid key returns false here instead of throwing. The digest of the new encKeyInfo goes
     * into the first KeyMaterial slot, the dynamic parameters are written through both store
     * methods, and the token is then set ACTIVE whether or not those writes succeeded. A null
     * tokenInfo, or one without HCE data or dynamic parameters, throws NullPointerException before
     * anything is written.
     */
    public boolean processReplenishmentResponse(TokenKey tokenKey, TokenInfo tokenInfo) throws TokenInvalidException {
        if (tokenKey == null || tokenKey.getTokenId() <= 0 || tokenDao.getTokenData(tokenKey) == null)
            return false;
        DynParams dynParams = tokenInfo.getHceData().getDynParams();
        String encKeyInfo = dynParams.getEncKeyInfo();
        byte[] encryptedEncKeyInfo = cryptoServiceProvider.computeDigest(encKeyInfo.getBytes());
        KeyMaterial keyManager = new KeyMaterial();
        keyManager.setFirst(encryptedEncKeyInfo);

        // Both writes run even when the first one fails, because their results are combined only
        // at the end.
        boolean updatedToRealmDb = storeDynamicData(tokenKey, dynParams, keyManager);
        boolean storedToSecureStorage = storeSecureDynamicData(tokenKey, dynParams);

        tokenDao.getStatusCode(tokenKey);
        tokenDao.isTokenActive(tokenKey);

        // After updating store update the token
        updateTokenStatus(tokenKey, TokenStatus.ACTIVE);

        // The ACTIVE status has already been written here, so false reports a failed write without
        // undoing the status change.
        if (updatedToRealmDb && storedToSecureStorage) {
            return true;
        }
        return false;
    }

    /**
     * Only the reason code and description are copied into the request; lcmParams must be
     * non-null, and no token data is attached here.
     */
    public LcmTokenRequest constructLcmRequest(LcmParams lcmParams) throws TokenInvalidException {
        LcmTokenRequest lcmTokenRequest = new LcmTokenRequest();
        UpdateReason updateReason = new UpdateReason();
        updateReason.setReasonCode(lcmParams.getReasonCode());
        updateReason.setReasonDesc(lcmParams.getReasonDesc());
        lcmTokenRequest.setUpdateReason(updateReason);
        return lcmTokenRequest;
    }

    /**
     * Writes the dynamic parameters together with the new KeyMaterial and returns the DAO's
     * success flag.
     */
    private boolean storeDynamicData(TokenKey tokenKey, DynParams dynParams, KeyMaterial keyManager) {
        boolean res = tokenDao.updateDynParamsWithContext(tokenKey, dynParams, keyManager);
        return res;
    }

    /**
     * Writes the dynamic parameters alone; processReplenishmentResponse ANDs this flag with the
     * one from storeDynamicData.
     */
    private boolean storeSecureDynamicData(TokenKey tokenKey, DynParams dynParams) {

        boolean res = tokenDao.updateDynParams(tokenKey, dynParams);
        return res;
    }

    /**
     * Walks token info, HCE data and dynamic parameters; a null at any step throws
     * NullPointerException.
     */
    private DynParams getDynParams(ReplenishResponse replenishMentResponse){
        return replenishMentResponse.getTokenInfo().getHceData().getDynParams();
    }

    /**
     * Checks the key like the request builders, then deletes the token for DELETED or NOT_FOUND
     * and otherwise stores the status's toString() as its reference. Any exception from the DAO is
     * caught and reported as false, and the outcome is logged at info or warn level with the key
     * appended.
     */
    public boolean updateTokenStatus(TokenKey tokenKey, TokenStatus tokenStatus) throws TokenKeyInvalidException {
        if (tokenKey == null || tokenKey.getTokenId() <= 0 || tokenDao.getTokenData(tokenKey) == null)
            throw new TokenKeyInvalidException(SDKErrorType.TOKEN_KEY_INVALID.getMessage());
        boolean setTokenReference;
        try {
            if (tokenStatus == TokenStatus.DELETED || tokenStatus == TokenStatus.NOT_FOUND) {
                setTokenReference = tokenDao.deleteToken(tokenKey);
            } else {
                setTokenReference = tokenDao.setTokenReference(tokenKey, tokenStatus.toString());
            }
        } catch (Exception e) {
            setTokenReference = false;
        }
        if (setTokenReference) {
            SdkLogger.info(TAG, decodeString(encodedStrings[36], 373, 33) + tokenKey);
        }
        else {
            // The same table byte is the decodeString start value, ORed with 0x121 it becomes the
            // length argument, and that length masked with 0x79e becomes the index argument.
            byte prefixKey = encodedStrings[60];
            int prefixLength = prefixKey | 0x121;
            SdkLogger.warn(TAG, decodeString(prefixKey, prefixLength, prefixLength & 0x79e) + tokenKey);
        }
        return setTokenReference;
    }

    /**
     * Drops the singleton without taking the lock; the next getInstance builds a new instance that
     * needs init again, while callers still holding the old one keep using it.
     */
    public static void reset(){
        instance = null;
    }

    /**
     * A null key and a delete the DAO reports as failed both raise TokenKeyInvalidException;
     * unlike updateTokenStatus, no id or stored-data check comes first.
     */
    public void deleteToken(TokenKey tokenKey) throws TokenInvalidException {
        if(tokenKey!=null) {
            boolean deletedToken = tokenDao.deleteToken(tokenKey);
            if (!deletedToken) {
                throw new TokenKeyInvalidException(SDKErrorType.TOKEN_KEY_INVALID.getMessage());
            }
        }else{
            throw new TokenKeyInvalidException(SDKErrorType.TOKEN_KEY_INVALID.getMessage());
        }
    }

    /**
     * Replenishment starts only when the DAO accepts the ACTIVE status; a null key or a rejected
     * update throws instead.
     */
    public void resumeToken(TokenKey tokenKey) throws TokenInvalidException {
        if (tokenKey != null) {
            boolean tokenRef = tokenDao.setTokenReference(tokenKey, TokenStatus.ACTIVE.getValue());
            if (tokenRef) {
                callReplenish(tokenKey);
                return;
            }
        }
        throw new TokenKeyInvalidException(SDKErrorType.TOKEN_KEY_INVALID.getMessage());
    }

    /**
     * Stores SUSPENDED through setTokenReference; a null key or a rejected update throws
     * TokenKeyInvalidException.
     */
    public void suspendToken(TokenKey tokenKey, UpdateReason updateReason) throws TokenInvalidException {
        if(tokenKey!=null) {
            boolean tokenRef = tokenDao.setTokenReference(tokenKey, TokenStatus.SUSPENDED.getValue());
            if (tokenRef) {
                return;
            } else {
                throw new TokenKeyInvalidException(SDKErrorType.TOKEN_KEY_INVALID.getMessage());
            }
        }else{
            throw new TokenKeyInvalidException(SDKErrorType.TOKEN_KEY_INVALID.getMessage());
        }
    }

    /**
     * Checks only that the key is non-null with a positive id, so the DAO may still return null
     * for a key with no stored data. TokenKeyInvalidException is thrown here without a throws
     * clause, so it is an unchecked exception.
     */
    public TokenData getTokenData(TokenKey tokenKey) {
        if (tokenKey == null || tokenKey.getTokenId() <= 0)
            throw new TokenKeyInvalidException(SDKErrorType.TOKEN_KEY_INVALID.getMessage());

        TokenData tokenData = tokenDao.getTokenData(tokenKey);
        return tokenData;

    }

    /**
     * Get all token data from the database.
     */
    public List<TokenData> getAllTokenData() {
        List<TokenData> tokenDataList = tokenDao.getAllTokenData();
        return tokenDataList;
    }

    /**
     * A null token state throws TokenKeyInvalidException; otherwise the acknowledgement carries
     * the stored api and a SUCCESS status.
     */
    public ProvisionAckRequest constructProvisionAck(TokenKey tokenKey) {
        TokenState tokenState = tokenDao.loadTokenState(tokenKey);
        if(tokenState!=null){
            ProvisionAckRequest ack = new ProvisionAckRequest();
            ack.setApi(tokenState.getApi());
            ack.setProvisioningStatus(ProvisioningStatus.SUCCESS.toString());
            return ack;
        }else{
            throw new TokenKeyInvalidException(SDKErrorType.TOKEN_KEY_INVALID.getMessage());
        }
    }

    /**
     * Hands the response straight to the DAO and returns its success flag.
     */
    public boolean updateCardMetaData(CardMetadataUpdateResponse cardMetadataUpdateResponse) {
        return tokenDao.applyMetadataUpdate(cardMetadataUpdateResponse);
    }

    /**
     * A null reference returns null without reaching the DAO; otherwise the DAO lookup result is
     * returned.
     */
    public TokenKey getTokenKeyForProvisionedToken(String paymentTokenRef) {
        if (paymentTokenRef == null) {
            return null;
        }

        TokenKey tokenKey = tokenDao.findTokenKey(paymentTokenRef);
        return tokenKey;
    }


    /**
     * Starts a service limited by setPackage to this app's own package, with a one-element key
     * list as extra; an ArrayList is Serializable, which selects the putExtra(String,
     * Serializable) overload. It needs the appContext given to init.
     */
    public void callReplenish(TokenKey tokenKey) {
        ArrayList<TokenKey> tokenKeys = new ArrayList<TokenKey>();
        tokenKeys.add(tokenKey);
        Intent replenishIntent = new Intent(decodeString(encodedStrings[23], 390, 104));
        replenishIntent.putExtra(decodeString(encodedStrings[251], 413, 258), tokenKeys);
        replenishIntent.setPackage(appContext.getPackageName());
        appContext.startService(replenishIntent);
    }

    /**
     * Each record is one type byte, a two-byte length read by byteArraytoInt, then that many value
     * bytes. Types 0 to 3 fill the confidentiality key, the integrity key and the two certificate
     * ids, other types are read and skipped, and a repeated type overwrites the earlier value.
     * Null or empty input throws IllegalArgumentException.
     */
    public EnrollDeviceCerts readTLV(String CUP_IV, byte[] byteStream){

        if(byteStream==null || byteStream.length<=0)
            throw new IllegalArgumentException(decodeString(encodedStrings[116] - 1, 408, encodedStrings[23] - 1));

        EnrollDeviceCerts enrollDeviceCerts = new EnrollDeviceCerts();
        enrollDeviceCerts.setDeviceId(CUP_IV);

        ByteArrayInputStream bis = null;
        try {
            bis = new ByteArrayInputStream(byteStream);
            // ByteArrayInputStream.read returns fewer bytes at the end of the data, so a cut-off
            // last record leaves the rest of its buffers zero, and available() then reaches 0 and
            // ends the loop.
            while (bis.available() > 0) {
                byte[] tlvTypeByte = new byte[1];
                bis.read(tlvTypeByte, 0, 1);
                int tlvType = MiscUtils.byteArrayToInt(tlvTypeByte);

                KeyType.values();

                byte[] lengthBytes = new byte[2];
                bis.read(lengthBytes, 0, 2);
                int tlvLen = byteArraytoInt(lengthBytes);
                byte[] tlvBytes = new byte[tlvLen];
                bis.read(tlvBytes, 0, tlvLen);

                switch(tlvType){

                    case 0:
                        enrollDeviceCerts.setConfidentialityKey(tlvBytes);
                        break;

                    case 1:
                        enrollDeviceCerts.setIntegrityKey(tlvBytes);
                        break;

                    case 2:
                        enrollDeviceCerts.setVisaIntegrityCertId(new String(tlvBytes));
                        break;

                    case 3:
                        enrollDeviceCerts.setVisaConfidentialityCertId(new String(tlvBytes));
                        break;
                }

            }
        } finally {
            // Closing a ByteArrayInputStream releases nothing, so the IOException branch only
            // logs.
            try{
                if (bis != null) {
                    bis.close();
                }
            } catch (IOException e){
                SdkLogger.error(TAG, decodeString(encodedStrings[116] - 1, 411, 263));
            }
        }

        return enrollDeviceCerts;
    }

    // Reads a two byte little-endian length
    int byteArraytoInt(byte[] bytes) {
        // Example: bytes {0x10, 0x02} are swapped to {0x02, 0x10}, encoded as "0210" and parsed as
        // 528; the result always lies between 0 and 65535, and the array needs at least two
        // elements.
        byte[] swapped = new byte[2];
        swapped[1] = bytes[0];
        swapped[0] = bytes[1];
        return Integer.parseInt(new String(Hex.encode(swapped)), 16);
    }

    // Decodes a string from the encoded table by successive differences
    private static String decodeString(int nonce, int length, int index) {
        // The output has 419 minus the length argument characters, so that argument must stay
        // below 419. The first character is 123 minus nonce, and each later one is the previous
        // value minus the next table entry, read from offset index plus 5 onward; a start of 100
        // followed by entries -5 and 3 gives 100, 105, 102. Each value is cut to 8 bits, turned
        // into a character from 0 to 255 by the high-byte String constructor, and the string is
        // interned.
        int counter = 0;
        byte[] byteString = encodedStrings;
        index += 4;
        int current = 123 - nonce;
        int lastIndex;
        byte[] byteAppString = new byte[lastIndex = 419 - length];
        lastIndex--;
        int previous = 0;
        int delta = 0;
        int emit;
        if (byteString == null) {
            previous = current;
            delta = lastIndex;
            emit = 0;
        } else {
            emit = 1;
        }
        while (true) {
            if (emit != 0) {
                index++;
                byteAppString[counter] = (byte) current;
                if (counter++ == lastIndex) {
                    return new String(byteAppString, 0).intern();
                }
                previous = current;
                delta = byteString[index];
                emit = 0;
                continue;
            }
            current = previous - delta;
            emit = 1;
        }
    }
}
