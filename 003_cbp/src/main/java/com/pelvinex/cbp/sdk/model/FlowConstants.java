/*
 * Interface of shared numeric and tag constants; SECONDS_PER_YEAR equals 365 × 86400 and
 * SECONDS_PER_HOUR equals 60 × 60.
 */
package com.pelvinex.cbp.sdk.model;

public interface FlowConstants {

    int KEY_BITS = 32;
    int FIELD_WIDTH = 11;
    int INVALID_VALUE = -1;
    int SMALL_SIZE = 4;
    int MEDIUM_SIZE = 20;
    int DEFAULT_VALUE = 0;
    int MAX_PERCENT = 100;
    int HALF_PERCENT = 50;
    int MIN_VALUE = 0;
    int SECONDS_PER_YEAR = 31536000;
    int SECONDS_PER_HOUR = 3600;

    String FLOW_TAG = "FLOW_2";
    String FLOW_APRIL_TAG = "FLOW_2_APRIL";
}
