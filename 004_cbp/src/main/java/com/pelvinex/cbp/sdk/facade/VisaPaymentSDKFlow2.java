/*
 * Acts as the SDK's single facade between callers and the token, TVL and settings stores plus a
 * pluggable crypto provider, which must be supplied once through init before any other method
 * runs. Provisioning responses are reshaped and stored: ODA certificates are moved from Base64 to
 * hex, key material is hashed through the provider, and the encrypted private key is cleared from
 * the response. Replenish, acknowledgement and lifecycle requests are built from stored token data
 * and gated on key validity, token status or a root flag. Fixed texts such as file names, map
 * keys, log messages and intent names are rebuilt at run time by decrypt from one shared byte
 * table.
 */
package com.pelvinex.cbp.sdk.facade;

import android.content.Context;
import android.content.Intent;

import com.pelvinex.cbp.legacy.crypto.LegacyCertsProvider;
import com.pelvinex.cbp.legacy.crypto.LegacyCryptoProvider;
import com.pelvinex.cbp.external.aam.ReplenishAckRequest;
import com.pelvinex.cbp.external.aam.ReplenishRequest;
import com.pelvinex.cbp.external.aam.Signature;
import com.pelvinex.cbp.external.common.Base64;
import com.pelvinex.cbp.external.common.CardMetadataUpdateResponse;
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
import com.pelvinex.cbp.sdk.keys.CardKeys;
import com.pelvinex.cbp.sdk.crypto.CryptoProvider;
import com.pelvinex.cbp.sdk.facade.activeaccountmanagement.RequestMapperUtil;
import com.pelvinex.cbp.sdk.facade.data.CVMPriority;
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
import com.pelvinex.cbp.sdk.facade.util.MiscUtils;
import com.pelvinex.cbp.sdk.facade.util.SchedulerUtil;
import com.pelvinex.cbp.sdk.facade.util.StoreAndRetrieveKeys;
import com.pelvinex.cbp.sdk.facade.util.UtilityFunctions;
import com.pelvinex.cbp.sdk.facade.util.Utils;
import com.pelvinex.cbp.sdk.facade.util.Validator;
import com.pelvinex.cbp.sdk.storage.SettingsStorage;
import com.pelvinex.cbp.sdk.storage.TokenStorage;
import com.pelvinex.cbp.sdk.storage.TvlDao;
import com.pelvinex.cbp.sdk.token.model.TokenState;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

class VisaPaymentSDKFlow2 {

    /**
     * Log tag; every error logged from this class uses the simple class name.
     */
    private static final String TAG = VisaPaymentSDKFlow2.class.getSimpleName();
    /**
     * Lazily created by the synchronized getInstance, so at most one facade exists per class
     * loader.
     */
    private static volatile VisaPaymentSDKFlow2 instance;
    /**
     * Passed to every crypto provider call and used to start the replenish service, so it must be
     * set by init before those paths run.
     */
    private Context appContext;
    private TokenStorage tokenDao;
    private TvlDao tvlDao;
    private SettingsStorage settingsDao;

    private CryptoProvider cryptoServiceProvider;

    /**
     * Shared table read only by decrypt; each call site picks a slice of it through its three
     * arguments, so editing any entry changes every text built from that region.
     */
    private static final byte[] encryptedStrings = {43, 59, 113, 73, -10, 0, -2, 16, -13, 19, -20, 10, 2, -7, -2, -17, 11, -13, 17, 0, 0, 0, 0, -24, -9, 10, 36, -35, -2, -13, -2, 11, 3, -3, 6, 2, -19, 15, 24, 0, 0, 0, 0, -2, 3, -7, 13, -10, 10, -6, 1, 28, -19, -14, 3, 1, 1, -5, 14, 69, -67, 2, -13, 0, -1, -5, 84, -66, -3, 69, -78, -7, 9, 0, 113, -22, 0, -2, -78, 15, -24, 12, 8, -9, -6, 43, -37, -5, -1, 2, -3, 8, 8, -9, -6, 82, -24, 26, -91, 113, -22, 0, 0, 0, -2, -63, -2, 0, -12, -6, 7, -6, 38, -39, 8, 11, -3, -13, 80, -24, 26, -2, -3, -62, 0, -11, -7, 8, 72, 3, -10, 34, -22, 0, 0, 0, -2, -76, 13, -12, 8, 67, -24, 26, -2, -3, -73, 13, -12, 8, 64, 3, -10, 34, -22, 0, 0, 0, -2, -65, -19, 0, 68, 16, -24, 26, -2, -3, -62, -19, 0, 68, 13, 3, -10, 34, -22, 0, 0, 0, -2, -67, -19, 8, 7, -9, 17, -19, 11, -6, 1, 42, -29, -19, 15, 67, -24, 26, -91, 113, -22, 0, 0, 0, 0, 0, -2, -75, -2, 1, -6, 12, 70, -24, 26, -2, -3, -64, -19, 8, 17, -14, -2, 1, -6, 12, 67, 3, -10, 34, -22, 0, 0, 0, 0, 0, -2, -87, 20, 4, -17, 80, -24, 26, -2, -3, -64, -19, 8, 17, -26, 20, 4, -17, 77, 3, 24, -22, 0, 0, 0, -93, 81, 34, -22, 0, 0, 0, -2, -64, -7, -3, 0, 3, -5, 7, 38, -35, 0, -14, 13, -14, 0, 81, -24, 26, -91, 113, -22, 0, 0, 0, 0, 0, -2, -74, 3, -5, 9, 52, 15, -24, 26, -2, -3, -60, -3, 0, -14, 19, -13, 3, -5, 9, 52, 12, 3, -10, 34, -22, 0, 0, 0, 0, 0, -2, -74, 3, -5, 9, 51, 16, -24, 26, -2, -3, -60, -3, 0, -14, 19, -13, 3, -5, 9, 51, 13, 3, -10, 34, -22, 0, 0, 0, 0, 0, -2, -65, -6, -11, -5, 87, -24, 26, -2, -3, -60, -3, 0, -14, 19, -4, -6, -11, -5, 84, 3, -10, 34, -22, 0, 0, 0, 0, 0, -2, -81, -1, 19, -19, 15, 67, -24, 26, -2, -3, -60, -3, 0, -14, 19, -20, -1, 19, -19, 15, 64, 3, -10, 34, -22, 0, 0, 0, 0, 0, -2, -65, -12, -6, 7, -6, 2, -7, 87, -24, 26, -2, -3, -60, -3, 0, -14, 19, -4, -12, -6, 7, -6, 2, -7, 84, 3, -10, 34, -22, 0, 0, 0, 0, 0, -2, -78, 1, -4, -1, 19, -11, 41, -44, 11, -1, 67, -24, 26, -2, -3, -60, -3, 0, -14, 19, -17, 13, -12, 11, -1, 64, 3, 24, -22, 0, 0, 0, -93, 115, -22, 0, -93, 115, -115, 115, 5, 4, 6, -9, -5, 0, 0, 0, 0, -21, -3, -2, -2, -5, 46, -35, -2, -13, -2, 11, 3, -3, 6, 2, -19, 15, 24, 0, 0, 0, 0, -10, 0, -2, 16, -13, 19, -20, 10, 2, -7, 15, -4, -2, -13, -2, -37, -8, 21, -11, 3, 5, 68, -52, 8, -10, -5, -6, 15, -2, -11, 9, -11, -5, -10, 0, -2, 16, -13, 19, -6, -9, 11, -12, 2, 63, -72, 13, -10, 18, 51, -53, 1, -14, 66, -51, -2, -17, 11, -6, 1, 64, -36, 13, -11, 4, 7, -9, 5, -10, 11, -20, -1, -10, 83, -77, 8, -15, 12, -7, 11, 68, -73, -10, 83, -79, 1, 2, -13, 89, -83, -2, 5, 0, 1, -3, -2, 15, 1, 68, -70, -9, -3, 82, -46, -33, 1, 65, -35, -28, -9, 14, 0, 6, -1, -10, 7, 69, -77, -2, 11, -1, 69, -79, 9, 70, -51, 15, -7, 29, -37, -2, -5, 1, 84, -68, 3, -19, 19, 65, -73, -10, 83, -87, 5, 3, 1, 7, 57, 14, -41, -37, -2, -5, 1, 84, -80, 15, -17, 17, -12, 8, -15, 15, -13, -1, 83, -77, -8, 2, -1, 84, -78, -1, -5, 84, -66, -3, 69, -78, -7, 9, 0, 76, -79, -3, 82, -37, -40, -3, -4, -5, 75, -6, 47, -69, -13, 0, 3, -3, -10, 0, -2, 16, -13, 19, -6, -9, 11, 4, -4, -2, -13, -2, 2, -3, 16, -2, 5, 11, -13, -13, 10, 2, 14, -13, -13, 30, -2, 0, -2, -14, 0, -12, 26, -19, 15, -10, -1, 1, -12, 1, 8, -3, 5, -1, -9, -6, 11, 8, -11, 3, -11, -5};

    /**
     * Not final and feeds several decrypt argument expressions (for example decryptSalt | 658 and
     * decryptSalt >>> 1), so assigning it would change the texts those calls produce.
     */
    private static int decryptSalt = 100;

    private VisaPaymentSDKFlow2() {
    }

    /**
     * Synchronized so two threads calling at once cannot each create an instance; the returned
     * object still has null dependencies until init is called.
     */
    public static synchronized VisaPaymentSDKFlow2 getInstance() {
        if (instance == null) {
            instance = new VisaPaymentSDKFlow2();
        }

        return instance;
    }

    /**
     * Stores the collaborators used by every other method; it is not synchronized and a second
     * call simply replaces them, so call it once during start-up before any other use.
     */
    public void init(Context context, TokenStorage tokenDao, TvlDao tvlDao, SettingsStorage settingsStorage, CryptoProvider cryptoProvider) {
        this.appContext = context;
        this.tokenDao = tokenDao;
        this.tvlDao = tvlDao;
        this.settingsDao = settingsStorage;
        this.cryptoServiceProvider = cryptoProvider;
    }

    /**
     * Returns null when the provider is neither legacy type, including when init set no provider;
     * the LegacyCertsProvider branch hands back whatever that provider builds.
     */
    public EnrollDeviceCerts getCerts(String deviceId) {
        EnrollDeviceCerts legacyCertsSDK = null;

        if (cryptoServiceProvider instanceof LegacyCryptoProvider) {
            // Each of the four key files is named by a fixed string; only existence checks and
            // reads are done on them here.
            StoreAndRetrieveKeys requiredFile = new StoreAndRetrieveKeys(decrypt((encryptedStrings[34]), (encryptedStrings[34]) | 200, (encryptedStrings[571])));
            StoreAndRetrieveKeys confidentialityKeyFile = new StoreAndRetrieveKeys(decrypt((encryptedStrings[16]), -(encryptedStrings[710]), (encryptedStrings[571])));
            StoreAndRetrieveKeys integrityCheckFile = new StoreAndRetrieveKeys(decrypt((encryptedStrings[110]), decryptSalt | 658, (encryptedStrings[571])));
            StoreAndRetrieveKeys integrityKeyFile = new StoreAndRetrieveKeys(decrypt((encryptedStrings[81]), (encryptedStrings[81]) | 227, (encryptedStrings[571])));

            legacyCertsSDK = new EnrollDeviceCerts();

            legacyCertsSDK.setDeviceId(deviceId);

            // Onboarding counts as done when the confidentiality key file and the required file
            // both exist and the two integrity files are either both present or both absent; one
            // without the other leaves the flag unset and no keys copied.
            if (confidentialityKeyFile.fileExists() && requiredFile.fileExists() && ((integrityKeyFile.fileExists() == integrityCheckFile.fileExists()))) {
                legacyCertsSDK.setOnBoardDeviceSuccessful(true);
                legacyCertsSDK.setConfidentialityKey(removeHeadings(confidentialityKeyFile.readFileToBytes()));
                // The integrity key is optional: with both integrity files absent, onboarding
                // still succeeds with only the confidentiality key set.
                if (integrityKeyFile.fileExists())
                    legacyCertsSDK.setIntegrityKey(removeHeadings(integrityKeyFile.readFileToBytes()));
            }

            // Cert IDs are filled in even when onboarding failed; getCertIDs throws
            // IllegalArgumentException if the provider returns null or empty cert data.
            HashMap<String, String> certIds = getCertIDs(((LegacyCryptoProvider) cryptoServiceProvider).getCertData(appContext));

            // The lookup keys here match the ones getCertIDs writes for type 1 and type 0 records,
            // so a blob lacking a type leaves that ID null.
            legacyCertsSDK.setVisaConfidentialityCertId(certIds.get(decrypt((encryptedStrings[16]), (encryptedStrings[5]), (encryptedStrings[5]) | 56)));
            legacyCertsSDK.setVisaIntegrityCertId(certIds.get(decrypt((encryptedStrings[492]), 214, (decryptSalt >>> 1))));
        } else if (cryptoServiceProvider instanceof LegacyCertsProvider) {
            legacyCertsSDK = ((LegacyCertsProvider) cryptoServiceProvider).getEnrollCerts();
        }

        return legacyCertsSDK;
    }


    /**
     * Deletes every occurrence of two fixed marker strings from the text form of the bytes, then
     * Base64-decodes what remains; the input is read with the platform default charset.
     */
    public byte[] removeHeadings(byte[] data) {
        return Base64.decode(new String(data).replace(decrypt((encryptedStrings[38]) - 1, 265, -(encryptedStrings[70])), "").replace(decrypt((encryptedStrings[540]), decryptSalt | 643, -(encryptedStrings[70])), ""));
    }


    /**
     * Returns a fixed template text; decrypt interns its result, so repeated calls give the same
     * String instance.
     */
    public String getEnrollPANTemplate() {
        return decrypt(415, 688, (encryptedStrings[5]));
    }


    /**
     * A null response is logged and yields a null key rather than an exception; otherwise the
     * response is reshaped in place, stored with its hashed card keys, and the replenishment
     * scheduler is set up.
     */
    public TokenKey storeProvisionedToken(ProvisionResponse response, String pan) throws TokenInvalidException {
        TokenKey tokenKey;

        if (response == null) {
            SdkLogger.error(TAG, decrypt((encryptedStrings[51]), 719, (encryptedStrings[16])));
            tokenKey = null;
        } else {
            // Computed first, from the dynamic parameters as received, before any field on the
            // response is rewritten below.
            byte[] encryptedTokenInfo = getSecureTokenInfoEncryptedBytes(response);
            TokenInfo tokenInfo = response.getTokenInfo();

            CardKeys cardKeys = new CardKeys();

            // Setting PaymentAccountRefNumber
            tokenInfo.setPaymentAccountReference(response.getPaymentInstrument().getPaymentAccountReference());

            String encTokenInfo = tokenInfo.getHceData().getDynParams().getEncKeyInfo();
            ODAData odaData = response.getODAData();

            if (odaData != null) {
                String enciccPrivateKey = response.getODAData().getEnciccPrivateKey();

                // Only a provider hash of the encrypted ICC private key goes into the card keys;
                // the raw value is cleared from the response a few lines later.
                cardKeys.setIccPrivateKey(cryptoServiceProvider.hashData(appContext, enciccPrivateKey.getBytes()));

                String iccCertEncoded = odaData.getIccPubKeyCert().getCertificate();
                // Certificate fields are rewritten from Base64 to hex text on the response itself,
                // so the stored copy holds hex; for example, the Base64 text "AQI=" becomes
                // "0102".
                response.getODAData().getIccPubKeyCert().setCertificate(new String(Hex.encode(Base64.decode(iccCertEncoded))));

                String issuerCertEncoded = response.getODAData().getTokenBinPubKeyCert().getCertificate();
                response.getODAData().getTokenBinPubKeyCert().setCertificate(new String(Hex.encode(Base64.decode(issuerCertEncoded))));

                String issuerRemainderEncoded = response.getODAData().getTokenBinPubKeyCert().getRemainder();
                response.getODAData().getTokenBinPubKeyCert().setRemainder(new String(Hex.encode(Base64.decode(issuerRemainderEncoded))));

                // Cleared after hashing so the stored response no longer carries the encrypted
                // private key.
                response.getODAData().setEnciccPrivateKey(null);
            }

            // Both encrypted token fields are kept only as provider hashes in the card keys.
            byte[] encKeyInfo = cryptoServiceProvider.hashData(appContext, encTokenInfo.getBytes());
            byte[] encCardInfo = cryptoServiceProvider.hashData(appContext, tokenInfo.getEncTokenInfo().getBytes());

            cardKeys.setEncKeyInfo(encKeyInfo);
            cardKeys.setEncTokenInfo(encCardInfo);

            tokenKey = this.tokenDao.storeProvisionedToken(response, encryptedTokenInfo, cardKeys, pan);

            // Runs only after the store call returns, so a failure in storage leaves no scheduler
            // set up.
            SchedulerUtil.setupReplenishmentScheduler();
        }

        return tokenKey;
    }

    /**
     * Turns the dynamic parameters into a TokenState, serializes it, and encrypts the bytes with
     * the provider; the null branch mirrors the caller's own check.
     */
    private byte[] getSecureTokenInfoEncryptedBytes(ProvisionResponse response) {
        byte[] encryptedTokenState;

        if (response == null) {
            SdkLogger.error(TAG, decrypt((encryptedStrings[51]), 719, (encryptedStrings[16])));
            encryptedTokenState = null;
        } else {
            TokenState tokenState = new TokenState(response.getTokenInfo().getHceData().getDynParams());
            byte[] tokenStateInfoBytes = tokenState.toBytes();

            encryptedTokenState = this.cryptoServiceProvider.encryptData(appContext, tokenStateInfoBytes);
        }

        return encryptedTokenState;
    }

    /**
     * The token id must be positive and the stored status must equal one fixed status string, or
     * TokenKeyInvalidException is thrown before any request is built.
     */
    public ReplenishRequest constructReplenishRequest(TokenKey tokenKey) throws TokenInvalidException {
        TokenData tokenData;
        ReplenishRequest replenishRequest;

        if (tokenKey == null || tokenKey.getTokenId() <= 0) {
            throw new TokenKeyInvalidException(SDKErrorType.TOKEN_KEY_INVALID_EXCEPTION);
        } else if (((tokenData = tokenDao.getTokenData(tokenKey)) == null) || !(tokenData.getTokenStatus().equals(decrypt((encryptedStrings[12]), decryptSalt | 648, (encryptedStrings[1]) - 1)))) {
            throw new TokenKeyInvalidException(SDKErrorType.TOKEN_KEY_INVALID_EXCEPTION);
        } else {
            TokenInfo tokenInfo = RequestMapperUtil.trimTokenInfoForRequest(tokenKey, tokenDao);

            // TVL log strings go into the request in the order the DAO returns them; getSignature
            // sorts this same list afterwards, which does not change the already copied request
            // list.
            List<TvlEntry> tvlEntries = tvlDao.getTvlEntries(tokenKey);
            List<String> tvlLogEntries = new ArrayList<String>();

            for (TvlEntry tvlEntry : tvlEntries) {
                tvlLogEntries.add(tvlEntry.getTvlLogString());
            }

            tokenInfo.getHceData().getDynParams().setTvls(tvlLogEntries);

            replenishRequest = new ReplenishRequest();
            replenishRequest.setTokenInfo(tokenInfo);
            replenishRequest.setSignature(getSignature(tokenKey, tokenDao, tvlEntries));
        }

        return replenishRequest;
    }

    /**
     * Builds the MAC over api, version and the log string of the TVL entry with the highest ATC,
     * using the card's MAC key through the crypto provider.
     */
    private Signature getSignature(TokenKey tokenKey, TokenStorage tokenStorage, List<TvlEntry> tvlEntries) {
        String api, tvlLog = "", version;

        // Sorts the caller's list in place, highest ATC first; equal ATC values compare as 0, and
        // the stable sort keeps their DAO order.
        Collections.sort(tvlEntries, new Comparator<TvlEntry>() {
            public int compare(TvlEntry o1, TvlEntry o2) {
                if (o1.getAtc() > o2.getAtc())
                    return -1;
                else if (o1.getAtc() == o2.getAtc())
                    return 0;
                else
                    return 1;
            }
        });

        // With no TVL entries the log part stays empty, so only api and version are signed.
        if (tvlEntries.size() > 0)
            tvlLog = tvlEntries.get(0).getTvlLogString();

        TokenState tokenMetaData = tokenStorage.getTokenMetadata(tokenKey);

        api = tokenMetaData.getApi();
        version = tokenMetaData.getVersion();

        // For example, api "A", version "1" and no TVL entries give "A1", hex "4131", and the
        // bytes {0x41, 0x31}.
        String unhashedSignature = api + version + tvlLog;

        String hashedSignatureInput = new String(Hex.encode(unhashedSignature.getBytes()));

        // The hex text is capped at 254 characters, meaning an input longer than 127 bytes is cut.
        // For example, a 200-byte input gives 400 hex characters, and only the first 254 are kept.
        if (hashedSignatureInput.length() > 255)
            hashedSignatureInput = hashedSignatureInput.substring(0, 254);


        // Converting the hex back gives the original bytes, so the net effect of the hex step is
        // to keep at most the first 127 input bytes.
        byte[] hashedSignatureBytes = Utils.hexToByteArray(hashedSignatureInput);
        CardKeys cardKeys = tokenStorage.getTokenCardKeys(tokenKey);
        // The provider output, hex-encoded, becomes the MAC text; a 4-byte output yields 8 hex
        // characters.
        byte[] hashedSignatureOutput = cryptoServiceProvider.verifySignature(appContext, cardKeys.getMacKey(), hashedSignatureBytes);

        Signature replenishSignature = new Signature();
        String signature = new String(Hex.encode(hashedSignatureOutput));
        replenishSignature.setMac(signature);

        return replenishSignature;
    }

    /**
     * Applies the same key and status gate as the replenish request, but the acknowledgement
     * carries only the trimmed token info, with no TVLs or signature.
     */
    public ReplenishAckRequest constructReplenishAcknowledgementRequest(TokenKey tokenKey) throws TokenInvalidException {
        ReplenishAckRequest replenishAckRequest;
        TokenData tokenData;

        if (tokenKey == null || tokenKey.getTokenId() <= 0) {
            throw new TokenKeyInvalidException(SDKErrorType.TOKEN_KEY_INVALID_EXCEPTION);
        } else if (((tokenData = tokenDao.getTokenData(tokenKey)) == null) || !(tokenData.getTokenStatus().equals(decrypt((encryptedStrings[12]), decryptSalt | 648, (encryptedStrings[1]) - 1)))) {
            throw new TokenKeyInvalidException(SDKErrorType.TOKEN_KEY_INVALID_EXCEPTION);
        } else {
            TokenInfo tokenInfo = RequestMapperUtil.trimTokenInfoForRequest(tokenKey, tokenDao);
            replenishAckRequest = new ReplenishAckRequest();
            replenishAckRequest.setTokenInfo(tokenInfo);
        }

        return replenishAckRequest;
    }

    /**
     * A null params object or null reason code throws InvalidInputException; the root check runs
     * only after that, and the request carries just the update reason.
     */
    public LcmTokenRequest constructLcmRequest(LcmParams lcmParams) throws TokenInvalidException {
        LcmTokenRequest lcmTokenRequest;

        if (lcmParams == null || lcmParams.getReasonCode() == null) {
            throw new InvalidInputException(SDKErrorType.INVALID_INPUT_FOR_LCM_FORMAT_REQUEST);
        } else {
            checkForSuperUserAccess();

            lcmTokenRequest = new LcmTokenRequest();

            UpdateReason updateReason = new UpdateReason();
            updateReason.setReasonCode(lcmParams.getReasonCode());
            updateReason.setReasonDesc(lcmParams.getReasonDesc());
            lcmTokenRequest.setUpdateReason(updateReason);
        }

        return lcmTokenRequest;
    }

    /**
     * Throws when the key is null or the store reports the token inactive; an active token passes
     * with no further action here.
     */
    public void deleteToken(TokenKey tokenKey) throws TokenInvalidException {
        if (tokenKey == null || !tokenDao.isTokenActive(tokenKey))
            throw new TokenKeyInvalidException(SDKErrorType.TOKEN_KEY_INVALID_EXCEPTION);
    }

    /**
     * The store must accept the ACTIVE status update, otherwise the key is rejected; only after
     * success is replenishment started for that token.
     */
    public void resumeToken(TokenKey tokenKey) throws TokenInvalidException {
        if (tokenKey == null || !tokenDao.updateTokenStatus(tokenKey, TokenStatus.ACTIVE.getValue()))
            throw new TokenKeyInvalidException(SDKErrorType.TOKEN_KEY_INVALID_EXCEPTION);
        else {
            callReplenish(tokenKey);
        }
    }

    /**
     * Rejects the key when the SUSPENDED status update fails.
     */
    public void suspendToken(TokenKey tokenKey, UpdateReason updateReason) throws TokenInvalidException {
        if (tokenKey == null || !tokenDao.updateTokenStatus(tokenKey, TokenStatus.SUSPENDED.getValue()))
            throw new TokenKeyInvalidException(SDKErrorType.TOKEN_KEY_INVALID_EXCEPTION);
    }


    /**
     * Checks only the key shape; a valid id with no stored token returns whatever the DAO returns
     * for it.
     */
    public TokenData getTokenData(TokenKey tokenKey) {
        TokenData tokenData;

        if (tokenKey == null || tokenKey.getTokenId() <= 0) {
            throw new TokenKeyInvalidException(SDKErrorType.TOKEN_KEY_INVALID_EXCEPTION);
        } else {
            tokenData = tokenDao.getTokenData(tokenKey);
        }

        return tokenData;
    }

    public List<TokenData> getAllTokenData() {
        return tokenDao.getAllTokenData();
    }

    /**
     * Requires a valid key with stored metadata; the reperso field is set to a fixed value only
     * when isReperso is true and otherwise stays unset.
     */
    public ProvisionAckRequest constructProvisionAck(TokenKey tokenKey, boolean isReperso) {
        if (!Validator.isTokenKeyValid(tokenKey)) {
            throw new TokenKeyInvalidException(SDKErrorType.TOKEN_KEY_INVALID_EXCEPTION);
        }

        TokenState tokenState = tokenDao.getTokenMetadata(tokenKey);

        if (tokenState == null) {
            throw new TokenKeyInvalidException(SDKErrorType.TOKEN_KEY_INVALID_EXCEPTION);
        }

        ProvisionAckRequest ackRequest = new ProvisionAckRequest();

        ackRequest.setApi(tokenState.getApi());
        ackRequest.setProvisioningStatus(ProvisioningStatus.SUCCESS.toString());
        if (isReperso) {
            ackRequest.setReperso((decrypt((encryptedStrings[5]), (encryptedStrings[97]), (encryptedStrings[110]))));
        }
        return ackRequest;
    }

    public boolean updateCardMetaData(CardMetadataUpdateResponse updateResponse) {
        return tokenDao.applyCardMetadataUpdate(updateResponse);
    }

    /**
     * A null PAN returns null without touching the store.
     */
    public TokenKey getTokenKeyForProvisionedToken(String pan) {
        return (pan != null) ? tokenDao.findTokenKey(pan) : null;
    }

    public void callReplenish(TokenKey tokenKey) {
        // The intent is limited to this app's package by setPackage, so only a service inside the
        // app can receive the start request.
        Intent intent = new Intent(decrypt((decryptSalt >>> 2), 197, (encryptedStrings[38])));

        // The service receives a list with just this one key, stored under a fixed extra name.
        ArrayList<TokenKey> tokenKeys = new ArrayList<TokenKey>();
        tokenKeys.add(tokenKey);

        intent.putExtra(decrypt((encryptedStrings[12]), (encryptedStrings[12]) | 268, -(encryptedStrings[113])), tokenKeys);
        intent.setPackage(appContext.getPackageName());
        appContext.startService(intent);
    }

    //Method to fetch VisaCert Key Index, length, value from a cert
    public HashMap<String, String> getCertIDs(byte[] certData) {

        // Maps the two known record types to fixed key strings; a repeated type overwrites the
        // earlier value.
        HashMap<String, String> certIdMap;
        ByteArrayInputStream bais;

        // A null or empty blob is rejected up front, so the loop below always reads at least one
        // record.
        if (certData == null || certData.length <= 0)
            throw new IllegalArgumentException(decrypt((encryptedStrings[110]), 224, (decryptSalt >>> 1)));

        certIdMap = new HashMap<>();

        bais = null;

        try {
            bais = new ByteArrayInputStream(certData);

            // Records are laid out as one type byte, a two-byte length with the low byte first,
            // then that many value bytes; for example 01 03 00 'A' 'B' 'C' gives a 3-byte value
            // "ABC".
            while (bais.available() > 0) {
                byte[] type = new byte[1];
                bais.read(type, 0, 1);
                int certType = MiscUtils.byteArrayToInt(type);
                KeyType.values();

                byte[] len = new byte[2];
                bais.read(len, 0, 2);

                // The length is at most 65535, so a single value buffer is bounded by that size.
                byte[] value = new byte[byteArrayToInt(len)];
                bais.read(value, 0, value.length);

                // Types other than 0 and 1 are skipped, but their value bytes are still consumed,
                // so parsing stays aligned on the next record.
                switch (certType) {
                    case 0:
                        certIdMap.put(decrypt((encryptedStrings[492]), 214, (decryptSalt >>> 1)), new String(value));
                        break;
                    case 1:
                        certIdMap.put(decrypt((encryptedStrings[16]), (encryptedStrings[5]), (encryptedStrings[5]) | 56), new String(value));
                        break;
                }
            }
        } finally {
            // A close failure is only logged; the map built so far is still returned.
            if (bais != null)
                try {
                    bais.close();
                } catch (IOException e) {
                    SdkLogger.error(TAG, decrypt((encryptedStrings[239]), (encryptedStrings[716]), (encryptedStrings[716]) + 3));
                }
        }

        return certIdMap;
    }

    /**
     * Swaps the two bytes and parses their hex as a number, reading the input as low byte first;
     * for example {0x10, 0x02} becomes "0210", which is 528. The input needs at least two bytes,
     * and any bytes after the second are ignored.
     */
    int byteArrayToInt(byte[] inBuf) {
        byte[] tempBuf = new byte[2]; //normalize
        tempBuf[1] = inBuf[0];
        tempBuf[0] = inBuf[1];
        return Integer.parseInt(new String(Hex.encode(tempBuf)), 16);
    }

    /**
     * The root check runs before the provider check, so a rooted device fails with
     * RootDetectException whatever provider is set; only LegacyCryptoProvider signs, and it
     * requires non-empty data.
     */
    public byte[] getSignature(String data) {
        checkForSuperUserAccess();

        byte[] signature = null;

        if (cryptoServiceProvider instanceof LegacyCryptoProvider) {
            if (data == null || data.isEmpty())
                throw new InvalidInputException(SDKErrorType.INVALID_INPUT_EXCEPTION_CUSTOM_MSG,
                        decrypt(-(encryptedStrings[305]), (decryptSalt | 10), (decryptSalt >>> 1)));

            signature = ((LegacyCryptoProvider) cryptoServiceProvider).signString(appContext, data);
        } else {
            throw new UnSupportedException(decrypt((encryptedStrings[670]) - 1, 169, -(encryptedStrings[113])));

        }

        return signature;
    }

    /**
     * Reads a boolean preference under a fixed key; true throws RootDetectException, and false
     * lets the caller continue.
     */
    public void checkForSuperUserAccess() {
        if (UtilityFunctions.retrieveBooleanFromPreference((decrypt((encryptedStrings[238]), (encryptedStrings[238]) + 3, -(encryptedStrings[710])))))
            throw new RootDetectException();
    }

    /**
     * Stores the ODA part of the response for the token without conversion; the hex rewriting done
     * for provisioning does not happen here.
     */
    public void processReplenishODA(TokenKey tokenKey, ReplenishODAResponse replenishODAResponse) {
        ReplenishODAData replenishODAData = replenishODAResponse.getODAData();
        tokenDao.replenishOdaData(tokenKey, replenishODAData);
    }

    /**
     * Starts from the token's stored card keys; when there is no AID info, the response and keys
     * are applied unchanged.
     */
    public void processRepersoTokenResponse(TokenKey tokenKey, RepersoTokenResponse repersoTokenResponse) {
        CardKeys cardKeys = tokenDao.getTokenCardKeys(tokenKey);
        ODAData odaData;

        if (repersoTokenResponse.getTokenInfo().getHceData().getStaticParams().getAidInfo() != null) {
            //Setting PaymentAccountRefNumber
            repersoTokenResponse.getTokenInfo().setPaymentAccountReference(repersoTokenResponse.getPaymentInstrument().getPaymentAccountReference());

            // Only the first AID entry's ODA data is converted; any further entries pass through
            // as received.
            odaData = repersoTokenResponse.getTokenInfo().getHceData().getStaticParams().getAidInfo().get(0).getODAData();

            if (odaData != null) {
                String enciccPrivateKey = odaData.getEnciccPrivateKey();

                // Replaces the stored ICC private key hash with one for the new value, and
                // converts the certificates from Base64 to hex in place, the same way as at
                // provisioning.
                cardKeys.setIccPrivateKey(cryptoServiceProvider.hashData(appContext, enciccPrivateKey.getBytes()));

                String iccCertEncoded = repersoTokenResponse.getTokenInfo().getHceData().getStaticParams().getAidInfo().get(0).getODAData().getIccPubKeyCert().getCertificate();
                repersoTokenResponse.getTokenInfo().getHceData().getStaticParams().getAidInfo().get(0).getODAData().getIccPubKeyCert().setCertificate(new String(Hex.encode(Base64.decode(iccCertEncoded))));

                String issuerCertEncoded = repersoTokenResponse.getTokenInfo().getHceData().getStaticParams().getAidInfo().get(0).getODAData().getTokenBinPubKeyCert().getCertificate();
                repersoTokenResponse.getTokenInfo().getHceData().getStaticParams().getAidInfo().get(0).getODAData().getTokenBinPubKeyCert().setCertificate(new String(Hex.encode(Base64.decode(issuerCertEncoded))));

                String issuerRemainderEncoded = repersoTokenResponse.getTokenInfo().getHceData().getStaticParams().getAidInfo().get(0).getODAData().getTokenBinPubKeyCert().getRemainder();
                repersoTokenResponse.getTokenInfo().getHceData().getStaticParams().getAidInfo().get(0).getODAData().getTokenBinPubKeyCert().setRemainder(new String(Hex.encode(Base64.decode(issuerRemainderEncoded))));

                odaData.setEnciccPrivateKey(null);
            }
        }

        // Receives the possibly updated card keys and the reshaped response together, so the store
        // sees both changes at once.
        tokenDao.applyRepersonalization(tokenKey, repersoTokenResponse, cardKeys);
    }

    /**
     * Delegates to settings storage and returns its success flag unchanged.
     */
    public boolean setCVMPriorityList(CVMPriority cvmPriority) {
        return settingsDao.saveCvmPriority(cvmPriority);
    }

    public CVMPriority getCvmPriorityList() {
        return settingsDao.getCvmPriority();
    }

    // Each output char is the previous one minus the next table entry.
    private static String decrypt(int delta, int n1, int n2) {
        int step = 123 - n2;
        int j = 762 - n1;
        int s = 0;
        // The table is a non-null static array, so the loop always begins by writing the first
        // character.
        byte[] str = encryptedStrings;
        int slen = delta + 4;
        byte[] buf = new byte[slen];
        int pos = 0;
        int diff = 0;
        boolean ctrl;
        if (str == null) {
            pos = slen;
            diff = step;
            ctrl = false;
        } else {
            ctrl = true;
        }
        while (true) {
            if (ctrl) {
                buf[s++] = (byte) step;
                if (s == slen) {
                    // The single-byte constructor with high byte 0 maps each byte b to the
                    // character (b & 0xff); interning makes equal results share one instance.
                    return new String(buf, 0).intern();
                }
                pos = step;
                diff = str[j];
                ctrl = false;
                continue;
            }
            // Narrowing to byte when stored wraps the result into the range -128 to 127, so the
            // running value can fall below zero without error.
            step = pos - diff;
            j++;
            ctrl = true;
        }
    }
}
