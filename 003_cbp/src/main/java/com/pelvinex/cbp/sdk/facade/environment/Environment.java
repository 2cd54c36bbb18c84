/*
 * Lists the selectable server environments; get reverses name(), for reading an environment back
 * from storage.
 */
package com.pelvinex.cbp.sdk.facade.environment;

/**
 * The server environments the SDK can talk to. An environment is stored by its
 * {@link #toString()} form, the constant name, and read back with {@link #get(String)}.
 */
public enum Environment {
    DEV1,
    DEV2,
    DEV3,
    DEV4,
    CERT1,
    QA1,
    QA2,
    QA3,
    QAINT,
    QAINT2,
    DEVINT,
    SANDBOX,
    PROD;

    /**
     * Looks an environment up by its stored name.
     *
     * @param name the stored name
     * @return the environment of that name, or null when the name is null or unknown
     */
    public static Environment get(String name) {
        for (Environment environment : values()) {
            // Matching is exact and case-sensitive: get("PROD") gives PROD and get("prod") gives
            // null. A null name fails every equals and also yields null.
            if (environment.name().equals(name)) {
                return environment;
            }
        }
        return null;
    }
}
