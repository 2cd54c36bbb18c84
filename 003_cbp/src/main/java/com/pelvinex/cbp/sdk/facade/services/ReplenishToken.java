/*
 * Runs a two-step token replenishment over the common REST service. The facade stores the first
 * call's answer, and only when that store succeeds is the second, confirming call sent. Both calls
 * share the assertion, the provisioned-token id and the API key, which are read once before
 * anything is sent. Every outcome that is reported (a network failure, an answer that could not be
 * stored, or a TokenInvalidException thrown inside the callback) reaches the caller through the
 * response callback.
 */
package com.pelvinex.cbp.sdk.facade.services;

import android.content.Context;

import com.pelvinex.cbp.external.aam.ReplenishResponse;
import com.pelvinex.cbp.sdk.api.CommonService;
import com.pelvinex.cbp.sdk.api.RestAdapterManager;
import com.pelvinex.cbp.sdk.database.SqliteSettingsStore;
import com.pelvinex.cbp.sdk.database.TokenRepository;
import com.pelvinex.cbp.sdk.facade.VisaPaymentSDK;
import com.pelvinex.cbp.sdk.facade.VisaPaymentSDKImpl;
import com.pelvinex.cbp.sdk.facade.callbacks.ResponseCallback;
import com.pelvinex.cbp.sdk.facade.data.IdStore;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;
import com.pelvinex.cbp.sdk.facade.error.CBPErrorFactory;
import com.pelvinex.cbp.sdk.facade.error.ReasonCode;
import com.pelvinex.cbp.sdk.facade.error.SDKErrorType;
import com.pelvinex.cbp.sdk.facade.exception.TokenInvalidException;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Replenishes one token over REST: sends the replenish request the facade builds, lets the facade
 * store the keys and parameters of the answer, then confirms the replenishment to the server with
 * the facade's acknowledgement request. The SDK must be initialized.
 */
public class ReplenishToken {

    private static final String TAG = ReplenishToken.class.getSimpleName();

    /**
     * Kept for each call: a new settings store is built from this context on every replenish.
     */
    private final Context context;
    private final TokenRepository tokenDao;

    /**
     * @param context  application context, for the settings store
     * @param tokenDao store of the tokens, for the provisioned-token id
     */
    public ReplenishToken(Context context, TokenRepository tokenDao) {
        this.context = context;
        this.tokenDao = tokenDao;
    }

    /**
     * Runs the replenish call and, once its answer is stored, the confirm-replenish call. The
     * callback gets null on success of both, or the error: the server's (CBPErrorFactory) or
     * TOKEN_KEY_INVALID when the answer could not be stored, in which case nothing is confirmed.
     *
     * @param tokenKey         key of the token
     * @param assertion        Authorization value of both calls
     * @param responseCallback receives the outcome
     * @throws TokenInvalidException when no replenish request can be built for the token
     */
    public void replenishToken(final TokenKey tokenKey, final String assertion, final ResponseCallback responseCallback)
            throws TokenInvalidException {
        // Looked up once and captured by both anonymous callbacks, so the answer is processed and
        // the acknowledgement is built on the same facade instance.
        final VisaPaymentSDK sdk = VisaPaymentSDKImpl.getInstance();
        // Read once and reused by the confirm call, so both calls address the same provisioned
        // token.
        final String provisionedTokenId = tokenDao.getTokenData(tokenKey).getVProvisionedTokenID();
        // A new settings store reads the API key from the stored id set on each call, and the key
        // goes with both requests.
        final String apiKey = new SqliteSettingsStore(context).loadIdStore().get(IdStore.API_KEY);
        // Shared by the two calls; the confirm call is issued from inside the first call's success
        // callback.
        final CommonService commonService = RestAdapterManager.getInstance().getCommonService();

        // constructReplenishRequest runs before the request is queued, because arguments are
        // evaluated first. A TokenInvalidException from it therefore reaches this method's caller
        // directly, not the callback.
        commonService.replenish(assertion, provisionedTokenId, sdk.constructReplenishRequest(tokenKey), apiKey,
                new Callback<ReplenishResponse>() {

                    @Override
                    public void success(ReplenishResponse replenishResponse, Response response) {
                        try {
                            // A false result means the facade did not store the new token info.
                            // Returning early keeps the server from being told of a replenishment
                            // the device never applied.
                            if (!sdk.processReplenishmentResponse(tokenKey, replenishResponse.getTokenInfo())) {
                                responseCallback.onError(CBPErrorFactory.tokenError(SDKErrorType.TOKEN_KEY_INVALID,
                                        ReasonCode.SDK_EXCEPTION));
                                return;
                            }
                            // Sent only after the answer is stored. The acknowledgement is built
                            // inside the try, so a TokenInvalidException from building it is
                            // caught below and reported as TOKEN_KEY_INVALID.
                            commonService.confirmReplenish(assertion, provisionedTokenId,
                                    sdk.constructReplenishAcknowledgementRequest(tokenKey), apiKey, new Callback<Void>() {

                                        @Override
                                        public void success(Void nothing, Response response) {
                                            // Success carries no payload: the caller gets null
                                            // only after both calls have succeeded.
                                            responseCallback.onSuccess(null);
                                        }

                                        @Override
                                        public void failure(RetrofitError error) {
                                            // The answer is already stored locally when this
                                            // fails, so the token holds the new data although the
                                            // server got no confirmation.
                                            responseCallback.onError(CBPErrorFactory.error(error));
                                        }
                                    });
                        } catch (TokenInvalidException e) {
                            // Covers a throw from processing the answer or from building the
                            // acknowledgement, and reports it the same way as a false result.
                            responseCallback.onError(CBPErrorFactory.tokenError(SDKErrorType.TOKEN_KEY_INVALID,
                                    ReasonCode.SDK_EXCEPTION));
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // The first call failed, so nothing was stored and no confirm call is
                        // made; CBPErrorFactory turns the Retrofit error into the SDK error.
                        responseCallback.onError(CBPErrorFactory.error(error));
                    }
                });
    }
}
