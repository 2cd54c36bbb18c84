/*
 * Retrofit 1 interface declaring the REST calls to enroll a PAN and a device, provision a token,
 * confirm provisioning and replenishment, change a token's state and read its status.
 * RestAdapterManager builds the proxy for it and resolves each relative path against its endpoint.
 * Every method sends oAuth2Token as the Authorization header and apiKey as a query parameter,
 * returns void, and reports the parsed body or the error through its Callback. Enrollment and
 * provisioning are keyed by client, device and PAN-enrollment IDs, but every later call is keyed
 * by vProvisionedTokenID, so a caller needs that ID first.
 */
package com.pelvinex.cbp.sdk.api;

import static com.pelvinex.cbp.sdk.api.RestConstants.ACCEPT_JSON;
import static com.pelvinex.cbp.sdk.api.RestConstants.CONTENT_TYPE_JSON;

import com.pelvinex.cbp.external.aam.ReplenishAckRequest;
import com.pelvinex.cbp.external.aam.ReplenishRequest;
import com.pelvinex.cbp.external.aam.ReplenishResponse;
import com.pelvinex.cbp.external.common.EnrollDeviceRequest;
import com.pelvinex.cbp.external.common.EnrollPanResponse;
import com.pelvinex.cbp.external.enp.EnrollDeviceResponse;
import com.pelvinex.cbp.external.enp.EnrollPanRequest;
import com.pelvinex.cbp.external.enp.ProvisionAckRequest;
import com.pelvinex.cbp.external.enp.ProvisionRequestWithEnrollId;
import com.pelvinex.cbp.external.enp.ProvisionResponse;
import com.pelvinex.cbp.external.lcm.LcmTokenRequest;
import com.pelvinex.cbp.sdk.facade.data.CheckStatusResponse;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;

public interface CommonService {

	public static final String BASE_PATH = "/vts";
	
	// Enroll PAN with PAN
	static final String ENROLL_PAN_WITH_PAN = "/vts/panEnrollments";
	// Enroll Device
	static final String ENROLL_DEVICE = "/vts/clients/{vClientID}/devices/{clientDeviceID}";
	// Provision Token for PAN ENROLLMENT ID
    static final String PROVISION_TOKEN_PAN_ENROLL_ID = "/vts/panEnrollments/{vPanEnrollmentID}/provisionedTokens";
	// Resume Token
    static final String TOKEN_RESUME = "/vts/provisionedTokens/{vProvisionedTokenID}/resume";
	// Suspend Token
    static final String TOKEN_SUSPEND = "/vts/provisionedTokens/{vProvisionedTokenID}/suspend";
	// Delete Token
    static final String TOKEN_DELETE = "/vts/provisionedTokens/{vProvisionedTokenID}/delete";
	// Confirm Provision
    static final String CONFIRM_PROVISION = "/vts/provisionedTokens/{vProvisionedTokenID}/confirmProvisioning";
	// Confirm Replenish
    static final String CONFIRM_REPLENISH = "/vts/provisionedTokens/{vProvisionedTokenID}/confirmReplenishment";
	// Replenish
    static final String REPLENISH = "/vts/provisionedTokens/{vProvisionedTokenID}/replenish";
	// Status Check
    static final String RETRIEVE_TOKEN_STATUS = "/vts/provisionedTokens/{vProvisionedTokenID}";
    
	/**
	 * This call declares no fixed Accept or Content-Type header. The Authorization value is sent
	 * exactly as given, so any scheme prefix must already be in oAuth2Token.
	 */
	@POST (ENROLL_PAN_WITH_PAN)
	public void enrollPanWithPan (@Header("Authorization") String oAuth2Token, 
									@Body EnrollPanRequest request, 
									@Query ("apiKey") String apiKey, 
									Callback<EnrollPanResponse> cb);
    
	@Headers({ACCEPT_JSON, CONTENT_TYPE_JSON})
	@PUT (ENROLL_DEVICE)
	public void enrollDevice (@Header("Authorization") String oAuth2Token,
									@Path("vClientID") String vClientID,
									@Path("clientDeviceID") String clientDeviceID, 
									@Query ("apiKey") String apiKey, 
									@Body EnrollDeviceRequest request, 
									Callback<EnrollDeviceResponse> cb);
    
	/**
	 * The request body is serialized to JSON by the adapter's default converter. The
	 * ProvisionResponse body is parsed into the callback.
	 */
	@Headers({ACCEPT_JSON, CONTENT_TYPE_JSON})
	@POST (PROVISION_TOKEN_PAN_ENROLL_ID)
	public void provisionTokenWithPanData (@Header("Authorization") String oAuth2Token,
											@Path("vPanEnrollmentID") String vPanEnrollmentID, 
											@Query ("apiKey") String apiKey, 
											@Body ProvisionRequestWithEnrollId provisionRequest, 
											Callback<ProvisionResponse> cb);

	/**
	 * Resume, suspend and delete share one shape: a PUT with an LcmTokenRequest body to a
	 * per-token action path. They use Callback<Void> because only success or failure is reported,
	 * not a body.
	 */
	@Headers({ACCEPT_JSON, CONTENT_TYPE_JSON})
	@PUT (TOKEN_RESUME)
	public void resumeToken (@Header("Authorization") String oAuth2Token, 
							@Path("vProvisionedTokenID") String vProvisionedTokenID, 
							@Query ("apiKey") String apiKey, 
							@Body LcmTokenRequest tokenRequest, 
							Callback<Void> cb);
    
	@Headers({ACCEPT_JSON, CONTENT_TYPE_JSON})
	@PUT (TOKEN_SUSPEND)
	public void suspendToken (@Header("Authorization") String oAuth2Token, 
							@Path("vProvisionedTokenID") String vProvisionedTokenID, 
							@Query ("apiKey") String apiKey, 
							@Body LcmTokenRequest tokenRequest, 
							Callback<Void> cb);
    
	/**
	 * Delete is sent as a PUT to a /delete action path, not as an HTTP DELETE, so it can carry a
	 * body.
	 */
	@Headers({ACCEPT_JSON, CONTENT_TYPE_JSON})
	@PUT (TOKEN_DELETE)
	public void deleteToken (@Header("Authorization") String oAuth2Token, 
								@Path("vProvisionedTokenID") String vProvisionedTokenID, 
								@Query ("apiKey") String apiKey, 
								@Body LcmTokenRequest tokenRequest, 
								Callback<Void> cb);
    
	@Headers({ACCEPT_JSON, CONTENT_TYPE_JSON})
	@PUT (CONFIRM_PROVISION)
	public void confirmProvision (@Header("Authorization") String oAuth2Token, 
									@Path("vProvisionedTokenID") String vProvisionedTokenID, 
									@Query ("apiKey") String apiKey, 
									@Body ProvisionAckRequest provisionAckRequest, 
									Callback<Void> cb);
    
    @Headers({ACCEPT_JSON, CONTENT_TYPE_JSON})
	@POST (REPLENISH)
	public void replenish (@Header("Authorization") String oAuth2Token,
							@Path("vProvisionedTokenID") String vProvisionedTokenID, 
							@Body ReplenishRequest replenishRequest, 
							@Query ("apiKey") String apiKey, 
							Callback<ReplenishResponse> cb);
    
	/**
	 * Same parameter order as replenish, with the body before apiKey. No response body is
	 * expected.
	 */
	@Headers({ACCEPT_JSON, CONTENT_TYPE_JSON})
	@PUT (CONFIRM_REPLENISH)
	public void confirmReplenish (@Header("Authorization") String oAuth2Token, 
									@Path("vProvisionedTokenID") String vProvisionedTokenID, 
									@Body ReplenishAckRequest replenishAckRequest, 
									@Query ("apiKey") String apiKey, 
									Callback<Void> cb);
    
	/**
	 * A GET with no body. The status arrives parsed as CheckStatusResponse in the callback.
	 */
	@Headers({ACCEPT_JSON, CONTENT_TYPE_JSON})
	@GET (RETRIEVE_TOKEN_STATUS)
	public void retrieveTokenStatus (@Header("Authorization") String oAuth2Token, 
									 @Path("vProvisionedTokenID") String vProvisionedTokenID, 
									 @Query ("apiKey") String apiKey, 
									 Callback<CheckStatusResponse> checkStatusResponseCallback);

    
}
