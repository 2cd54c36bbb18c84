package com.pelvinex.cbp.sdk.facade;

import android.content.Context;
import android.content.Intent;

import com.pelvinex.cbp.external.aam.ReplenishAckRequest;
import com.pelvinex.cbp.external.aam.ReplenishRequest;
import com.pelvinex.cbp.external.common.Base64;
import com.pelvinex.cbp.external.common.CardMetadataUpdateResponse;
import com.pelvinex.cbp.external.common.DeviceInfo;
import com.pelvinex.cbp.external.common.EnrollDeviceCerts;
import com.pelvinex.cbp.external.common.Hex;
import com.pelvinex.cbp.external.common.NullAndEmptyValueValidator;
import com.pelvinex.cbp.external.common.PaymentDataRequest;
import com.pelvinex.cbp.external.common.PaymentRequest;
import com.pelvinex.cbp.external.common.ReplenishODAResponse;
import com.pelvinex.cbp.external.common.TokenInfo;
import com.pelvinex.cbp.external.common.UpdateReason;
import com.pelvinex.cbp.external.enp.ProvisionAckRequest;
import com.pelvinex.cbp.external.enp.ProvisionResponse;
import com.pelvinex.cbp.external.enp.RepersoTokenResponse;
import com.pelvinex.cbp.external.lcm.LcmTokenRequest;
import com.pelvinex.cbp.external.version.VisaSDKVersion;
import com.pelvinex.cbp.sdk.SDKBaseImpl;
import com.pelvinex.cbp.sdk.SdkLogger;
import com.pelvinex.cbp.sdk.api.RestAdapterManager;
import com.pelvinex.cbp.sdk.token.model.TokenUsageTracker;
import com.pelvinex.cbp.sdk.facade.activeaccountmanagement.ReplenishmentCheckService;
import com.pelvinex.cbp.sdk.facade.data.LcmParams;
import com.pelvinex.cbp.sdk.facade.data.TokenData;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;
import com.pelvinex.cbp.sdk.facade.data.TokenStatus;
import com.pelvinex.cbp.sdk.facade.data.TokenType;
import com.pelvinex.cbp.sdk.facade.data.TvlEntry;
import com.pelvinex.cbp.sdk.facade.environment.Environment;
import com.pelvinex.cbp.sdk.facade.error.SDKErrorType;
import com.pelvinex.cbp.sdk.facade.error.SDKModeError;
import com.pelvinex.cbp.sdk.facade.exception.CryptoException;
import com.pelvinex.cbp.sdk.facade.exception.IllegalFlowException;
import com.pelvinex.cbp.sdk.facade.exception.InvalidInputException;
import com.pelvinex.cbp.sdk.facade.exception.SDKModeException;
import com.pelvinex.cbp.sdk.facade.exception.TokenInvalidException;
import com.pelvinex.cbp.sdk.facade.exception.TokenKeyInvalidException;
import com.pelvinex.cbp.sdk.facade.exception.VisaPaymentSDKException;
import com.pelvinex.cbp.sdk.facade.util.SchedulerUtil;
import com.pelvinex.cbp.sdk.database.util.SdkUtils;

import java.util.List;

/**
 * VisaPaymentSDK fully functional sdk implementation
 */
public final class VisaPaymentSDKImpl extends SDKBaseImpl implements VisaPaymentSDK {
    private static final String TAG = VisaPaymentSDKImpl.class.getSimpleName();
    
    /**
     * The field is volatile so the instance assigned in getInstance is seen fully built by any
     * thread that reads it.
     */
    private static volatile VisaPaymentSDKImpl instance;
    
    /**
     * This field stays null until init succeeds. Every flow-2 API here treats null as FLOW1 mode
     * and throws SDKModeException, except getTokenData, which returns null instead.
     */
    private static VisaPaymentSDKFlow2 visaPaymentSDKFlow2 = null;

    /**
     * The environment whose endpoint the REST layer uses; set by initialize(Context, Environment).
     */
    public static Environment environment;

    private VisaPaymentSDKImpl() {
    }

    /**
     * API to initialize the VisaPaymentSDK
     * Should be called before any other call to VisaPaymentSDK is made
     * Typically it's better to call the function under application class of the app context
     * @param context
     */
	public static void initialize(final Context context) {

        // The SDK logs this message before base initialization runs.
        SdkLogger.logError(TAG, decodeString(stringKeySeed | 0x10, encryptedStrings[17], encryptedStrings[37]));
        //initiliaze prepare Visa Payment SDK
        SDKBaseImpl.initialize(context);
        //setup replenish scheduler
        SchedulerUtil.setupReplenishmentScheduler(60000L);
	}
	
	/**
	 * API to initialize the VisaPaymentSDK against the given environment, whose endpoint the
	 * REST calls of the background services use.
	 * @param context
	 * @param env
	 */
	public static void initialize(final Context context, final Environment env) {
	    initialize(context);
	    environment = env;
	    RestAdapterManager.reset();
	}

	/**
	 * @deprecated Use initialize(final Context context) API for proper usage
	 * Org id is not required anymore
	 */
	@Deprecated
	public static void initialize(final Context context, final String orgId) {
	    // orgId is ignored; this overload only delegates to initialize(Context).
	    initialize(context);
	}


	/**
	 * Get singleton instance of the VisaPaymentSDKImpl
	 * @return VISAPaymentSDKImpl
	 */
	public static synchronized VisaPaymentSDK getInstance(){

		// The method is synchronized, so only one thread can construct the singleton. The static
		// initialize(Context) must already have set context.
		if (instance == null) {

			if (context == null) {
                SdkLogger.logInfo(TAG, decodeString(encryptedStrings[7] - 1, encryptedStrings[8], 201));
				//SDK context not initialized.
	    		throw new IllegalFlowException(SDKErrorType.SDK_NOT_INITIALIZED);
			} else {
			    // The new object is published only after init returns. If init throws, instance
			    // stays null and the next call tries again.
			    VisaPaymentSDKImpl sdk = new VisaPaymentSDKImpl();
				//initialize sdk
			    sdk.init(context);
				// Assigning only after init keeps other callers from seeing a half-initialized
				// SDK.
				instance = sdk;
			}
		}
		return instance;
	}

	/**
	 *  initialize sdk modules
	 */
	@Override
	protected final void init(final Context context) {
	    //check for double run of sdk
	    if(!initialized) {
	        //initialize SDKBase
	        super.init(context);

	        // The passcode is derived before the flow-2 objects are set up. It is stored as the
	        // default passcode that getCerts later passes to the flow.
	        String passcode = decodeString(-encryptedStrings[43], stringKeySeed & 0x3b, encryptedStrings[17]);
            //initialize Visa Payment SDK flow 2
            visaPaymentSDKFlow2 = VisaPaymentSDKFlow2.getInstance();

            // The daos and crypto provider passed here come from super.init, so this call must
            // stay after it.
            visaPaymentSDKFlow2.init(appContext,
                    tokenDao,
                    tvlDao,
                    cryptoServiceProvider);
            
            //Save the value in the settings DB
            settingsDao.setSessionId(passcode);
            
            byte logSeed = encryptedStrings[17];
            SdkLogger.logError(TAG, decodeString(logSeed, logSeed | 0x16, encryptedStrings[42]));
	    }
	    // This is checked again after the setup block, because super.init is what sets
	    // initialized. If base setup failed, the flow-2 setup still ran, but the caller gets an
	    // internal error.
	    if(!initialized) {
	    	//initialization failed
	        throw new VisaPaymentSDKException(SDKErrorType.VISA_SDK_INTERNAL_ERROR);
	    }
	}

	/**
	 * API to return the SDK device information
	 */
	@Override
	public final DeviceInfo getDeviceInfo(final String certThumbprint){
	    // Every public API begins with this check, so each one fails the same way on a device the
	    // base class flags.
	    checkForSuperUserAccess();

	    DeviceInfo deviceInfo = new DeviceInfo();
		deviceInfo.init(appContext, certThumbprint);
		return deviceInfo;
	}

	/**
	 * API to delete all the locally stored tokens
	 */
	@Override
	public final void deleteAllTokensLocally(){
		checkForSuperUserAccess();
	    tokenDao.deleteAllTokens();
	}

	/**
	 * Retrieves token information for the given key and returns it as a TokenData object.
	 * @param tokenKey
	 * @return
	 */
	@Override
	public final TokenData getTokenData(final TokenKey tokenKey){
		checkForSuperUserAccess();
	    // Token ids must be positive. A null key, or an id of 0 or less, is rejected before any
	    // lookup.
	    if (tokenKey == null || tokenKey.getTokenId() <= 0L) {
	        throw new TokenKeyInvalidException(SDKErrorType.TOKEN_KEY_INVALID_EXCEPTION);
	    }

	    TokenData tokenData = null;

        // In FLOW1 mode this returns null rather than throwing, unlike most other token APIs here.
        if(visaPaymentSDKFlow2 != null) {
            tokenData = visaPaymentSDKFlow2.getTokenData(tokenKey);
        }

	    return tokenData;
	}

	/**
	 * Returns the list of all TokenData objects
	 */
	@Override
	public final List<TokenData> getAllTokenData(){
		checkForSuperUserAccess();
		List<TokenData> tokens = visaPaymentSDKFlow2.getAllTokenData();
		return tokens;
	}

	/**
	 * save passcode sent by the user locally
	 * @param passcode
	 */
	@Override
	public final void setPasscode(final String passcode){
		checkForSuperUserAccess();
	    // The length is checked against the inclusive range 4 to 20 characters. Only the hash is
	    // persisted, never the plain passcode.
	    if (passcode.length() < 4 || passcode.length() > 20) {
            throw new InvalidInputException(SDKErrorType.INVALID_INPUT_EXCEPTION_CUSTOM_MSG, decodeString(276, encryptedStrings[84], stringKeySeed & 0x3c));
        }

	    String hashedPasscode = SdkUtils.hashRepeated(passcode);
	    //save the hashed passcode locally in DB
	    settingsDao.saveSecret(hashedPasscode);
	}

	/**
	 * Verify the plain passcode entered by user with the stored passcode locally.
	 * @param passcode
	 * @return
	 */
	@Override
	public final boolean verifyPasscode(final String passcode){
		checkForSuperUserAccess();
	    // Verification hashes the input with the same routine setPasscode used, so that routine
	    // must stay identical between the two methods.
	    String hashedPasscode = SdkUtils.hashRepeated(passcode);

	    //if storedPasscode is same as that saved locally return TRUE else FALSE
	    return hashedPasscode.equals(settingsDao.getSecret());
	}

	/**
	 * get TVL log from local DB for the specified TokenKey
	 * @param tokenKey
	 * @return
	 */
	@Override
	public final List<TvlEntry> getTvlLog(final TokenKey tokenKey){
		checkForSuperUserAccess();
	    if (tokenKey == null || tokenKey.getTokenId() <= 0L) {
	        throw new TokenKeyInvalidException(SDKErrorType.TOKEN_KEY_INVALID_EXCEPTION);
	    }

	    return tvlDao.getEntries(tokenKey);
	}

	/**
	 * Retrieve stored certiifcates
	 * @return EnrollDeviceCerts
	 */
	@Override
	public final EnrollDeviceCerts getCerts(){
		checkForSuperUserAccess();

		EnrollDeviceCerts deviceCerts = null;
		
		if(visaPaymentSDKFlow2 != null) {
			// The stored default passcode is the one init saved, so getCerts depends on init
			// having completed.
			String passcode = settingsDao.getSessionId();
			deviceCerts = visaPaymentSDKFlow2.getCerts(passcode);
		}else {
			throw new SDKModeException(SDKModeError.FLOW1_MODE_NOT_ALLOWED);
		}

		return deviceCerts;
	}

	//===================================================================================
	//
	//            ENROLL/PROVISION : START
	//
	//===================================================================================
    /**
     * Returns the enroll PAN template.
     * @return
     */
	@Override
	public final String getEnrollPANTemplate(){
		checkForSuperUserAccess();

        String pan = null;
	    if(visaPaymentSDKFlow2 != null) {
            pan = visaPaymentSDKFlow2.getEnrollPANTemplate();
	    }else {
			throw new SDKModeException(SDKModeError.FLOW1_MODE_NOT_ALLOWED);
	    }

	    return pan;
	}

	/**
	 * Constructs Provision Acknowledgement request.
	 *
	 * @return ProvisionAckRequest
	 */
	@Override
	public final ProvisionAckRequest constructProvisionAck(final TokenKey tokenKey) {
	    checkForSuperUserAccess();
	    ProvisionAckRequest provisionAckRequest = null;
		if(visaPaymentSDKFlow2 != null) {
	        provisionAckRequest = visaPaymentSDKFlow2.constructProvisionAck(tokenKey, false);
		}else {
			throw new SDKModeException(SDKModeError.FLOW1_MODE_NOT_ALLOWED);
		}

		return provisionAckRequest;
	}
	
	/**
	 * Unlike the one-argument overload, this overload skips the super-user check.
	 */
	@Override
	public final ProvisionAckRequest constructProvisionAck(final TokenKey tokenKey, boolean isBufferingRequired) {
	    ProvisionAckRequest provisionAckRequest = null;
		if(visaPaymentSDKFlow2 != null) {
	        provisionAckRequest = visaPaymentSDKFlow2.constructProvisionAck(tokenKey, isBufferingRequired);
		}else {
			throw new SDKModeException(SDKModeError.FLOW1_MODE_NOT_ALLOWED);
		}

		return provisionAckRequest;
	}
	
	/**
	 * Store provisioned token in the device.
	 * 
	 * @param provisionResponse
	 * @param tokenRefId from server
	 * @return TokenKey
	 * @throws TokenInvalidException 
	 */
	@Override
	public final TokenKey storeProvisionedToken(ProvisionResponse provisionResponse, String tokenRefId) throws TokenInvalidException {
		checkForSuperUserAccess();
		TokenKey tokenKey;
		
		if(visaPaymentSDKFlow2 == null) {
			throw new SDKModeException(SDKModeError.FLOW1_MODE_NOT_ALLOWED);
		}
		
		tokenKey = visaPaymentSDKFlow2.storeProvisionedToken(provisionResponse, tokenRefId);
		
		return tokenKey;
	}
	
    /**
     * This function is deprecated, use {@link #storeProvisionedToken(ProvisionResponse, String)} instead
     * @param provisionedToken
     * @return always null
     * @throws TokenInvalidException
     */
    @Override
    @Deprecated
    public final TokenKey storeProvisionedToken(final ProvisionResponse provisionedToken) throws TokenInvalidException,
            CryptoException {
        // This deprecated overload does nothing and always returns null.
        return null;
    }

	//===================================================================================
    //
    //            ENROLL/PROVISION : END
    //
    //===================================================================================

	//===================================================================================
    //
    //            REPLENISH : START
    //
    //===================================================================================	
	/**
	 * constructs replenish token request
	 * @param tokenKey
	 * @return
	 * @throws TokenInvalidException
	 */
	@Override
	public final ReplenishRequest constructReplenishRequest(final TokenKey tokenKey) throws TokenInvalidException{
		checkForSuperUserAccess();
		ReplenishRequest replenishRequest = null;

		if(visaPaymentSDKFlow2 != null) {
			replenishRequest = visaPaymentSDKFlow2.constructReplenishRequest(tokenKey);
		}else {
			throw new SDKModeException(SDKModeError.FLOW1_MODE_NOT_ALLOWED);
		}

		return replenishRequest;
	}
	
	/**
	 * constructs replenish acknowledgement request
	 * @param tokenKey
	 * @return
	 * @throws TokenInvalidException
	 */
	@Override
	public final ReplenishAckRequest constructReplenishAcknowledgementRequest(final TokenKey tokenKey) throws TokenInvalidException{
	    checkForSuperUserAccess();
		ReplenishAckRequest replenishAcknowledgementRequest = null;

	    if(visaPaymentSDKFlow2 != null) {
	    	replenishAcknowledgementRequest = visaPaymentSDKFlow2.constructReplenishAcknowledgementRequest(tokenKey);
	    }else {
			throw new SDKModeException(SDKModeError.FLOW1_MODE_NOT_ALLOWED);
	    }

	    return replenishAcknowledgementRequest;
	}

	/**
	 * Process the receivedTokenInfo from the server and update SDK
	 * @param tokenKey
	 * @param tokenInfo
	 * @return
	 * @throws TokenInvalidException
	 */
	@Override
	public final boolean processReplenishmentResponse(final TokenKey tokenKey, final TokenInfo tokenInfo) throws TokenInvalidException{
	    checkForSuperUserAccess();
	    boolean result = false;
	    if(visaPaymentSDKFlow2 != null) {

		    result = visaPaymentSDKFlow2.processReplenishmentResponse(tokenKey, tokenInfo);

		    // The selected card is pre-processed again only when the update succeeded and it
		    // targeted that card, so that card's cached data matches the new token info.
		    if(result && (getSelectedCard().getTokenId() == tokenKey.getTokenId())) {
		        //call the preprocess api for default/selected card
		        preProcessSelectedCardTokenInfo(tokenKey);
		    }

	    }else {
			throw new SDKModeException(SDKModeError.FLOW1_MODE_NOT_ALLOWED);
	    }

	    return result;
	}
		
	//===================================================================================
    //
    //            REPLENISH : END
    //
    //===================================================================================	
	

	//===================================================================================
    //
    //            LCM : START
    //
    //===================================================================================	
	@Override
	public final LcmTokenRequest constructLcmRequest(final LcmParams param) throws TokenInvalidException {
		checkForSuperUserAccess();
		LcmTokenRequest lcm = null;
		if(visaPaymentSDKFlow2 != null) {
			lcm = visaPaymentSDKFlow2.constructLcmRequest(param);				
		}else {
			throw new SDKModeException(SDKModeError.FLOW1_MODE_NOT_ALLOWED);
		}

		return lcm; 
	}
	
	/**
	 * Internal use method
	 * Do not document
	 * 
	 * @param tokenKey
	 * @param updateReason
	 * @throws TokenInvalidException
	 */
	@Override
	public final void suspendToken(final TokenKey tokenKey, UpdateReason updateReason) throws TokenInvalidException {
	    checkForSuperUserAccess();
       if(visaPaymentSDKFlow2 == null) {
            throw new SDKModeException(SDKModeError.FLOW1_MODE_NOT_ALLOWED);
        }
	    visaPaymentSDKFlow2.suspendToken(tokenKey, updateReason);
	}
	
	/**
	 * Internal use method
	 * Do not document
	 * 
	 * @param tokenKey
	 * @throws TokenInvalidException
	 */
	@Override
	public final void deleteToken(final TokenKey tokenKey) throws TokenInvalidException {
	    checkForSuperUserAccess();
       if(visaPaymentSDKFlow2 == null) {
            throw new SDKModeException(SDKModeError.FLOW1_MODE_NOT_ALLOWED);
        }
	    visaPaymentSDKFlow2.deleteToken(tokenKey);
	}

	/**
	 * Internal use method
	 * Do not document
	 * 
	 * @param tokenKey
	 * @throws TokenInvalidException
	 */
	@Override
	public final void resumeToken(final TokenKey tokenKey) throws TokenInvalidException {
	    checkForSuperUserAccess();
       if(visaPaymentSDKFlow2 == null) {
            throw new SDKModeException(SDKModeError.FLOW1_MODE_NOT_ALLOWED);
        }
	    visaPaymentSDKFlow2.resumeToken(tokenKey);
	}
	
	/**
	 * updateTokenStatus
	 * <br> param tokenKey entry for which status need to be updated
     * @throws TokenInvalidException 
	 */
	@Override
	public final boolean updateTokenStatus(final TokenKey tokenKey, final TokenStatus status) throws TokenInvalidException {
		checkForSuperUserAccess();
		boolean success = false;

	    if(visaPaymentSDKFlow2 == null) {
	        throw new SDKModeException(SDKModeError.FLOW1_MODE_NOT_ALLOWED);
	    }
	    success = visaPaymentSDKFlow2.updateTokenStatus(tokenKey, status);

	    return success;
	}

	@Override
	public final boolean updateCardMetaData(CardMetadataUpdateResponse metadataResponse) {
		checkForSuperUserAccess();
		
		if(visaPaymentSDKFlow2 == null) {
			throw new SDKModeException(SDKModeError.FLOW1_MODE_NOT_ALLOWED);
		}
		return visaPaymentSDKFlow2.updateCardMetaData(metadataResponse);
	}
	
	/**
	 * getTokenKeyForProvisionedToken
	 * <br> param provisionedTokenReferenceId
	 * <br> return tokenKey    return the TokenKey given the provisioned token reference id
	 */
	@Override
	public final TokenKey getTokenKeyForProvisionedToken(final String provisionedTokenReferenceId) {
		checkForSuperUserAccess();
		TokenKey tokenKey = null;
		if(visaPaymentSDKFlow2 != null) {
			tokenKey = visaPaymentSDKFlow2.getTokenKeyForProvisionedToken(provisionedTokenReferenceId); 
		}else {
			throw new SDKModeException(SDKModeError.FLOW1_MODE_NOT_ALLOWED);
		}

		return tokenKey;
	}
	//===================================================================================
    //
    //            LCM : END
    //
    //===================================================================================	
	

	/**
	 * returns the signature of the given data
	 */
	@Override
	public final byte[] getSignature(final String signedData) {
		// This method skips the super-user check and does not test for FLOW1 mode before using the
		// flow.
		byte[] sig = visaPaymentSDKFlow2.getSignature(signedData);
		return sig;
	}	
	
    //===================================================================================
    //
    //            Payment Data Request : START
    //
    //===================================================================================   
    /**
     *
     * @param tokenKey
     * @param unpredictableNumber
     * @param clientPaymentDataId
     * @param transactionType
     * @return
     * @throws TokenInvalidException
     */
	@Override
	public final PaymentDataRequest constructPaymentDataRequest(final TokenKey tokenKey, final String unpredictableNumber, final String clientPaymentDataId, final String transactionType) throws TokenInvalidException{
        checkForSuperUserAccess();

        //first check if the corresponding token key is valid
        if(!tokenDao.tokenExists(tokenKey)){
            throw new TokenInvalidException(SDKErrorType.TOKEN_INVALID_EXCEPTION);
        }

		PaymentDataRequest paymentDataRequest = new PaymentDataRequest();
		if (unpredictableNumber!=null){
            paymentDataRequest.setEncryptionMetaData(unpredictableNumber);
        }
		paymentDataRequest.setClientPaymentDataID(clientPaymentDataId);

		PaymentRequest paymentRequest = new PaymentRequest();
        paymentRequest.setTransactionType(transactionType);
        paymentDataRequest.setPaymentRequest(paymentRequest);

		// A value of -1 means no next ATC is available. The token is then left untouched, and the
		// call fails as invalid input.
		int newatc = vcpcsProcessor.getTransactionCounter();
		if(newatc == -1) {
	            byte logSeed = encryptedStrings[24];
	            SdkLogger.logError(TAG, decodeString(logSeed, logSeed << 1, encryptedStrings[144]));
	            throw new InvalidInputException(SDKErrorType.INVALID_INPUT_FIELDS);
		}
		paymentDataRequest.setAtc(Integer.toString(newatc));

		// The ATC placed in the request is saved to the token so it is not handed out again.
		tokenDao.updateCounter(tokenKey, newatc);

		return paymentDataRequest;
	}
		
	
	/**
     *
     * @param tokenKey
     * @param tvrValue
     * @param isReleaseUsage
     * @throws TokenInvalidException
     */
    @Override
    public final void processInAppTransactionComplete(final TokenKey tokenKey, 
                                                   final String tvrValue,
                                                   final boolean isReleaseUsage) throws TokenInvalidException{
        checkForSuperUserAccess();

        //first check if the corresponding token key is valid
        if(!tokenDao.tokenExists(tokenKey)){
            throw new TokenInvalidException(SDKErrorType.TOKEN_INVALID_EXCEPTION);
        }
        //update the in app transaction statistics
        vcpcsProcessor.updateTokenStatus(tokenKey, tvrValue, isReleaseUsage);
        
        //start the replenish check service when the usage tracker allows it and AC info exists
        TokenUsageTracker tut = tokenDao.getTokenState(tokenKey);
        // The replenish check service starts only when a usage tracker exists, reports the token
        // as eligible, and AC info is stored.
        if(tut != null && tut.isEligible(tokenDao, tokenKey) && tokenDao.getEncryptionKey(tokenKey) != null) {
            Intent checkReplenishIntent = new Intent(context, ReplenishmentCheckService.class);
            context.startService(checkReplenishIntent);
        }
    }
    
    //===================================================================================
    //
    //            Payment Data Request : END
    //
    //===================================================================================

    //===================================================================================
    //
    //            ODA Token Related Methods : START
    //
    //===================================================================================
    /**
     *
     * @param tokenKey
     * @param replenishODAResponse
     * @throws TokenInvalidException
     */
    @Override
    public final void processODAReplenishResponse(final TokenKey tokenKey, final ReplenishODAResponse replenishODAResponse) throws TokenInvalidException{
        checkForSuperUserAccess();
        // The annotation validation runs before the token check, so malformed input is rejected
        // even for an unknown token.
        NullAndEmptyValueValidator.processAnnotations(replenishODAResponse);
        //check if the corresponding token key is valid
        if(!tokenDao.tokenExists(tokenKey)){
            throw new TokenInvalidException(SDKErrorType.TOKEN_INVALID_EXCEPTION);
        }

        //convert the certificate from base64 to hex
        String modulus =new String(Hex.encode(Base64.decode(replenishODAResponse.getODAData().getIccPubKeyCert().getCertificate())));
        replenishODAResponse.getODAData().getIccPubKeyCert().setCertificate(modulus);

        visaPaymentSDKFlow2.processReplenishODA(tokenKey, replenishODAResponse);

        // This refreshes the selected card whenever it was the one updated, with no success flag
        // involved.
        if(getSelectedCard().getTokenId() == tokenKey.getTokenId()) {
            //call the preprocess api for default/selected card
            preProcessSelectedCardTokenInfo(tokenKey);
        }
    }

    /**
     *
     * @param tokenKey
     * @return
     * @throws VisaPaymentSDKException
     */
    @Override
    public final long getODAExpirationTime(final TokenKey tokenKey) throws VisaPaymentSDKException{
        checkForSuperUserAccess();
        // A return of -1 means the token is valid but not of ODA type.
        long expirationTime = -1L;

        //first check if the corresponding token key is valid
        if(!tokenDao.tokenExists(tokenKey)){
            throw new TokenInvalidException(SDKErrorType.TOKEN_INVALID_EXCEPTION);
        }

        if(tokenDao.getTokenType(tokenKey) == TokenType.ODA) {
            expirationTime = tokenDao.getExpiryTime(tokenKey);
        }

        return expirationTime;
    }
    //===================================================================================
    //
    //            ODA Token Related Methods : END
    //
    //===================================================================================


    //===================================================================================
    //
    //            Reperso Token Related Methods : START
    //
    //===================================================================================
    /**
     *
     * @param repersoTokenKey
     * @param tokenKey
     * @throws TokenInvalidException
     */
    @Override
    public final void processRepersoTokenResponse(final TokenKey repersoTokenKey,final RepersoTokenResponse tokenKey) throws TokenInvalidException{
        checkForSuperUserAccess();
        // A null response is rejected with its own error before annotation validation runs.
        if (tokenKey == null) {
            throw new InvalidInputException(SDKErrorType.INVALID_INPUT_FOR_REPERSO_TOKEN_RESPONSE);
        }
        NullAndEmptyValueValidator.processAnnotations(tokenKey);

        //first check if the corresponding token key is valid
        if(!tokenDao.tokenExists(repersoTokenKey)){
            // This raises TokenInvalidException carrying the key-invalid error type, unlike the
            // other validity checks, which use TOKEN_INVALID_EXCEPTION.
            throw new TokenInvalidException(SDKErrorType.TOKEN_KEY_INVALID_EXCEPTION);
        }

        visaPaymentSDKFlow2.processRepersoTokenResponse(repersoTokenKey, tokenKey);

        if(getSelectedCard().getTokenId() == repersoTokenKey.getTokenId()) {
            //call the preprocess api for default/selected card
            preProcessSelectedCardTokenInfo(repersoTokenKey);
        }
    }
    //===================================================================================
    //
    //            Reperso Token Related Methods : END
    //
    //===================================================================================
	
	@Override
	public final VisaSDKVersion getVersion(final Context context) throws VisaPaymentSDKException {
		return super.getVersion(context);
	}

    /**
     * This function is to decode the encrypted strings.
     * @param start
     *        Starting index in the strings array
     * @param key
     *        Seed for the first character
     * @param length
     *        Length adjustment of the decoded string
     * @return
     *        decoded version of encrypted strings. 
     */
    private static String decodeString(int start, int key, int length) {
        // Decodes one string from the shared encryptedStrings table. The first output byte is 105
        // minus key, and each later byte is the previous byte plus the next table entry minus one.
        // Reading starts at index start + 4, and the result is length + 6 bytes long.
        int current = 105 - key;
        length += 6;
        byte[] myBytes = encryptedStrings;
        int i = start + 4;
        byte[] decryptedBytes = new byte[length];
        int t = length - 1;
        int i2 = 0;
        while (true) {
            // The byte is written before the end check, so a string always holds at least one
            // byte, even when the adjusted length is 1.
            decryptedBytes[i2] = (byte) current;
            if (i2 == t) {
                // The String(byte[], int) constructor with a high byte of 0 maps each byte
                // straight to a char. Interning returns one shared instance for equal decoded
                // text.
                return new String(decryptedBytes, 0).intern();
            }
            // each next character is the previous one plus the table delta, minus one
            current = current + myBytes[i] - 1;
            i2++;
            i++;
        }
    }

    /**
     * This seed is not final and feeds several decodeString calls through bit operations. Changing
     * it changes every string derived from it.
     */
    private static int stringKeySeed = 231;

    /**
     * Every entry is used as a running delta by decodeString, and several entries also serve as
     * start, key or length arguments. Inserting or reordering entries shifts every string read
     * after that point.
     */
    private static final byte[] encryptedStrings = {4, 30, -56, -104, -14, 8, -42, 42, 38, -4, 12, -10, -7, 12, -2, 18, -20, 0, -53, 7, 4, 9, 9, -44, 20, -16, -34, 83, -12, -3, 3, 6, -2, 0, -67, 78, -11, 24, -87, 87, -20, 12, 10, -15, -54, 45, 0, 7, -14, 20, -3, -83, 78, 9, -1, 2, -83, 67, 4, -68, 74, 6, -4, 12, -10, -7, 12, -2, 18, -20, 0, -67, 86, -1, -9, 6, -6, -70, 55, 20, 11, -17, -16, 18, 25, -11, -7, 10, 7, -32, -14, 8, -1, 37, 4, -3, -61, 60, 6, -4, 12, -10, -7, 12, -2, 18, -20, -60, 7, 1, -4, -8, 67, 4, 2, 10, 4, -12, -68, 68, -1, 12, 1, -2, 6, -6, -70, 55, 20, 11, -17, -16, 18, 25, -11, -7, 10, 7, -32, -14, 8, -28, 58, -1, 16, -42, 38, 6, 2, -18, 14, -10, 3, -60, 2, -8, 78, -7, 16, -11, 8, -10, -53, -13, 1, 42, 30, -69, 85, -11, -2, -68, 70, 10, 9, -12, 10, -2, 0, 0, -7, 10, 7, -83, 1, 74, 11, -82, 84, -13, 16, -83, 85, -4, -78, 79, 8, -8, 1, -63, -11, 79, 2, -78, 79, -8, 16, 4, -7, 4, -6, -74, 68, -1, 12, 1, 8, -82, 88, -13, 4, 1, -75, 67, 4, -68, 78, -11, 4, 2, -68, 67, 24, -88, 85, -11, -2, -68, 52, -14, 8, -42, 9, 63, 7, 4, 9, -86, 19, -8, 6, 6, -4, 12, -10, -7, 12, -2, 18, -20, -68, 70, 10, 9, -12, 10, -2, 0, 0, -7, 10, 7, -57, -25, 39, 39, 4, 9, -73, 6, 18, 19, 1, -15, 13, -10, 2, -68, 77, -6, 10, -6, 14, -11, -71, 84, -10, 8, 7, -8, -7, -67, 67, 4, -68, 67, 4, 16, 4, -17, 1, 10, -77, 21, -19, 66, 14, -9, -67, 19, -1};
}
