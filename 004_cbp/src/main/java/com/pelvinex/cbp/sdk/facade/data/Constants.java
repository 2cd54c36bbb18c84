/*
 * Shared string keys for the SDK: HTTP header and parameter names, intent action and extra names,
 * keystore aliases, file paths under one SDK directory, the database file name, a JSON body
 * template and string flags. Interface fields are implicitly public static final, so users get
 * them as compile-time constants inlined at the point of use.
 */
package com.pelvinex.cbp.sdk.facade.data;

public interface Constants {
    String HEADER_CORRELATION_ID = "X-CORRELATION-ID";
    String CONFIDENTIALITY = "CONFIDENTIALITY";
    String INTEGRITY = "INTEGRITY";
    String DEVICE_ROOT = "DEVICE_ROOT";

    String CLIENT_ID = "vClientID";
    String CLIENT_DEVICE_ID = "clientDeviceID";

    String API_KEY = "apiKey";
    String X_PAY_TOKEN = "Authorization";
    String X_REQUEST_ID = "x-request-id";
    String V_PAN_ENROLLMENT_ID = "vPanEnrollmentID";
    /**
     * V_PROVISIONED_TOKEN_ID and V_PROVISION_TOKEN_ID hold the same value, so either name yields
     * the same key.
     */
    String V_PROVISIONED_TOKEN_ID = "vProvisionedTokenID";
    String V_PROVISION_TOKEN_ID = "vProvisionedTokenID";
    String TOKEN_KEY = "TOKEN_KEY";
    String VISA_SDK_DAR_ALIAS = "VISA_SDK_DAR_ALIAS1";
    String VISA_SDK_SDAR_ALIAS = "VISA_SDK_SDAR_ALIAS1";
    String IS_HARDWARE_KEY_STORE_AVAILABLE = "isHardwareKeyStoreAvailable";
    String VISA_SDK_DAR_FILE = "dar";
    String VISA_SDK_SDAR_FILE = "sdar";
    String TOKEN_STATUS = "TOKEN_STATUS";
    String TOKEN_MESSAGE = "SEND_TRANSACTIONS";

    String VISA_CBP_SDK = "/VisaCBPSDK/";

    String VISA_SDK_NOTIFICATION = "com.pelvinex.cbp.action.VISA_SDK_NOTIFICATION";
    String VISA_SDK_NOTIFICATION_ACTION = "com.pelvinex.cbp.action.VISA_SDK_NOTIFICATION_ACTION";

    /**
     * The action and date keys share one prefix. Any code that matches on these literals breaks if
     * a value changes.
     */
    String ACTION_REPLENISH = "com.pelvinex.cbp.action.REPLENISH";
    String ACTION_ODA_REPLENISH = "com.pelvinex.cbp.action.ODA_REPLENISH";
    String ACTION_CHECK_STATUS = "com.pelvinex.cbp.action.CHECK_STATUS";
    String REPLENISH_ACTION_FAIL_DATE = "com.pelvinex.cbp.action.REPLENISH_ACTION_FAIL_DATE";
    String REPLENISH_ACTION_SUCCESS_DATE = "com.pelvinex.cbp.action.REPLENISH_ACTION_SUCCESS_DATE";
    String CHECK_STATUS_ACTION_FAIL_DATE = "com.pelvinex.cbp.action.CHECK_STATUS_ACTION_FAIL_DATE";
    String REPLENISH_TOKENS_KEY="TOKENS";
    String CHECK_STATUS_TOKENS_KEY="TOKEN_KEY_FOR_CHECK_STATUS";
    String SUPER_USER_ACCESS_EXISTS = "SUPER_USER_ACCESS_EXISTS";

    /**
     * The JSON template has %…% placeholders for card number, name, CVV2, expiry month and year,
     * and billing address. Each placeholder occurs exactly once, so one replacement per
     * placeholder fills the template.
     */
    String PAN_TEMPLATE = "{\n" +
            "  \"paymentInstrument\": {\n" +
            "    \"accountNumber\": \"%ccnum%\",\n" +
            "    \"name\": \"%name%\",\n" +
            "    \"cvv2\": \"%cvv2%\",\n" +
            "    \"expirationDate\": {\n" +
            "      \"month\": \"%exp_month%\",\n" +
            "      \"year\": \"%exp_year%\"\n" +
            "    },\n" +
            "    \"billingAddress\": {\n" +
            "      \"line1\": \"%addr_line1%\",\n" +
            "      \"line2\": \"%addr_line2%\",\n" +
            "      \"city\": \"%addr_city%\",\n" +
            "      \"state\": \"%addr_state%\",\n" +
            "      \"country\": \"%addr_country%\",\n" +
            "      \"postalCode\": \"%addr_pcode%\"\n" +
            "    }\n" +
            "  }\n" +
            "}\n";

    String PREF_NAME = "sdk_pref";
    String INAPP_ECOM = "ECOM";
    String INAPP_RECURRING = "RECURRING";

    /**
     * These paths repeat VISA_CBP_SDK's directory as literal text instead of referencing it, so a
     * change to that constant must be repeated here.
     */
    String DSK_FILE = "/VisaCBPSDK/dsk.dat";
    String DWK_FILE = "/VisaCBPSDK/dwk.dat";
    String ISSUER_ENC_FILE = "/VisaCBPSDK/issuer_enc.dat";
    String ISSUER_SIGN_FILE = "/VisaCBPSDK/issuer_sign.dat";
    String ISSUER_ENC_CERT_FILE = "/VisaCBPSDK/issuer_enc_cert.dat";
    String ISSUER_SIGN_CERT_FILE = "/VisaCBPSDK/issuer_sign_cert.dat";

    String DEVICE_ID_FILE = "/VisaCBPSDK/device_id_file.dat";
    String HOST_ID_FILE = "/VisaCBPSDK/host_id_file.dat";
    String DATABASE_FILE = "cbp_april.db";

    /**
     * TRUE and FALSE are strings for comparing against stored text, not booleans.
     */
    String TRUE="true";
    String FALSE="false";
    String VISA_CDCVMMODE="VISACDCVMMODE";
    String VISA_CDCVMVERIFIED="VISACDCVMVERIFIED";
}
