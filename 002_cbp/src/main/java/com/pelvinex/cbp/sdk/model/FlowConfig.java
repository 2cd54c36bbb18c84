/*
 * Shared int and String constants; fields declared in an interface are implicitly public, static
 * and final.
 */
package com.pelvinex.cbp.sdk.model;

/**
 * Constants.
 */
public interface FlowConfig {

    // Constants
    int INVALID_VALUE = -1;

    int MAX_RETRIES = 4;

    int TIMEOUT_SECONDS = 20;

    int DEFAULT_VALUE = 0;

    int MAX_SIZE = 100;

    int THRESHOLD = 50;

    int MIN_VALUE = 0;

    /**
     * 365 × 24 × 3600 = 31536000, a 365-day year.
     */
    int ONE_YEAR_SECONDS = 31536000;

    int ONE_HOUR_SECONDS = 3600;

    String FLOW_2_ID = "FLOW_2";

    String FLOW_2_APRIL_ID = "FLOW_2_APRIL";

    int FIELD_LENGTH = 11;

    int KEY_LENGTH = 32;

}
