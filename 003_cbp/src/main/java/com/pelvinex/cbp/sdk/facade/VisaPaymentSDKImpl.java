/*
 * Implements the payment SDK facade as a lazily created singleton on top of BaseSDK. Device
 * enrollment, PAN enrollment, token provisioning, replenishment and token lifecycle calls (resume,
 * suspend, delete) go to the REST CommonService with Retrofit callbacks, and their results are
 * written back through tokenDao and settingsDao. Each server call carries an assertion that the
 * caller passes or that is read from settingsDao and decrypted, with the cipher that
 * CipherSelector picks. initialize must run before getInstance, because init reads the static
 * environment. Provisioning has two steps: only after confirmProvision's acknowledgment succeeds
 * is the token saved and the schedulers started. Log and error texts are rebuilt at run time from
 * a byte table by decodeString.
 */
package com.pelvinex.cbp.sdk.facade;

import android.content.Context;
import android.content.Intent;

import com.pelvinex.cbp.security.CipherSelector;
import com.pelvinex.cbp.security.cipher.CryptoCipher;
import com.pelvinex.cbp.external.common.Base64;
import com.pelvinex.cbp.external.common.ChannelInfo;
import com.pelvinex.cbp.external.common.ChannelSecurityContext;
import com.pelvinex.cbp.external.common.DeviceCert;
import com.pelvinex.cbp.external.common.DeviceInfo;
import com.pelvinex.cbp.external.common.EnrollDeviceCerts;
import com.pelvinex.cbp.external.common.EnrollDeviceRequest;
import com.pelvinex.cbp.external.common.EnrollPanResponse;
import com.pelvinex.cbp.external.common.GenericResponse;
import com.pelvinex.cbp.external.common.Hex;
import com.pelvinex.cbp.external.common.IwkEncryptedData;
import com.pelvinex.cbp.external.common.NullValueValidator;
import com.pelvinex.cbp.external.common.TokenInfo;
import com.pelvinex.cbp.external.common.UpdateReason;
import com.pelvinex.cbp.external.common.VtsCert;
import com.pelvinex.cbp.external.enp.EnrollDeviceResponse;
import com.pelvinex.cbp.external.enp.EnrollPanRequest;
import com.pelvinex.cbp.external.enp.ProvisionAckRequest;
import com.pelvinex.cbp.external.enp.ProvisionRequestWithEnrollId;
import com.pelvinex.cbp.external.enp.ProvisionResponse;
import com.pelvinex.cbp.external.enp.ProvisioningStatus;
import com.pelvinex.cbp.external.lcm.LcmTokenRequest;
import com.pelvinex.cbp.sdk.api.CommonService;
import com.pelvinex.cbp.sdk.api.RestAdapterManager;
import com.pelvinex.cbp.sdk.crypto.CryptoKeys;
import com.pelvinex.cbp.sdk.buffer.KeyBundle;
import com.pelvinex.cbp.sdk.dao.model.AssertionType;
import com.pelvinex.cbp.sdk.dao.model.TokenLimits;
import com.pelvinex.cbp.sdk.facade.callbacks.ResponseCallback;
import com.pelvinex.cbp.sdk.facade.data.DeviceData;
import com.pelvinex.cbp.sdk.facade.data.IdStore;
import com.pelvinex.cbp.sdk.facade.data.KeyType;
import com.pelvinex.cbp.sdk.facade.data.LcmParams;
import com.pelvinex.cbp.sdk.facade.data.TokenData;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;
import com.pelvinex.cbp.sdk.facade.data.TokenStatus;
import com.pelvinex.cbp.sdk.facade.environment.Environment;
import com.pelvinex.cbp.sdk.facade.error.CBPErrorFactory;
import com.pelvinex.cbp.sdk.facade.error.CbpError;
import com.pelvinex.cbp.sdk.facade.error.ReasonCode;
import com.pelvinex.cbp.sdk.facade.error.SDKErrorType;
import com.pelvinex.cbp.sdk.facade.exception.ClientWalletAccountIDException;
import com.pelvinex.cbp.sdk.facade.exception.DeviceIDValidationException;
import com.pelvinex.cbp.sdk.facade.exception.InvalidAssertionException;
import com.pelvinex.cbp.sdk.facade.exception.TokenInvalidException;
import com.pelvinex.cbp.sdk.facade.exception.TokenKeyInvalidException;
import com.pelvinex.cbp.sdk.facade.response.ProvisionTokenResponse;
import com.pelvinex.cbp.sdk.facade.services.ReplenishToken;
import com.pelvinex.cbp.sdk.facade.services.ReplenishmentService;
import com.pelvinex.cbp.sdk.facade.util.ContextHelper;
import com.pelvinex.cbp.sdk.facade.util.MiscUtils;
import com.pelvinex.cbp.sdk.facade.util.PermissionUtil;
import com.pelvinex.cbp.sdk.facade.util.SchedulerUtil;
import com.pelvinex.cbp.sdk.facade.util.StoreAndRetrieveKeys;
import com.pelvinex.cbp.sdk.Log;
import com.pelvinex.cbp.sdk.BaseSDK;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.util.encoders.UrlBase64;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;

public class VisaPaymentSDKImpl extends BaseSDK implements VisaPaymentSDK {

	/**
	 * Holds the single instance. It is written only inside the synchronized getInstance, and
	 * volatile makes the finished object visible to threads that read it.
	 */
	private static volatile VisaPaymentSDKImpl instance;
	
	private static final String TAG = VisaPaymentSDKImpl.class.getSimpleName();

	/**
	 * Source bytes for decodeString. Each call reads a run of this table starting at its index
	 * argument plus 4; other calls also use single entries as seed arguments.
	 */
	private static final byte[] encodedStrings = {82, -21, 115, 73, -1, -1, -1, -1, -25, -10, 9, 35, -36, -3, -14, -3, 10, 2, -4, 5,
			1, -20, 14, 23, -1, -1, -1, -1, -3, 17, -1, -3, -15, -1, 12, -16, 8, 75, -86, 4, 11, 2, -20, 14, 68, -85, 4,
			3, 5, -10, 77, -84, -2, 18, -20, -2, 1, 82, -88, 13, -12, 11, 71, -85, 4, 3, 5, -10, 77, -42, 4, 9, 25, -38,
			-9, 20, -12, 2, 4, 67, -53, 7, -11, -1, -1, -1, -1, -22, -4, -3, -3, -6, 45, -36, -3, -14, -3, 10, 2, -4, 5,
			1, -20, 14, 23, -1, -1, -1, -1, 1, -16, 47, -34, -18, 12, 5, -3, 27, 4, 35, -71, 4, -9, -4, 6, 0, 53, 13,
			-42, -44, 83, -84, 10, -8, -7, 8, 7, -11, 70, -78, 83, -67, -4, 54, 13, -36, -38, 2, 1, -9, 74, -88, 14, 2,
			-16, 11, 2, -14, 81, -84, 13, -16, 47, -34, -18, 12, 5, -3, 27, 4, 20, -65, 0, 43, -46, 13, -18, 13, 31,
			-34, -18, 12, 5, -3, 25, -27, -21, 5, 82, -68, 1, -12, -1, 6, 0, 67, -80, -4, 81, -79, -2, -6, -36, -1, -1,
			-1, -1, -25, -10, 9, 35, -36, -3, -14, -3, 10, 2, -4, 5, 1, -20, 14, 23, -1, -1, -1, -1, -42, 2, 3, -10, -7,
			83, -56, -11, -12, -1, 6, -16, 83, -34, -35, -1, -13, -7, 6, -7, 83, -74, 4, 67, -74, -11, 82, -70, -5, -12,
			11, 2, -14, 81, -79, -8, 8, -1, 75, -80, -4, 81, -74, -6, -9, 20, -12, 2, 4, 67, -77, 6, -10, 6, -14, 11,
			-11, -1, -3, 15, -14, 18, -21, 9, 1, -8, 14, -5, -3, -14, -3, -14, 9, -15, 2, 5, 4, 53, -67, 10, -14, 4, 3,
			-11, -1, 9, -7, 0, 63, -37, 12, 3, -4, -28, 14, 7, -8, 0, 8, -27, 11, -2, 18, -20, 14, -31, -14, 70, -78,
			83, -84, 13, -16, 83, -52, 14, -8, 42, -66, -19, -1, 13, -14, -3, 10, -7, 0, 51, 25, -42, -38, -9, 20, -12,
			2, 4, 67, -74, -6, -3, -6, 0, -10, 10, -16, -8, 8, -5, 14, 0, 34, -51, -1, 13, -14, -3, 10, -7, 0, 51, 25,
			-6, 4, -12, 10, 7, -12, 2, -18, 20, 68, -70, -10, -9, 12, -10, 2, 0, 0, 7, -10, -7, 57, 25, -39, -39, -4,
			-9, 73, -5, -13, 0, 7, -4, 4, -2, -10, -7, 10, 7, -12, 2, -12, -6, -2, -18, 12, 5, -3, -27, 12, 2, -1, -6,
			-45, 0, -7, 14, -20, 3, 83, -78, -9, 1, -2, 83, -67, -4, 68, -74, -6, 4, -12, 10, 7, -12, 2, -18, 20, 0, 67,
			-86, 1, 9, -6, 6, 70, -55, -20, -11, 17, 16, -18, -25, 11, 7, -10, -7, 32, 14, -8, 1, -37, -4, 3, 61, -60,
			-6, 4, -12, 10, 7, -12, 2, -18, 20, 60, -7, -1, 4, 8, -67, -4, -2, -10, -4, 12, 68, -68, 1, -12, -1, 2, -6,
			6, 70, -55, -20, -11, 17, 16, -18, -25, 11, 7, -10, -7, 32, 14, -8, 28, -58, 1, -16, 42, -38, -6, -2, 18,
			-14, 10, -3, 60, -2, 8, -78, 7, -16, 11, -8, 10, 53, 13, -1, -42, -30, 69, -85, 11, 2, 68, -70, -10, -9, 12,
			-10, 2, 0, 0, 7, -10, -7, 83, -1, -74, -11, 82, -84, 13, -16, 83, -85, 4, 78, -79, -8, 8, -1, 63, 11, -79,
			-2, 78, -79, 8, -16, -4, 7, -4, 6, 74, -68, 1, -12, -1, -8, 82, -88, 13, -4, -1, 75, -67, -4, 68, -78, 11,
			-4, -2, 68, -67, -24, 88, -85, 11, 2, 68, -52, 14, -8, 42, -9, -63, -7, -4, -9, 86, -19, 8, -6, -31, -14,
			70, -78, 83, -84, 13, -16, 83, -46, 11, 32, -66, -19, -1, 13, -14, -3, 10, -7, 0, 51, 25, -42, -38, -9, 20,
			-12, 2, 4, 67, -74, -6, -3, -6, 0, -34, -18, 12, 5, -3, 68, -42, -28, 67, -66, -12, -7, 12, 3, -4, -22, 88,
			-70, -20, 14, -11, -2, 0, -34, -18, 12, 5, -3, 27, -28, 67, -74, -11, 82, -70, -5, -12, 11, 2, -14, 81, -79,
			-8, 8, -1, 75, -80, -4, 81, -74, -6, -9, 20, -12, 2, 4, 67, -77, 6, -10, 6, -14, 11, -1, -1, -1, -1, -22,
			-4, -3, -3, -6, 45, -36, -3, -14, -3, 10, 2, -4, 5, 1, -20, 14, 23, -1, -1, -1, -1, 34, -31, -14, 70, -78,
			83, -72, 1, -16, 83, -2, 1, -16, -8, 8, -5, 14, 0, 34, -51, -1, 13, -14, -3, 10, -7, 0, 51, 25, -41, -6, 83,
			-69, -2, -18, 12, 5, -3, 68, -74, 4, 67, -71, -10, -4, 81, -81, -3, 2, -8, 12, -11, 9, -7, 0, 51, 25, -11,
			-1, -3, 15, -14, 18, -7, -10, 10, 3, -5, -3, -14, -3, -14, 9, -15, 2, 5, 4, 53, -67, 10, -14, 4, 3, -11, -1,
			9, -7, 0, 63, -28, -6, -7, 14, -14, 3, 8, -16, -14, 9, -15, 2, 5, 4, 53, -67, 10, -14, 4, 3, -11, -1, 9, -7,
			0, 63, -21, -11, -10, 15, -16, 4, -1, -6, 11, -7, 46, -70, -14, -1, 2, -4, 12, -86, 6, -6, -3, 17, -1, -3,
			-15, -1, 12, -16, 8, 74, -1, 0, -86, 4, 11, 2, -20, 14, 68, -85, 4, 3, 5, -10, 77, -84, -2, 18, -20, -2, 1,
			82, -88, 13, -12, 11, 71, -85, 4, 3, 5, -10, 77, -42, 4, 9, 25, -6, -7, 14, -3, -12, 8, -12, -6, -3, 2, -8,
			12, -11, 9, -7, 0, 27, -20, -15, 2, 0, 0, -6, 13, 68, -68, 1, -14, -1, -2, -6, 83, -67, -4, 68, -79, -8, 8,
			-1};

	/**
	 * Set by initialize and read by init when the singleton is first built. If initialize has not
	 * run, environment.toString() in init throws a NullPointerException.
	 */
	public static Environment environment;
	
	/**
	 * Combined by OR or shift into decodeString arguments. For example, 128 | decodeKey is 179,
	 * which gives a 207 - 179 = 28 byte result, and decodeKey << 1 is 102.
	 */
	private static int decodeKey = 51;

	// Rebuilds an interned string from the delta-encoded table above.
	private static String decodeString(int lengthOffset, int index, int value) {
		// The output length is 207 minus lengthOffset, so callers pass offsets below 207. The
		// first output byte is value + 10. Each later byte is the previous byte minus the next
		// table entry minus 1, and the entries are read from data[index + 4] onward.
		int pos = 0;
		byte[] data = encodedStrings;
		value += 10;
		index += 4;
		int length;
		// For example, lengthOffset 177 allocates 30 bytes, which needs 29 table entries after the
		// start index.
		byte[] out = new byte[length = 207 - lengthOffset];
		int previous = 0;
		int delta = 0;
		int emit;
		if (data == null) {
			previous = index;
			delta = length;
			emit = 0;
		} else {
			emit = 1;
		}
		while (true) {
			// Each emit writes one byte and fetches the delta for the next one. The loop ends only
			// when pos reaches length, so the table must hold at least length - 1 entries from the
			// start index.
			if (emit != 0) {
				out[pos++] = (byte) value;
				if (pos == length) {
					// The String(byte[], int hibyte) constructor with hibyte 0 turns each byte
					// into the char with that unsigned value (0 to 255), with no charset decoding.
					// Interning makes repeated decodes of the same text share one instance.
					return new String(out, 0).intern();
				}
				previous = value;
				delta = data[index];
				emit = 0;
				continue;
			}
			index++;
			// Reached on every second pass. It advances to the next table entry before the
			// following emit reads it.
			value = previous - delta - 1;
			emit = 1;
		}
	}

	private VisaPaymentSDKImpl() {
	}

	/**
	 * Sets up the base SDK with the context, stores the environment for later use by init, and
	 * resets the REST adapter. Calling initialize again after the singleton exists does not rerun
	 * init; the next getInstance returns the same instance.
	 */
	public static void initialize(Context context, Environment env) {

		Log.d(TAG, decodeString(177, 384, 95));

		BaseSDK.initialize(context);
		VisaPaymentSDKImpl.environment = env;

		// Resets RestAdapterManager so that adapters built later reflect this initialization.
		RestAdapterManager.reset();
	}

	/**
	 * Returns the singleton, creating it on first use after the required
	 * permissions have been evaluated.
	 */
	public static synchronized VisaPaymentSDK getInstance() {
		// Checked while holding the class lock, so concurrent first calls create at most one
		// instance.
		if (instance == null) {

			// Without a context no instance is created and the method returns null. A later call
			// after initialize can still build the instance, because instance stays null.
			if (context == null) {
				byte seed = encodedStrings[125];
				decodeString(seed, seed | 0x1b5, encodedStrings[409]);
				return null;
			}
			// enforce permissions
			HashMap<SDKErrorType, String> errorMap = new HashMap<>();
			errorMap.put(SDKErrorType.READ_PHONE_STATE,
					decodeString(172, 294, encodedStrings[629] - 1));
			errorMap.put(SDKErrorType.INTERNET_PERMISSION,
					decodeString(180, 839, encodedStrings[629] - 1));
			errorMap.put(SDKErrorType.BLUETOOTH,
					decodeString(128 | decodeKey, 865, encodedStrings[629] - 1));
			PermissionUtil.evaluatePermissions(context, errorMap);

			// The instance is published only after init has finished, so other callers never see
			// an instance that is half set up.
			VisaPaymentSDKImpl sdk = new VisaPaymentSDKImpl();
			sdk.init(context);
			instance = sdk;
		}
		return instance;
	}

	@Override
	protected void init(Context context) {
		// The initialized flag comes from the base class and makes a repeated init a no-op. The
		// environment is stored in settings only on the first pass.
		if (!initialized) {
			super.init(context);
			settingsDao.setEnvironment(environment.toString());
		}
	}

	@Override
	public boolean updateTokenStatus(TokenKey tokenKey, TokenStatus status)
			throws TokenInvalidException {
		// A key is rejected when it is null, its id is 0 or less, or no stored token exists for
		// it. The exception comes before any change is made.
		if (tokenKey == null || tokenKey.getTokenId() <= 0
				|| tokenDao.getTokenData(tokenKey) == null) {
			throw new TokenKeyInvalidException(
					SDKErrorType.TOKEN_KEY_INVALID.getMessage());
		}
		boolean updated = false;

		try {
			// DELETED and NOT_FOUND both remove the stored token instead of recording the status.
			// Any other status is saved as its toString() value.
			if (status == TokenStatus.DELETED
					|| status == TokenStatus.NOT_FOUND) {
				updated = tokenDao.deleteToken(tokenKey);
			} else {
				updated = tokenDao.updateStatus(tokenKey, status.toString());
			}
		} catch (Exception ex) {
			updated = false;
		}

		if (updated) {
			Log.i(TAG, decodeString(161, -encodedStrings[628], 105) + tokenKey);
		} else {
			Log.w(TAG,
					decodeString(155, 899, encodedStrings[11]) + tokenKey);
		}
		return updated;
	}

    /**
     * 1. Prepares parameters to construct the device enrollment request
     * 2. If MA assertion is not provided by the SDK client explicitly then this method will fetch MA assertion from DB
     * 3. On success, re-encrypts and stores the assertions and device id.
     */

	@Override
	public void enrollDevice(final ResponseCallback responseCallback) throws
			InvalidAssertionException {
		// Passing null makes the two-argument overload read the MA assertion from storage.
		enrollDevice(null, responseCallback);
	}

	/**
	 * @param token MA assertion string, or null to read it from DB
	 * @param responseCallback response callback is an asynchronous callback that notifies
	 *                         the client application of the enrollDevice's response status (either
	 *                         success or error) and passes on a GenericResponse.
	 * @throws InvalidAssertionException
	 */
	@Override
	public void enrollDevice(String token,
                             final ResponseCallback responseCallback) throws InvalidAssertionException {
        // Get assertion only to validate, that assertion is available in DB.
        getAssertion(AssertionType.SDK);
		// Get enroll device request object
		EnrollDeviceRequest request = createEnrollDeviceRequest();

		// In order: the SDK assertion must exist in storage or getAssertion throws; the request is
		// built from the decrypted certificates; and the ids come from settingsDao. If the device
		// id lookup fails, the error is logged and enrollment continues with a null device id.
		CommonService commonService = RestAdapterManager.getInstance()
				.getCommonService();

		String deviceId = null;
		try {
			deviceId = getDeviceId();
		} catch (DeviceIDValidationException e1) {
			Log.e(TAG, decodeString(113, 105, 93));

		}

		Map<IdStore, String> idStoreMap = settingsDao.getIdStore();

		String vClientId = idStoreMap.get(IdStore.V_CLIENT_ID);

		String anKey = idStoreMap.get(IdStore.API_KEY);

		// If SDK client not provides MA assertion explicitly
		// then read MA assertion from DB.
		if (token == null) {
			// Get MA Assertion from DB
			// The stored MA assertion is decrypted with the same cipher choice used to store it.
			token = getAssertion(AssertionType.MA);
		}

		// getMAAssertion returns token unchanged here, because token was already filled from
		// storage when it was null.
		commonService.enrollDevice(getMAAssertion(token), vClientId, deviceId, anKey, request,
				new Callback<EnrollDeviceResponse>() {

					@Override
					public void success(EnrollDeviceResponse enrollDeviceResponse, Response res) {
						// onSuccess is reached only when the server nonce is valid and the
						// re-encrypted data is saved. In every other success case the callback is
						// left without onSuccess or onError.
						String vServerNonce = enrollDeviceResponse.getVServerNonce();

						// Needs cryptoServiceProvider to be a CryptoCipher; with any other
						// provider this cast throws inside the callback.
						CryptoCipher cryptoService = (CryptoCipher) (cryptoServiceProvider);

						// Validate vServerNonce received in
						// enrollDevice response
						if (cryptoService.isValidNonce(vServerNonce)) {

							IwkEncryptedData iwkEncryptedData = null;
							// Reads the currently stored SDK assertion, MA assertion and device id
							// bytes, encrypts each one with the IWK, and saves the three together
							// as a new IwkEncryptedData record.
							iwkEncryptedData = settingsDao.getIwkEncryptedData();

							byte[] sdkAssertion = iwkEncryptedData.getSdkAssertion();
							byte[] maAssertion = iwkEncryptedData.getMaAssertion();
							byte[] deviceId = iwkEncryptedData.getDeviceId();

							byte[] encSdkAssertion = ((CryptoCipher) cryptoServiceProvider)
									.encryptWithIwk(sdkAssertion);

							byte[] encMaAssertion = ((CryptoCipher) cryptoServiceProvider)
									.encryptWithIwk(maAssertion);

							byte[] encDeviceId = ((CryptoCipher) cryptoServiceProvider)
									.encryptWithIwk(deviceId);

							IwkEncryptedData encIwkEncryptedData;
							encIwkEncryptedData = new IwkEncryptedData();

							encIwkEncryptedData.setSdkAssertion(encSdkAssertion);

							encIwkEncryptedData.setMaAssertion(encMaAssertion);

							encIwkEncryptedData.setDeviceId(encDeviceId);

							// Persist the re-encrypted assertions and device id
							boolean assertionAdded = settingsDao
									.saveIwkEncryptedData(encIwkEncryptedData);

							if (assertionAdded) {
								// Build the generic response
								Map<String, String> headerMap = getResponseHeaders(res.getHeaders());
								// Builds the GenericResponse from the HTTP status, reason and
								// headers. With duplicate header names, the last value wins (see
								// getResponseHeaders).
								GenericResponse genericResponse = createGenericResponse(res
                                        .getStatus(), res.getReason(), headerMap);
								responseCallback.onSuccess(genericResponse);
							}
						}
					}

					@Override
					public void failure(RetrofitError retrofitError) {
						// Network and HTTP failures are mapped to a CbpError by CBPErrorFactory.
						responseCallback.onError(CBPErrorFactory.error(retrofitError));
					}
				});
	}
	/**
	 * 1. Prepares parameters to construct PAN enrollment request
	 * 2. Call enrollPanWithPan API endpoint
	 * 3. Uses the stored MA assertion to call vServer endpoint.
	 */
	@Override
	public void enrollPAN(EnrollPanRequest enrollPanRequest,
                ResponseCallback<EnrollPanResponse, CbpError> responseCallback) {

		// Null assertion: the stored MA assertion is used, and the payment instrument is treated
		// as plain text and encrypted here.
		enrollPAN(enrollPanRequest, null, responseCallback);
	}

	@Override
	public void enrollPAN(boolean isPaymentInstrumentEncrypted, EnrollPanRequest enrollPanRequest,
			ResponseCallback<EnrollPanResponse, CbpError> responseCallback) {
		enrollPAN(isPaymentInstrumentEncrypted, enrollPanRequest, null, responseCallback);
	}

	@Override
	public void enrollPAN(EnrollPanRequest enrollPanRequest, String assertion,
			ResponseCallback<EnrollPanResponse, CbpError> responseCallback) {
		// Defaults to a plain-text payment instrument, which is encrypted with the PAYMENT key
		// before sending.
		enrollPAN(false, enrollPanRequest, assertion, responseCallback);
	}

	/**
	 * 1. Prepares parameters to construct PAN enrollment request
	 * 2. Call enrollPanWithPan API endpoint
	 * 3. Use parameter assertion, or the stored MA assertion if null, to call vServer endpoint.
     */
	@Override
    public void enrollPAN(boolean isPaymentInstrumentEncrypted, EnrollPanRequest enrollPanRequest, String assertion,
			ResponseCallback<EnrollPanResponse, CbpError> responseCallback){
		// Changes the caller's request object directly: the payment instrument field is replaced
		// with its encrypted form, and the app and wallet account ids are filled in from the id
		// store.
		Map<IdStore, String> idStoreMap = settingsDao.getIdStore();

		String vClientAppId = idStoreMap.get(IdStore.V_CLIENT_APP_ID);

		String clientWalletAccountId = idStoreMap
				.get(IdStore.CLIENT_WALLET_ACCOUNT_ID);

		String apiKey = idStoreMap.get(IdStore.API_KEY);

		byte[] paymentInstrument;
		// When the caller says the instrument is already encrypted, its bytes pass through
		// unchanged. Both paths use the platform default charset for getBytes and new String.
		if(!isPaymentInstrumentEncrypted) {
			paymentInstrument = cryptoServiceProvider.encrypt(enrollPanRequest
					.getEncPaymentInstrument().getBytes(), CryptoKeys.PAYMENT);
		} else {
			paymentInstrument = enrollPanRequest.getEncPaymentInstrument().getBytes();
		}
		enrollPanRequest.setEncPaymentInstrument(new String(paymentInstrument));
		enrollPanRequest.setClientAppID(vClientAppId);
		enrollPanRequest.setClientWalletAccountID(clientWalletAccountId);

		// Runs after the stored ids are filled in, so the annotation check sees the complete
		// request.
		NullValueValidator.processAnnotations(enrollPanRequest);

		RestAdapterManager.getInstance().getCommonService()
				.enrollPanWithPan(getMAAssertion(assertion), enrollPanRequest, apiKey,
						new Callback<EnrollPanResponse>() {
            @Override
            public void success(EnrollPanResponse enrollPanResponse,
                                Response res) {
                // The server's response is handed to the caller as is; nothing is stored locally
                // for a PAN enrollment.
                responseCallback.onSuccess(enrollPanResponse);

            }

        @Override
        public void failure(RetrofitError retrofitError) {
            responseCallback.onError(CBPErrorFactory
            .error(retrofitError));
        }
    });

	}

    /**
     * @param params           LCM parameters, including the token key used to uniquely identify a token object in SDK.
     * @param responseCallback A response callback is an asynchronous callback
     *                         that notifies the client application of the LCM
     *                                 operation status (ie. success or error).
     * Resume operation is used to resume a token that is currently suspended.
     */
    @Override
    public void resume(final LcmParams params,
                                                             final ResponseCallback<Void, CbpError>
                                                                     responseCallback) {
        // Null assertion: the stored MA assertion is used for the resume call.
        resume(params, null, responseCallback);
    }

    @Override
    public void resume(final LcmParams params, String assertion,
                final ResponseCallback<Void, CbpError> responseCallback) {
        // Validates the params before the request is built. The reason code and description are
        // copied into the LCM request.
        NullValueValidator.processAnnotations(params);

        LcmTokenRequest request = constructLcmRequest(params);
        final TokenKey tokenKey = params.getTokenKey();

        final TokenData tokenData = tokenDao.getTokenData(tokenKey);
        String vProvisionedTokenID = null;

        // A token the server can act on must have a stored, non-empty provisioned token id.
        // Otherwise the caller gets TOKEN_KEY_INVALID with INVALID_INPUT_ERROR and no request is
        // sent.
        if (tokenData == null || tokenData.getVProvisionedTokenID() == null
                || tokenData.getVProvisionedTokenID().isEmpty()) {
            responseCallback.onError(CBPErrorFactory.tokenError(
                    SDKErrorType.TOKEN_KEY_INVALID, ReasonCode.INVALID_INPUT_ERROR));
        } else {
            vProvisionedTokenID = tokenData.getVProvisionedTokenID();

            CommonService commonService = RestAdapterManager.getInstance().getCommonService();
            String apiKey = settingsDao.getIdStore().get(IdStore.API_KEY);

            commonService.resumeToken(getMAAssertion(assertion), vProvisionedTokenID, apiKey, request, new Callback<Void>() {

                // Bytes used by decodeExtraKey to rebuild the intent extra name under which the
                // token list is passed to ReplenishmentService.
                private static final byte[] extraKeyData = {18, 89, -42, 95, -6, -5, -7, 8, 4};
                private static int extraKeySeed = 198;

                @Override
                public void success(Void response, retrofit.client.Response res) {
                    // onSuccess runs only if the local status update to ACTIVE succeeds. The
                    // replenishment service below is started whether or not that update succeeded.
                    if (tokenKey != null && tokenDao.updateStatus(tokenKey, TokenStatus.ACTIVE.getValue())) {
                        responseCallback.onSuccess(null);
                    }
                    // The service receives a one-element list holding the resumed token's key, so
                    // it replenishes only that token.
                    List<TokenKey> tokenList = new ArrayList<>();

                    tokenList.add(tokenKey);
                    Intent serviceIntent = new Intent(context, ReplenishmentService.class);
                    // decodeExtraKey(0, 0, -1) returns a 6-byte name. The same name must be used
                    // wherever ReplenishmentService reads the list.
                    serviceIntent.putExtra(decodeExtraKey(0, 0, -1).intern(), (ArrayList<TokenKey>)tokenList);
                    context.startService(serviceIntent);
                }

                @Override
                public void failure(RetrofitError refitErr) {
                    responseCallback.onError(CBPErrorFactory.error(refitErr));
                }

                // Rebuilds the intent extra key from the delta-encoded table above.
                private static String decodeExtraKey(int offset, int lengthSeed, int index) {
                    // This works like decodeString but adds instead of subtracts. The first byte
                    // is 84 - 2 * offset, each later byte is previous + delta + 1, and the deltas
                    // come from data[index + 5] onward. With the arguments (0, 0, -1) the length
                    // is 6 - 0 = 6, and the deltas are data[4] through data[8].
                    byte[] data = extraKeyData;
                    index += 4;
                    int pos = 0;
                    int value = 84 - 2 * offset;
                    int length;
                    byte[] out = new byte[length = 6 - 4 * lengthSeed];
                    int previous = 0;
                    int delta = 0;
                    int emit;
                    if (data == null) {
                        previous = value;
                        delta = index;
                        emit = 0;
                    } else {
                        emit = 1;
                    }
                    while (true) {
                        if (emit != 0) {
                            index++;
                            out[pos++] = (byte) value;
                            if (pos == length) {
                                // Unlike decodeString, the result is not interned here; the caller
                                // interns it.
                                return new String(out, 0);
                            }
                            previous = value;
                            delta = data[index];
                            emit = 0;
                            continue;
                        }
                        value = previous + delta + 1;
                        emit = 1;
                    }
                }

            });
        }
    }

    /**
     * @param params           LCM parameters, including the token key used to uniquely identify a token object in SDK.
     * @param responseCallback A response callback is an asynchronous callback
     *                         that notifies the client application of the LCM
     *                                 operation status (ie. success or error).
     *                         Suspend operation is used to temporarily suspend a token for use in
     *                         transactions. A suspended token can be resumed at a future point in
     *                         time.
     */
    @Override
    public void suspend(final LcmParams params,
                final ResponseCallback<Void, CbpError> responseCallback) {
        // Null assertion: the stored MA assertion is used for the suspend call.
        suspend(params, null, responseCallback);
    }

    @Override
    public void suspend(final LcmParams params, String assertion,
                final ResponseCallback<Void, CbpError> responseCallback) {

        NullValueValidator.processAnnotations(params);

        LcmTokenRequest request = constructLcmRequest(params);
        final TokenKey tokenKey = params.getTokenKey();

        final TokenData tokenData = tokenDao.getTokenData(tokenKey);
        String vProvisionedTokenID = null;

        // Same precondition as resume: without a stored provisioned token id, the caller gets an
        // error and no request is sent.
        if (tokenData == null || tokenData.getVProvisionedTokenID() == null
                || tokenData.getVProvisionedTokenID().isEmpty()) {
            responseCallback.onError(CBPErrorFactory.tokenError(
                    SDKErrorType.TOKEN_KEY_INVALID, ReasonCode.INVALID_INPUT_ERROR));
        } else {
            vProvisionedTokenID = tokenData.getVProvisionedTokenID();

            CommonService commonService = RestAdapterManager.getInstance().getCommonService();
            String apiKey = settingsDao.getIdStore().get(IdStore.API_KEY);

            commonService.suspendToken(getMAAssertion(assertion), vProvisionedTokenID, apiKey, request, new Callback<Void>() {
                @Override
                public void success(Void response, retrofit.client.Response res) {
                    // Sets the local status to SUSPENDED only after the server accepts the
                    // request. onSuccess runs only when that local update succeeds. Unlike resume,
                    // no replenishment is started.
                    if (tokenKey != null && tokenDao.updateStatus(tokenKey, TokenStatus.SUSPENDED.getValue())) {
                        responseCallback.onSuccess(null);
                    }
                }

                @Override
                public void failure(RetrofitError refitErr) {
                    responseCallback.onError(CBPErrorFactory.error(refitErr));
                }

            });
        }
    }

    /**
     * @param params             LCM parameters, including the token key used to uniquely identify a token object in SDK.
     * @param responseCallback   A response callback is an asynchronous callback
     *                           that notifies the client application of the LCM
     *                                   operation status (ie. success or error) and whether the
     *                                   selected card was deselected.
     * Delete operation is used to permanently remove a token.
     */

    @Override
    public void delete(final LcmParams params,
                final ResponseCallback<Boolean, CbpError> responseCallback) {
        // Null assertion: the stored MA assertion is used for the delete call.
        delete(params, null, responseCallback);
    }

    @Override
    public void delete(final LcmParams params, String assertion,
                final ResponseCallback<Boolean, CbpError> responseCallback) {

        NullValueValidator.processAnnotations(params);

        LcmTokenRequest request = constructLcmRequest(params);
        final TokenKey tokenKey = params.getTokenKey();

        final TokenData tokenData = tokenDao.getTokenData(tokenKey);
        String vProvisionedTokenID = null;

        // Same precondition as resume and suspend: without a stored provisioned token id, the
        // caller gets an error and no request is sent.
        if (tokenData == null || tokenData.getVProvisionedTokenID() == null
                || tokenData.getVProvisionedTokenID().isEmpty()) {
            responseCallback.onError(CBPErrorFactory.tokenError(
                    SDKErrorType.TOKEN_KEY_INVALID, ReasonCode.INVALID_INPUT_ERROR));
        } else {
            vProvisionedTokenID = tokenData.getVProvisionedTokenID();

            CommonService commonService = RestAdapterManager.getInstance().getCommonService();
            String apiKey = settingsDao.getIdStore().get(IdStore.API_KEY);

            commonService.deleteToken(getMAAssertion(assertion), vProvisionedTokenID, apiKey, request, new Callback<Void>() {
                @Override
                public void success(Void response, retrofit.client.Response res) {

                    // The local token is removed only after the server accepts the delete, and
                    // onSuccess runs only if that removal succeeds.
                    if (tokenKey != null && tokenDao.deleteToken(tokenKey)) {
                        boolean selectedCardDeleted = false;
                        // if the selected card is deleted, then deselect
                        if (getSelectedCard().getTokenId() == tokenKey.getTokenId()) {
                            selectedCardDeleted = deselectCard();
                        }
                        responseCallback.onSuccess(selectedCardDeleted);
                    }
                }

                @Override
                public void failure(RetrofitError refitErr) {
                    responseCallback.onError(CBPErrorFactory.error(refitErr));
                }

            });
        }
	}

    /**
     * Builds the body shared by resume, suspend and delete. It carries only an UpdateReason
     * holding the caller's reason code and description.
     */
    public LcmTokenRequest constructLcmRequest(LcmParams params) {
        LcmTokenRequest request = new LcmTokenRequest();
        UpdateReason updateReason = new UpdateReason();

        updateReason.setReasonCode(params.getReasonCode());
        updateReason.setReasonDesc(params.getReasonDesc());
        request.setUpdateReason(updateReason);
        return request;
    }

    @Override
    public void provisionTokenWithPanEnrollID(
            final ProvisionRequestWithEnrollId provisionRequestWithEnrollId,
            final String vPanEnrollmentID,
            final ResponseCallback responseCallback) {
        // Null assertion: the stored MA assertion is used for the provisioning call. The stored
        // SDK assertion is always used for the confirmation that follows.
        provisionTokenWithPanEnrollID(provisionRequestWithEnrollId, null, vPanEnrollmentID, responseCallback);
    }

    @Override
    public void provisionTokenWithPanEnrollID(final ProvisionRequestWithEnrollId body, String assertion,
                         final String vPanEnrollmentID,
                          final ResponseCallback responseCallback) {
        Map<IdStore, String> idStoreMap = settingsDao.getIdStore();

        String vClientAppId = idStoreMap.get(IdStore.V_CLIENT_APP_ID);

        String clientWalletAccountId = idStoreMap
                .get(IdStore.CLIENT_WALLET_ACCOUNT_ID);

        // Fills the caller's request with the stored app and wallet account ids before the
        // annotation check runs.
        body.setClientAppID(vClientAppId);
        body.setClientWalletAccountID(clientWalletAccountId);
        NullValueValidator.processAnnotations(body);
        // -- set deviceID in this SDK
        String deviceId = null;

        try {
            // If the device id lookup fails, the error is logged and the request goes out with a
            // null client device id.
            deviceId = getDeviceId();
            Log.d(TAG, decodeString(178, 797, encodedStrings[492]) + deviceId);

        } catch (DeviceIDValidationException e) {
            Log.e(TAG, decodeString(113, 105, 93));
        }
        body.setClientDeviceID(deviceId);

        CommonService commonService = RestAdapterManager.getInstance().getCommonService();
        String apiKey = idStoreMap.get(IdStore.API_KEY);
        commonService.provisionTokenWithPanData(getMAAssertion(assertion), vPanEnrollmentID, apiKey,
            body, new Callback<ProvisionResponse>() {
                @Override
                public void success(ProvisionResponse provisionResponse, retrofit.client.Response response) {
                // The provisioning call used the MA assertion, but the acknowledgment uses the
                // stored SDK assertion. If none is stored, getAssertion throws inside this
                // callback.
                String token = getSDKAssertion(null);
                // Nothing is saved locally yet; saving happens only after confirmProvision's
                // acknowledgment succeeds.
                confirmProvision(token, provisionResponse, vPanEnrollmentID, responseCallback);
                    }

                @Override
                public void failure(RetrofitError retrofitError) {
                    responseCallback.onError(CBPErrorFactory.error(retrofitError));

                }
            });
    }

	/**
	 * Turns the Retrofit header list into a name-to-value map. If a name repeats, the later value
	 * replaces the earlier one.
	 */
	private Map<String, String> getResponseHeaders(List<Header> headers) {
		Map<String, String> headerMap = new HashMap<>();
		for (Header header : headers) {
			headerMap.put(header.getName(), header.getValue());
		}
		return headerMap;
	}

	private GenericResponse createGenericResponse(int status, String reason,
			Map<String, String> headerMap) {
		return new GenericResponse(status, reason, headerMap);
	}

	/**
	 * Needs getCerts to return data; with a provider that is not a CryptoCipher it returns null
	 * and the next call throws a NullPointerException.
	 */
	private EnrollDeviceRequest createEnrollDeviceRequest() {

		EnrollDeviceCerts enrollDeviceCerts = getCerts();

		EnrollDeviceRequest request = new EnrollDeviceRequest();

		DeviceInfo deviceInfo = new DeviceInfo();
		// Device info is built with the application context from ContextHelper and the device id
		// that readTLV stored with the certificates.
		deviceInfo.init(ContextHelper.getApplicationContext(), enrollDeviceCerts.getDeviceId());
		request.setDeviceInfo(deviceInfo);

		ChannelInfo channelInfo = new ChannelInfo();
		channelInfo.init();

		List<DeviceCert> deviceCerts = new ArrayList<>();

		DeviceCert confidentialityDeviceCert = new DeviceCert();
		DeviceCert integrityDeviceCert = new DeviceCert();
		DeviceCert rootDeviceCert = new DeviceCert();

		// Each device certificate pairs a label with the key rendered by getCertString. The
		// confidentiality label is also used for the confidentiality VTS certificate below, and
		// the integrity label for the integrity VTS certificate.
		confidentialityDeviceCert.init(decodeString(192, 413, encodedStrings[409]),
				getCertString(enrollDeviceCerts.getConfidentialityKey()));
		integrityDeviceCert.init(decodeString(198, 950, encodedStrings[315]), getCertString(enrollDeviceCerts.getIntegrityKey()));
		rootDeviceCert.init(decodeString(196, 427, - encodedStrings[538]), getCertString(enrollDeviceCerts
						.getDeviceRootKey()));
		deviceCerts.add(confidentialityDeviceCert);
		deviceCerts.add(integrityDeviceCert);
		// The root certificate is sent only when a device root key is present. The confidentiality
		// and integrity certificates are always added, even if their keys are null (their cert
		// string is then null).
		if (enrollDeviceCerts.getDeviceRootKey() != null) {
			deviceCerts.add(rootDeviceCert);
		}

		List<VtsCert> vtsCertList = new ArrayList<>();

		VtsCert confidentialityVtsCert = new VtsCert();
		// VTS certificates are identified by the certificate ids parsed from the TLV data, not by
		// key bytes.
		confidentialityVtsCert.init(enrollDeviceCerts.getVisaConfidentialityCertId(),
                decodeString(192, 413, encodedStrings[409]));
		vtsCertList.add(confidentialityVtsCert);

		VtsCert integrityVtsCert = new VtsCert();
		integrityVtsCert.init(enrollDeviceCerts.getVisaIntegrityCertId(), decodeString(198, 950, encodedStrings[315]));
		vtsCertList.add(integrityVtsCert);

		ChannelSecurityContext channelSecurityContext = new ChannelSecurityContext();
		// The security context bundles the VTS certificates, the channel info and the device
		// certificates into the request.
		channelSecurityContext.init(vtsCertList, channelInfo, deviceCerts);
		request.setChannelSecurityContext(channelSecurityContext);

		return request;
	}

	/**
	 * Encodes in two stages. The key is Base64-encoded, wrapped between two decoded marker
	 * strings, and the wrapped text is then encoded again as URL-safe Base64 using UTF-8 bytes. A
	 * null key gives null.
	 */
	private String getCertString(byte[] certByte) {
		String certString = null;
		if (certByte == null) {
			return null;
		}
		certString = new String(Base64.encode(certByte));
		final String eolDelimiter = decodeString(129 | decodeKey, 742, encodedStrings[11]) + certString + decodeString(181, 198, encodedStrings[125]);
		byte[] urlSafeBase64 = UrlBase64.encode(eolDelimiter.getBytes(StandardCharsets.UTF_8));
		certString = new String(urlSafeBase64);
		return certString;
	}

	@Override
	public EnrollDeviceCerts getCerts() {
		EnrollDeviceCerts enrollDeviceCertData = null;
		// Certificates are available only when the provider is a CryptoCipher; otherwise the
		// method returns null.
		if (cryptoServiceProvider instanceof CryptoCipher) {

			StoreAndRetrieveKeys integrityCertData = new StoreAndRetrieveKeys(decodeString(
					140 | decodeKey, 279, 95));
			StoreAndRetrieveKeys confidentialityCertData = new StoreAndRetrieveKeys(
                    decodeString(192, 825, 95));

			// Both files have their marker strings removed and are Base64-decoded before
			// decryption. The confidentiality data is passed first and the integrity data second.
			// The decrypted bytes are then parsed as TLV records.
			byte[] encTLData = ((CryptoCipher) cryptoServiceProvider)
					.decryptCertificates(removeHeadings(confidentialityCertData
                            .readFileToBytes()), removeHeadings(integrityCertData.readFileToBytes()));
			enrollDeviceCertData = readTLV(encTLData);
		}

		return enrollDeviceCertData;
	}

	/**
	 * Removes both decoded marker strings anywhere they occur in the text and Base64-decodes what
	 * remains. The bytes are read with the platform default charset.
	 */
	private byte[] removeHeadings(byte[] data) {

		String encodedKey = new String(data);
		encodedKey = encodedKey.replace(decodeString(180, -encodedStrings[199], encodedStrings[11]), "");
		encodedKey = encodedKey.replace(decodeString(182, encodedStrings[125], encodedStrings[11]), "");

		return Base64.decode(encodedKey);
	}

	/**
	 * Null or empty data throws IllegalArgumentException. The device id is attached first and is
	 * null if the lookup fails.
	 */
	private EnrollDeviceCerts readTLV(byte[] data) {

		if (data != null && data.length > 0) {
            EnrollDeviceCerts deviceCertData = new EnrollDeviceCerts();
            String deviceId = null;
            try {
                deviceId = getDeviceId();
            } catch (DeviceIDValidationException e1) {
                Log.e(TAG, decodeString(113, 105, 93));
            }
            deviceCertData.setDeviceId(deviceId);
            ByteArrayInputStream bis = null;
            try {
                bis = new ByteArrayInputStream(data);
                // Each record is a 1-byte type, a 2-byte length with the low byte first, and that
                // many value bytes. For example, type 0x01 with length bytes 0x10 0x00 reads 16
                // bytes as the integrity key.
                while (bis.available() > 0) {
                    byte[] tlType = new byte[1];
                    bis.read(tlType, 0, 1);
                    int tLtype = MiscUtils.byteArrayToInt(tlType);
                    KeyType.values();
                    byte[] length = new byte[2];
                    bis.read(length, 0, 2);
                    int lenInt = byteArraytoInt(length);
                    int datalen = lenInt;
                    byte[] dataRead = new byte[datalen];
                    bis.read(dataRead, 0, datalen);

                    // Types 0 and 1 are raw key bytes. Types 2 and 3 are certificate ids read as
                    // strings in the default charset. Any other type is skipped, but its value
                    // bytes have already been consumed, so parsing stays aligned.
                    switch (tLtype) {
                        case 0:
                            deviceCertData.setConfidentialityKey(dataRead);
                            break;
                        case 1:
                            deviceCertData.setIntegrityKey(dataRead);
                            break;
                        case 2:
                            deviceCertData
                                    .setVisaIntegrityCertId(new String(dataRead));
                            break;
                        case 3:
                            deviceCertData
                                    .setVisaConfidentialityCertId(new String(dataRead));
                            break;

                        default:
                            break;
                    }
                }

            } catch (Throwable e) {
                if (bis != null) {
                    try {
                        bis.close();
                    } catch (IOException io) {
                        // Swallowing the ioexception
                        Log.e(TAG, decodeString(199, 892, encodedStrings[315]));
                    }
                }
                throw e;
            }

            // The normal path closes the stream the same way before returning the parsed data.
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException io) {
                    // Swallowing the ioexception
                    Log.e(TAG, decodeString(199, 892, encodedStrings[315]));
                }
            }
            return deviceCertData;
        }
        throw new IllegalArgumentException(decodeString(196, encodedStrings[563], encodedStrings[315]));
	}

	/**
	 * Reads two bytes as an unsigned low-byte-first number from 0 to 65535. For example, {0x2C,
	 * 0x01} is swapped to {0x01, 0x2C}, written as the hex text "012c", and parsed base 16 as 300.
	 */
	private int byteArraytoInt(byte[] byteArray) {

		byte[] data = new byte[2];

		data[1] = byteArray[0];
		data[0] = byteArray[1];

		int i = Integer.parseInt(new String(Hex.encode(data)), 16);

		return i;
	}

	private TokenKey storeProvisionedToken(ProvisionResponse provisionResponse, String vPanEnrollmentId)
			throws TokenInvalidException {
		// A null response gives a null key. The decoded string is built here but not used.
		if (provisionResponse == null) {
			decodeString(175, 958, decodeKey << 1);
			return null;
		}
		// The token limits are encrypted with the STORAGE key. The key info and the encrypted
		// token info from the server are each unwrapped by the provider before they are stored.
		byte[] secureTokenInfo = getSecureTokenInfoEncryptedBytes(provisionResponse);
		TokenInfo tokenInfo = provisionResponse.getTokenInfo();
		String encKeyInfo = tokenInfo.getHceData().getDynParams().getEncKeyInfo();
		byte[] encKeyInfoBytes = cryptoServiceProvider
				.unwrapServerData(encKeyInfo.getBytes());
		byte[] encTokenInfoBytes = cryptoServiceProvider
				.unwrapServerData(tokenInfo.getEncTokenInfo().getBytes());

		KeyBundle keyBundle = new KeyBundle();
		// The unwrapped key info goes in the bundle's first slot and the token info in the fourth.
		// Code that reads the bundle back must use the same slots.
		keyBundle.setFirstBytes(encKeyInfoBytes);
		keyBundle.setFourthBytes(encTokenInfoBytes);

		// The two schedulers are started after every successful save, so replenishment and status
		// checks begin with the first provisioned token.
		TokenKey tokenKey = tokenDao.saveToken(provisionResponse, secureTokenInfo, keyBundle, vPanEnrollmentId);
		SchedulerUtil.setupReplenishmentScheduler();
		SchedulerUtil.setupCheckStatusScheduler();
		return tokenKey;

	}

	private byte[] getSecureTokenInfoEncryptedBytes(ProvisionResponse provisionResponse) {

		if (provisionResponse == null) {
			decodeString(175, 958, decodeKey << 1);
			return null;
		}
		// Builds TokenLimits from the provisioning response, turns it into bytes, and encrypts
		// those bytes with the STORAGE key before they are stored with the token.
		TokenLimits maxPaymentLimitInfo = new TokenLimits(provisionResponse);
		byte[] secureTokenInfo = maxPaymentLimitInfo.toBytes();
		secureTokenInfo = cryptoServiceProvider.encrypt(secureTokenInfo, CryptoKeys.STORAGE);
		return secureTokenInfo;
	}

    @Override
    public void replenishToken(TokenKey tokenKey,
                          ResponseCallback responseCallback) throws TokenInvalidException {
        // Null assertion: the stored SDK assertion is used.
        replenishToken(tokenKey, null, responseCallback);
    }

	@Override
    public void replenishToken(TokenKey tokenKey, String assertion,
                          ResponseCallback responseCallback) throws TokenInvalidException {
        // Replenishment uses the SDK assertion, not the MA assertion. If neither is passed nor
        // stored, getAssertion throws before ReplenishToken is called.
        ReplenishToken replenishment = new ReplenishToken(ContextHelper
				.getApplicationContext(), tokenDao);
		replenishment.replenishToken(tokenKey, getSDKAssertion(assertion), responseCallback);
	}

	/**
	 * Returns the TokenData for representation or null if no token data is
	 * found.
	 * 
	 * @param tokenKey
	 *            The key for the token.
	 * @return The TokenData instance for this token.
	 */
	@Override
	public TokenData getTokenData(TokenKey tokenKey) {
		// Only the key is checked here. A valid key with no stored token returns null instead of
		// throwing.
		if (tokenKey == null || tokenKey.getTokenId() <= 0) {
			throw new TokenKeyInvalidException(
					SDKErrorType.TOKEN_KEY_INVALID.getMessage());
		}
		return tokenDao.getTokenData(tokenKey);
	}
    private void confirmProvision(String assertion, final ProvisionResponse provisionResponse,
                                  final String vPanEnrollmentID, final ResponseCallback responseCallback) {
        // The acknowledgment carries the api value from the response's dynamic parameters and
        // always reports SUCCESS, since it is sent only after a successful provisioning response.
        ProvisionAckRequest ack = new ProvisionAckRequest();
        ack.setApi(provisionResponse.getTokenInfo().getHceData().getDynParams().getApi());
        ack.setProvisioningStatus(ProvisioningStatus.SUCCESS.toString());
        CommonService commonService = RestAdapterManager.getInstance().getCommonService();
        String apiKey = settingsDao.getIdStore().get(IdStore.API_KEY);
        commonService.confirmProvision(assertion, provisionResponse.getVProvisionedTokenID(), apiKey, ack,
            new Callback<Void>() {
                @Override
                public void success(Void v, retrofit.client.Response response) {
                    Map<String, String> headerMap = getResponseHeaders(response.getHeaders());
                    createGenericResponse(response.getStatus(), response.getReason(), headerMap);
                TokenKey tokenKey = null;
                try {
                    // The token is saved and the schedulers are started only once the server has
                    // accepted the acknowledgment. A TokenInvalidException is reported as
                    // TOKEN_KEY_INVALID with REPLENISH_ERROR.
                    tokenKey = storeProvisionedToken(provisionResponse, vPanEnrollmentID);
                    ProvisionTokenResponse data = new ProvisionTokenResponse(tokenKey);
                    responseCallback.onSuccess(data);

                } catch (TokenInvalidException tInvEx) {
                    responseCallback.onError(CBPErrorFactory.tokenError(SDKErrorType.TOKEN_KEY_INVALID,
                            ReasonCode.REPLENISH_ERROR));
                }

                }

                @Override
                public void failure(RetrofitError retrofitError) {


                    // If the acknowledgment fails, nothing is stored locally, even though the
                    // server already returned a provisioned token.
                    responseCallback.onError(CBPErrorFactory.error(retrofitError));
                }
            });

    }

	/**
	 * Saves the MA assertion in encrypted form.
	 * 
	 * @param maAssertion
	 *            The assertion
	 * @throws InvalidAssertionException
	 *             if the assertion is null or blank.
	 */
	@Override
	public boolean setMAAssertion(String maAssertion) {

		// Rejects null and whitespace-only assertions before any encryption, so an invalid value
		// never replaces the stored one.
		if (maAssertion == null || maAssertion.trim().equals("")) {
			throw new InvalidAssertionException(decodeString(170, 643, encodedStrings[409]));
		}
        byte[] encAssertion;
		// Encrypts with the STORAGE key when CipherSelector picks the service provider, and with
		// CryptoCipher.encryptData otherwise. getAssertion decrypts with the matching path, so the
		// selector must give the same answer when the value is read back.
		if (CipherSelector.useServiceProvider()) {
			encAssertion = cryptoServiceProvider.encrypt(maAssertion.getBytes(StandardCharsets.UTF_8),
                    CryptoKeys.STORAGE);
		} else {
			CryptoCipher c = (CryptoCipher) cryptoServiceProvider;
			encAssertion = c.encryptData(maAssertion.getBytes(StandardCharsets.UTF_8));
		}
		return settingsDao.saveAssertion(encAssertion, AssertionType.MA);
	}

    @Override
	public boolean setSDKAssertion(String sdkAssertion){
        // Same rules as setMAAssertion, but the value is stored under the SDK assertion type.
        if (sdkAssertion == null || sdkAssertion.trim().equals("")) {

            throw new InvalidAssertionException(decodeString(169, 328, encodedStrings[409]));
        }
        byte[] encAssertion;
        if (CipherSelector.useServiceProvider()) {
            encAssertion = cryptoServiceProvider.encrypt(sdkAssertion.getBytes(StandardCharsets.UTF_8), CryptoKeys.STORAGE);
        } else {
            CryptoCipher c = (CryptoCipher) cryptoServiceProvider;
            encAssertion = c.encryptData(sdkAssertion.getBytes(StandardCharsets.UTF_8));
        }
        return settingsDao.saveAssertion(encAssertion, AssertionType.SDK);
	}

	/**
	 * A missing stored value throws InvalidAssertionException, with the assertion type appended to
	 * the message. The bytes are decrypted with the path that CipherSelector picks, and the plain
	 * text is decoded as UTF-8, the same charset used when it was saved.
	 */
	private String getAssertion(AssertionType assertionType) {
		byte[] encAssertionByte = settingsDao.getAssertion(assertionType);

		if (encAssertionByte == null) {
			throw new InvalidAssertionException(
                    decodeString(197, 769, encodedStrings[409]) + assertionType.toString());
		}

		Log.d(TAG, decodeString(136 | decodeKey, 365, 91) + new String(encAssertionByte));

        byte[] assertionByte;
        if (CipherSelector.useServiceProvider()) {
            assertionByte = cryptoServiceProvider.decrypt(encAssertionByte, CryptoKeys.STORAGE);
        } else {
            CryptoCipher c = (CryptoCipher) cryptoServiceProvider;
            assertionByte = c.decryptData(encAssertionByte);
        }

		Log.d(TAG,
                decodeString(136 | decodeKey, 778, 90));

		return new String(assertionByte, StandardCharsets.UTF_8);
	}

	/**
	 * Any non-null assertion from the caller is used as is, even an empty one. Only null falls
	 * back to the stored MA assertion, which throws if none is saved.
	 */
	private String getMAAssertion(String assertion) {

		if (assertion != null) {
			return assertion;
		}
			return getAssertion(AssertionType.MA);
	}

    /**
     * Same rule for the SDK assertion: any non-null value is used as is, and null reads the stored
     * SDK assertion.
     */
    private String getSDKAssertion(String assertion) {
        if (assertion != null) {
            return assertion;
        }
        return getAssertion(AssertionType.SDK);
    }

	@Override
	@Deprecated
	public DeviceData getDeviceData() {
		// Returns a newly built DeviceData on each call and reads nothing from storage.
		return new DeviceData();
	}

	@Override
	public DeviceInfo getDeviceInfo(String deviceId) {
		DeviceInfo deviceInfo = new DeviceInfo();
		// Uses appContext from the base class, whereas createEnrollDeviceRequest uses
		// ContextHelper's application context.
		deviceInfo.init(appContext, deviceId);
		return deviceInfo;
	}

	/**
	 * Saves the given identifiers and the deviceId. Both the deviceId and the
	 * clientWalletAccountID must be 24 characters long; an exception is thrown
	 * otherwise or if a deviceId is already stored.
	 * 
	 * @param idStore
	 *            The map of required Ids
	 */
	@Override
	public void setIdStore(HashMap<IdStore, String> idStore) throws DeviceIDValidationException, ClientWalletAccountIDException {
		// Removes the device id from the caller's map, then saves the remaining ids before any
		// check runs. So the other ids are stored even when this method throws afterwards.
		String deviceId = idStore.remove(IdStore.DEVICE_ID);

		settingsDao.saveIdStore(idStore);

		// Checks run in this order: device id length, then wallet account id length, then whether
		// a device id is already stored. For example, a 24-character device id with a 20-character
		// wallet id throws ClientWalletAccountIDException and stores no device id.
		if (deviceId != null && deviceId.length() == 24) {
			String walletAccountId = idStore.get(IdStore.CLIENT_WALLET_ACCOUNT_ID);
			if (walletAccountId != null && walletAccountId.length() == 24) {
				// A device id can be stored only once; a second call with a valid id throws
				// instead of replacing it.
				if (settingsDao.isDeviceIdStored()) {
					throw new DeviceIDValidationException(
							decodeString(132 | decodeKey, 679, - encodedStrings[538]));
				}
				settingsDao.saveDeviceId(deviceId);
			} else {
				throw new ClientWalletAccountIDException(decodeString(150, 223, encodedStrings[409]));
			}
		} else {
			throw new DeviceIDValidationException(decodeString(166, 702, - encodedStrings[538]));
		}
	}
}
