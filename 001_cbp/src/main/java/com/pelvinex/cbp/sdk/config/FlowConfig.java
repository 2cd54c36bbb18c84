/*
 * Groups shared int and String constants. As interface fields they are implicitly public static
 * final, and compile-time constants are inlined where used.
 */
package com.pelvinex.cbp.sdk.config;

/**
 * SDK pre-defined configuration values.
 */
public interface FlowConfig {
    int UNSET_VALUE = -1;
    int RETRY_COUNT = 4;
    int POOL_SIZE = 20;
    int DEFAULT_OFFSET = 0;
    int PERCENT_MAX = 100;
    int HALF_PERCENT = 50;
    int MIN_LIMIT = 0;

    /**
     * Evaluates to 31,536,000, well inside int range, and counts no leap day.
     */
    int ONE_YEAR_SECONDS = 365 * 24 * 60 * 60;
    int ONE_HOUR_SECONDS = 60 * 60;

    String FLOW_VERSION_2 = "FLOW_2";
    String FLOW_VERSION_2_APRIL = "FLOW_2_APRIL";

    int KEY_SLOT_COUNT = 11;
    int KEY_LENGTH_BYTES = 32;
}
