/*
 * Asks the server for a token's status and brings the local record into line with the answer.
 * checkStatus sends the request asynchronously. When the returned status differs from the stored
 * one, it calls updateTokenStatus and, if that succeeds, sends a token-updated notification before
 * reporting success. updateTokenStatus deletes the token for DELETED or NOT_FOUND and deselects it
 * if it was the selected card. Otherwise it stores the new label and, for an ACTIVE token whose
 * LUK status is OBSOLETE, starts a replenishment intent for that key. The constructor must run
 * first, because it sets up the settings store and initializes the SDK environment.
 */
package com.pelvinex.cbp.sdk.facade.services;

import android.content.Context;
import android.content.Intent;

import com.pelvinex.cbp.crypto.CryptoProvider;
import com.pelvinex.cbp.external.common.GenericResponse;
import com.pelvinex.cbp.external.common.TokenInfo;
import com.pelvinex.cbp.sdk.Log;
import com.pelvinex.cbp.sdk.api.RestAdapterManager;
import com.pelvinex.cbp.sdk.database.SqliteSettingsStore;
import com.pelvinex.cbp.sdk.database.SettingsStore;
import com.pelvinex.cbp.sdk.database.TokenRepository;
import com.pelvinex.cbp.sdk.facade.data.TokenData;
import com.pelvinex.cbp.sdk.crypto.CryptoApi;
import com.pelvinex.cbp.sdk.facade.VisaPaymentSDKImpl;
import com.pelvinex.cbp.sdk.facade.callbacks.ResponseCallback;
import com.pelvinex.cbp.sdk.facade.data.CheckStatusResponse;
import com.pelvinex.cbp.sdk.facade.data.IdStore;
import com.pelvinex.cbp.sdk.facade.data.NotificationAction;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;
import com.pelvinex.cbp.sdk.facade.data.TokenStatus;
import com.pelvinex.cbp.sdk.facade.environment.Environment;
import com.pelvinex.cbp.sdk.facade.error.CBPErrorFactory;
import com.pelvinex.cbp.sdk.facade.error.SDKErrorType;
import com.pelvinex.cbp.sdk.facade.exception.TokenKeyInvalidException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;

public class RetrieveTokenStatus {

    protected TokenRepository tokenDao;
    protected Environment environment;
    protected SettingsStore settingsDao;
    protected Context context;

    public static final String TAG = RetrieveTokenStatus.class.getSimpleName();
    /**
     * Static and public, so each new instance replaces the provider for every user of this field.
     */
    public static CryptoApi cryptoServiceProvider;
    /**
     * Byte table read by getIntCamId for the replenishment intent and the log messages.
     */
    private static final byte[] encodedBytes = new byte[]{23, -60, -95, -70, 0, -20, -2, 0, 12, -2, -15, 13, -11, -78, 83, -7, -14, -5, 17, -17, -71, 82, -7, -6, -8, 7, -80, 81, -1, -21, 17, -1, -4, -85, 85, -16, 9, -14, -74, 82, -7, -6, -8, 7, -80, 39, -7, -12, -28, 10, -4, -65, 70, -15, 8, -20, -53, 51, -3, 12, -68, 49, 0, 15, -13, 4, -3, -66, 34, -15, 9, -6, -9, 7, -7, 8, -13, -7, -6, -8, 7, 3, -15, 83, -9, 3, 0, -20, -2, 0, 12, -2, -15, 13, -11, -77, -2, -3, 83, -7, -14, -5, 17, -17, -71, 82, -7, -6, -8, 7, -80, 81, -1, -21, 17, -1, -4, -85, 85, -16, 9, -14, -74, 82, -7, -6, -8, 7, -80, 39, -7, -12, -28};
    private static int decodeSeed = 83;

    /**
     * Constructor method.
     *
     * @param context  Dependency with application context.
     * @param tokenDao Dependency with token DB.
     */
    public RetrieveTokenStatus(Context context, TokenRepository tokenDao) {
        this.context = context;
        this.tokenDao = tokenDao;
        // Must run before any call, because settingsDao is created here and checkStatus reads the
        // API key from it.
        initializeSdk(context);
        cryptoServiceProvider = CryptoProvider.getInstance(this.context);
    }

    /**
     * Creates the settings store and initializes {@link VisaPaymentSDKImpl} for the stored environment.
     *
     * @param context Dependency with application context.
     */
    private void initializeSdk(Context context) {
        settingsDao = new SqliteSettingsStore(context.getApplicationContext());
        // The settings store keeps no environment, so the one the SDK was initialized with is kept.
        environment = VisaPaymentSDKImpl.environment;
        VisaPaymentSDKImpl.initialize(context, environment);
    }

    /**
     * Retrieve Token Status endpoint call.
     *
     * @param tokenKey         key of the token.
     * @param tag              first argument of the status request.
     * @param responseCallback Service callback to inform client of the outcome of the operation.
     */
    public void checkStatus(final TokenKey tokenKey, String tag, final ResponseCallback responseCallback) {

        TokenData tokenDetails = tokenDao.getTokenData(tokenKey);

        // The provisioned token id is sent as the token number.
        final String tokenNumber = tokenDetails.getVProvisionedTokenID();
        // The server's status is compared against the stored one, and a difference triggers a
        // local update.
        final String previousTokenStatus = tokenDetails.getTokenStatus();
        // The request is asynchronous, so checkStatus returns at once and the outcome arrives
        // through exactly one of the callback methods below.
        RestAdapterManager.getInstance().getCommonService().retrieveTokenStatus(
                tag,
                tokenNumber,
                settingsDao.loadIdStore().get(IdStore.API_KEY),
                new Callback<CheckStatusResponse>() {

                    private static final byte[] callbackBytes = new byte[]{45, 124, -104, 110, -9, 5, 66, -69, 16, -7, 21, 54, -50, 4, -11, 69, -48,
                            1, -14, 14, -3, 4, 67, -37, 16, -7, 21, -27, 15, 18, -4, -17, 20, 2, -2, 14, 6, 0, 9, 5, -16, 14,
                            -3, 4, -14, 33, 1, -14, 14, -3, 4, -9, 5, 66, -69, 16, -7, 21, 54, -50, 4, -11, 69, -48, 1, -14, 14,
                            -3, 4, 67, -37, 16, -7, 21, -27, 15, 18, -4, -17, 20, 2, -2, 14, 6, 0, 9, 5, -16, 14, -3, 4, 8, 7,
                            9, -6, -14, 23, 9, -17};
                    private static int callbackSeed = 29;

                    @Override
                    public void success(CheckStatusResponse checkStatusResponse, Response response) {
                        // Headers are copied into a map. If a name repeats, the later value
                        // replaces the earlier one.
                        Map<String, String> headers = getResponseHeaders(response.getHeaders());
                        GenericResponse genericResponse = createGenericResponse(
                                response.getStatus(),
                                response.getReason(),
                                headers);

                        TokenInfo tokenInfo = checkStatusResponse.getTokenInfo();

                        // If the status is unchanged, nothing is written locally and success is
                        // reported with the wrapped HTTP status, reason and headers.
                        if (!tokenInfo.getTokenStatus().equals(previousTokenStatus)) {
                            if (!updateTokenStatus(tokenKey, tokenInfo)) {
                                // A failed local update ends with onError and returns, so the
                                // caller never receives both callbacks.
                                responseCallback.onError(CBPErrorFactory.error(null));
                                return;
                            } else {
                                // Notify that the token status changed
                                Intent tokenStatusReceiver = new Intent(decodeCallbackString(callbackBytes[37], callbackBytes[37] | 0x28, callbackBytes[92]).intern());
                                // The notification carries the token-updated action code and the
                                // key, and setPackage keeps it inside this app.
                                tokenStatusReceiver.putExtra(decodeCallbackString(callbackBytes[37], callbackBytes[37] | 0x57, callbackBytes[37]).intern(), NotificationAction.ACTION_TOKEN_UPDATED.getCode());
                                tokenStatusReceiver.putExtra(decodeCallbackString(callbackBytes[17], callbackBytes[37], callbackBytes[37] | 0x27).intern(), tokenKey);
                                tokenStatusReceiver.setPackage(context.getPackageName());
                                context.startService(tokenStatusReceiver);
                            }
                        }

                        responseCallback.onSuccess(genericResponse);
                    }

                    public void failure(RetrofitError error) {
                        // Transport and HTTP errors reach the caller through CBPErrorFactory
                        // without any local change.
                        responseCallback.onError(CBPErrorFactory.error(error));
                    }

                    // Decodes a string from callbackBytes
                    private static String decodeCallbackString(int beta, int gama, int bravo) {
                        byte[] out = new byte[48 - bravo];
                        int last = out.length - 1;
                        int value = 99 - beta * 15;
                        byte[] source = callbackBytes;
                        int index = 91 - gama;
                        int pos = 0;
                        while (true) {
                            out[pos] = (byte) value;
                            if (pos == last) {
                                return new String(out, 0);
                            }
                            pos++;
                            value = value - source[index] + 3;
                            index++;
                        }
                    }

                });
    }

    /**
     * This method updates the status in local repository and check for replenishment if needed.
     *
     * @param tokenKey  key of the token.
     * @param tokenInfo token info holding the new status.
     * @return true if the local update succeeded.
     */
    public boolean updateTokenStatus(TokenKey tokenKey, TokenInfo tokenInfo) {
        // A null key, an id of zero or below, or a key with no stored data is rejected with an
        // exception instead of a false return. This includes the -1 key written by deselectCard.
        if (tokenKey == null || tokenKey.getTokenId() <= 0 || tokenDao.getTokenData(tokenKey) == null) {
            throw new TokenKeyInvalidException(SDKErrorType.TOKEN_KEY_INVALID.getMessage());
        }
        boolean operationSuccessful;

        // valueOf throws for a status name that TokenStatus does not define. The catch below turns
        // that, and any other exception, into a false result.
        try {
            // Validates if it's neither DELETED or NOT_FOUND.
            if (TokenStatus.valueOf(tokenInfo.getTokenStatus()) != TokenStatus.DELETED
                    && TokenStatus.valueOf(tokenInfo.getTokenStatus()) != TokenStatus.NOT_FOUND) {
                // Stores the new status locally.
                operationSuccessful = tokenDao.updateLabel(tokenKey, tokenInfo.getTokenStatus());

                // Check for replenishment
                if (tokenInfo.getTokenStatus().equals(TokenStatus.ACTIVE.getValue()) &&
                        isAvailableForReplenishment(tokenInfo.getHceData().getDynParams().getParamsStatus().getLukStatus())) {
                    // The key travels as a one-element list under the extra name built from
                    // encodedBytes, and the intent is limited to this app's package.
                    ArrayList<TokenKey> replenishment = new ArrayList<TokenKey>();
                    replenishment.add(tokenKey);
                    Intent replenishReceiver = new Intent(getIntCamId(45, encodedBytes[0], 54).intern());
                    replenishReceiver.putExtra(getIntCamId(73, 46, encodedBytes[45]).intern(), replenishment);
                    replenishReceiver.setPackage(context.getPackageName());
                    context.startService(replenishReceiver);
                }
            } else {
                // The selected key is read before the delete so it can be compared by id
                // afterwards.
                TokenKey currentTokenKey = settingsDao.getTokenKey();
                // For DELETED or NOT_FOUND, the token is deleted.
                operationSuccessful = tokenDao.deleteToken(tokenKey);
                if (currentTokenKey.getTokenId() == tokenKey.getTokenId()) {
                    // Deselects the card if the removed token is the selected one
                    deselectCard();
                }
            }

        } catch (Exception localException) {
            // Any failure in the branch above is reported only through the return value and the
            // warning log below.
            operationSuccessful = false;
        }

        if (operationSuccessful) {
            Log.info(TAG, getIntCamId(encodedBytes[4], -encodedBytes[23], encodedBytes[52]).intern() + tokenKey);
        } else {
            Log.warn(TAG, getIntCamId(-encodedBytes[13], encodedBytes[4], encodedBytes[4]).intern() + tokenKey);
        }

        return operationSuccessful;
    }

    /**
     * Storing a key with id -1 clears the selection. updateTokenStatus treats that id as invalid.
     */
    protected boolean deselectCard() {
        return settingsDao.insertTokenKey(new TokenKey(-1L));
    }

    /**
     * Retrieve a map of headers from the http response object.
     *
     * @param headerList Headers of the response.
     * @return Header map.
     */
    private Map<String, String> getResponseHeaders(List<Header> headerList) {
        Map<String, String> hm = new HashMap<>();
        for (Header header : headerList) {
            hm.put(header.getName(), header.getValue());
        }
        return hm;
    }

    /**
     * Wraps the HTTP status, reason and headers in a {@link GenericResponse}.
     */
    private GenericResponse createGenericResponse(int status, String message, Map<String, String> headers) {
        GenericResponse gr = new GenericResponse(status, message, headers);
        return gr;
    }

    private boolean isAvailableForReplenishment(String lukStatus) {
        // Returns true only for a non-null LUK status equal to OBSOLETE's value; null gives false.
        if (lukStatus != null && TokenStatus.OBSOLETE.getValue().equals(lukStatus)) {
            return true;
        }
        return false;
    }

    // Decodes a string from encodedBytes
    private static String getIntCamId(int beta, int gama, int bravo) {
        int index = beta + 4;
        int value = bravo + 45;
        byte[] source = encodedBytes;
        byte[] out = new byte[52 - gama];
        int last = out.length - 1;
        int pos = 0;
        while (true) {
            out[pos] = (byte) value;
            if (pos == last) {
                return new String(out, 0);
            }
            pos++;
            value = value + source[index] + 2;
            index++;
        }
    }

}
