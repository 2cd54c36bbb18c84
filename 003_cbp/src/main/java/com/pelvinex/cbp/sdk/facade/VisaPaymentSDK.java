/*
 * Declares the SDK's public operations for onboarding, device and PAN enrollment, token
 * provisioning, lifecycle changes, replenishment, card selection, CVM state and APDU processing.
 * Every method that takes a ResponseCallback returns void, so its outcome reaches the caller only
 * through that callback. Each of these callback operations also has an overload that takes an
 * account reference id.
 */
package com.pelvinex.cbp.sdk.facade;

import android.os.Bundle;

import com.pelvinex.cbp.external.common.DeviceInfo;
import com.pelvinex.cbp.external.common.EnrollDeviceCerts;
import com.pelvinex.cbp.external.common.EnrollPanResponse;
import com.pelvinex.cbp.external.common.IssuerCerts;
import com.pelvinex.cbp.external.enp.EnrollPanRequest;
import com.pelvinex.cbp.external.enp.ProvisionRequestWithEnrollId;
import com.pelvinex.cbp.sdk.facade.callbacks.ResponseCallback;
import com.pelvinex.cbp.sdk.facade.data.ApduResponse;
import com.pelvinex.cbp.sdk.facade.data.CvmMode;
import com.pelvinex.cbp.sdk.facade.data.DeviceData;
import com.pelvinex.cbp.sdk.facade.data.IdStore;
import com.pelvinex.cbp.sdk.facade.data.LcmParams;
import com.pelvinex.cbp.sdk.facade.data.TokenData;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;
import com.pelvinex.cbp.sdk.facade.data.TokenStatus;
import com.pelvinex.cbp.sdk.facade.error.CbpError;
import com.pelvinex.cbp.sdk.facade.exception.ClientWalletAccountIDException;
import com.pelvinex.cbp.sdk.facade.exception.DeviceIDValidationException;
import com.pelvinex.cbp.sdk.facade.exception.InvalidAssertionException;
import com.pelvinex.cbp.sdk.facade.exception.TokenInvalidException;

import java.util.HashMap;

public interface VisaPaymentSDK {
    /**
     * This returns nothing and declares no checked exception, so any failure can surface only as
     * an unchecked exception.
     */
    void onBoardDeviceKeys(IssuerCerts issuerCerts);

    /**
     * This method is to support DSK onboarding.
     */
    void onBoardDSK(byte[] dsk);

    /**
     * Both overloads declare InvalidAssertionException, so callers must handle it at call time.
     * The raw ResponseCallback leaves the result types unchecked.
     */
    void enrollDevice(ResponseCallback callback) throws InvalidAssertionException;

    void enrollDevice(String accountRefId, ResponseCallback callback) throws InvalidAssertionException;

    /**
     * Unlike enrollDevice, all four enrollPAN overloads fix the callback to EnrollPanResponse on
     * success and CbpError on failure.
     */
    void enrollPAN(EnrollPanRequest panEnrollmentRequest, ResponseCallback<EnrollPanResponse, CbpError> callback);

    void enrollPAN(boolean step, EnrollPanRequest panEnrollmentRequest, ResponseCallback<EnrollPanResponse, CbpError> callback);

    void enrollPAN(boolean step, EnrollPanRequest panEnrollmentRequest, String accountRefId, ResponseCallback<EnrollPanResponse, CbpError> callback);

    void enrollPAN(EnrollPanRequest panEnrollmentRequest, String accountRefId, ResponseCallback<EnrollPanResponse, CbpError> callback);

    /**
     * The request is paired with an assertion string, and the raw callback leaves the result types
     * unfixed.
     */
    void provisionTokenWithPanEnrollID(final ProvisionRequestWithEnrollId provisionRequestWithEnrollId, String assertion, final ResponseCallback callback);

    void provisionTokenWithPanEnrollID(final ProvisionRequestWithEnrollId provisionRequestWithEnrollId, String assertion,
                                       String accountRefId, final ResponseCallback callback);

    /**
     * Success carries Void, so the callback only signals completion, and errors arrive as
     * CbpError. suspend follows the same shape.
     */
    void resume(LcmParams lcmParams, ResponseCallback<Void, CbpError> callback);

    void resume(LcmParams lcmParams, String accountRefId, ResponseCallback<Void, CbpError> callback);

    void suspend(LcmParams lcmParams, ResponseCallback<Void, CbpError> callback);

    void suspend(LcmParams lcmParams, String accountRefId, ResponseCallback<Void, CbpError> callback);


    /**
     * Unlike resume and suspend, success here carries a Boolean.
     */
    void delete(LcmParams lcmParams, final ResponseCallback<Boolean, CbpError> callback);

    void delete(LcmParams lcmParams, String accountRefId, final ResponseCallback<Boolean, CbpError> callback);

    /**
     * The checked TokenInvalidException lets a bad key be rejected at call time, before any
     * callback runs.
     */
    void replenishToken(TokenKey tokenKey, ResponseCallback callback) throws TokenInvalidException;

    void replenishToken(TokenKey tokenKey, String accountRefId, ResponseCallback callback) throws TokenInvalidException;

    /**
     * This answers synchronously with a boolean instead of a callback, and it may throw
     * TokenInvalidException for the key.
     */
    boolean updateTokenStatus(TokenKey tokenKey, TokenStatus tokenStatus) throws TokenInvalidException;

    /**
     * Use this method to obtain device specific certificate data to be used in device enrolment flow.
     */

    EnrollDeviceCerts getCerts();

    void selectCard(TokenKey tokenKey) throws TokenInvalidException;

    void setCvmVerified(boolean cvmVerified);

    void setCvmVerificationMode(final CvmMode mode);

    /**
     * The ApduResponse is returned directly, and each command byte array comes with a Bundle and
     * the activeSession flag.
     */
    ApduResponse processCommandApdu(byte[] commandApdu, Bundle bundle, boolean activeSession);

    boolean isCvmVerified();

    boolean processTransactionComplete(TokenKey tokenKey);

    /**
     * @return this will return true if tokens exist
     */
    boolean tokensExist();

    /**
     * @return the token key of the selected card
     */
    TokenKey getSelectedCard();

    TokenData getTokenData(final TokenKey tokenKey);


    String getTokenStatus(final TokenKey tokenKey);

    @Deprecated
    DeviceData getDeviceData();

    DeviceInfo getDeviceInfo(String accountReferenceId);

    /**
     * Both assertion setters report through their boolean result and declare no exception.
     */
    boolean setMAAssertion(String maAssertion);

    boolean setSDKAssertion(String sdkAssertion);

    /**
     * This setter, setIdStore and getDeviceId declare checked validation exceptions, which callers
     * must handle.
     */
    void setDeviceId(String value) throws DeviceIDValidationException;

    /**
     * @return deviceID
     */
    String getDeviceId() throws DeviceIDValidationException;

    /**
     * @param value IdStore - consist of Map between different provided ID with there respective type.
     */
    void setIdStore(HashMap<IdStore, String> value) throws DeviceIDValidationException, ClientWalletAccountIDException;
}
