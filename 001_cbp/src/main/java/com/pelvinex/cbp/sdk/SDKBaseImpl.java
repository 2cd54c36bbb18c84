/*
 * Base of the facade. The static initialize stores the application context and sets up the
 * database. init, run lazily by checkForSuperUserAccess, then builds the token, log and settings
 * stores, the crypto provider and the APDU processor. Almost every public call first runs
 * checkForSuperUserAccess, which re-inits after a new initialize and runs the root check. The
 * selected card is kept in the settings store as a TokenKey, with -1 meaning none, and selecting a
 * card loads its first AID's data into the processor. reset tears everything down, so initialize
 * must run again.
 */
package com.pelvinex.cbp.sdk;

import android.content.Context;
import android.os.Bundle;

import com.pelvinex.cbp.crypto.ApduState;
import com.pelvinex.cbp.crypto.CryptoProvider;
import com.pelvinex.cbp.external.common.AidInfo;
import com.pelvinex.cbp.external.common.EncDevicePersoData;
import com.pelvinex.cbp.external.common.PaywaveData;
import com.pelvinex.cbp.external.version.VisaSDKVersion;
import com.pelvinex.cbp.sdk.crypto.CryptoApi;
import com.pelvinex.cbp.sdk.database.DatabaseConfig;
import com.pelvinex.cbp.sdk.database.SettingsStore;
import com.pelvinex.cbp.sdk.database.SqliteSettingsStore;
import com.pelvinex.cbp.sdk.database.SqliteTokenStore;
import com.pelvinex.cbp.sdk.database.TokenRepository;
import com.pelvinex.cbp.sdk.database.TransactionLogStore;
import com.pelvinex.cbp.sdk.database.TvlStore;
import com.pelvinex.cbp.sdk.database.util.SdkUtils;
import com.pelvinex.cbp.sdk.emv.ApduTokenProcessor;
import com.pelvinex.cbp.sdk.emv.TokenOperations;
import com.pelvinex.cbp.sdk.emv.TokenServiceImpl;
import com.pelvinex.cbp.sdk.facade.VisaPaymentSDKFlow2;
import com.pelvinex.cbp.sdk.facade.data.ApduResponse;
import com.pelvinex.cbp.sdk.facade.data.CVMPriority;
import com.pelvinex.cbp.sdk.facade.data.CvmMode;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;
import com.pelvinex.cbp.sdk.facade.error.ReasonCode;
import com.pelvinex.cbp.sdk.facade.error.SDKErrorType;
import com.pelvinex.cbp.sdk.facade.exception.IllegalFlowException;
import com.pelvinex.cbp.sdk.facade.exception.InterruptedResetException;
import com.pelvinex.cbp.sdk.facade.exception.InvalidInputException;
import com.pelvinex.cbp.sdk.facade.exception.TokenInvalidException;
import com.pelvinex.cbp.sdk.facade.util.ContextHelper;
import com.pelvinex.cbp.sdk.storage.SqliteSettingsStorage;

import java.util.List;

/**
 * Base of the SDK facade: holds the application context, the stores, the crypto provider and the
 * command-APDU processor that the facade works through, and implements the facade calls that need
 * nothing beyond them.
 */
public abstract class SDKBaseImpl {

    /**
     * Application context given to initialize; null until then and after reset.
     */
    protected static Context context;

    /**
     * Set once init has created the stores, the crypto provider and the processor.
     */
    protected boolean initialized;

    /**
     * The context passed to init. The CVM priority calls build their storage from it.
     */
    protected Context appContext;

    /**
     * Token store, read for token info, index, existence and labels.
     */
    protected TokenRepository tokenDao;

    protected TransactionLogStore tvlDao;

    protected SettingsStore settingsDao;

    protected CryptoApi cryptoServiceProvider;

    /**
     * Wraps a TokenServiceImpl built over the same token store and crypto provider, so both work
     * on the same data.
     */
    protected TokenOperations vcpcsProcessor;

    /**
     * Passed to the processor only while cvmVerified is true.
     */
    private CvmMode cvmMode;

    /**
     * Stays as last set by setCvmVerified. Nothing here clears it between APDUs, and reset does
     * not change it.
     */
    private boolean cvmVerified;

    /**
     * Keeps the application context for the SDK and prepares its helpers and database.
     */
    public static void initialize(final Context appContext) {
        // getApplicationContext keeps a long-lived context, so an Activity passed in is not held.
        context = appContext.getApplicationContext();
        ContextHelper.getInstance(context);
        // The database must be set up before init opens the stores on it.
        SdkUtils.runDbSetup(context);
    }

    /**
     * Creates the stores, the crypto provider and the command-APDU processor.
     */
    protected void init(final Context context) {
        appContext = context;
        cryptoServiceProvider = CryptoProvider.getInstance(context);
        tokenDao = new SqliteTokenStore(context);
        tvlDao = new TvlStore(context);
        settingsDao = new SqliteSettingsStore(context);
        vcpcsProcessor = new ApduTokenProcessor(new TokenServiceImpl(context, tokenDao, cryptoServiceProvider));
        // Set before the selected-card step, so if that step throws, the SDK still counts as
        // initialized and init is not retried.
        initialized = true;
        TokenKey selectedCard = getSelectedCard();
        // Ids of 0 or below, such as -1 after deselectCard, mean no card, so nothing is loaded.
        if (selectedCard.getTokenId() > 0) {
            preProcessSelectedCardTokenInfo(selectedCard);
        }
    }

    /**
     * Fails when the SDK was reset and not initialized again, initializes it again after a new
     * initialize, and throws RootDetectException on a device found rooted.
     */
    protected void checkForSuperUserAccess() {
        // The static context tells the two uninitialized cases apart. Null (before initialize or
        // after reset) fails, and non-null runs init lazily.
        if (!initialized) {
            if (context == null) {
                throw new IllegalFlowException(SDKErrorType.SDK_NOT_INITIALIZED);
            }
            init(context);
        }
        VisaPaymentSDKFlow2.getInstance().checkForSuperUserAccess();
    }

    /**
     * Hands the selected token's card data to the processor and opens its payment session.
     */
    protected void preProcessSelectedCardTokenInfo(final TokenKey tokenKey) {
        // Precondition: the token must have stored info with static params. Only the AID list
        // itself is checked for null or empty.
        List<AidInfo> aidInfo = tokenDao.getTokenInfo(tokenKey).getStaticParams().getAidInfo();
        // Only the first AID is used. If checkPaywaveData returns false, the processor is left
        // unchanged.
        if (aidInfo != null && !aidInfo.isEmpty()
                && vcpcsProcessor.checkPaywaveData(tokenKey, new PaywaveData(aidInfo.get(0)), tokenDao.getTokenIndex(tokenKey))) {
            vcpcsProcessor.removeToken(tokenKey);
            vcpcsProcessor.setTokenEnabled(true, tokenKey);
        }
    }

    /**
     * The CVM mode is passed only while verified. For example, a mode set with cvmVerified false
     * sends null.
     */
    public ApduResponse processCommandApdu(final byte[] commandApdu, final Bundle tagParam, final boolean isClSupportRequired) {
        checkForSuperUserAccess();
        return new ApduResponse(vcpcsProcessor.processApdu(commandApdu, tagParam, isClSupportRequired,
                cvmVerified ? cvmMode : null));
    }

    public String getTokenStatus(final TokenKey tokenKey) {
        checkForSuperUserAccess();
        return tokenDao.getTokenLabel(tokenKey);
    }

    /**
     * A null or unknown key throws TokenInvalidException before anything is stored. The key is
     * saved before its data is loaded, so a failure while loading leaves the new selection saved.
     */
    public void selectCard(final TokenKey tokenKey) throws TokenInvalidException {
        checkForSuperUserAccess();
        if (tokenKey == null || !tokenDao.tokenExists(tokenKey)) {
            throw new TokenInvalidException(SDKErrorType.TOKEN_INVALID_EXCEPTION);
        }
        settingsDao.insertTokenKey(tokenKey);
        preProcessSelectedCardTokenInfo(tokenKey);
    }

    /**
     * Disables whatever is selected, clears the processor and stores id -1. Returns the settings
     * store's result for that write.
     */
    public boolean deselectCard() {
        checkForSuperUserAccess();
        TokenKey selectedCard = getSelectedCard();
        vcpcsProcessor.setTokenEnabled(false, selectedCard);
        vcpcsProcessor.removeToken(null);
        return settingsDao.insertTokenKey(new TokenKey(-1L));
    }

    /**
     * The selected token's key; its id is -1 when no card is selected.
     */
    public TokenKey getSelectedCard() {
        return settingsDao.getTokenKey();
    }

    /**
     * No init check; the mode is held only in memory.
     */
    public void setCvmVerificationMode(final CvmMode cvmMode) {
        this.cvmMode = cvmMode;
    }

    public CvmMode getCvmVerificationMode() {
        return cvmMode;
    }

    public void setCvmVerified(final boolean isCvmVerified) {
        this.cvmVerified = isCvmVerified;
    }

    public boolean isCvmVerified() {
        return cvmVerified;
    }

    public boolean tokensExist() {
        checkForSuperUserAccess();
        return tokenDao.hasTokens();
    }

    public void setMaxTvlRecords(final int maxNumOfRecords) {
        checkForSuperUserAccess();
        settingsDao.setStatus(maxNumOfRecords);
    }

    public int getMaxTvlRecords() {
        checkForSuperUserAccess();
        return settingsDao.getStatus();
    }

    public boolean processTransactionComplete(final TokenKey tokenKey) {
        checkForSuperUserAccess();
        return vcpcsProcessor.isKeyValid(tokenKey);
    }

    public String getDeviceId() {
        checkForSuperUserAccess();
        return cryptoServiceProvider.describeAlgorithm();
    }

    /**
     * Provisioning and saving happen in one step, so if provisioning throws, nothing is saved.
     */
    public void onBoardDevicePerso(final EncDevicePersoData encDevicePersoData) {
        checkForSuperUserAccess();
        cryptoServiceProvider.saveStorageKeys(cryptoServiceProvider.provisionStorageKeys(encDevicePersoData));
    }

    /**
     * Needs no init, and the context argument is not used.
     */
    public VisaSDKVersion getVersion(final Context context) {
        return new VisaSDKVersion();
    }

    /**
     * A null priority throws InvalidInputException after the init and root checks. Each call makes
     * a new SqliteSettingsStorage from appContext.
     */
    public boolean setCVMPriorityList(final CVMPriority cvmPriority) {
        checkForSuperUserAccess();
        if (cvmPriority == null) {
            throw new InvalidInputException(SDKErrorType.INVALID_INPUT_FIELDS);
        }
        return new SqliteSettingsStorage(appContext).saveCvmPriority(cvmPriority);
    }

    public CVMPriority getCvmPriorityList() {
        checkForSuperUserAccess();
        return new SqliteSettingsStorage(appContext).getCvmPriority();
    }

    /**
     * Deletes the SDK's keys, files, database and preferences. The SDK must be initialized again
     * before it is used.
     */
    public synchronized void reset(final Context appContext) {
        // A null context fails before anything is deleted.
        if (appContext == null) {
            throw new InterruptedResetException(SDKErrorType.INVALID_INPUT_FIELDS, ReasonCode.RESET_ERROR);
        }
        // The processor and stores exist only after init, so they are cleared only then.
        if (initialized) {
            vcpcsProcessor.setTokenEnabled(false, getSelectedCard());
            vcpcsProcessor.removeToken(null);
            cryptoServiceProvider.reset();
            tokenDao.refreshTokens();
        }
        ApduState.resetSdkData(appContext);
        appContext.deleteDatabase(DatabaseConfig.DATABASE_NAME);
        // With both cleared, the next checked call throws SDK_NOT_INITIALIZED instead of
        // re-initializing, until initialize runs again.
        initialized = false;
        context = null;
    }
}
