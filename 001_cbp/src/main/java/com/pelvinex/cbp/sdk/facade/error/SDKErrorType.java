/*
 * Defines every SDK error as a constant with its code, the range of codes it covers and a default
 * message. The getMessage overloads build the text shown for a failure from that message plus
 * extra text or a number. Codes are grouped by area in blocks of one hundred: general 1000s, input
 * 1100s, token 1200s, crypto 1300s, version 1400s, files 1500s and reset 1600s.
 */
package com.pelvinex.cbp.sdk.facade.error;

/**
 * The SDK's error types, each with its code and default message. A type covers the codes from
 * {@link #getMin()} to {@link #getMax()}; for most types that is just its own code, while
 * {@link #INVALID_SDK_JAR_OR_SL_VERSION} covers the block 1400..1499 of codes with which the
 * secure library reports a version mismatch. SDK codes start at 1000 so that they never equal an
 * HTTP status code, which server errors carry.
 */
public enum SDKErrorType {
    SDK_NOT_INITIALIZED(1000, "SDK is not initialized"),
    SDK_NOT_USABLE_EXCEPTION(1001, "SDK cannot be used on this device"),
    VISA_SDK_INTERNAL_ERROR(1002, "SDK internal error"),
    UNKNOWN_ERROR(1003, "Unknown error"),
    NETWORK_NOT_AVAILABLE(1004, "Network is not available"),

    INVALID_INPUT_FIELDS(1100, "Invalid input fields"),
    INVALID_INPUT_EXCEPTION_CUSTOM_MSG(1101, "Invalid input"),
    INVALID_INPUT_FOR_LCM_FORMAT_REQUEST(1102, "Invalid input for life-cycle request"),
    INVALID_INPUT_FOR_REPERSO_TOKEN_RESPONSE(1103, "Invalid input for re-personalisation response"),
    INVALID_INPUT_FOR_SCRUB_AND_FREE(1104, "Invalid input for scrub and free"),

    TOKEN_INVALID_EXCEPTION(1200, "Token is invalid"),
    TOKEN_KEY_INVALID_EXCEPTION(1201, "Token key is invalid"),

    CRYPTO_EXCEPTION(1300, "Crypto operation failed"),
    SIGN_CERTIFICATE_MISSING(1301, "Signing certificate is missing"),
    INVALID_SDK_SL_VERSION_DATA(1302, "Secure library version data is missing"),
    INVALID_SDK_JAR_OR_SL_VERSION(1400, 1400, 1499, "SDK and secure library versions do not match"),

    DIR_CREATE_EXCEPTION(1500, "Directory could not be created"),
    FILE_CREATE_EXCEPTION(1501, "File could not be created"),
    FILE_NOT_FOUND_EXCEPTION(1502, "File not found"),
    FILE_IO_EXCEPTION(1503, "File could not be read or written"),

    RESET_DATABASE(1600, "Database could not be reset"),
    RESET_KEY(1601, "Keys could not be reset");

    /**
     * Other name of {@link #TOKEN_KEY_INVALID_EXCEPTION}.
     */
    public static final SDKErrorType TOKEN_KEY_INVALID = TOKEN_KEY_INVALID_EXCEPTION;

    private final int code;
    private final int min;
    private final int max;
    private final String message;

    /**
     * Single-code form: min and max both equal the code, so SIGN_CERTIFICATE_MISSING covers only
     * 1301.
     */
    SDKErrorType(int code, String message) {
        this(code, code, code, message);
    }

    /**
     * Range form, used only by INVALID_SDK_JAR_OR_SL_VERSION, whose own code 1400 is also the
     * bottom of its 1400..1499 range.
     */
    SDKErrorType(int code, int min, int max, String message) {
        this.code = code;
        this.min = min;
        this.max = max;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }

    public String getMessage() {
        return message;
    }

    /**
     * The message followed by the given detail; the plain message when the detail is null or empty.
     */
    public String getMessage(String detail) {
        // An empty detail is treated like null, so no trailing colon is left: on UNKNOWN_ERROR,
        // getMessage("") gives "Unknown error" and getMessage("x") gives "Unknown error: x".
        if (detail == null || detail.isEmpty()) {
            return message;
        }
        return message + ": " + detail;
    }

    /**
     * The message followed by the given error code.
     */
    public String getMessage(int errorCode) {
        // The number is appended as given and is not checked against min and max;
        // INVALID_SDK_JAR_OR_SL_VERSION.getMessage(1403) gives "SDK and secure library versions do
        // not match (1403)".
        return message + " (" + errorCode + ")";
    }
}
