/*
 * Implements the SDK's public API as a lazily created singleton on top of VisaPaymentSDKBase.
 * initialize hands the application context to the base class and sets up the replenishment
 * scheduler. getInstance then builds the object, and init connects a VisaPaymentSDKFlow2 to the
 * inherited DAOs and crypto provider. Most public methods are synchronized and begin with
 * verifyAndCheckSDK, then check their inputs and forward to visaPaymentSDKFlow2 or straight to
 * tokenDao, tvlDao or settingsDao. After a response changes the selected card's token, the
 * selected card's token info is processed again. reset clears the shared static state, so
 * initialize must run again before the next getInstance.
 */
package com.pelvinex.cbp.sdk.facade;

import android.content.Context;
import android.content.Intent;

import com.pelvinex.cbp.crypto.SdkDataManager;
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
import com.pelvinex.cbp.sdk.SdkLogger;
import com.pelvinex.cbp.sdk.VisaPaymentSDKBase;
import com.pelvinex.cbp.sdk.facade.activeaccountmanagement.ReplenishmentCheckService;
import com.pelvinex.cbp.sdk.facade.data.CVMPriority;
import com.pelvinex.cbp.sdk.facade.data.LcmParams;
import com.pelvinex.cbp.sdk.facade.data.TokenData;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;
import com.pelvinex.cbp.sdk.facade.data.TokenType;
import com.pelvinex.cbp.sdk.facade.data.TvlEntry;
import com.pelvinex.cbp.sdk.facade.error.ReasonCode;
import com.pelvinex.cbp.sdk.facade.error.SDKErrorType;
import com.pelvinex.cbp.sdk.facade.error.SDKModeError;
import com.pelvinex.cbp.sdk.facade.exception.CryptoException;
import com.pelvinex.cbp.sdk.facade.exception.IllegalFlowException;
import com.pelvinex.cbp.sdk.facade.exception.InterruptedResetException;
import com.pelvinex.cbp.sdk.facade.exception.InvalidInputException;
import com.pelvinex.cbp.sdk.facade.exception.SDKModeException;
import com.pelvinex.cbp.sdk.facade.exception.TokenInvalidException;
import com.pelvinex.cbp.sdk.facade.exception.TokenKeyInvalidException;
import com.pelvinex.cbp.sdk.facade.exception.VisaPaymentSDKException;
import com.pelvinex.cbp.sdk.facade.util.SchedulerUtil;
import com.pelvinex.cbp.sdk.facade.util.Utils;
import com.pelvinex.cbp.sdk.token.model.TokenState;

import java.util.List;

/**
 * Delegates the SDK API calls to VisaPaymentSDKFlow2. The common state
 * and APIs are provided by VisaPaymentSDKBase.
 */
public final class VisaPaymentSDKImpl extends VisaPaymentSDKBase {
	
	/**
	 * Assigned only after init has completed on a local object, so other threads never see a
	 * half-initialized instance. It is nulled by reset, which makes getInstance build a fresh one.
	 */
	private static volatile VisaPaymentSDKImpl instance = null;
	/**
	 * Static and shared by every instance. It is set in init and nulled in reset. Methods that
	 * null-check it throw SDKModeException with FLOW1_MODE_NOT_ALLOWED when it is null.
	 */
	private static VisaPaymentSDKFlow2 visaPaymentSDKFlow2 = null;
		
	private static final String TAG = VisaPaymentSDKImpl.class.getSimpleName();

	// Encoded string data, read by decodeString
	private static final byte[] STRING_DATA = {103, 108, -96, 27, -42, 10, -16, -8, 8, -5, 10, -7, 0, 32, -25, -16, 18, 28, -30,
			-20, 18, 64, -68, 1, -14, -1, -2, -6, 83, -67, -4, 68, -79, -8, 8, -1, 61, -20, 16, 34, -83, 12, 3, -3, -6,
			2, 0, 67, -78, 11, -24, 87, -87, 20, -12, -10, 15, 54, 14, -8, 42, -73, 6, -19, 82, -67, -4, -1, -10, 77,
			-83, 12, -15, 13, -16, -45, 0, -7, 14, -20, 3, 83, -78, -9, 1, -2, 83, -67, -4, 68, -74, -6, 4, -12, 10, 7,
			-12, 2, -18, 20, 0, 67, -86, 1, 9, -6, 6, 70, -55, -20, -11, 17, 16, -18, -25, 11, 7, -10, -7, 32, 14, -8,
			1, -37, -4, 3, 61, -60, -6, 4, -12, 10, 7, -12, 2, -18, 20, 60, -7, -1, 4, 8, -67, -4, -2, -10, -4, 12, 68,
			-68, 1, -12, -1, 2, -6, 6, 70, -55, -20, -11, 17, 16, -18, -25, 11, 7, -10, -7, 32, 14, -8, 28, -58, 1, -16,
			42, -38, -6, -2, 18, -14, 10, -3, 60, -2, 8, -78, 7, -16, 11, -8, 10, 53, 13, -1, -42, -30, 69, -85, 11, 2,
			68, -70, -10, -9, 12, -10, 2, 0, 0, 7, -10, -7, 83, -1, -74, -11, 82, -84, 13, -16, 83, -85, 4, 78, -79, -8,
			8, -1, 63, 11, -79, -2, 78, -79, 8, -16, -4, 7, -4, 6, 74, -68, 1, -12, -1, -8, 82, -88, 13, -4, -1, 75,
			-67, -4, 68, -78, 11, -4, -2, 68, -67, -24, 88, -85, 11, 2, 68, -52, 14, -8, 42, -9, -63, -7, -4, -9, 86,
			-19, 8, -6, -18, -19, -1, 15, -13, 10, -2, 68, -77, 6, -10, 6, -14, 11, 71, -84, 10, -8, -7, 8, 7, 67, -67,
			-4, 68, -67, -4, -16, -4, 17, -1, -10, 77, -21, 19, -66, -14, 9, 67, -19, 1, 14, -8, 42, -42, -38, 4, -12,
			10, 7, -12, 2, -18, 20, 0, 53, -7, -4, -9, -9, 44, -42, 2, 3, -10, -7, 35, -18, -25, 11, 7, -10, -7, 47,
			-30, -20, 18, 23, 4, 35, -68, 1, -14, -1, -2, -6, 83, -67, -4, 68, -79, -8, 8, -1, 61, 14, -8, 42, -68, 1,
			-14, -1, -2, -6, 83, -67, -4, 68, -83, 12, -15, 13, -16, -6, 4, -12, 10, 7, -12, 2, -18, 20, 68, -70, -10,
			-9, 12, -10, 2, 0, 0, 7, -10, -7, 57, 25, -39, -39, -4, -9, 73, -6};
	private static int stringDataSeed = 241;
			
	/**
	 * Private so that the only way to get an instance is getInstance, which also runs init.
	 */
	private VisaPaymentSDKImpl(){
	}
	
	/**
	 * Initializes the SDK. This <b>must</b> be called once in life cycle of application.
	 * <b>Application </b>developer must create <b>Application</b> subclass and must call this
	 * method in <code>Application.onCreate()</code>.
	 * 
	 * @param appContext
	 */
	public static void initialize(Context appContext) {		
		SdkLogger.info(TAG, decodeString(389, -STRING_DATA[50], STRING_DATA[12]));
		// getInstance throws SDK_NOT_INITIALIZED while the inherited context is null, so this base
		// call has to run before the first getInstance.
		VisaPaymentSDKBase.initialize(appContext);
				
		// Runs after the base initialization and again on every call to initialize.
		SchedulerUtil.setupReplenishmentScheduler(60000L);
	}
	
	/**
	 * Kept for older callers: the cryptoProvider argument is ignored and the call behaves exactly
	 * like initialize(Context).
	 */
	@Deprecated
	public static void initialize(Context appContext, String cryptoProvider){
		initialize(appContext);
	}
	
    /** 
     * Returns singleton instance of Payment SDK. 
     * <b>Application </b> Developer must call <code>VisaPaymentSDK.initialize(android.content.Context)</code>
     * before calling getInstance
     */	
    public static synchronized VisaPaymentSDK getInstance(){
        // Creation happens at most once per initialize/reset cycle, and the method is synchronized
        // on the class so two threads cannot both build an instance.
        if (instance == null){
            if(context != null){
            	VisaPaymentSDKImpl impl = new VisaPaymentSDKImpl();
            	// If init throws, the instance field stays null, so a later getInstance call tries
            	// again from scratch.
            	impl.init(context);
            	instance = impl;
            } else{            	
            	// Reached when no context is set, that is before initialize or after reset; the
            	// error is logged and then thrown.
            	SdkLogger.error(TAG, decodeString(STRING_DATA[107], 201, -STRING_DATA[176]));
            	throw new IllegalFlowException(SDKErrorType.SDK_NOT_INITIALIZED);
            }
        } 
        return instance;
    }
    
    /**
     * The setup block runs only while initialized is false, so calling init again on an
     * initialized object does not replace visaPaymentSDKFlow2 or rewrite the SE key.
     */
    @Override
    protected final void init(Context context){
    	if(!initialized){
    		super.init(context);
    	   
	    	// The key is stored in settingsDao after the flow layer is set up, and getCerts later
	    	// reads it back from settingsDao rather than from this local.
	    	String seKey = decodeString(332, STRING_DATA[12], STRING_DATA[347]);
	        visaPaymentSDKFlow2 = VisaPaymentSDKFlow2.getInstance();
	        // The flow layer receives the same context, DAOs and crypto provider as this facade,
	        // so both read and write one shared token, TVL and settings store.
	        visaPaymentSDKFlow2.init(appContext, tokenDao, tvlDao, settingsDao, cryptoServiceProvider);
	        
	        settingsDao.setSeKey(seKey);
	        
	        SdkLogger.info(TAG, decodeString(317, STRING_DATA[5], STRING_DATA[358] - 1));
    	}
    	
    	// Checked again after super.init: if the base did not mark itself initialized,
    	// construction fails with VISA_SDK_INTERNAL_ERROR and getInstance never publishes the
    	// object.
    	if(!initialized){
    		throw new VisaPaymentSDKException(SDKErrorType.VISA_SDK_INTERNAL_ERROR);
    	}
    }

    /** 
     * Returns a DeviceInfo object initialized for this application.
     * 
     * @param accountPanSuffix
     * @return DeviceInfo
     */
    @Override
    public final synchronized DeviceInfo getDeviceInfo(String accountPanSuffix){
        verifyAndCheckSDK();

        // A new DeviceInfo is built on every call, initialized from the application context and
        // the PAN suffix; nothing is cached between calls.
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.init(appContext, accountPanSuffix);
        return deviceInfo;
    }    
    
    /**
     * Deletes all token data locally, without a network transaction.
     */
    @Override
    public final synchronized void deleteAllTokensLocally(){
    	verifyAndCheckSDK();
    	// Goes straight to tokenDao without passing through the flow layer, so nothing is sent
    	// over the network.
    	tokenDao.deleteAllTokens();
    }
       
    /**
	 * Returns token data identified by <b>key</b>
	 * @param key
	 * @return token data
	 */
    @Override
    public final synchronized TokenData getTokenData(TokenKey key){
    	verifyAndCheckSDK();
    	// Rejects a null key or any token id of zero or below; for example, a key with id 0 throws
    	// TokenKeyInvalidException before any lookup happens.
    	if (key == null || (key != null && key.getTokenId() <=0)) {
			throw new TokenKeyInvalidException(SDKErrorType.TOKEN_KEY_INVALID_EXCEPTION);
		}
    	TokenData tokenData = null;
    	// Unlike most methods here, a null flow layer yields a null result instead of an
    	// SDKModeException.
    	if(visaPaymentSDKFlow2 != null){
    		tokenData = visaPaymentSDKFlow2.getTokenData(key);
    	}
    	return tokenData;
    }    

    /**
	 * Returns a list of token data for all the provisioned token
	 * @return token data
	 */
    @Override
    public final synchronized List<TokenData> getAllTokenData(){
    	verifyAndCheckSDK();    	
		return visaPaymentSDKFlow2.getAllTokenData();
    }    
    
    /**
     * Stores the hash of the passcode; its length must be from 4 to 20.
     */
	@Override
	public final synchronized void setPasscode(String passcode) {
	    verifyAndCheckSDK();
	    // The bounds are inclusive, so "1234" (4 characters) is accepted and "123" is rejected; a
	    // null passcode fails on length() with a NullPointerException.
	    boolean isValidPin = passcode.length() >= 4 
	                    && passcode.length() <= 20;
	    if(isValidPin){
	    	// Only the hash is persisted, and verifyPasscode compares hashes, so both methods must
	    	// keep using the same Utils.hashPassocde.
	    	String hashedPin = Utils.hashPassocde(passcode);
	    	settingsDao.setPasscodeHash(hashedPin);
		}  else{
			throw new InvalidInputException(
							SDKErrorType.INVALID_INPUT_EXCEPTION_CUSTOM_MSG,
							decodeString(276, STRING_DATA[347] + 1, STRING_DATA[416]));
		}
	}
	
	@Override
	public final synchronized boolean verifyPasscode(String passcode){
		verifyAndCheckSDK();
		// The input is hashed the same way as in setPasscode and compared with the stored hash; if
		// no hash is stored (null), equals returns false.
		return Utils.hashPassocde(passcode).equals(settingsDao.getPasscodeHash());
	}

	
	/**
	 * Gets a Tvl log of transactions for the token.
	 * @param tokenKey
	 * @return List of TLV log entries.
	 */
	@Override
	public final synchronized List<TvlEntry> getTvlLog(TokenKey tokenKey){
		verifyAndCheckSDK();
    	// Same key rule as getTokenData; the log is then read from tvlDao directly, without the
    	// flow layer.
    	if (tokenKey == null || (tokenKey != null && tokenKey.getTokenId() <=0)) {
    		throw new TokenKeyInvalidException(SDKErrorType.TOKEN_KEY_INVALID_EXCEPTION);
    	}    	
		return tvlDao.getTvlLog(tokenKey);
	}
	
	/**
	 * Returns the enrollment device certificates.
	 * @return EnrollDeviceCerts.
	 */	
	@Override
	public final synchronized EnrollDeviceCerts getCerts() {
		verifyAndCheckSDK();
		EnrollDeviceCerts certsObj = null;
		if (visaPaymentSDKFlow2 != null) {
			// The SE key read here is the one init stored in settingsDao.
			String seKey = settingsDao.getSeKey();
			certsObj = visaPaymentSDKFlow2.getCerts(seKey); 
		} else {
			throw new SDKModeException(SDKModeError.FLOW1_MODE_NOT_ALLOWED);
		}
		return certsObj;
	}
	
	/**
	 * Returns the enroll PAN template.
	 * @return enroll PAN template
	 */	
	@Override
	public final synchronized String getEnrollPANTemplate() {
		verifyAndCheckSDK();
		String pANTemplate = null;
		if (visaPaymentSDKFlow2 != null) {
			pANTemplate = visaPaymentSDKFlow2.getEnrollPANTemplate();
		} else {
			throw new SDKModeException(SDKModeError.FLOW1_MODE_NOT_ALLOWED);
		}
		return pANTemplate;
	}
	
	/**
	 * Constructs a provision acknowledgement with a successful install status.
	 * @param tokenKey key of the token.
	 */
	@Override
	public final synchronized ProvisionAckRequest constructProvisionAck(TokenKey tokenKey) {
		verifyAndCheckSDK();
		ProvisionAckRequest provisionReq = null;
		if (visaPaymentSDKFlow2 != null) {
			provisionReq = visaPaymentSDKFlow2.constructProvisionAck(tokenKey, false);
		} else {
			throw new SDKModeException(SDKModeError.FLOW1_MODE_NOT_ALLOWED);
		}
		return provisionReq;
	}
	
	/**
	 * Constructs a provision acknowledgement with the given install status.
	 * @param tokenKey key of the token.
	 * @param success install status
	 */
	@Override
	public final synchronized ProvisionAckRequest constructProvisionAck(TokenKey tokenKey, boolean success) {
		verifyAndCheckSDK();
		ProvisionAckRequest provisionReq = null;
		if (visaPaymentSDKFlow2 != null) {
			// The caller's install status is passed through unchanged to the flow layer.
			provisionReq = visaPaymentSDKFlow2.constructProvisionAck(tokenKey, success);
		} else {
			throw new SDKModeException(SDKModeError.FLOW1_MODE_NOT_ALLOWED);
		}
		return provisionReq;
	}
	
	/**
	 * Deprecated; always returns null.
	 * @param provisionResponse Provision response.
	 **/
	@Deprecated
	@Override
	public final TokenKey storeProvisionedToken(ProvisionResponse provisionResponse)
			throws TokenInvalidException, CryptoException {
		// Does not call verifyAndCheckSDK and does not touch storage; callers need the overload
		// that takes a replenish counter.
		return null;
	}
	
	/**
	 * Stores the token of a successful provision response.
	 * @param provisionResponse Provision response.
	 * @param replenishCounter counter for creating replenish requests.
	 * @return key of the stored token
	 **/
	@Override
	public final synchronized TokenKey storeProvisionedToken(
			ProvisionResponse provisionResponse, String replenishCounter) 
			throws TokenInvalidException {
		verifyAndCheckSDK();
		TokenKey tokenKey = null;
		if (visaPaymentSDKFlow2 != null) {
			// The replenish counter is passed through unchanged; the flow layer stores the token
			// and returns its key.
			tokenKey = visaPaymentSDKFlow2.storeProvisionedToken(provisionResponse, replenishCounter);
		} else {
			throw new SDKModeException(SDKModeError.FLOW1_MODE_NOT_ALLOWED);
		}
		return tokenKey;
	}
	
	/**
	 * Constructs replenish request for the token.
	 *
	 * @param tokenKey token identifying key.
	 * @return ReplenishRequest for replenish response.
	 */
	@Override
	public final synchronized ReplenishRequest constructReplenishRequest(TokenKey tokenKey)
			throws TokenInvalidException {
		verifyAndCheckSDK();
		ReplenishRequest replenishReq = null;
		if (visaPaymentSDKFlow2 != null) {
			replenishReq = visaPaymentSDKFlow2.constructReplenishRequest(tokenKey); 
		} else {
			throw new SDKModeException(SDKModeError.FLOW1_MODE_NOT_ALLOWED);
		}
		return replenishReq;
	}
	
	/**
	 * Constructs replenish acknowledgement request for the token.
	 *
	 * @param tokenKey token identifying key.
	 * @return ReplenishAckRequest for the token.
	 */
	@Override
	public final synchronized ReplenishAckRequest constructReplenishAcknowledgementRequest(TokenKey tokenKey)
			throws TokenInvalidException {
		verifyAndCheckSDK();
		ReplenishAckRequest replenishAckReq = null;
		if (visaPaymentSDKFlow2 != null) {
			replenishAckReq = visaPaymentSDKFlow2.constructReplenishAcknowledgementRequest(tokenKey);
		} else {
			throw new SDKModeException(SDKModeError.FLOW1_MODE_NOT_ALLOWED);
		}
		return replenishAckReq;
	}
	
	@Override
	public final synchronized boolean processReplenishmentResponse(TokenKey tokenKey, TokenInfo tokenInfo) 
			throws TokenInvalidException {
		verifyAndCheckSDK();
		boolean replenishmentResponseSuccessful = processReplenishmentResponseData(tokenKey, tokenInfo);
		// The selected card is compared only when processing succeeded, because of the
		// short-circuit. A successful response for the selected token re-runs
		// preProcessSelectedCardTokenInfo for it, while other tokens are only updated in storage.
		if (replenishmentResponseSuccessful && getSelectedCard().getTokenId() == tokenKey.getTokenId()) {
			preProcessSelectedCardTokenInfo(tokenKey);
		}
		return replenishmentResponseSuccessful;
	}
	
	/**
	 * Constructs Lifecycle-management request for a provisioned token.
	 * @param lcmParams parameters of the lifecycle request.
	 * @return LcmTokenRequest for lcm request.
	 */
	@Override
	public final synchronized LcmTokenRequest constructLcmRequest(LcmParams lcmParams)
			throws TokenInvalidException {
		verifyAndCheckSDK();
		LcmTokenRequest lcmTokenReq = null;
		if (visaPaymentSDKFlow2 != null) {
			lcmTokenReq = visaPaymentSDKFlow2.constructLcmRequest(lcmParams);
		} else {
			throw new SDKModeException(SDKModeError.FLOW1_MODE_NOT_ALLOWED);
		}
		return lcmTokenReq;
	}	

	/**
	 * Marks the token suspended.
	 * @param tokenKey identifies the token.
	 */
	@Override
	public final synchronized void suspendToken(TokenKey tokenKey, UpdateReason reason) 
			throws TokenInvalidException {
		verifyAndCheckSDK();
		if (visaPaymentSDKFlow2 != null) {
			// The suspend reason goes to the flow layer along with the key; the state change
			// itself happens there.
			visaPaymentSDKFlow2.suspendToken(tokenKey, reason);
		} else {
			throw new SDKModeException(SDKModeError.FLOW1_MODE_NOT_ALLOWED);
		}
	}

	/**
	 * Marks the token deleted.
	 * @param tokenKey identifies the token.
	 */
	@Override
	public final synchronized void deleteToken(TokenKey tokenKey) 
			throws TokenInvalidException {
		verifyAndCheckSDK();
		if (visaPaymentSDKFlow2 != null) {
			visaPaymentSDKFlow2.deleteToken(tokenKey);
		} else {
			throw new SDKModeException(SDKModeError.FLOW1_MODE_NOT_ALLOWED);
		}
	}
	
	/**
	 * Marks the token resumed.
	 * @param tokenKey identifies the token.
	 */
	@Override
	public final synchronized void resumeToken(TokenKey tokenKey)
			throws TokenInvalidException {
		verifyAndCheckSDK();
		if (visaPaymentSDKFlow2 != null) {
			visaPaymentSDKFlow2.resumeToken(tokenKey);
		} else {
			throw new SDKModeException(SDKModeError.FLOW1_MODE_NOT_ALLOWED);
		}
	}
	
	@Override
	public final synchronized boolean updateCardMetaData(CardMetadataUpdateResponse cardMetadataUpdateResponse) {
		verifyAndCheckSDK();
		if (visaPaymentSDKFlow2 != null) {
			return visaPaymentSDKFlow2.updateCardMetaData(cardMetadataUpdateResponse);
		} else {
			throw new SDKModeException(SDKModeError.FLOW1_MODE_NOT_ALLOWED);
		}
	}
	
	@Override
	public final synchronized TokenKey getTokenKeyForProvisionedToken(String provisionedToken) {
		verifyAndCheckSDK();
		if (visaPaymentSDKFlow2 != null) {
			return visaPaymentSDKFlow2.getTokenKeyForProvisionedToken(provisionedToken);
		} else {
			throw new SDKModeException(SDKModeError.FLOW1_MODE_NOT_ALLOWED);
		}
	}	
	
	@Override
	public final synchronized byte[] getSignature(String message) {
		verifyAndCheckSDK();
		// Forwards with no null check, so this relies on init having set the flow layer.
		return visaPaymentSDKFlow2.getSignature(message);
	}
	
	@Override
	public final synchronized PaymentDataRequest constructPaymentDataRequest(TokenKey tokenKey, String dynamicDataTemplate, String clientPaymentDataID, String transactionType)
			throws TokenInvalidException{
		verifyAndCheckSDK();
    	// The key is checked against tokenDao before any other argument, so an unknown key fails
    	// even when the other inputs are valid.
    	if(!tokenDao.isTokenKeyValid(tokenKey)){
        	throw new TokenKeyInvalidException(SDKErrorType.TOKEN_KEY_INVALID_EXCEPTION);
        }
    	PaymentDataRequest paymentDataRequest = new PaymentDataRequest();
    	// A null template or a null client payment data id each raise InvalidInputException with
    	// their own message. The request built so far is then discarded, and no counter is
    	// consumed.
    	if(dynamicDataTemplate == null){
			throw new InvalidInputException(SDKErrorType.INVALID_INPUT_EXCEPTION_CUSTOM_MSG, 
					decodeString(STRING_DATA[25], STRING_DATA[17], STRING_DATA[347] + 1));
		} else{
			paymentDataRequest.setEncryptionMetaData(dynamicDataTemplate);
		}
    	
    	if(clientPaymentDataID == null ){
			throw new InvalidInputException(SDKErrorType.INVALID_INPUT_EXCEPTION_CUSTOM_MSG, 
					decodeString(337, STRING_DATA[17] + 1, -STRING_DATA[176]));
		} else{
			paymentDataRequest.setClientPaymentDataID(clientPaymentDataID);
		}
    	
    	PaymentRequest paymentRequest = new PaymentRequest();
    	// The transaction type is not validated and is copied into the request as given, even when
    	// null.
    	paymentRequest.setTransactionType(transactionType);
    	paymentDataRequest.setPaymentRequest(paymentRequest);
    	   	
    	// Each call asks the processor for the next application transaction counter; a return of
    	// -1 means no counter could be produced, which is logged and raised as
    	// INVALID_INPUT_FIELDS.
    	int incrementedCounterVal = vcpcsProcessor.getNextAtc();
		if(incrementedCounterVal == -1){
			SdkLogger.info(TAG, decodeString(STRING_DATA[13], STRING_DATA[38], 40));
			throw new InvalidInputException(SDKErrorType.INVALID_INPUT_FIELDS);			
		}
		// The counter is sent as a decimal string, so 17 becomes "17".
		String counterValStr = Integer.toString(incrementedCounterVal);
		paymentDataRequest.setAtc(counterValStr);
		
		// The same counter value is persisted for the token only after the request is complete, so
		// the failure paths above leave the stored counter unchanged.
		tokenDao.updateAtc(tokenKey, incrementedCounterVal);
    	return paymentDataRequest;
    }	
	
	@Override
	public final synchronized void processInAppTransactionComplete(TokenKey tokenKey, String clientPaymentDataId, boolean transactionSuccess) 
			throws TokenInvalidException {
		verifyAndCheckSDK();
		
		// Valid keys take this branch and return early; any other key falls through to the
		// TokenKeyInvalidException below.
		if(tokenDao.isTokenKeyValid(tokenKey)){			
			vcpcsProcessor.processInAppTransactionComplete(tokenKey, clientPaymentDataId, transactionSuccess);
	    	
	    	TokenState tokenState = tokenDao.getTokenState(tokenKey);
	    	if(tokenState != null){
	    		// The replenishment check service is started only for a token eligible for
	    		// replenishment that has replenishment info. Its state is read after the transaction
	    		// is processed, so the check sees the post-transaction state.
	    		if(tokenState.isEligible(tokenDao, tokenKey) && tokenDao.getReplenishmentInfo(tokenKey) != null){
	        		// start the replenishment check service
	                Intent replenishmentService = new Intent(context,
	                		ReplenishmentCheckService.class);                
	                // Uses the inherited static context, which reset sets to null.
	                context.startService(replenishmentService);
	        	}
	    	}
	    	return;
		}
		throw new TokenKeyInvalidException(SDKErrorType.TOKEN_KEY_INVALID_EXCEPTION);
		
	}
	
	@Override
	public final synchronized void processODAReplenishResponse(TokenKey tokenKey, ReplenishODAResponse replenishODAResponse) 
			throws TokenInvalidException {
		verifyAndCheckSDK();
		// The response's annotated fields are validated before the key check, so a malformed
		// response is rejected whatever the key is.
		NullAndEmptyValueValidator.processAnnotations(replenishODAResponse);
		if(tokenDao.isTokenKeyValid(tokenKey)){
			// Decode Base64 Cert Data to Hex String and update the Cert Data in replenishODAResponse
			String hexString = new String(Hex.encode(Base64.decode(replenishODAResponse.getODAData().getIccPubKeyCert().getCertificate())));
			// The caller's response object is changed in place, and the hex form is what the flow
			// layer receives.
			replenishODAResponse.getODAData().getIccPubKeyCert().setCertificate(hexString);			
			visaPaymentSDKFlow2.processReplenishODA(tokenKey, replenishODAResponse);			
			// As in processReplenishmentResponse, the selected card's token info is processed
			// again only when this token is the selected one.
			if(getSelectedCard().getTokenId() == tokenKey.getTokenId()) {
				preProcessSelectedCardTokenInfo(tokenKey);
	    	}
	        return;
		}
	    throw new TokenKeyInvalidException(SDKErrorType.TOKEN_KEY_INVALID_EXCEPTION);
	}	
	
	@Override
	public final synchronized long getODAExpirationTime(TokenKey tokenKey) 
			throws VisaPaymentSDKException {
		
		verifyAndCheckSDK();
		if(tokenDao.isTokenKeyValid(tokenKey)){
			// Only ODA tokens have an expiration time; for any other token type a valid key yields
			// -1.
			return tokenDao.getTokenType(tokenKey) == TokenType.ODA ?
					tokenDao.getOdaExpirationTime(tokenKey) : -1;
		}		
	    throw new TokenKeyInvalidException(SDKErrorType.TOKEN_KEY_INVALID_EXCEPTION);
	}
	
	@Override
	public final synchronized void processRepersoTokenResponse(TokenKey tokenKey, RepersoTokenResponse repersoTokenResponse)
			throws TokenInvalidException {
		verifyAndCheckSDK();
		// A null response raises INVALID_INPUT_FOR_REPERSO_TOKEN_RESPONSE before validation, and
		// annotation validation in turn runs before the key check.
		if(repersoTokenResponse != null){
			NullAndEmptyValueValidator.processAnnotations(repersoTokenResponse);
	        if(tokenDao.isTokenKeyValid(tokenKey)){
	        	visaPaymentSDKFlow2.processRepersoTokenResponse(tokenKey, repersoTokenResponse);
	        	if(getSelectedCard().getTokenId() == tokenKey.getTokenId()) {
	        		preProcessSelectedCardTokenInfo(tokenKey);
		    	}
	        } else{
	        	throw new TokenKeyInvalidException(SDKErrorType.TOKEN_KEY_INVALID_EXCEPTION);
	        }
		} else{
			throw new InvalidInputException(SDKErrorType.INVALID_INPUT_FOR_REPERSO_TOKEN_RESPONSE);
		}
	}
	
	@Override
    public final synchronized void reset(Context appContext) {
	    // A null context stops the reset before anything is cleared, with reason code RESET_ERROR.
	    if (appContext == null) {
	        throw new InterruptedResetException(SDKErrorType.INVALID_INPUT_FOR_APPLICATION_CONTEXT, ReasonCode.RESET_ERROR);
	    } else if(instance != null){
	    	// The shared state of the current singleton is reset first, then the SDK's stored data
	    	// through SdkDataManager. Only after that are the static fields cleared, so
	    	// getInstance throws SDK_NOT_INITIALIZED until initialize is called again.
	    	instance.resetCommons();
	    	// Reset SDK sensitive data
		    SdkDataManager.resetSdkData(appContext);
		    
		    visaPaymentSDKFlow2 = null;
		    context = null;
			instance = null;
			SdkLogger.info(TAG, decodeString(STRING_DATA[192], STRING_DATA[41], STRING_DATA[358] - 1));
	    } else{
	    	// With no instance there is nothing to clear, and the call only logs.
	    	SdkLogger.info(TAG, decodeString(371, STRING_DATA[73], STRING_DATA[358] - 1));
	    }
	}
	
    @Override
    public final boolean setCVMPriorityList(CVMPriority priorityList) throws VisaPaymentSDKException{
        // Neither CVM method here is synchronized or calls verifyAndCheckSDK.
        boolean status = false;
        if (priorityList != null){
            // The flow layer stores the list first. The payment processor's copy is updated only
            // if the flow layer reports success, and that status is returned to the caller.
            status = visaPaymentSDKFlow2.setCVMPriorityList(priorityList);
            if(status){
		        vcpcsProcessor.setCvmPriorityList(priorityList);
            }
        }else {
            throw new InvalidInputException(SDKErrorType.INVALID_INPUT_FIELDS);
        }
        return status;
    }
    
    @Override
    public final CVMPriority getCvmPriorityList(){
        // Read from the flow layer, which is where setCVMPriorityList stores the list first.
        return visaPaymentSDKFlow2.getCvmPriorityList();
    }

    /**
     * Decodes a string from STRING_DATA: each character is the previous one
     * minus the next data byte minus one, starting from 105 - seed.
     */
    private static String decodeString(int offset, int length, int seed) {
        // Decodes length + 6 bytes, starting from value 105 - seed. Each later byte comes from
        // table entries offset + 5 up to offset + length + 9, one entry per byte after the first.
        // Some call sites compute offset, length or seed from entries of STRING_DATA itself, so
        // editing one byte can change other decoded strings as well.
        int value = 105 - seed;
        offset += 4;
        length += 6;
        byte[] out = new byte[length];
        int lastIndex = length - 1;
        int index = 0;
        while (true) {
            // The offset is advanced before each step, so the first entry read is offset + 5,
            // after the + 4 above.
            offset++;
            out[index] = (byte) value;
            // The check comes after the byte is stored and before the next entry is read, so the
            // last table entry needed is the one read for out[lastIndex].
            if (index == lastIndex) {
                // The String(byte[], int) constructor with high byte 0 maps each byte b to the
                // character (b & 0xff). intern returns the JVM's canonical instance of that
                // string.
                return new String(out, 0).intern();
            }
            index++;
            // The new value is truncated to a byte on the next store, so it may wrap below zero or
            // above 255 without error.
            value = value - STRING_DATA[offset] - 1;
        }
    }
}
