package com.pelvinex.cbp.sdk.facade;

import android.content.Context;

import com.pelvinex.cbp.cryptoapi.error.CryptoException;
import com.pelvinex.cbp.cryptoapi.spi.SecureCryptoApi;
import com.pelvinex.cbp.external.aam.ReplenishAckRequest;
import com.pelvinex.cbp.external.aam.ReplenishRequest;
import com.pelvinex.cbp.external.common.CardMetadataUpdateResponse;
import com.pelvinex.cbp.external.common.DeviceInfo;
import com.pelvinex.cbp.external.common.EnrollDeviceCerts;
import com.pelvinex.cbp.external.common.TokenInfo;
import com.pelvinex.cbp.external.common.UpdateReason;
import com.pelvinex.cbp.external.enp.EnrollDeviceResponse;
import com.pelvinex.cbp.external.enp.EnrollPanRequest;
import com.pelvinex.cbp.external.enp.ProvisionAckRequest;
import com.pelvinex.cbp.external.enp.ProvisionRequestWithPanData;
import com.pelvinex.cbp.external.enp.ProvisionResponse;
import com.pelvinex.cbp.external.lcm.LcmTokenRequest;
import com.pelvinex.cbp.sdk.BaseSDK;
import com.pelvinex.cbp.sdk.SdkLogger;
import com.pelvinex.cbp.sdk.apdu.CardService;
import com.pelvinex.cbp.sdk.crypto.CryptoEngine;
import com.pelvinex.cbp.sdk.facade.data.DeviceData;
import com.pelvinex.cbp.sdk.facade.data.LcmParams;
import com.pelvinex.cbp.sdk.facade.data.TokenData;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;
import com.pelvinex.cbp.sdk.facade.data.TokenStatus;
import com.pelvinex.cbp.sdk.facade.data.TvlEntry;
import com.pelvinex.cbp.sdk.facade.error.SDKErrorType;
import com.pelvinex.cbp.sdk.facade.error.SDKModeError;
import com.pelvinex.cbp.sdk.facade.exception.InvalidInputException;
import com.pelvinex.cbp.sdk.facade.exception.SDKModeException;
import com.pelvinex.cbp.sdk.facade.exception.TokenInvalidException;
import com.pelvinex.cbp.sdk.facade.exception.TokenKeyInvalidException;
import com.pelvinex.cbp.sdk.facade.util.PermissionUtil;
import com.pelvinex.cbp.sdk.facade.util.Utils;

import java.util.HashMap;
import java.util.List;

public class VisaPaymentSDKImpl extends BaseSDK
		implements VisaPaymentSDK {

    private static final String TAG = VisaPaymentSDKImpl.class.getSimpleName();
	private static volatile VisaPaymentSDKImpl instance;
	private static VisaPaymentSDKFlow2 visaPaymentSDKFlow2 = null;
	
	private final static Object syncSelectedCardObject = new Object();

	// Encoded string data read by decodeString
	private static final byte[] STRING_DATA = {66, -113, 78, -22, -45, 0, -7, 14, -20, 3, 83, -78, -9, 1, -2, 83, -67, -4, 68,
			-74, -6, 4, -12, 10, 7, -12, 2, -18, 20, 0, 67, -86, 1, 9, -6, 6, 70, -55, -20, -11, 17, 16, -18, -25, 11,
			7, -10, -7, 32, 14, -8, 1, -37, -4, 3, 61, -60, -6, 4, -12, 10, 7, -12, 2, -18, 20, 60, -7, -1, 4, 8, -67,
			-4, -2, -10, -4, 12, 68, -68, 1, -12, -1, 2, -6, 6, 70, -55, -20, -11, 17, 16, -18, -25, 11, 7, -10, -7, 32,
			14, -8, 28, -58, 1, -16, 42, -38, -6, -2, 18, -14, 10, -3, 60, -2, 8, -78, 7, -16, 11, -8, 10, 53, 13, -1,
			-42, -30, 69, -85, 11, 2, 68, -70, -10, -9, 12, -10, 2, 0, 0, 7, -10, -7, 83, -1, -74, -11, 82, -84, 13,
			-16, 83, -85, 4, 78, -79, -8, 8, -1, 63, 11, -79, -2, 78, -79, 8, -16, -4, 7, -4, 6, 74, -68, 1, -12, -1,
			-8, 82, -88, 13, -4, -1, 75, -67, -4, 68, -78, 11, -4, -2, 68, -67, -24, 88, -85, 11, 2, 68, -52, 14, -8,
			42, -9, -63, -7, -4, -9, 86, -19, 8, -6, 14, -8, 42, -42, -38, 4, -12, 10, 7, -12, 2, -18, 20, 0, 53, -14,
			9, -15, 2, 5, 4, 53, -67, 10, -14, 4, 3, -11, -1, 9, -7, 0, 63, -37, 12, 3, -4, -28, 14, 7, -8, 0, 8, -27,
			11, -2, 18, -20, 14, -7, -4, -9, -9, 44, -14, 9, -15, 2, 5, 4, 53, -67, 10, -14, 4, 3, -11, -1, 9, -7, 0,
			63, -28, -6, -7, 14, -14, 3, 8, -16, -18, -19, -1, 15, -13, 10, -2, 68, -77, 6, -10, 6, -14, 11, 71, -84,
			10, -8, -7, 8, 7, 67, -67, -4, 68, -67, -4, -16, -4, 17, -1, -10, 77, -21, 19, -66, -14, 9, 67, -19, 1, -6,
			4, -12, 10, 7, -12, 2, -18, 20, 68, -70, -10, -9, 12, -10, 2, 0, 0, 7, -10, -7, 57, 25, -39, -39, -4, -9,
			73, -6};
	private static int stringKey = 44;

	/**
	 * Overloaded method to initialize SDK.
	 *
	 */
	public static void initialize(Context context) {
		SdkLogger.info(TAG, decodeString(327, -STRING_DATA[191], STRING_DATA[5]));
		BaseSDK.initialize(context);
	}

	/**
	 * Initializes the SDK with the given certificates.
	 */
	public static void initialize(Context context, String certificates) {
		SdkLogger.info(TAG, decodeString(327, -STRING_DATA[191], STRING_DATA[5]));
		BaseSDK.initialize(context, certificates);
	}

    @Override
    public CryptoEngine getCryptoProvider(){
        return cryptoServiceProvider;
    }

    private VisaPaymentSDKImpl() {
        // Prevent instantiation
    }

    /**
     * Synchronized with a volatile field, so concurrent first calls create and init only one
     * instance.
     */
    public static synchronized VisaPaymentSDK getInstance() {
        if (instance == null) {
            // Without a context nothing is cached and null is returned. A later call after
            // initialize() can still succeed.
            if (context == null) {
                byte base = STRING_DATA[5];
                SdkLogger.error(TAG, decodeString(base, base | 0xc9, -STRING_DATA[105]));
                return null;
            }
            HashMap<SDKErrorType, String> errorMessages = new HashMap<>();
            errorMessages.put(SDKErrorType.READ_PHONE_STATE, decodeString(221, 29, STRING_DATA[70]));
            errorMessages.put(SDKErrorType.INTERNET_PERMISSION, decodeString(260, -STRING_DATA[323], STRING_DATA[70]));

            // check that the required permissions are available
            PermissionUtil.evaluatePermissions(context, errorMessages);

            VisaPaymentSDKImpl sdkImpl = new VisaPaymentSDKImpl();
            sdkImpl.init(context);
            // Published only after init() finishes, so callers never see a partly initialized
            // instance.
            instance = sdkImpl;
        }
        return instance;
    }

	@Override
	protected void init(Context context) {
		// Makes init idempotent. A second call would otherwise rebuild the Flow2 helper and mark
		// settings again.
		if(initialized) {
			return;
		}
		super.init(context);

		int index = stringKey | 0xd3;
		byte base = STRING_DATA[5];
		String sv = decodeString(index, base, base | 0x23);
		// The Flow2 helper is static and shared. Every Flow2-only method below treats a null here
		// as "not in Flow2 mode" and throws SDKModeException.
		visaPaymentSDKFlow2 = VisaPaymentSDKFlow2.getInstance();
		// Needs the DAOs and crypto provider that super.init() sets up, so it must follow that
		// call.
		visaPaymentSDKFlow2.init(appContext, tokenDao, tvlDao, cryptoServiceProvider);
		// Marked only after Flow2 setup succeeds. An exception above leaves settings unmarked.
		settingsDao.markInitialized(sv);

		SdkLogger.info(TAG, decodeString(206, STRING_DATA[23], -STRING_DATA[3]));
	}

	/**
	 * Deprecated; returns an empty DeviceData object.
	 *
	 * @deprecated
	 */
	@Override
	@Deprecated
	public DeviceData getDeviceData() {
		return new DeviceData();
	}

	/**
	 * Using the deviceInteraciton object passed, it prepares the device info.
	 * @return returns the DeviceInfo object.
	 */
	@Override
	public DeviceInfo getDeviceInfo(String deviceInteraciton) {
		DeviceInfo deviceInfo = new DeviceInfo();
		deviceInfo.init(appContext, deviceInteraciton);
		return deviceInfo;
	}

	/** Deletes all locally stored tokens. */
	@Override
	public void deleteAllTokensLocally() {
		tokenDao.deleteAll();
	}

	/**
	 * Provide TokenKey in order to get the TokenData object.
	 */
	@Override
	public TokenData getTokenData(TokenKey tokenKey) {
		// Token ids must be positive. Zero, negative or a null key are rejected before any lookup.
		if(tokenKey == null || !(tokenKey.getTokenId() > 0)) {
			throw new TokenKeyInvalidException(SDKErrorType.TOKEN_KEY_INVALID.getMessage());
		}
		// Unlike the other Flow2 calls, this one returns null rather than throwing when Flow2 is
		// not set up.
		if(visaPaymentSDKFlow2!=null)
			return visaPaymentSDKFlow2.getTokenData(tokenKey);
		else return null;
	}

	/**
	 * This method gives list of tokenData for the list of tokens provisioned using SDK.
	 */
	@Override
	public List<TokenData> getAllTokenData() {
		return tokenDao.getAll();
	}

	/**
	 * Stores the hash of the passcode, which must be 4 to 20 characters long.
	 */
	@Override
	public void setPasscode(String passcode) {
		// Length bounds are inclusive: 4 and 20 are accepted, 3 and 21 are not. A null passcode
		// throws NullPointerException here.
		if (!(passcode.length() >= 4 && passcode.length() <= 20)) {
			throw new InvalidInputException(decodeString(286, stringKey & 0xf7, STRING_DATA[353]));
		}
		// Only the hash is persisted. verifyPasscode must use the same hashing to compare.
		String passcodeHash = Utils.hashPassocde(passcode);
		settingsDao.setPasscodeHash(passcodeHash);
	}

	/**
	 * Verifies the provided passcode against the stored passcode hash.
	 */
	@Override
	public boolean verifyPasscode(String passcode) {
		String passcodeHash = Utils.hashPassocde(passcode);
		String internalPasscode = settingsDao.getPasscodeHash();
		// String.equals returns false for a null stored hash, so this fails when no passcode was
		// set.
		return (passcodeHash.equals(internalPasscode));
	}

	/**
	 * Returns the instance of CardService.
	 */
	public CardService getVcpcsProcessor() {
		return vcpcsProcessor;
	}

	@Override
	public List<TvlEntry> getTvlLog(TokenKey tokenKey){
		// Same positive-id rule as getTokenData.
		if(tokenKey == null || !(tokenKey.getTokenId() > 0)) {
			throw new TokenKeyInvalidException(SDKErrorType.TOKEN_KEY_INVALID.getMessage());
		}
		return tvlDao.getTvlEntries(tokenKey);
	}
    /**************** Provisioning API****************************/

	/**
	 * This method will return enroll device certificates.
	 * This method should only be in Flow2 mode.
	 */
	@Override
    public EnrollDeviceCerts getCerts() {
		if(visaPaymentSDKFlow2!=null) {
			// The session id stored at enrollment is passed through to the certificate request.
			String sessionId = settingsDao.getSessionId();
			return visaPaymentSDKFlow2.getCerts(sessionId);
		}
		throw new SDKModeException(SDKModeError.FLOW1_MODE_NOT_ALLOWED);
    }

	@Override
	public String getEnrollPANTemplate() {
		if(visaPaymentSDKFlow2!=null)
			return visaPaymentSDKFlow2.getEnrollPANTemplate();
		throw new SDKModeException(SDKModeError.FLOW1_MODE_NOT_ALLOWED);
	}

	@Override
	public EnrollPanRequest constructEnrollRequest(byte[] serverSignature) {
		if(visaPaymentSDKFlow2!=null) {
			return visaPaymentSDKFlow2.constructEnrollRequest(serverSignature);
		}
		throw new SDKModeException(SDKModeError.FLOW1_MODE_NOT_ALLOWED);
	}

	/**
	 * Constructs the provision request; only available in Flow2 mode.
	 */
	@Override
	public ProvisionRequestWithPanData constructProvisionRequest(byte[] serverSignature) {
		if(visaPaymentSDKFlow2!=null) {
			return visaPaymentSDKFlow2.constructProvisionRequest(serverSignature);
		}
		throw new SDKModeException(SDKModeError.FLOW1_MODE_NOT_ALLOWED);
	}

	@Override
	public ProvisionAckRequest constructProvisionAck(TokenKey tokenKey)
			throws TokenInvalidException {
		if(visaPaymentSDKFlow2!=null) {
			return visaPaymentSDKFlow2.constructProvisionAck(tokenKey);
		}
		throw new SDKModeException(SDKModeError.FLOW1_MODE_NOT_ALLOWED);
	}

	@Override
	public TokenKey storeProvisionedToken(
			ProvisionResponse processResponse) throws TokenInvalidException, CryptoException {
		return null;
	}

	/**
	 * Stores the provisioned token from the ProvisionResponse and returns its TokenKey.
	 * App developer can use getTokenData api to get tokenInfo by passing TokenKey.
	 */
	@Override
	public TokenKey storeProvisionedToken(
			ProvisionResponse processResponse, String serialNumber) throws TokenInvalidException{
		if(visaPaymentSDKFlow2!=null) {
			return visaPaymentSDKFlow2.storeProvisionedToken(processResponse, serialNumber);
		}
		throw new SDKModeException(SDKModeError.FLOW1_MODE_NOT_ALLOWED);
	}
	
	/*****************Replenish API*****************************/

	@Override
	public ReplenishRequest constructReplenishRequest(TokenKey tokenKey)
			throws TokenInvalidException {
		if(visaPaymentSDKFlow2!=null) {
			return visaPaymentSDKFlow2.constructReplenishRequest(tokenKey);
		}
		throw new SDKModeException(SDKModeError.FLOW1_MODE_NOT_ALLOWED);
	}

	/**
	 * Constructs the replenish acknowledgement request for the token.
	 */
	@Override
	public ReplenishAckRequest constructReplenishAcknowledgementRequest(
			TokenKey tokenKey) throws TokenInvalidException {
		if(visaPaymentSDKFlow2!=null) {
			return visaPaymentSDKFlow2.constructReplenishAcknowledgementRequest(tokenKey);
		}
		throw new SDKModeException(SDKModeError.FLOW1_MODE_NOT_ALLOWED);
	}

	/**
	 * After receiving ReplenishResponse, call processReplenishResponse to  store the replenished keys.
	 * If the token is the selected card, its token info is processed again.
	 */
	@Override
	public boolean processReplenishmentResponse(TokenKey tokenKey, TokenInfo processResponse)
			throws TokenInvalidException {
		if(visaPaymentSDKFlow2!=null) {
			boolean replenishmentResponseProcessed = visaPaymentSDKFlow2.processReplenishmentResponse(tokenKey, processResponse);
			// The selected card's cached token info is refreshed only after a successful
			// replenishment, and only for that same token id. The selected card must be non-null
			// here.
			if (replenishmentResponseProcessed && getSelectedCard().getTokenId() == tokenKey.getTokenId()) {
				preProcessSelectedCardTokenInfo(tokenKey);
			}
			return replenishmentResponseProcessed;
		}
		throw new SDKModeException(SDKModeError.FLOW1_MODE_NOT_ALLOWED);
	}

	/**************** LCM API****************************/
	/**
	 * Constructs the Lcm Request for the given parameters.
	 */
	@Override
	public LcmTokenRequest constructLcmRequest(LcmParams lcmParams)
			throws TokenInvalidException {
		if(visaPaymentSDKFlow2!=null) {
			return visaPaymentSDKFlow2.constructLcmRequest(lcmParams);
		}
		throw new SDKModeException(SDKModeError.FLOW1_MODE_NOT_ALLOWED);
	}

	/**
	 * Suspend Token on the basis of tokenKey.
	 * @param updateReason Pass the reason for suspending the card.
	 */
	@Override
	public void suspendToken(TokenKey tokenKey, UpdateReason updateReason) throws TokenInvalidException {
		if(visaPaymentSDKFlow2!=null){
			visaPaymentSDKFlow2.suspendToken(tokenKey, updateReason);
		}else{
			throw new SDKModeException(SDKModeError.FLOW1_MODE_NOT_ALLOWED);
		}
	}

	/**
	 * Delete Token on the basis of tokenKey.
	 */
	@Override
	public void deleteToken(TokenKey tokenKey) throws TokenInvalidException {
		if(visaPaymentSDKFlow2!=null){
			visaPaymentSDKFlow2.deleteToken(tokenKey);
		}else{
			throw new SDKModeException(SDKModeError.FLOW1_MODE_NOT_ALLOWED);
		}
	}

	/**
	 * Resume Token on the basis of tokenKey.
	 */
	@Override
	public void resumeToken(TokenKey tokenKey) throws TokenInvalidException {
		if(visaPaymentSDKFlow2!=null){
			visaPaymentSDKFlow2.resumeToken(tokenKey);
		}else{
			throw new SDKModeException(SDKModeError.FLOW1_MODE_NOT_ALLOWED);
		}
	}

	/**
	 * Update Status of token using this method.
	 *
	 * @param visaTokenIdentifier The token whose status is to be updated
	 * @param status The new status of the token.
	 */
	@Override
	public boolean updateTokenStatus(TokenKey visaTokenIdentifier, TokenStatus status)
			throws TokenInvalidException {
		if(visaPaymentSDKFlow2!=null){
			return visaPaymentSDKFlow2.updateTokenStatus(visaTokenIdentifier, status);
		}else{
			throw new SDKModeException(SDKModeError.FLOW1_MODE_NOT_ALLOWED);
		}
	}
    /************** CBP Virtual Card APIs ***************/

	/**
	 * Prepares the MST data using the stored card settings.
	 */
	@Override
	public boolean prepareMstData() {
		// Uses the card settings stored in settingsDao at the time of the call.
		return vcpcsProcessor.prepareMst(settingsDao.getCardSettings());
	}

	/**
	 * Use this API to notify the SDK on completion of payment transaction.
	 * Pass true for success and false for failed transaction
	 */
	@Override
	public void transactionComplete(boolean success) {
		// Pass true for a successful payment and false for a failed one. The current card settings
		// go along with the result.
		vcpcsProcessor.complete(success, settingsDao.getCardSettings());
	}


	/**
	 * This API will update the card meta data from the received update response.
	 */
	@Override
	public boolean updateCardMetaData(CardMetadataUpdateResponse cardMetadataUpdateResponse) {
		if(visaPaymentSDKFlow2!=null){
			return visaPaymentSDKFlow2.updateCardMetaData(cardMetadataUpdateResponse);
		}else{
			throw new SDKModeException(SDKModeError.FLOW1_MODE_NOT_ALLOWED);
		}
	}

	/**
	 * Use this API to get the TokenKey for the provisioned/replenished token provided the Serial Number
	 */
	@Override
	public TokenKey getTokenKeyForProvisionedToken(String serialNumber) {
		if(visaPaymentSDKFlow2!=null) {
			return visaPaymentSDKFlow2.getTokenKeyForProvisionedToken(serialNumber);
		}else{
			throw new SDKModeException(SDKModeError.FLOW1_MODE_NOT_ALLOWED);
		}
	}
	
	// Clears the singleton instance
	public static void reset() {
		// Only the singleton reference is cleared. The static Flow2 helper keeps its value until
		// the next init().
		instance = null;
	}
	/**
	 * Stores the session id again if the server nonce of the response is verified.
	 */
	@Override
	public void processEnrollDeviceresponse(
			EnrollDeviceResponse enrollDeviceResponse) {
		// Read before verification. The same value is written back only when the server nonce
		// checks out.
		String passedSessionIdValue = settingsDao.getSessionId();
		// The crypto provider must implement SecureCryptoApi, or this cast throws
		// ClassCastException.
		if(((SecureCryptoApi)cryptoServiceProvider).verifyServerNonce(enrollDeviceResponse.getVServerNonce())){
			settingsDao.setSessionId(passedSessionIdValue);
		}
	}

	// Decodes a string from STRING_DATA
	private static String decodeString(int index, int length, int value) {
		// Rebuilds a string from STRING_DATA by running differences. The first char comes from
		// value, and each later one from the one before it and the next table byte. The length
		// argument is the result length minus 6, and index is the table position minus 4.
		byte[] data = STRING_DATA;
		index += 4;
		// First output byte. For value 5 it is 105 - 5 = 100.
		int current = 105 - value;
		int position = 0;
		length += 6;
		byte[] result = new byte[length];
		int previous = 0;
		int delta = 0;
		boolean emit;
		if (data == null) {
			previous = length;
			delta = index;
			emit = false;
		} else {
			emit = true;
		}
		// Alternates between emitting the current byte and stepping to the next table entry, until
		// length bytes are written.
		while (true) {
			if (emit) {
				result[position] = (byte) current;
				if (++position == length) {
					// Builds each char from the byte as an unsigned value with a zero high byte,
					// so table bytes act as 8-bit codes. intern() makes equal decoded strings
					// share one instance.
					return new String(result, 0).intern();
				}
				previous = current;
				delta = data[index];
				emit = false;
				continue;
			}
			index++;
			// Next byte is previous - delta - 1. For example, previous 100 with table byte -6
			// gives 100 + 6 - 1 = 105.
			current = previous - delta - 1;
			emit = true;
		}
	}

}
